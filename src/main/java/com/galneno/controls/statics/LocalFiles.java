/*
 * Static helpers for the app's file storage. Initialize or SetFilesDirectory fills the shared
 * directory fields, and the cache, temp-file and state helpers build their paths from these
 * fields. Cache files are named FILES_PREFIX plus the MD5 hex of a key. FILES_FILTER selects those
 * files for sizing and for clearing by age or by size. Other helpers read and write text, copy,
 * move and delete files, copy assets, zip and unzip, resolve Uris and sort files. Most methods
 * catch their exceptions, report them through ErrorHandler and return false, null, an empty string
 * or zero.
 */
package com.galneno.controls.statics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("unused")
public class LocalFiles {

	/*** iVARS ***/

	// Preferences
	public static String USER_PREFERENCES = "";
	public static String SP_PREFERENCES = "";
	public static String SP_USER = "";
	public static String SP_FACEBOOK = "";

	/**
	 * Evaluated once when the class loads, so a later mount or unmount of external storage is not
	 * reflected here, and SetFilesDirectory relies on this snapshot.
	 */
	public static final boolean CanWriteInSD = SetCanWriteToSD();

	// PUBLIC Directories
	public static final String FILE_MANAGER = "file_manager";

	// PRIVATE Directories
	public static String FilesDirectory 	= "";
	/**
	 * Initialize and SetFilesDirectory both give this path a trailing slash, so callers such as
	 * GetTempFileByUrl append file names directly.
	 */
	public static String CacheDirectory		= "";

	/**
	 * Empty until Initialize defaults it or SetFilesPrefix sets it; every cache name built by
	 * GetTempFileByUrl and read by LoadState starts with it.
	 */
	public static String FILES_PREFIX 		= "";
	public static String SUFFIX_DOWNLOADING = ".downloading";

