/*
 * Static logging front end that funnels every overload into one String method. That method writes
 * to Android's logcat and can also append the text to a file. Numbers, StringBuilders, arrays,
 * lists and arbitrary objects are first turned into text, with objects rendered as pretty-printed
 * JSON by Gson. File output happens when the global export_to_file flag is on or when a call
 * passes an explicit File. Each call returns the text it produced, so a logging call can also be
 * used as an expression.
 */
package com.galneno.controls.statics;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class Log {
	/**
	 * Global switch: when true, every non-empty message is also appended to a file, not just those
	 * logged with an explicit File.
	 */
	public static boolean export_to_file = false;
	/**
	 * Default target for exported entries. When null, LogToFile picks a separate file per level on
	 * external storage.
	 */
	public static File file_app_log = null;
	/**
	 * Each level maps onto the matching android.util.Log method; anything unmatched falls back to
	 * error.
	 */
	private enum LEVEL {VERBOSE, DEBUG, INFO, WARN, ERROR};
  public static final String TAG = "DEBUG_LOG";

  /**
   * Appended after every file entry as a visual separator; setting it to null drops the separator
   * rather than writing "null".
   */
  public static String new_entry_prefix = "\n_______________________________________________________________________________________\n";

	/**
	 * The one-argument forms use the default tag. The three-argument forms with a File append to
	 * that file even when export_to_file is false.
	 */
	public static String v(String inputed) { return log(LEVEL.VERBOSE, null, inputed); }
  public static String v(String tag, String inputed) { return log(LEVEL.VERBOSE, tag, inputed); }
  public static String v(String tag, String inputed, File file) { return log(LEVEL.VERBOSE, tag, inputed, file); }
	public static String d(String inputed) { return log(LEVEL.DEBUG, null, inputed); }
  public static String d(String tag, String inputed) { return log(LEVEL.DEBUG, tag, inputed); }
  public static String d(String tag, String inputed, File file) { return log(LEVEL.DEBUG, tag, inputed, file); }
	public static String i(String inputed) { return log(LEVEL.INFO, null, inputed); }
  public static String i(String tag, String inputed) { return log(LEVEL.INFO, tag, inputed); }
  public static String i(String tag, String inputed, File file) { return log(LEVEL.INFO, tag, inputed, file); }
	public static String w(String inputed) { return log(LEVEL.WARN, null, inputed); }
  public static String w(String tag, String inputed) { return log(LEVEL.WARN, tag, inputed); }
  public static String w(String tag, String inputed, File file) { return log(LEVEL.WARN, tag, inputed, file); }
	public static String e(String inputed) { return log(LEVEL.ERROR, null, inputed); }
  public static String e(String tag, String inputed) { return log(LEVEL.ERROR, tag, inputed); }
  public static String e(String tag, String inputed, File file) { return log(LEVEL.ERROR, tag, inputed, file); }

	/**
	 * All tag-and-text paths without an explicit file end up here, with file left null so only the
	 * global flag decides about file output.
	 */
	private static String log(LEVEL level, String tag, String inputed) { return log(level, tag, inputed, null); }

  private static String log(LEVEL level, String tag, String inputed, File file) {
    // A null or empty tag falls back to "DEBUG_LOG".
    if (Strings.isEmptyOrNull(tag)) tag = TAG;
    // A null or empty message is neither printed nor written to a file, yet it is still returned
    // as given.
    if (!Strings.isEmptyOrNull(inputed)) {
      switch (level) {
        case VERBOSE:
          android.util.Log.v(tag, inputed);
          break;
        case DEBUG:
          android.util.Log.d(tag, inputed);
          break;
        case INFO:
          android.util.Log.i(tag, inputed);
          break;
        case WARN:
          android.util.Log.w(tag, inputed);
          break;
        case ERROR:
        default:
          android.util.Log.e(tag, inputed);
          break;
      }
      // An explicit file wins over file_app_log. If both are null, LogToFile builds a per-level
      // file name instead.
      if (export_to_file || file != null) {
        LogToFile((file == null ? file_app_log : file), level, inputed);
      }
    }
    // Returns the original message unchanged, whether or not anything was logged.
    return inputed;
	}

  /**
   * Appends one timestamped entry and reports whether the write succeeded. Every exception,
   * including failure to create the file, is printed and turns into false rather than reaching the
   * logging caller.
   */
  private static boolean LogToFile(File file, LEVEL level, String data) {
    boolean result = false;
    FileOutputStream output_stream = null;
    OutputStreamWriter stream_writer = null;
    try {
      // With no target file, the name comes from the package and the level. For example, a WARN
      // entry from package "p" goes to "p_warn.log" in the external storage root, so each level
      // has its own file.
      if (file == null) {
        String level_string;
        switch (level) {
          case VERBOSE:
            level_string = "verbose";
            break;
          case DEBUG:
            level_string = "debug";
            break;
          case INFO:
            level_string = "info";
            break;
          case WARN:
            level_string = "warn";
            break;
          case ERROR:
          default:
            level_string = "error";
            break;
        }
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        file = new File(root, Application.context.getPackageName() + "_" + level_string + ".log");
      }
      // Creates the file on first use; the stream below opens it in append mode so earlier entries
      // are kept.
      if (!file.exists()) file.createNewFile();
        
      output_stream = new FileOutputStream(file, true);
      stream_writer = new OutputStreamWriter(output_stream);
      // An entry reads "<current date-time>: <data>" followed by the separator line. Flushing
      // before close makes sure the text reaches the file.
      stream_writer.write(Dates.GetCurrentDateTime() + ": " + data + Strings.NullToEmpty(new_entry_prefix));
      stream_writer.flush();
      result = true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Each close is wrapped on its own, so a null or failing writer (for example when opening
      // the file threw) still lets the stream close. Closing both twice is harmless here.
      try {stream_writer.close();} catch (Exception e) {}
      try {output_stream.close();} catch (Exception e) {}
    }

    return result;
  }

  public static String v(int inputed) { return log(LEVEL.VERBOSE, inputed); }
  public static String d(int inputed) { return log(LEVEL.DEBUG, inputed); }
  public static String i(int inputed) { return log(LEVEL.INFO, inputed); }
  public static String w(int inputed) { return log(LEVEL.WARN, inputed); }
  public static String e(int inputed) { return log(LEVEL.ERROR, inputed); }
  /**
   * Numbers are turned into decimal text with String.valueOf and then take the ordinary String
   * path. For example, e(42) logs "42" under the default tag.
   */
  private static String log(LEVEL level, int inputed) { return log(level, (String) null, String.valueOf(inputed)); }

  public static String v(String tag, int inputed) { return log(LEVEL.VERBOSE, tag, inputed); }
  public static String d(String tag, int inputed) { return log(LEVEL.DEBUG, tag, inputed); }
  public static String i(String tag, int inputed) { return log(LEVEL.INFO, tag, inputed); }
  public static String w(String tag, int inputed) { return log(LEVEL.WARN, tag, inputed); }
  public static String e(String tag, int inputed) { return log(LEVEL.ERROR, tag, inputed); }
  private static String log(LEVEL level, String tag, int inputed) { return log(level, tag, String.valueOf(inputed)); }

  public static String v(long inputed) { return log(LEVEL.VERBOSE, inputed); }
  public static String d(long inputed) { return log(LEVEL.DEBUG, inputed); }
  public static String i(long inputed) { return log(LEVEL.INFO, inputed); }
  public static String w(long inputed) { return log(LEVEL.WARN, inputed); }
  public static String e(long inputed) { return log(LEVEL.ERROR, inputed); }
  private static String log(LEVEL level, long inputed) { return log(level, (String) null, String.valueOf(inputed)); }

  public static String v(String tag, long inputed) { return log(LEVEL.VERBOSE, tag, inputed); }
  public static String d(String tag, long inputed) { return log(LEVEL.DEBUG, tag, inputed); }
  public static String i(String tag, long inputed) { return log(LEVEL.INFO, tag, inputed); }
  public static String w(String tag, long inputed) { return log(LEVEL.WARN, tag, inputed); }
  public static String e(String tag, long inputed) { return log(LEVEL.ERROR, tag, inputed); }
  private static String log(LEVEL level, String tag, long inputed) { return log(level, tag, String.valueOf(inputed)); }

  public static String v(float inputed) { return log(LEVEL.VERBOSE, inputed); }
  public static String d(float inputed) { return log(LEVEL.DEBUG, inputed); }
  public static String i(float inputed) { return log(LEVEL.INFO, inputed); }
  public static String w(float inputed) { return log(LEVEL.WARN, inputed); }
  public static String e(float inputed) { return log(LEVEL.ERROR, inputed); }
  private static String log(LEVEL level, float inputed) { return log(level, (String) null, String.valueOf(inputed)); }

  public static String v(String tag, float inputed) { return log(LEVEL.VERBOSE, tag, inputed); }
  public static String d(String tag, float inputed) { return log(LEVEL.DEBUG, tag, inputed); }
  public static String i(String tag, float inputed) { return log(LEVEL.INFO, tag, inputed); }
  public static String w(String tag, float inputed) { return log(LEVEL.WARN, tag, inputed); }
  public static String e(String tag, float inputed) { return log(LEVEL.ERROR, tag, inputed); }
  private static String log(LEVEL level, String tag, float inputed) { return log(level, tag, String.valueOf(inputed)); }

  public static String v(double inputed) { return log(LEVEL.VERBOSE, inputed); }
  public static String d(double inputed) { return log(LEVEL.DEBUG, inputed); }
  public static String i(double inputed) { return log(LEVEL.INFO, inputed); }
  public static String w(double inputed) { return log(LEVEL.WARN, inputed); }
  public static String e(double inputed) { return log(LEVEL.ERROR, inputed); }
  private static String log(LEVEL level, double inputed) { return log(level, (String) null, String.valueOf(inputed)); }

  public static String v(String tag, double inputed) { return log(LEVEL.VERBOSE, tag, inputed); }
  public static String d(String tag, double inputed) { return log(LEVEL.DEBUG, tag, inputed); }
  public static String i(String tag, double inputed) { return log(LEVEL.INFO, tag, inputed); }
  public static String w(String tag, double inputed) { return log(LEVEL.WARN, tag, inputed); }
  public static String e(String tag, double inputed) { return log(LEVEL.ERROR, tag, inputed); }
  private static String log(LEVEL level, String tag, double inputed) { return log(level, tag, String.valueOf(inputed)); }

  public static String v(StringBuilder inputed) { return log(LEVEL.VERBOSE, inputed); }
  public static String d(StringBuilder inputed) { return log(LEVEL.DEBUG, inputed); }
  public static String i(StringBuilder inputed) { return log(LEVEL.INFO, inputed); }
  public static String w(StringBuilder inputed) { return log(LEVEL.WARN, inputed); }
  public static String e(StringBuilder inputed) { return log(LEVEL.ERROR, inputed); }
  /**
   * Logs the builder's current contents as plain text, under the default tag.
   */
  private static String log(LEVEL level, StringBuilder inputed) { return log(level, (String) null, inputed.toString()); }


  public static String v(String[] inputed) { return log(LEVEL.VERBOSE, (String) null, inputed); }
  public static String v(String tag, String[] inputed) { return log(LEVEL.VERBOSE, tag, inputed); }
  public static String d(String[] inputed) { return log(LEVEL.DEBUG, (String) null, inputed); }
  public static String d(String tag, String[] inputed) { return log(LEVEL.DEBUG, tag, inputed); }
  public static String i(String[] inputed) { return log(LEVEL.INFO, (String) null, inputed); }
  public static String i(String tag, String[] inputed) { return log(LEVEL.INFO, tag, inputed); }
  public static String w(String[] inputed) { return log(LEVEL.WARN, (String) null, inputed); }
  public static String w(String tag, String[] inputed) { return log(LEVEL.WARN, tag, inputed); }
  public static String e(String[] inputed) { return log(LEVEL.ERROR, (String) null, inputed); }
  public static String e(String tag, String[] inputed) { return log(LEVEL.ERROR, tag, inputed); }

  /**
   * Logs each element on its own numbered line. For example, {"a", null} becomes "[0]:a\n[1]:\n",
   * with null elements shown as empty. A null or zero-length array logs nothing and returns null.
   */
  private static String log(LEVEL level, String tag, String[] inputed) {
    if (inputed == null || inputed.length <= 0) return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < inputed.length; i++) {
      sb.append("[").append(i).append("]:").append(Strings.NullToEmpty(inputed[i])).append("\n");
    }
    return log(level, tag, sb.toString());
  }


  public static String v(List<String> inputed) { return log(LEVEL.VERBOSE, (String) null, inputed); }
  public static String v(String tag, List<String> inputed) { return log(LEVEL.VERBOSE, tag, inputed); }
  public static String d(List<String> inputed) { return log(LEVEL.DEBUG, (String) null, inputed); }
  public static String d(String tag, List<String> inputed) { return log(LEVEL.DEBUG, tag, inputed); }
  public static String i(List<String> inputed) { return log(LEVEL.INFO, (String) null, inputed); }
  public static String i(String tag, List<String> inputed) { return log(LEVEL.INFO, tag, inputed); }
  public static String w(List<String> inputed) { return log(LEVEL.WARN, (String) null, inputed); }
  public static String w(String tag, List<String> inputed) { return log(LEVEL.WARN, tag, inputed); }
  public static String e(List<String> inputed) { return log(LEVEL.ERROR, (String) null, inputed); }
  public static String e(String tag, List<String> inputed) { return log(LEVEL.ERROR, tag, inputed); }

  /**
   * A null or empty list logs nothing and returns null. Otherwise toArray() yields an Object[],
   * which Java matches to the Object... overload rather than the String[] one. Each element is
   * therefore Gson-serialized, so strings appear quoted, for example "[0]:\"a\"".
   */
  private static String log(LEVEL level, String tag, List<String> inputed) {
    if (inputed == null || inputed.size() <= 0) return null;
    return log(level, tag, inputed.toArray());
  }

  
  public static String v(Object inputed) { return log(LEVEL.VERBOSE, (String) null, inputed); }
  public static String v(String tag, Object inputed) { return log(LEVEL.VERBOSE, tag, inputed); }
  public static String d(Object inputed) { return log(LEVEL.DEBUG, (String) null, inputed); }
  public static String d(String tag, Object inputed) { return log(LEVEL.DEBUG, tag, inputed); }
  public static String i(Object inputed) { return log(LEVEL.INFO, (String) null, inputed); }
  public static String i(String tag, Object inputed) { return log(LEVEL.INFO, tag, inputed); }
  public static String w(Object inputed) { return log(LEVEL.WARN, (String) null, inputed); }
  public static String w(String tag, Object inputed) { return log(LEVEL.WARN, tag, inputed); }
  public static String e(Object inputed) { return log(LEVEL.ERROR, (String) null, inputed); }
  public static String e(String tag, Object inputed) { return log(LEVEL.ERROR, tag, inputed); }

  /**
   * Renders the object as indented JSON with a fresh Gson instance on each call. A null object
   * logs nothing and returns null.
   */
  private static String log(LEVEL level, String tag, Object inputed) {
    if (inputed == null) return null;
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    return log(level, tag, gson.toJson(inputed));
  }


  public static String v(Object... inputed) { return log(LEVEL.VERBOSE, (String) null, inputed); }
  public static String v(String tag, Object... inputed) { return log(LEVEL.VERBOSE, tag, inputed); }
  public static String d(Object... inputed) { return log(LEVEL.DEBUG, (String) null, inputed); }
  public static String d(String tag, Object... inputed) { return log(LEVEL.DEBUG, tag, inputed); }
  public static String i(Object... inputed) { return log(LEVEL.INFO, (String) null, inputed); }
  public static String i(String tag, Object... inputed) { return log(LEVEL.INFO, tag, inputed); }
  public static String w(Object... inputed) { return log(LEVEL.WARN, (String) null, inputed); }
  public static String w(String tag, Object... inputed) { return log(LEVEL.WARN, tag, inputed); }
  public static String e(Object... inputed) { return log(LEVEL.ERROR, (String) null, inputed); }
  public static String e(String tag, Object... inputed) { return log(LEVEL.ERROR, tag, inputed); }

  /**
   * Numbers each argument and serializes it to JSON, writing a null argument as the word null. For
   * example, ("a", null) gives "[0]:\"a\"\n[1]:null\n". A null array returns null without logging.
   */
  private static String log(LEVEL level, String tag, Object... inputed) {
    if (inputed == null) return null;
    StringBuilder sb = new StringBuilder();
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    try {
      int index = 0;
      for (Object o : inputed) {
        sb.append("[").append(index).append("]:").append(o != null ? gson.toJson(o) : "null").append("\n");
        index++;
      }
    }
    catch(Exception e) {
      ErrorHandler.PrintError(e);
    }
    return log(level, tag, sb.toString());
  }

}