	/**
	 * Reads FILES_PREFIX at each call, so the current prefix applies; the file name is lower-cased
	 * before the comparison, while the prefix is used as it stands.
	 */
	public static FilenameFilter FILES_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return (name.toLowerCase().startsWith(FILES_PREFIX));
		}
	};
	public static FilenameFilter DOWNLOADING_FILES_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return (name.toLowerCase().endsWith(SUFFIX_DOWNLOADING));
		}
	};

	/**
	 * Taken from Environment at class load; Initialize may replace it from environment variables
	 * and then gives it a trailing slash.
	 */
	public static String SDCARD_ROOT				= Environment.getExternalStorageDirectory().toString();
	/**
	 * Application.context must already be set when this class loads, because this initializer
	 * calls it.
	 */
	public static String ExternalFilesDirectory 	= Strings.NullToEmpty(SDCARD_ROOT) + (Strings.NullToEmpty(SDCARD_ROOT).endsWith("/") ? "" : "/") + "Android/data/" + Application.context.getPackageName() + "/files/";
	public static String ExternalDownloadDirectory 	= Strings.NullToEmpty(SDCARD_ROOT) + (!Strings.NullToEmpty(SDCARD_ROOT).endsWith("/") ? "/" : "") + "download/";

	/**
	 * Holds a file's modification time and size, read once at construction, so ClearCacheBySize
	 * sorts and subtracts stable values while it deletes files.
	 */
	private static class Pair implements Comparable<Object>{
		public File	file;
		public long	lastModified;
		public float size; // MBs

		public Pair(File _file) {
			file = _file;
			lastModified = file.lastModified();
			// Bytes to megabytes, e.g. 3,145,728 bytes gives 3.0.
			size = file.length() / 1024f / 1024f;
		}

		@Override
		public int compareTo(Object ob) {
			long ll = ((Pair) ob).lastModified;
			// Ascending by lastModified, so Arrays.sort puts the oldest file first.
			return (lastModified < ll) ? -1 : (lastModified == ll) ? 0 : 1;
		}
	}

	/*** CONSTANTS ***/

	public static final long MB_1 		= 1024 * 1024;
	/**
	 * Multiples of MB_1, which is 1,048,576 bytes; e.g. MB_10 is 10,485,760.
	 */
	public static final long MB_2 		= MB_1 * 2;
	public static final long MB_3 		= MB_1 * 3;
	public static final long MB_4 		= MB_1 * 4;
	public static final long MB_5 		= MB_1 * 5;
	public static final long MB_10 	= MB_1 * 10;
	public static final long MB_20 	= MB_1 * 20;
	public static final long MB_50 	= MB_1 * 50;
	public static final long MB_100 	= MB_1 * 100;

	/*********************/
	//		INITIALIZE	 //
	/*********************/

	public static void Initialize() {
		// Prefers the paths the Context reports and falls back to the fixed /data/data layout;
		// both directories end with a slash and are created if missing.
		try {
			String ApplicationDirectory = "/data/data/" + Application.context.getPackageName() + "/";

				if(Application.context.getFileStreamPath("") != null) {
					FilesDirectory = Application.context.getFileStreamPath("").toString() + "/";
				} else {
					FilesDirectory = ApplicationDirectory + "files/";
				}
				if(Application.context.getCacheDir() != null) {
					CacheDirectory = Application.context.getCacheDir() + "/";
				} else {
					CacheDirectory  = ApplicationDirectory + "cache/";
				}

				if(!new File(FilesDirectory).exists()) 	new File(FilesDirectory).mkdirs();
				if(!new File(CacheDirectory).exists()) 	new File(CacheDirectory).mkdirs();

				// An empty prefix would make FILES_FILTER accept every name, so sizing and
				// clearing would cover every cache file; the default avoids that.
				if(FILES_PREFIX.equals("")) {
					FILES_PREFIX = "appcache"+ '_';
					Log.i("INVOKE CONTROLS", "FILES_PREFIX is not set. Automatic setting: 'appcache"+ '_' + "'");
				}

				if(USER_PREFERENCES.equals("")) {
					Log.i("INVOKE CONTROLS", "USER_PREFERENCES is not set");
				}

			try {
				// SECONDARY_STORAGE, of which the first of its colon-separated paths is taken, takes
				// precedence over EXTERNAL_STORAGE. If neither is set, the Environment value from
				// class load is kept.
				String path = System.getenv("SECONDARY_STORAGE");
				if(path == null) {
					path = System.getenv("EXTERNAL_STORAGE");
					if(path != null) SDCARD_ROOT = path;
				} else {
					// E.g. /storage/sdcard1:/storage/usb gives /storage/sdcard1.
					SDCARD_ROOT = path.split(":")[0];
				}
			} catch (Exception ex) { ErrorHandler.PrintError(ex); }
			// With the trailing slash in place, the two lines below append without a separator
			// check, unlike the class-load initializers.
			if(SDCARD_ROOT != null && !SDCARD_ROOT.endsWith("/")) SDCARD_ROOT += "/";

			ExternalFilesDirectory = Strings.NullToEmpty(SDCARD_ROOT) + "Android/data/" + Application.context.getPackageName() + "/files/";
			ExternalDownloadDirectory = Strings.NullToEmpty(SDCARD_ROOT) + "download/";

		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
	}

	/**
	 * True once both directory fields are filled, which Initialize and SetFilesDirectory do unless
	 * they fail early.
	 */
	public static boolean isInitialized() {
		return (!FilesDirectory.equals("") && !CacheDirectory.equals("") && FILES_FILTER != null);
	}

	public static void SetFilesPrefix(String prefix) {
		try {
			// A null prefix becomes empty, which makes the new filter accept every name.
			FILES_PREFIX = (prefix == null) ? "" : prefix;
			FILES_FILTER = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return (name.toLowerCase().startsWith(FILES_PREFIX));
				}
			};

		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
	}
	public static void SetFilesSuffix(String suffix) {
		try {
			// A null suffix becomes empty, so DOWNLOADING_FILES_FILTER then accepts every name and
			// DeleteIncompleteDownloads would remove every file in its folder.
			SUFFIX_DOWNLOADING = (suffix == null) ? "" : suffix;
			DOWNLOADING_FILES_FILTER = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return (name.toLowerCase().endsWith(SUFFIX_DOWNLOADING));
				}
			};

		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
	}

	public static File GetTempFileByUrl(String url) {
		// While CacheDirectory and FILES_PREFIX stay unchanged, the same URL gives the same path,
		// ending in its 32-character MD5 hex, so a cached copy is found again and counted by
		// FILES_FILTER.
		return new File(CacheDirectory + FILES_PREFIX + MD5Filename(url));
	}

	public static File GetTempDownloadingFileByUrl(String url) {
		// The literal suffix matches DOWNLOADING_FILES_FILTER only while SUFFIX_DOWNLOADING keeps
		// its default value.
		return new File(CacheDirectory + FILES_PREFIX + MD5Filename(url) + ".downloading");
	}

	/*********************/
	//					 //
	/*********************/

	public static boolean SetCanWriteToSD() {
		// Writable only in MEDIA_MOUNTED; a read-only mount, any other state or an exception gives
		// false.
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		try {
			String state = Environment.getExternalStorageState();

				if (Environment.MEDIA_MOUNTED.equals(state)) {
					mExternalStorageAvailable = mExternalStorageWriteable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					mExternalStorageAvailable = true;
					mExternalStorageWriteable = false;
				} else {
					mExternalStorageAvailable = mExternalStorageWriteable = false;
				}
		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
		return mExternalStorageAvailable && mExternalStorageWriteable;
	}

	public static void SetFilesDirectory(Context context) {
		try {
			// External storage is used only when the store preference is 1 and storage was
			// writable at class load; otherwise internal storage is used and a stored 1 is reset
			// to 0. FilesDirectory set here has no trailing slash.
			if (context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).getInt("store", 0) == 1) {
				if (CanWriteInSD) {
					// getExternalFilesDir can return null when storage is unavailable; toString
					// then throws, and the catch leaves CacheDirectory unchanged.
					FilesDirectory = context.getExternalFilesDir(null).toString();
					context.getSharedPreferences(USER_PREFERENCES,Context.MODE_PRIVATE).edit().putInt("store", 1).commit();
				} else {
					FilesDirectory = context.getFilesDir().toString();
					context.getSharedPreferences(USER_PREFERENCES,Context.MODE_PRIVATE).edit().putInt("store", 0).commit();
				}
			} else {
				FilesDirectory = context.getFilesDir().toString();
			}

			CacheDirectory = context.getCacheDir().getPath() + "/";
			File fileCacheDirectory = new File(CacheDirectory);
			if (!fileCacheDirectory.exists())
				fileCacheDirectory.mkdirs();
		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
	}

	/**
	 * Deletes files older than date_timestamp and returns {files deleted, bytes freed}.
	 * FILE_COMPARATOR_BY_DATE_ASC puts newer files first and directories last, so the loop walks
	 * backwards: it skips the directories, then deletes from the oldest file on until the first
	 * file at or after the cutoff stops it.
	 */
	public static long[] ClearFilesBeforeDate(File folder, FilenameFilter filter, long date_timestamp) {
		long[] ret = new long[2]; /** 0.files cleared 1.space cleared in bytes */

		try {
			File[] files;
			// listFiles returns null when the folder is missing or is not a directory; the sort
			// then throws, and the catch leaves both counts at zero.
			if(filter == null) files = 	folder.listFiles();
			else files = 				folder.listFiles(filter);
			Arrays.sort(files, 			FILE_COMPARATOR_BY_DATE_ASC);
			// Delete files
			for (int i = files.length - 1; i >= 0; i--) {
				if (files[i].isDirectory()) continue;
				if (files[i].lastModified() < date_timestamp) {
					ret[0]++;
					// The length is read before delete, since a deleted file reports 0.
					ret[1] += files[i].length();
					files[i].delete();
				} else {
					break; // Each next file is newer than this one, no never mind checking the rest
				}
			}

		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
		Log.e("CACHE", "Cleared " + ret[0] + " files [" + BytesToMB_Formatted(ret[1]) + "]");
		return ret;
	}

	public static long[] ClearCacheBeforeDate(long date_timestamp) {
		return ClearFilesBeforeDate(new File(CacheDirectory), FILES_FILTER, date_timestamp);
	}
	public static long[] ClearCacheBeforeDays(int days) {
		// The 1000L keeps the product in long arithmetic; e.g. 7 days gives 604,800,000 ms. In int
		// arithmetic, 25 days (2,160,000,000 ms) would exceed 2,147,483,647.
		return ClearFilesBeforeDate(new File(CacheDirectory), FILES_FILTER, System.currentTimeMillis() - (1000L * 60 * 60 * 24 * days));
	}

	public static Boolean ClearCacheBySize(int sizeMB) {
		// The target is sizeMB divided by 1.2, which leaves headroom: sizeMB 60 gives 50 MB. With
		// 70 MB of prefixed files, 20 MB must go, and the oldest files are deleted until their
		// summed sizes reach that.
		float SIZEMB = (float) (sizeMB / 1.2);
		try {
			float cache_size = 0.0f;
			File cache_files = new File(LocalFiles.CacheDirectory);
			// Only files matching FILES_FILTER are counted, the same set listed below, so the
			// total and the deletion candidates agree.
			cache_size = getCacheDirectorySizeInMB();

			if(cache_size >= SIZEMB) {
				// When the size equals the target exactly, this is 0, and the loop still deletes
				// the single oldest file before its check stops it.
				float to_be_deleted = cache_size - SIZEMB;

				File[] list = cache_files.listFiles(FILES_FILTER);
				// Sort by oldest-first
				Pair[] arr = new Pair[list.length];
				for (int i = 0; i < list.length; i++) arr[i] = new Pair(list[i]);
				Arrays.sort(arr);
				// Delete files
				for (int i = 0; i < list.length; i++) {
					arr[i].file.delete();
					to_be_deleted -= arr[i].size;
					if (to_be_deleted <= 0) break;
				}
			}
			// True whether or not anything was deleted; false only when an exception was caught.
			return true;
		} catch (Exception ex) { ErrorHandler.PrintError(ex); }

		return false;
	}

	public static String GetFileSize(File file) { return GetFileSize(file, "MB"); }
	public static String GetFileSize(File file, String unit) { return GetFileSize(file, unit, false); }
	/**
	 * Divides the length by the unit's byte count and formats the result to two decimals. The unit
	 * is matched through Strings.IsEqual against b, Kb and Gb; anything else, MB included, becomes
	 * MB. E.g. 1,572,864 bytes in Kb gives 1536.
	 */
	public static String GetFileSize(File file, String unit, boolean show_unit) {
		try {
			if(file == null) throw new Exception("File is null");
			if(!file.exists()) throw new Exception("File does not exist");
			double unit_dbl = 1024.0 * 1024.0; // default = MB

				if(Strings.IsEqual(unit, "b")) 		unit_dbl = 1.0;
				else if(Strings.IsEqual(unit, "Kb")) unit_dbl = 1024.0;
				else if(Strings.IsEqual(unit, "Gb")) unit_dbl = 1024.0 * 1024.0 * 1024.0;
				else unit = "MB";

			return String.valueOf(Strings.formatDoubleDecimalPlaces(file.length() / unit_dbl, 2)) + (show_unit ? Strings.NullToEmpty(unit) : "");

		} catch (Exception ex) { ErrorHandler.PrintError(ex); }

		// Here unit is still the caller's value, because the failure may have come before the
		// fallback to MB ran.
		return "0.00" + (show_unit ? Strings.NullToEmpty(unit) : "");
	}

	public static String getCacheDirectorySizeInMBString() {
		File f = new File(LocalFiles.CacheDirectory);
		// String.format uses the default locale, so some devices print a comma as the decimal
		// separator.
		return String.format("%.2f", (float) getDirectorySize(f) / 1024f / 1024f) + "MB";
	}

	public static float getCacheDirectorySizeInMB() {
		File f = new File(LocalFiles.CacheDirectory);
		return (float) getDirectorySize(f) / 1024f / 1024f;
	}

	/**
	 * Children are deleted before their parent, since File.delete fails on a non-empty directory.
	 */
	public static void DeleteDirectory(File fileOrDirectory) {
		try {

			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					DeleteDirectory(child);
			fileOrDirectory.delete();

		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
	}

	/**
	 * Sums lengths of entries accepted by FILES_FILTER. A subdirectory counts only if its own name
	 * carries the prefix, and its contents are then filtered the same way. A missing directory or
	 * a failure gives 0.
	 */
	private static long getDirectorySize(File dir) {
		try {

			if (dir.exists()) {
				long result = 0;
				File[] fileList = dir.listFiles(FILES_FILTER);
				for (int i = 0; i < fileList.length; i++)
					if (fileList[i].isDirectory()) {
						result += getDirectorySize(fileList[i]);
					} else {
						result += fileList[i].length();
					}
				return result;
			}

		} catch (Exception ex) { ErrorHandler.PrintError(ex); }

		return 0;
	}

	/**
	 * Hex-encodes the MD5 of the input's bytes in the platform default charset, giving 32
	 * lowercase hex characters; a null input throws inside, and the method then returns an empty
	 * string.
	 */
	public static String MD5Filename(String inputed) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(inputed.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF stops sign extension, so byte -1 gives ff, not ffffffff;
				// single digits are then left-padded, e.g. 0x0a becomes 0a.
				StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & messageDigest[i]));
				while (h.length() < 2){
					h.insert(0, "0");
				}
				hexString.append(h);
			}
			return hexString.toString();

		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
		return "";
	}

	/*** Writer/Reader ***/

	/**
	 * Checks if a file can be written
	 * @param file the file to be checked
	 * @return true|false
	 */
	public static boolean FileCanBeWritten(File file) {
		boolean ret = true;
		try {
			// Mode rw creates the file if it is missing, so a successful check leaves an empty
			// file behind.
			new RandomAccessFile(file, "rw").close();
		} catch(Exception ex) {
			ret = false;
		}
		return ret;
	}

	public static boolean WriteStringToFile(File file, String value) {
		return WriteStringToFile(file, value, (Charset)null);
	}

	public static boolean WriteStringToFile(File file, String value, String encoding) {
		// Charset.forName throws on a null or unknown name, and that exception reaches the caller
		// before either writer is tried.
		return WriteStringToFile(file, value, Charset.forName(encoding));
	}

	public static boolean WriteStringToFile(File file, String value, Charset encoding) {
		OutputStreamWriter out = null;
		boolean succeeded = true;
		try {
			// Replaces any existing content and uses UTF-8 unless a charset is given; on failure
			// it retries once through the PrintWriter variant and returns that result.
			out = new OutputStreamWriter(new FileOutputStream(file), encoding == null ? Charset.forName("UTF-8") : encoding);
			out.write(value);
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
			succeeded = WriteStringToFile_PrintWriter(file, value, encoding);
		} finally {
			try {
				// Closing flushes the buffered characters to the file; if the writer was never
				// created, this throws and is ignored.
				out.close();
			} catch (Exception ignored) {
			}
		}
		return succeeded;
	}

	public static boolean WriteStringToFile_PrintWriter(File file, String value) {
		return WriteStringToFile_PrintWriter(file, value, (Charset)null);
	}

	public static boolean WriteStringToFile_PrintWriter(File file, String value, String encoding) {
		return WriteStringToFile_PrintWriter(file, value, Charset.forName(encoding));
	}

	public static boolean WriteStringToFile_PrintWriter(File file, String value, Charset encoding) {
		try {
			FileOutputStream fos_encrypted = new FileOutputStream(file);
			PrintWriter pw_encrypted = new PrintWriter(new OutputStreamWriter(fos_encrypted, encoding == null ? Charset.forName("UTF-8") : encoding));
			pw_encrypted.print(value);

			pw_encrypted.flush();
			// Closing the PrintWriter also closes fos_encrypted, so the next close has nothing
			// left to do.
			pw_encrypted.close();
			fos_encrypted.close();
			return true;
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
		return false;
	}

	/**
	 * Creates the file if needed and returns false if that fails. It then appends line as is,
	 * adding no newline, in the platform default charset.
	 */
	public static boolean AppendToFile(File file, String line) {
		if(file == null) return false;
		boolean ret = true;

		if(!file.exists()) {
			try {
				if(!file.createNewFile()) return false;
			} catch(Exception ex) {
				ErrorHandler.PrintError(ex);
				return false;
			}
		}

		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		try{
				fOut = new FileOutputStream(file, true);
				osw = new OutputStreamWriter(fOut);
				osw.append(line);
		} catch(Exception ex) {
			ret = false;
			ErrorHandler.PrintError(ex);
			Log.e("AppendToFile", "File: " + file.toString());
		} finally {
			// The writer closes first, so its buffered characters reach fOut before fOut closes.
			if(osw != null) try { osw.close(); } catch(Exception ex){}
			if(fOut != null) try { fOut.close(); } catch(Exception ex){}
		}
		return ret;
	}
	public static boolean AppendToFile_old(File file, String line) {
		boolean ret = false;
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		try{
			// openFileOutput places the name in the app's private files directory in append mode;
			// ret turns true only after the explicit flush.
			fOut = Application.context.openFileOutput(file.toString(), Context.MODE_APPEND);
			osw = new OutputStreamWriter(fOut);
			osw.write(line);
			osw.flush();
			ret = true;
		} catch(Exception ex) {
			ret = false;
			ErrorHandler.PrintError(ex);
		} finally {
			if(osw != null) try { osw.close(); } catch(Exception ex){}
			if(fOut != null) try { fOut.close(); } catch(Exception ex){}
		}
		return ret;
	}

	/*** Reader ***/

	public static String ReadAssetFile(String filename){

		try{
			InputStream is = Application.context.getAssets().open(filename);
			// available() is taken as the whole asset size and a single read fills the buffer. The
			// bytes are decoded in the platform charset, and any failure returns an empty string
			// without logging.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			return new String(buffer);
		} catch (Exception ex) { /* Empty */ }
		return "";
	}

	/**
	 * Copies the asset to destination_file in 1 KB chunks, replacing its contents; returns true
	 * only after every byte has been written and flushed.
	 */
	public static boolean CopyAssetFile(String asset_file_name, File destination_file) {
		if(Strings.isEmptyOrNull(asset_file_name)) {
			Log.e("CopyAssetFile", "ERROR: Empty asset filename.");
			return false;
		}
		if(destination_file == null) {
			Log.e("CopyAssetFile", "ERROR: Empty destination file.");
			return false;
		}

		AssetManager assetManager = Application.context.getAssets();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(asset_file_name);
			out = new FileOutputStream(destination_file);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			// in is closed and nulled here so the finally block does not close it again; out is
			// still closed there.
			in.close();
			in = null;

			out.flush();
			return true;
		} catch(Exception ex) {
			ErrorHandler.PrintError(ex);
		} finally {
			if(in != null) 	try { in.close(); } 	catch(Exception ex){}
			if(out != null) try { out.close(); } 	catch(Exception ex){}
		}

		return false;
	}

	/**
	 * Returns true once the installer launch is scheduled, not when installation finishes.
	 */
	public static boolean InstallAssetAPK(final String asset_file_name) {
		if(Strings.isEmptyOrNull(asset_file_name)) {
			Log.e("InstallAssetAPK", "ERROR: Empty asset filename.");
			return false;
		}

		// Create temporary file in the app's own internal cache, which only the app can write and GenericFileProvider serves
		File file_tmp = new File(Application.context.getCacheDir(), ".iaa.tmp.apk");
		// Every call reuses the same temporary name, so each copy overwrites the previous one.
		if(!CopyAssetFile(asset_file_name, file_tmp)) return false;

		// Install: the installer reads a content URI from Android N, before it a file URI that it may only read
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) file_tmp.setReadable(true, false);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// An exception from getUriForFile is not caught here and reaches the caller.
		intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(Application.context, Application.context.getPackageName() + ".providers.GenericFileProvider", file_tmp) : Uri.fromFile(file_tmp), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			PendingIntent pending_intent = PendingIntent.getActivity(Application.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

			AlarmManager mgr = (AlarmManager) Application.context.getSystemService(Context.ALARM_SERVICE);
			if (mgr == null) return false;

            // The installer starts through an RTC alarm 200 ms from now, not directly;
            // FLAG_ONE_SHOT lets the pending intent be sent only once.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pending_intent);
			return true;
		} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
			return false;
		}
	}

	public static boolean CheckDownloadedFileForForbidden(File file) {
		// A missing or unreadable file reads as an empty string, so the result is false.
		return ReadFileContents(file).contains("<title>403 Forbidden</title>");
	}
	public static boolean CheckDownloadedFileForForbidden(String file) {
		return ReadFileContents(new File(file)).contains("<title>403 Forbidden</title>");
	}

	/**
	 * Reads the file as text in the platform default charset, in 1 KB chunks; any failure returns
	 * an empty string, which looks the same as an empty file.
	 */
	public static String ReadFileContents(File file) {
		BufferedReader br = null;
		try{
			StringBuilder sb = new StringBuilder(1000);
			br = new BufferedReader(new FileReader(file));
			char[] buffer = new char[1024];
			int len = 0;
			while((len = br.read(buffer)) != -1){
				sb.append(String.valueOf(buffer, 0, len));
				buffer = new char[1024];
			}
			br.close();

			return sb.toString();

		} catch(Exception ex) {
			if(br != null) try { br.close(); } catch(Exception ignored) {	}
		}

		return "";
	}

	/*** Moves ***/

	public static ArrayList<Object> LoadState(String uniqueIdentifier) {
		// Reads the state stored in CacheDirectory under FILES_PREFIX plus the MD5 of
		// uniqueIdentifier and converts it back through Serializer.StringToObject. Returns null
		// when the file is missing or empty, or when the conversion throws.
		ArrayList<Object> 	ArrayListOfObjects		= null;
		String				uniqueIdentifierMD5		= MD5Filename(uniqueIdentifier);

		String data = "";
		File fileSaved = new File(LocalFiles.CacheDirectory + "/" + FILES_PREFIX + uniqueIdentifierMD5);
		if (fileSaved.exists()){
			try {
				data = ReadFileContents(fileSaved);
			} catch (Exception ex){}
		}

		if (!data.trim().equals("")){
			try {
				ArrayListOfObjects = (ArrayList<Object>) Serializer.StringToObject(data);
			} catch (Exception ex) {
				ErrorHandler.PrintError(ex);
			}
		}

		// The file is deleted even when reading or converting failed, so each saved state can be
		// loaded only once.
		if (fileSaved.exists()) fileSaved.delete();

		return ArrayListOfObjects;
	}

	/**
	 * Overwrites dst with the bytes of src and returns false if opening or copying failed; both
	 * streams are closed after the catch.
	 */
	public static boolean CopyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		boolean response = true;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[1024];
			int len;
			// For a non-empty buffer, read returns -1 at end of file and never 0, so > 0 stops at
			// the same point.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch(Exception ex) {
			response = false;
			ErrorHandler.PrintError(ex);
		}

		if(in != null) try { in.close(); } catch(Exception ex) {}
		if(out != null) try { out.close(); } catch(Exception ex) {}

		return response;
	}

	public static void DeleteIncompleteDownloads(File dir) {
		try {
			// A null dir means the cache folder. A missing folder makes listFiles return null, and
			// the loop then throws, which is logged.
			if(dir == null) dir = new File(LocalFiles.CacheDirectory);
			File[] files = dir.listFiles(DOWNLOADING_FILES_FILTER);
			for(File f : files) {
				try { f.delete(); } catch(Exception ex) { /* Empty */ }
			}

		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
	}

	/*********************/
	//				     //
	/*********************/

	public static String GetAlbumDirectory(String album) {
		try {
			// Only builds the path; the album folder is not created.
			return (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album)).toString();
		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
		return null;
	}

	public static String GetMimeType(String url) {
		String type = null;
		try {
			// MimeTypeMap gives an empty extension for a URL without one; the lookup then returns
			// null, as it does for unknown extensions.
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);
			if (extension != null)
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		} catch (Exception ex) { ErrorHandler.PrintError(ex); }
		return type;
	}

	public static double BytesToMB(long b) {
		// E.g. 5,242,880 bytes gives 5.0.
		return b / 1024d / 1024d;
	}

	public static String BytesToMB_Formatted(long b) {
		return Strings.formatDoubleDecimalPlaces(BytesToMB(b), 2) + "MB";
	}

	public static String GetLastPathComponent(File file) {
		return GetLastPathComponent(file.getAbsolutePath());
	}
	public static String GetLastPathComponent(String file) {
		// split drops trailing empty pieces, so /a/b/ gives b, while / gives an empty array and so
		// an empty string.
		String[] sep = file.split("/");
		if(sep.length == 0) return "";
		return sep[sep.length - 1];
	}

	/**
	 * Extracts every entry under output_folder, creating folders as needed; on the first exception
	 * it returns false, and entries already written stay on disk.
	 */
	public static boolean Unzip(File zip, File output_folder) {

		try {
			if(!output_folder.exists())
				output_folder.mkdirs();
			final String output_folder_path = output_folder.getAbsolutePath() + (zip.getAbsolutePath().endsWith("/") ? "" : "/");
			// The canonical prefix ends with a separator, so a sibling folder such as out2 cannot
			// pass a startsWith test meant for out; an entry like ../x resolves outside and is
			// skipped.
			final String output_folder_canonical = new File(output_folder_path).getCanonicalPath() + File.separator;

			InputStream is;
			ZipInputStream zis;
			is = new FileInputStream(zip);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();

				// Skip entries that would be extracted outside the output folder
				if (!new File(output_folder_path + filename).getCanonicalPath().startsWith(output_folder_canonical)) {
					zis.closeEntry();
					continue;
				}

				if (ze.isDirectory()) {
					File fmd = new File(output_folder_path + filename);
					if(!fmd.exists()) fmd.mkdirs();

				} else {
					// Parent folders are made here because an archive need not list directory
					// entries before their files.
					new File(output_folder_path + filename).getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(output_folder_path + filename);

					// Reading from zis ends at the end of the current entry, not of the whole
					// archive.
					while ((count = zis.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.close();
					zis.closeEntry();
				}

			}

			zis.close();
		} catch(Exception ex) {
			ErrorHandler.PrintError(ex);
			return false;
		}

		return true;
	}

	/*** COMPRESS ***/

	public static boolean ZipFile(File file, File zip_file) {
		// A directory is zipped recursively, with names relative to its parent. A single file
		// becomes one entry named by its last path component. Any existing zip_file is
		// overwritten.
		if(file == null) return false;
		if(zip_file == null) return false;

		try {
			FileOutputStream dest = new FileOutputStream(zip_file.getAbsolutePath());
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			if (file.isDirectory()) {
				// E.g. for folder /sdcard/logs the base length is that of /sdcard, so
				// /sdcard/logs/a.txt is stored as /logs/a.txt, leading slash included. A folder
				// with no parent makes getParent return null, which throws and returns false.
				zipSubFolder(out, file, file.getParent().length());
			}
			else {
				byte data[] = new byte[2048];
				FileInputStream fi = new FileInputStream(file.getAbsoluteFile());
				BufferedInputStream origin = new BufferedInputStream(fi, 2048);
				ZipEntry entry = new ZipEntry(GetLastPathComponent(file));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, 2048)) != -1) out.write(data, 0, count);
			}
			// Closing writes the archive's central directory and closes dest, so the zip is
			// complete only after this line.
			out.close();
			return true;

		} catch(Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return false;
	}

	/**
	 * Adds every file under folder, recursing into subfolders, and names each entry by its path
	 * minus the first basePathLength characters. Empty folders add no entries, and a folder that
	 * cannot be listed returns false.
	 */
	private static boolean zipSubFolder(ZipOutputStream out, File folder, int basePathLength) {
		try {
			File[] fileList = folder.listFiles();
			if(fileList == null) return false;

			int bufferSize = 2048;
			BufferedInputStream origin = null;
			for (File file : fileList) {
				if (file.isDirectory()) {
					zipSubFolder(out, file, basePathLength);
				} else {
					String unmodifiedFilePath = file.getPath();
					String relativePath = unmodifiedFilePath.substring(basePathLength);
					FileInputStream fi = new FileInputStream(unmodifiedFilePath);
					origin = new BufferedInputStream(fi, bufferSize);
					ZipEntry entry = new ZipEntry(relativePath);
					out.putNextEntry(entry);
					int count;
					byte data[] = new byte[2048];
					while ((count = origin.read(data, 0, bufferSize)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
				}
			}

			return true;

		} catch(Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return false;
	}

	public static String GetFilePathFromUri(Uri uri) {
		if(uri == null) return null;
		try {
			// A content URI is resolved through the MediaStore DATA column and a file URI gives
			// its path; any other scheme gives null. A URI without a scheme throws on the
			// comparison and also gives null.
			if(uri.getScheme().equalsIgnoreCase("content")) {
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = Application.context.getContentResolver().query(uri, projection, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// Only the first row is read; an empty result falls through to null.
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}

			} else if(uri.getScheme().equalsIgnoreCase("file")) {
				return uri.getPath();
			}
		} catch(Exception ex) {
			ErrorHandler.PrintError(ex);
		}

		return null;
	}

	public static File GetFileFromUri(Uri uri) {
		String path = GetFilePathFromUri(uri);
		if(path != null) {
			return new File(path);
		}
		return null;
	}

	/**
	 * Copies file_source into output_path under the same name, creating the folder if needed, then
	 * deletes the source; when the copy fails, the source is kept.
	 */
	public static boolean MoveFile(File file_source, String output_path) {
		boolean has_error = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			// Make directory or whatever
			File dir_destination = new File(output_path);
			if(!dir_destination.exists()) dir_destination.mkdirs();

			String file_name = file_source.getName();

			// Move source
			in = new FileInputStream(file_source);
			out = new FileOutputStream(output_path + (output_path.endsWith("/") ? "" : "/") + file_name);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			out.flush();
			out.close();
			// Streams are nulled after closing, so the finally block closes only those still open
			// after a failure.
			out = null;

			// Delete original file
			file_source.delete();

		} catch (Exception ex) {
			has_error = true;
			ErrorHandler.PrintError(ex);
		} finally {
			if(out != null) try { out.close(); } catch(Exception ex) {}
			if(in != null) 	try { in.close(); } catch(Exception ex) {}
		}

		return !has_error;
	}

	public static boolean CopyAssetFolder(String fromAssetPath, String toPath) {
		try {
			AssetManager assetManager = Application.context.getAssets();
			// The kind of each entry is decided by its name alone: a name containing a dot is
			// copied as a file, and any other is treated as a folder and recursed into. The &=
			// keeps copying after a failure, and the result is false if any entry failed.
			String[] files = assetManager.list(fromAssetPath);

			new File(toPath).mkdirs();

			boolean res = true;
			for (String file : files)
				if (file.contains("."))
					res &= copyAsset(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
				else
					res &= CopyAssetFolder(fromAssetPath + "/" + file, toPath + "/" + file);
			return res;

		} catch(Exception ex) {
			ErrorHandler.PrintError(ex);
			return false;
		}
	}

	/**
	 * Creates or overwrites toPath from the asset; a failure prints a stack trace instead of going
	 * through ErrorHandler.
	 */
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
		try {
			InputStream in = assetManager.open(fromAssetPath);
			new File(toPath).createNewFile();
			OutputStream out = new FileOutputStream(toPath);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies to the end of the stream in 1 KB chunks; closing both streams is left to the caller.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/*********************/
	//		SORTING		 //
	/*********************/

	public static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() {
		// Directories come before files, and each group is ordered by lower-cased name, e.g. Docs,
		// music, a.txt, B.txt.
		public int compare(File f1, File f2) {
			if((f1.isDirectory()) && (f2.isDirectory()))
				return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
			if(f1.isDirectory()) return -1;
			if(f2.isDirectory()) return 1;
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
	};
	public static final Comparator<File> FILE_COMPARATOR_BY_DATE_DESC = new Comparator<File>() {
		// Directories come first, then files; within each group the smaller lastModified comes
		// first, so older entries lead.
		public int compare(File f1, File f2) {
			if((f1.isDirectory()) && (f2.isDirectory()))
				return f1.lastModified() != f2.lastModified() ? (f1.lastModified() < f2.lastModified() ? -1 : 1) : 0;
			if (f1.isDirectory()) return -1;
			if (f2.isDirectory()) return 1;
			return f1.lastModified() != f2.lastModified() ? (f1.lastModified() < f2.lastModified() ? -1 : 1) : 0;
		}
	};
	public static final Comparator<File> FILE_COMPARATOR_BY_DATE_ASC = new Comparator<File>() {
		// Directories come last; within each group the larger lastModified comes first, so newer
		// entries lead. ClearFilesBeforeDate depends on this order to stop at the first file that
		// is not older than its cutoff.
		public int compare(File f1, File f2) {
			if((f1.isDirectory()) && (f2.isDirectory()))
				return f1.lastModified() != f2.lastModified() ? (f1.lastModified() < f2.lastModified() ? 1 : -1) : 0;
			if(f1.isDirectory()) return 1;
			if (f2.isDirectory()) return -1;
			return f1.lastModified() != f2.lastModified() ? (f1.lastModified() < f2.lastModified() ? 1 : -1) : 0;
		}
	};

}
