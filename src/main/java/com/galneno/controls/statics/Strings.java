/*
 * Static string helpers for an Android app. They cover null and blank handling, trimming and
 * character filtering, number and date parsing, Greek letter folding and transliteration,
 * reversible text encodings, URL and query-string building, HTML-to-Spanned conversion,
 * zip-and-Base64 packing, and padded or byte-size formatting. Most methods catch their own
 * exceptions and return a fallback such as null, an empty string, zero or the input unchanged, so
 * callers have to check results. Many helpers go through NullToEmpty, which trims and treats the
 * literal word "null" as empty. Some read shared state held elsewhere: Application.context,
 * Application.UUID, LocalFiles.CacheDirectory and Remote's parameter maps.
 */
package com.galneno.controls.statics;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.TextView;

import com.galneno.controls.objects.Encryption;
import com.galneno.controls.objects.Remote;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.xml.sax.InputSource;

/**
 * The class keeps no mutable state of its own; every member is a static constant or a static
 * method.
 */
@SuppressWarnings({"deprecation", "unchecked", "WeakerAccess", "unused"})
public class Strings {
	
	/*+---------------------------------------------------------+
	  | Constants                                               |
	  +---------------------------------------------------------+ */
	
	public static final String BULLET_SYMBOL 	 = "\u2022";
	// Plain single-character Unicode constants; BULLET_SYMBOL above is also turned into a space by
	// ReplaceInvalidSymbols.
	public static final String ELLIPSIS_SYMBOL   = "\u2026";
	public static final String COPYRIGHT_SYMBOL  = "\u00A9";
	public static final String TRADEMARK_SYMBOL  = "\u2122";
	public static final String EURO_SYMBOL 		 = "\u20AC";
	
	// Log tag used when EncryptString, DecryptString or DecryptAscii fail.
	public static final String TAG = "STRINGS";
	
	/*+---------------------------------------------------------+
	  | Public String Methods - Checks                          |
	  +---------------------------------------------------------+ */
	
	public static boolean isEmptyOrNull(String inputed)
	{
		// NullToEmpty tests for the word "null" before it trims, so null, "", "   " and "NULL"
		// count as empty but "  null " does not, because it becomes "null" only after the check.
		return NullToEmpty(inputed).equals("");
    }
	
	/*+---------------------------------------------------------+
	  | Public String Methods - String Manipulation             |
	  +---------------------------------------------------------+ */
	
	public static String Trim(String inputed)
	{
		// Null passes straight through as null instead of throwing.
		if(inputed==null) return null;
		try
		{
			return inputed.trim();
		}
		catch(Exception ex)
		{
			return null;
		}
    }
	
	public static String RemoveNonPrintableCharacters(String inputed)
	{
		try
		{
			// Each control, format, private-use or unassigned code point is replaced by a question
			// mark rather than removed; null input throws inside the try and yields null.
			return inputed.replaceAll("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "\u003F");
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	public static String RemoveEnters(String inputed)
	{
		try
		{
			// CR and LF are dropped, not turned into spaces, so "a\r\nb" becomes "ab"; null input
			// yields null through the catch.
			return inputed.replace("\r","").replace("\n","");
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	// Lower-case alias of NullToEmpty.
	public static String nullToEmpty(String inputed)
	{
		return NullToEmpty(inputed);
	}
	public static String NullToEmpty(String inputed)
	{
        // Null and the word "null" in any letter case become empty and anything else is trimmed; "
        // null" is trimmed to "null" only after the word check, so it survives.
        return (inputed == null || inputed.equalsIgnoreCase("null")) ? "" : Trim(inputed);
    }
	
	public static String NullToZeroInt(String inputed)
	{
		// Only a real null becomes "0"; the literal text "null" becomes an empty string, and other
		// values are trimmed.
		return (inputed == null) ? "0" : (inputed.equalsIgnoreCase("null") ? "" : Trim(inputed));
    }
	
	public static String NullToZeroDec(String inputed)
	{
		// Same rule as NullToZeroInt, with "0.0" for a real null.
		return (inputed == null) ? "0.0" : (inputed.equalsIgnoreCase("null") ? "" : Trim(inputed));
    }
	
	public static String EmptyToNull(String inputed)
	{
		if(inputed==null) return null;
		// Whitespace-only text gives null, otherwise the trimmed value; unlike NullToEmpty, the
		// word "null" is kept.
		return (Trim(inputed).equals("") ? null : Trim(inputed));
    }
	
	public static String CapitalizeFirstLetter(String inputed)
	{
		// Default mode upper-cases only the first character of the whole string and lower-cases
		// everything after it.
		return CapitalizeFirstLetter(inputed, false);
	}
	public static String CapitalizeFirstLetter(String inputed, boolean all_words)
	{
		// Null and blank inputs come back exactly as given, null included.
		if(isEmptyOrNull(inputed)) return inputed;
		// Single-word mode: "hELLO wORLD" becomes "Hello world", since all text after the first
		// character is lower-cased.
		if(!all_words)	return inputed.substring(0,1).toUpperCase()+inputed.substring(1).toLowerCase();
		
		StringBuilder out = new StringBuilder();
		
		// Splitting on single spaces yields empty words for runs of spaces, and those are
		// rejoined, so inner spacing is kept. Trailing spaces are lost because split drops them.
		// Leading spaces are lost too: " a" splits to "" and "a", and no separator is added while
		// out is still empty.
		String[] words = inputed.split(" ");
		// One-letter words are just upper-cased; longer ones get an upper-case first letter and a
		// lower-case rest, so "a bOOK" becomes "A Book".
		for(String word : words)
			out.append(out.length()>0?" ":"").append(word.length()<=1?word.toUpperCase():word.substring(0,1).toUpperCase()+word.substring(1).toLowerCase());
		
		return out.toString();
	}
	
	@SuppressWarnings("deprecation")
	public static Spanned Html(int string_resource)
	{
		// Loads the resource through getString; a missing id gives null, which the String overload
		// turns into an empty span.
		return Html(getString(string_resource));
	}
	
	@SuppressWarnings("deprecation")
	public static Spanned Html(String inputed)
	{
		// Null or blank text gives an empty SpannableString without calling the parser.
		if(isEmptyOrNull(inputed)) return new SpannableString("");
		
		// From API 24 the flags overload runs in legacy mode, which keeps the block spacing of the
		// one-argument parser used on older levels.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) return Html.fromHtml(inputed, Html.FROM_HTML_MODE_LEGACY);
		else return Html.fromHtml(inputed);
	}
	
	public static String HtmlSafe(String inputed)
	{
		return HtmlSafe(inputed, false);
	}
	
	public static String HtmlSafe(String inputed, boolean encode_quotes)
	{
		// Input is trimmed first, and null or "null" become empty. Only angle brackets are
		// escaped; ampersands are left alone, so an existing "&lt;" is not encoded twice.
		inputed = NullToEmpty(inputed);
		inputed = inputed.replace("<", "&lt;").replace(">", "&gt;");
		// With encode_quotes, double and single quotes also become &quot; and &apos;.
		if(encode_quotes) inputed = inputed.replace("\"", "&quot;").replace("'", "&apos;");
		return inputed;
	}
	
	public static String es(final String plainText)
	{
		// Short alias of EncryptString.
		return EncryptString(plainText);
	}
	
	public static String EncryptString(final String plainText)
	{
		try
		{
			// The trimmed text is Base64-encoded with flag 0, Android's DEFAULT mode, which wraps
			// lines every 76 characters and adds a trailing newline; getBytes uses the platform
			// default charset.
			String textEncoded = Base64.encodeToString((plainText.trim()).getBytes(),0);
			// The first ten characters of the upper-cased Application.UUID are split into two
			// five-character halves that wrap the encoded text. A UUID shorter than ten characters
			// makes substring throw, which is logged and returns an empty string.
			String partUUDI = Application.UUID.toUpperCase().substring(0,10);
			String start = partUUDI.substring(0,5);
			String end = partUUDI.substring(5,10);
			// The wrapped text is Base64-encoded again, so DecryptString has to cut exactly five
			// characters from each end after its first decode.
			return (Base64.encodeToString((start+textEncoded+end).getBytes(),0));
		}
		catch (final NullPointerException e)
		{
			// A null text or a null UUID ends here with an empty string and no log entry.
			return "";
		}
		catch (final Exception e)
		{
			Log.e(TAG, "Failed to encrypt string");
			return "";
		}
	}
	
	public static String ds(final String encodedText)
	{
		return DecryptString(encodedText);
	}
	
	public static String DecryptString(final String encodedText)
	{
		try
		{
			// Undoes the outer Base64 layer; the two UUID fragments at its ends are then cut off
			// by position alone.
			final String mergedDecoded = new String(Base64.decode(encodedText,0));
			// A decoded string shorter than ten characters makes substring throw, which is logged
			// and returns an empty string.
			final String encodedMiddle = mergedDecoded.substring(5,mergedDecoded.length()-5);
			return (new String(Base64.decode(encodedMiddle,0)));
		}
		catch (final NullPointerException e)
		{
			// Null input returns an empty string without logging.
			return "";
		}
		catch (final Exception e)
		{
			Log.e(TAG, "Failed to decrypt string");
			return "";
		}
	}
	
	public static String ewkas(final String string_to_encrypt, final String key, String salt)
	{
		return EncryptWithKeyAndSalt(string_to_encrypt, key, salt);
	}
	
	public static String EncryptWithKeyAndSalt(final String string_to_encrypt, final String key, String salt)
	{
		// Encrypt and decrypt build Encryption with identical arguments, including a fresh 16-byte
		// array, so both sides are configured the same way. A null from getDefault is returned as
		// null instead of throwing.
		Encryption es = Encryption.getDefault(key, salt, new byte[ 16 ]);
		return (es==null?null:es.encryptOrNull(string_to_encrypt));
	}
	
	public static String dwkas(final String encrypted, final String key, String salt)
	{
		return DecryptWithKeyAndSalt(encrypted, key, salt);
	}
	
	public static String DecryptWithKeyAndSalt(final String encrypted, final String key, final String salt)
	{
		// Returns null when getDefault returned null, otherwise whatever decryptOrNull gives.
		Encryption es = Encryption.getDefault(key, salt, new byte[ 16 ]);
		return (es==null?null:es.decryptOrNull(encrypted));
	}
	
	public static String ea(String inputed)
	{
		// Short alias of EncryptAscii.
		return EncryptAscii(inputed);
	}
	public static String EncryptAscii(String inputed)
	{
		// Null, blank and the word "null" all encode to an empty string.
		if(isEmptyOrNull(inputed)) return "";
		try
		{
			// Works on UTF-8 bytes, so each non-ASCII character becomes two or more negative byte
			// values.
			final byte[] in_bytes = inputed.getBytes("UTF-8");
		
			StringBuilder sb = new StringBuilder();
			// Each byte has its position modulo 10 added and is written as a zero-padded
			// four-character decimal. For "AB" the bytes are 65 and 66: 65+0 gives "0065" and 66+1
			// gives "0067", so the digit string is "00650067". Negative values keep their sign
			// inside the width, so -50 at position 0 gives "-050".
			for(int i=0;i<in_bytes.length;i++)
				sb.append(String.format("%04d",in_bytes[i]+(i%10)));
		
			// Substitution passes then shorten the digits in this fixed order, and each pass works
			// on the output of the ones before. "00650067" becomes "A65A67" here and no later pass
			// changes it. DecryptAscii undoes the passes in exact reverse order, so the two lists
			// must change together.
			String s = sb.toString().replace("00","A");
			s = s.replace("A0","B");
			s = s.replace("A1","C");
			s = s.replace("A2","D");
			s = s.replace("C0","E");
			s = s.replace("C1","F");
			s = s.replace("C2","G");
			s = s.replace("C3","H");
			s = s.replace("C4","I");
			s = s.replace("C5","J");
			s = s.replace("C6","K");
			s = s.replace("C7","L");
			s = s.replace("C8","M");
			s = s.replace("C9","N");
			s = s.replace("D0","O");
			s = s.replace("D1","P");
			s = s.replace("D2","Q");
			s = s.replace("D3","R");
			s = s.replace("D4","S");
			s = s.replace("D5","T");
			s = s.replace("D6","U");
			s = s.replace("D7","V");
			s = s.replace("D8","W");
			s = s.replace("D9","X");
			// "-0" and "-1" are the prefixes that negative values produce, for example "-050" or
			// "-120".
			s = s.replace("-0","Y");
			s = s.replace("-1","Z");
			// These run after the letter passes, so only "01" and "02" pairs still left in the
			// digits become punctuation.
			s = s.replace("01",".");
			s = s.replace("02",",");
			// "Y4" and "Y6" only exist after the "-0" pass above, so these two must stay after it.
			s = s.replace("Y4",":");
			s = s.replace("Y6",";");
			
			return s;
		}
		catch(Exception ex)
		{
			// Any failure is logged and reported as an empty string.
			ErrorHandler.PrintError(ex);
			return "";
		}
	}
	
	public static String da(String inputed)
	{
		// Short alias of DecryptAscii.
		return DecryptAscii(inputed);
	}
	public static String DecryptAscii(String inputed)
	{
		// Null, blank and the word "null" decode to an empty string.
		if(isEmptyOrNull(inputed)) return "";
		
		StringBuilder sb = new StringBuilder();
		try
		{
			// Reverses the EncryptAscii substitutions from last to first, rebuilding the
			// four-character fields; "A65A67" becomes "00650067" again.
			String s = inputed.replace(";","Y6");
			s = s.replace(":","Y4");
			s = s.replace(",","02");
			s = s.replace(".","01");
			s = s.replace("Z","-1");
			s = s.replace("Y","-0");
			s = s.replace("X","D9");
			s = s.replace("W","D8");
			s = s.replace("V","D7");
			s = s.replace("U","D6");
			s = s.replace("T","D5");
			s = s.replace("S","D4");
			s = s.replace("R","D3");
			s = s.replace("Q","D2");
			s = s.replace("P","D1");
			s = s.replace("O","D0");
			s = s.replace("N","C9");
			s = s.replace("M","C8");
			s = s.replace("L","C7");
			s = s.replace("K","C6");
			s = s.replace("J","C5");
			s = s.replace("I","C4");
			s = s.replace("H","C3");
			s = s.replace("G","C2");
			s = s.replace("F","C1");
			s = s.replace("E","C0");
			s = s.replace("D","A2");
			s = s.replace("C","A1");
			s = s.replace("B","A0");
			s = s.replace("A","00");
		
			// Holds the first byte of a pending two-byte UTF-8 sequence; zero means nothing is
			// pending.
			int saved_byte = 0;
			// Walks fixed four-character fields. A length that is not a multiple of four makes
			// substring throw, and the whole result becomes an empty string.
			for(int i=0;i<s.length();i=i+4)
			{
				// Remove the position offset (0-9) added on encryption
				int byte_pos = Integer.parseInt(s.substring(i,i+4)) - ((i/4)%10);
			
				// A negative value is a UTF-8 byte: the first one is stored, and the next negative
				// one is paired with it and decoded as one character. A non-negative value is
				// taken directly as a character code; "0067" at field 1 gives 67-1=66, which is
				// 'B'.
				if(byte_pos<0) // 2 BYTES UTF-8 (MIX)
				{
					if(saved_byte!=0)
					{
						sb.append(new String(new byte[]{(byte)saved_byte,(byte)byte_pos}, "UTF-8"));
						saved_byte = 0;
					}
					else saved_byte = byte_pos;
				}
				else sb.append(Character.toString((char)byte_pos));
			}
		
			return sb.toString();
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			// The text decoded before the failure is logged as well.
			Log.e(TAG, sb.toString());
			return "";
		}
	}
	
	public static boolean isValidEmail(String string)
	{
		String emailreg = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		try
		{
			// The value is trimmed before matching, so surrounding spaces are allowed; null throws
			// and gives false.
			return (string.trim().matches(emailreg));
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	public static boolean isValidPhone(String string)
	{
		// Accepts 10 to 13 digits with an optional leading plus and nothing else, so "+1234567890"
		// matches but "123 456 7890" fails on its spaces.
		String reg = "^[+]?[0-9]{10,13}$";
		try
		{
			return (string.trim().matches(reg));
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	public static Long ConvertDateToMilliseconds(String date)
	{
		try
		{
		    // Strict day/month/two-digit-year parsing in the locale from Compatibility.GetLocale;
		    // non-lenient mode rejects "32/01/20" instead of rolling it into the next month.
		    // SimpleDateFormat places a two-digit year in a century window around the current
		    // date.
		    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy", Compatibility.GetLocale());
			formatter.setLenient(false);
		    Date toTime = formatter.parse(date);
			return toTime.getTime();
		}
		catch(Exception ex)
		{
			try
			{
				// Falls back to the same pattern with hyphens, as in "05-03-21"; a null date or
				// one neither pattern accepts gives 0.
				SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy", Compatibility.GetLocale());
				formatter.setLenient(false);
				Date toTime = formatter.parse(date);
				return toTime.getTime();
			}
			catch(Exception ex2)
			{
				return 0L;
			}
		}
	}

	public static String convertToUpperNoTones(String inputed)
	{
		// Null comes back as null.
		if(null==inputed) return null;
		// toUpperCase runs first with the default locale, so the replacements only need capital
		// forms. Each capital with tonos maps to its plain capital. A spacing diaeresis (U+00A8)
		// or dialytika tonos (U+0385) followed by a capital collapses to the capital alone. Final
		// sigma is also mapped explicitly to capital sigma.
		return inputed.toUpperCase()
					  .replace("\u0386", "\u0391") // ALPHA, OXIA (TONOS)
					  .replace("\u00A8\u0391", "\u0391") // ALPHA, DIALYTIKA (TREMA)
					  .replace("\u0385\u0391", "\u0391") // ALPHA, DIALYTIKA TONOS
					  .replace("\u0388", "\u0395") // EPSILON, OXIA (TONOS)
					  .replace("\u00A8\u0395", "\u0395") // EPSILON, DIALYTIKA (TREMA)
					  .replace("\u0385\u0395", "\u0395") // EPSILON, DIALYTIKA TONOS
					  .replace("\u0389", "\u0397") // ETA, OXIA (TONOS)
					  .replace("\u00A8\u0397", "\u0397") // ETA, DIALYTIKA (TREMA)
					  .replace("\u0385\u0397", "\u0397") // ETA, DIALYTIKA TONOS
					  .replace("\u038A", "\u0399") // IOTA, OXIA (TONOS)
					  .replace("\u00A8\u0399", "\u0399") // IOTA, DIALYTIKA (TREMA)
					  .replace("\u0385\u0399", "\u0399") // IOTA, DIALYTIKA TONOS
					  .replace("\u038C", "\u039F") // OMICRON, OXIA (TONOS)
					  .replace("\u00A8\u039F", "\u039F") // OMICRON, DIALYTIKA (TREMA)
					  .replace("\u0385\u039F", "\u039F") // OMICRON, DIALYTIKA TONOS
					  .replace("\u038E", "\u03A5") // UPSILON, OXIA (TONOS)
					  .replace("\u00A8\u03A5", "\u03A5") // UPSILON, DIALYTIKA (TREMA)
					  .replace("\u0385\u03A5", "\u03A5") // UPSILON, DIALYTIKA TONOS
					  .replace("\u038F", "\u03A9") // OMEGA, OXIA (TONOS)
					  .replace("\u00A8\u03A9", "\u03A9") // OMEGA, DIALYTIKA (TREMA)
					  .replace("\u0385\u03A9", "\u03A9") // OMEGA, DIALYTIKA TONOS
					  .replace("\u03C2", "\u03A3"); // FINAL SIGMA
	}

	// Reads line by line in the platform default charset and appends "\n" after every line, so
	// CRLF endings become LF and non-empty output always ends with a newline. Closing the stream
	// is left to the caller.
	public static String convertStreamToString(InputStream is)
            throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
        {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

	public static String DecodeUrl(String Url,String CodePage)
	{
		try 
		{
			// With a code page given, the JDK decoder is called directly, and an unknown charset
			// or malformed escape returns null. With null it goes through DecodeUTF8, which
			// returns the input unchanged on failure.
			if(CodePage!=null)
				return java.net.URLDecoder.decode(Url, CodePage);
			else
				return DecodeUTF8(Url);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	// Drains the whole stream into memory and returns a new ByteArrayInputStream over those bytes,
	// so the copy is read independently of the source. The source is left at its end and is not
	// closed; a read failure is logged and gives null.
	public static InputStream CopyInputStream(InputStream inputed)
	{
		int len;
		InputStream input = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while ((len = inputed.read(buffer)) > -1 ) 
			{
				baos.write(buffer, 0, len);
			}
			baos.flush();
			input = new ByteArrayInputStream(baos.toByteArray());
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			input = null;
		}
		return input;
	}

	public static String RemoveDigits(String inputed)
	{
		String newString = "";
		try
		{
			// Null input is logged and gives an empty string, not null.
			newString = inputed.replaceAll("[\\d]","");
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		return newString;
	}

	public static String KeepOnlyDigits(String inputed)
	{
		String newString = "";
		try
		{
			// Drops signs, separators and decimal points, so "-1,234.5" becomes "12345"; null is
			// logged and gives an empty string.
			newString = inputed.replaceAll("[^\\d]","");
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		return newString;
	}

	public static String KeepOnlyNumerics(String inputed)
	{
		String newString = "";
		try
		{
			// Keeps digits and commas, so "1.234,50 EUR" gives "1234,50"; null is logged and gives
			// an empty string.
			newString = inputed.replaceAll("[^\\d|,]","");
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		return newString;
	}

	public static String ConvertGreekToLatin(String inputed)
	{
		// Null becomes an empty string; other input is trimmed before mapping.
		if(null==inputed) return "";
		// Each Greek letter, accented or not, maps to exactly one Latin letter, so the output is
		// as long as the trimmed input. Theta maps to u, xi to j, psi to c and omega to v. Lower-
		// and upper-case sets are separate, so case is kept. Final sigma and any other character
		// not listed pass through unchanged.
		return inputed.trim()
			// GREEK CHARS
			.replace("\u03B1", "a") //ALPHA
			.replace("\u03AC", "a") //ALPHA OXIA (FRASEOLOGIKO)
			.replace("\u03B2", "b") //BITA
			.replace("\u03B3", "g") //GAMA
			.replace("\u03B4", "d") //DELTA
			.replace("\u03B5", "e") //EPSILON
			.replace("\u03AD", "e") //EPSILON OXIA (FRASEOLOGIKO)
			.replace("\u03B6", "z") //ZITA
			.replace("\u03B7", "h") //HTA
			.replace("\u03AE", "h") //HTA OXIA (FRASEOLOGIKO)
			.replace("\u03B8", "u") //U (TABLA)
			.replace("\u03B9", "i") //IOTA
			.replace("\u03AF", "i") //IOTA OXIA (FRASEOLOGIKO)
			.replace("\u03CA", "i") //IOTA DIALYTIKA  (TREMA)
			.replace("\u0390", "i") //IOTA DIALYTIKA OXIA (FRASEOLOGIKO) (TREMA)
			.replace("\u03BA", "k") //KAPA (KAPPA)
			.replace("\u03BB", "l") //LAMDA
			.replace("\u03BC", "m") //MI
			.replace("\u03BD", "n") //NI
			.replace("\u03BE", "j") //KSI
			.replace("\u03BF", "o") //OMICRON
			.replace("\u03CC", "o") //OMICRON OXIA (FRASEOLOGIKO)
			.replace("\u03C0", "p") //PI
			.replace("\u03C1", "r") //RO
			.replace("\u03C3", "s") //SIGMA
			.replace("\u03C4", "t") //TAF
			.replace("\u03C5", "y") //YPSILON
			.replace("\u03CD", "y") //YPSILON OXIA (FRASEOLOGIKO)
			.replace("\u03CB", "y") //YPSILON DIALYTIKA (TREMA)
			.replace("\u03B0", "y") //YPSILON DIALYTIKA OXIA (FRASEOLOGIKO) (TREMA)
			.replace("\u03C6", "f") //FI
			.replace("\u03C7", "x") //CHI
			.replace("\u03C8", "c") //PSI
			.replace("\u03C9", "v") //OMEGA
			.replace("\u03CE", "v") //OMEGA OXIA (FRASEOLOGIKO)
			// CAPITAL GREEK CHARS
			.replace("\u0391", "A") //ALPHA
			.replace("\u0386", "A") //ALPHA OXIA (FRASEOLOGIKO)
			.replace("\u0392", "B") //BITA
			.replace("\u0393", "G") //GAMA
			.replace("\u0394", "D") //DELTA
			.replace("\u0395", "E") //EPSILON
			.replace("\u0388", "E") //EPSILON OXIA (FRASEOLOGIKO)
			.replace("\u0396", "Z") //ZITA
			.replace("\u0397", "H") //HTA
			.replace("\u0389", "H") //HTA OXIA (FRASEOLOGIKO)
			.replace("\u0398", "U") //U (TABLA)
			.replace("\u0399", "I") //IOTA
			.replace("\u038A", "I") //IOTA OXIA (FRASEOLOGIKO)
			.replace("\u03AA", "I") //IOTA DIALYTIKA (TREMA)
			.replace("\u039A", "K") //KAPA (KAPPA)
			.replace("\u039B", "L") //LAMDA
			.replace("\u039C", "M") //MI
			.replace("\u039D", "N") //NI
			.replace("\u039E", "J") //KSI
			.replace("\u039F", "O") //OMICRON
			.replace("\u038C", "O") //OMICRON OXIA (FRASEOLOGIKO)
			.replace("\u03A0", "P") //PI
			.replace("\u03A1", "R") //RO
			.replace("\u03A3", "S") //SIGMA
			.replace("\u03A4", "T") //TAF
			.replace("\u03A5", "Y") //YPSILON
			.replace("\u038E", "Y") //YPSILON OXIA (FRASEOLOGIKO)
			.replace("\u03AB", "Y") //YPSILON DIALYTIKA (TREMA)
			.replace("\u03A6", "F") //FI
			.replace("\u03A7", "X") //CHI
			.replace("\u03A8", "C") //PSI
			.replace("\u03A9", "V") //OMEGA
			.replace("\u038F", "V"); //OMEGA OXIA (FRASEOLOGIKO)
	}

	public static String stripTags(String inputed)
	{
		try
		{
			// Parses as HTML and returns the plain text, so tags are dropped and entities decoded;
			// blank input gives an empty string through Html.
			return Html(inputed).toString();
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	public static String GetTagData(String text, String tag)
	{
		// Null text or tag gives null, as does a missing opening or closing tag.
		if(null==text || null==tag) return null;
		
		// The opening tag is matched literally, with no attributes; "<name id=1>" is not found.
		int start = text.indexOf("<"+tag+">");
		if(start<0) return null;
		
		// The closing tag is searched from the opening tag onward, so nested tags of the same name
		// end at the first closing tag.
		int end = text.indexOf("</"+tag+">", start);
		if(end<0) return null;
		
		// Skips the opening tag, whose length is the name plus two angle brackets. For "<a>x</a>"
		// and tag "a": start 0, end 4, and substring(3,4) is "x".
		String ret = text.substring(start + tag.length() + 2, end);
		
		// If a CDATA opener was present, every CDATA closer is also removed and the unwrapped text
		// returned; otherwise the raw content, markup included, is returned.
		String ret_cdata = ret.replace("<![CDATA[", "");
		if(!ret.equals(ret_cdata))
		{
			ret_cdata = ret_cdata.replace("]]>", "");
			return ret_cdata;
		}
		
		return ret;
	}
	
	public static String unzipString(String zippedText)
	{
		String unzipped = null;
        byte input[];
        ZipInputStream in = null;
        ByteArrayInputStream bin = null;
        ByteArrayOutputStream bout = null;

        try 
        {
	        // The argument is Base64 text holding a zip archive, the format compressString
	        // produces.
	        byte zbytes[] = Base64.decode(zippedText, Base64.DEFAULT);
	        // One zero byte is appended after the decoded archive before it is read.
	        input = new byte[zbytes.length + 1];
	        System.arraycopy(zbytes, 0, input, 0, zbytes.length);
	        input[zbytes.length] = 0;
	
            // Create input and output streams
            bin = new ByteArrayInputStream(input);
            in = new ZipInputStream(bin);
            // Only the first entry is read; an archive with no entries returns null, and the
            // finally block still closes the streams.
            if (in.getNextEntry() == null)
                return null;
            bout = new ByteArrayOutputStream(512);

            int b;
            // Copies the entry one byte at a time until it ends, then decodes the bytes as UTF-8.
            while ((b = in.read()) != -1) 
            {
                bout.write(b);
            }

            unzipped = bout.toString("UTF-8");
        }
        catch (Exception ex)
        {
            // On failure the result stays null.
            ErrorHandler.PrintError(ex);
        }
        finally
        {
            // Each close has its own try, because a stream may still be null after an early
            // failure and one failed close must not skip the others.
            try { bin.close(); } catch(Exception ex2) { }
            try { in.close(); } catch(Exception ex2) { }
            try { bout.close(); } catch(Exception ex2) { }
        }

        return unzipped;
	}

	public static String compressString(String inputed)
	{
		File fileInput, fileOutput;
		FileInputStream fis;
		FileOutputStream fos;
		ZipOutputStream zos;
		
		// Writes the text to a temporary file in LocalFiles.CacheDirectory and zips it into a
		// second temporary file. That zip file is returned as Base64 through Serializer, in the
		// form unzipString reads.
		fileInput = new File(LocalFiles.CacheDirectory + "compressString_in_" + System.currentTimeMillis());
		fileOutput = new File(LocalFiles.CacheDirectory + "compressString_out_" + System.currentTimeMillis());
		fis = null;
	    zos = null;
	    fos = null;
		try
		{
			LocalFiles.WriteStringToFile(fileInput, inputed);
			fis = new FileInputStream(fileInput);
	        fos = new FileOutputStream(fileOutput);
	        
	        zos = new ZipOutputStream(fos);
	        // The single entry is named after the input file's path string.
	        ZipEntry ze = new ZipEntry(fileInput.toString());
	        zos.putNextEntry(ze);
	        byte[] buf = new byte[1024];
			
			int len;
	        // Copies the input file into the entry in 1 KB chunks until read reports the end.
	        while ((len = fis.read(buf)) > 0)
	            zos.write(buf, 0, len);

	        // The zip stream is closed before encoding, since closing it writes the archive's
	        // central directory to the file.
	        fis.close();
	        zos.close();
	        fos.close();

			String returnStr = Serializer.EncodeBase64(fileOutput);
			// Both temporary files are removed once the Base64 text is in memory.
			fileInput.delete();
			fileOutput.delete();
			
			return returnStr;
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
			// On failure every opened stream is closed and both temporary files removed before
			// returning null.
			if(fis != null) { try { fis.close(); } catch (Exception ex3) { } }
			if(zos != null) { try { zos.close(); } catch (Exception ex3) { } }
			if(fos != null) { try { fos.close(); } catch (Exception ex3) { } }
			
			if(fileInput.exists()) fileInput.delete();
			if(fileOutput.exists()) fileOutput.delete();
			
			return null;
	    }
	}

	public static String formatNumberWithLeadingSpaces(int number, int totalChars)
	{
	    // Right-aligns the number with spaces in a field of totalChars characters, so (42, 5)
	    // gives "   42"; a longer number is not cut.
	    return String.format("%1$" + totalChars + "s", number);
	}

	public static String formatNumberWithLeadingZeros(int number, int totalChars)
	{
	    // Pads with leading zeros, so (42, 5) gives "00042".
	    return String.format("%0" + totalChars + "d", number);
	}

	public static String formatDoubleDecimalPlaces(double number, int decimalPlaces)
	{
	    // %f rounds half-up and uses the default locale's decimal separator, so (3.14159, 2) gives
	    // "3.14", or "3,14" in a comma locale; the BytesTo helpers inherit this.
	    return String.format("%." + decimalPlaces + "f", number);
	}

	public static String addSlashes(String inputed)
	{
		// The replacements are regex replacement strings, so each yields one backslash before the
		// quote: it's becomes it\'s. Existing backslashes are not doubled, and null input throws.
		return inputed.replaceAll("'","\\\\'").replaceAll("\"","\\\\\"");
	}

	public static String stripQuotes(String inputed)
	{
		// Deletes every single and double quote; null input throws.
		return inputed.replaceAll("'","").replaceAll("\"","");
	}

	public static String normalizeSharpString(String inputed)
	{
		// Null or blank gives null. Text with no # is wrapped, so "a" gives "#a#". Otherwise only
		// doubled marks collapse, in one left-to-right pass: "###" gives "##".
		if(inputed==null || inputed.trim().length()==0) return null;
		if(!inputed.contains("#")) return "#"+inputed+"#";
		return inputed.replace("##","#");
	}

	/**
	 * Removes empty elements from a string array
	 * @param inputed The string array
	 * @return String array
	 */
	public static String[] ArrayRemoveEmptyElements(String[] inputed)
	{
		// Joins the non-empty elements with a marker and splits again. An element that itself
		// contains "#DeLiMiTeR#" is split into pieces. If every element is empty, the result is a
		// one-element array holding "", because splitting an empty string yields one empty string.
		if(inputed==null) return null;

		StringBuilder arrStr = new StringBuilder();
		for(int i=0;i<inputed.length;i++)
		{
			// Only zero-length elements are dropped; whitespace-only ones stay, and a null element
			// throws NullPointerException out of the method.
			if(inputed[i].length()>0)
				arrStr.append(arrStr.length()>0?"#DeLiMiTeR#":"").append(inputed[i]);
		}
		return arrStr.toString().split("#DeLiMiTeR#");
	}
	
	@SuppressWarnings("NullableProblems")
	public static Spannable RemoveLinkUnderline(final String content)
	{
		try
		{
			// The Spanned from Html is cast to Spannable so spans can be added to it.
			final Spannable s = (Spannable)Html(content);
			// Over each link span an UnderlineSpan subclass that turns underlining off is added on
			// the same range; the URLSpan itself stays in place.
			final URLSpan[] span = s.getSpans(0, s.length(), URLSpan.class); 
			for (final URLSpan u : span)
			{
				s.setSpan(new UnderlineSpan() {
					@Override
					public void updateDrawState(TextPaint tp)
					{
						tp.setUnderlineText(false);
					}
				}, s.getSpanStart(u), s.getSpanEnd(u), 0);
			}
			return s;
		}
		catch (final Exception ignored)
		{
			// Any failure gives an empty Spannable rather than null.
			return (Spannable)Html("");
		}
	}
	
	public static String encodeFullUrl(final String url)
	{
		// Starts as the raw url, so a failed encode returns it unchanged.
		String encodeImageUrl = url;
		try
		{
			encodeImageUrl = URLEncoder.encode(url, "utf-8");
			
			encodeImageUrl = encodeImageUrl.replace("%3A", ":");
			encodeImageUrl = encodeImageUrl.replace("%2F", "/");
			encodeImageUrl = encodeImageUrl.replace("%3F", "?");
			encodeImageUrl = encodeImageUrl.replace("%26", "&");
		}
		catch (final Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		
		return encodeImageUrl;
	}
	
	public static String encodeUrlSegments(final String url)
	{
		// A null url throws here, before the try.
		StringBuilder encodeImageUrl = new StringBuilder(url);
		try
		{
			// Each ? is swapped for a placeholder so it survives segment encoding. The prefix up
			// to and including the first colon is copied as is; with no colon the prefix is empty
			// and the whole url is split.
			encodeImageUrl = new StringBuilder(url.replace("?", "-PARAMS-DIVIDER-").substring(0, url.indexOf(":") + 1));
			final String[] arrUrl = url.replace("?", "-PARAMS-DIVIDER-").substring(url.indexOf(":") + 1).split("/");
			int i;
			for (i = 0; i < arrUrl.length; i++)
			{
				encodeImageUrl.append(i>0?"/":"").append(URLEncoder.encode(arrUrl[i], "utf-8").replace("+", "%20"));
			}
			
			encodeImageUrl = new StringBuilder(encodeImageUrl.toString().replace("-PARAMS-DIVIDER-", "?").replace("%3D", "=").replace("%26", "&"));
		}
		catch (final Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		
		return encodeImageUrl.toString();
	}
	
	/**
	 * Removes all characters except digits, points and minus signs of the string given
	 * @param inputed The given string
	 * @return The given string (w/ only digits, points and minus signs)
	 */
	public static String KeepOnlyDigitsAndPoints(String inputed)
	{
		// Null input is logged and returned as null.
		String newString = inputed;
		try
		{
			// Commas become dots after filtering, so "1,5" gives "1.5", while "1.234,5" gives
			// "1.234.5", which the number parsers below reject and turn into 0.
			newString = inputed.replaceAll("[^\\d\\,\\.\\-]","").replace(",", ".");
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		return newString;
	}
	
	/**
	 * Returns the numeric value of the string
	 * @param inputed The given string
	 * @return The numeric value of the string
	 */
	public static int StringToInt(String inputed)
	{
		try
		{
			// Parses the filtered text and truncates toward zero: "EUR -7,9" becomes "-7.9" and
			// then -7. Values outside int range or an empty filtered string throw, are logged and
			// give 0.
			return new BigDecimal(KeepOnlyDigitsAndPoints(inputed)).setScale(0, RoundingMode.DOWN).intValueExact();
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return 0;
		}
	}
	
	/**
	 * Returns the numeric value of the string
	 * @param inputed The given string
	 * @return The numeric value of the string
	 */
	public static long StringToLong(String inputed)
	{
		try
		{
			// Same filtering and truncation in long range, so "12abc34" gives 1234.
			return new BigDecimal(KeepOnlyDigitsAndPoints(inputed)).setScale(0, RoundingMode.DOWN).longValueExact();
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return 0L;
		}
	}

	/**
	 * Returns the numeric value of the string
	 * @param inputed The given string
	 * @return The numeric value of the string
	 */
	public static float StringToFloat(String inputed)
	{
		try
		{
			// "3,5 kg" gives 3.5. There is no range check, so a very long digit string becomes
			// Infinity.
			return Float.parseFloat(KeepOnlyDigitsAndPoints(inputed));
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return 0f;
		}
	}
	
	public static String ConvertIso8859(String inputed)
	{
		try
		{
			// Encodes as ISO-8859-7 bytes and reads them back as UTF-8. Characters with no
			// single-byte Greek equivalent become '?', and byte runs that are not valid UTF-8
			// become the replacement character.
			return new String(inputed.getBytes("ISO-8859-7"),"UTF-8");
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return inputed;
		}
	}
	
	/**
	 * Converts a string to a given CodePage
	 * @param inputed The given string
	 * @param from_codepage Codepage to convert from
	 * @param to_codepage Codepage to convert to
	 * @return The convert string (or the original string if fail)
	 */
	public static String ConvertToCodepage(String inputed,String from_codepage, String to_codepage)
	{
		try
		{
			// An unknown code page name throws UnsupportedEncodingException, which is logged, and
			// the input is returned.
			return new String(inputed.getBytes(from_codepage), to_codepage);
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return inputed;
		}
	}
	
	/**
	 * Encodes a string (UTF-8)
	 * @param inputed The given string
	 * @return The encoded string
	 */
	public static String EncodeUTF8(String inputed)
	{
		try
		{
			// Form encoding: spaces become + and reserved characters are percent-escaped, so "a
			// b&c" becomes "a+b%26c". Null is logged and returned as null.
			return URLEncoder.encode(inputed, "utf-8");
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return inputed;
		}
	}
	
	/**
	 * Decodes a string (UTF-8)
	 * @param inputed The given string
	 * @return The decoded string
	 */
	public static String DecodeUTF8(String inputed)
	{
		try
		{
			// Turns + back into a space; a malformed escape such as "%zz" throws and the input
			// comes back unchanged.
			return URLDecoder.decode(inputed, "utf-8");
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return inputed;
		}
	}
	
	/**
	 * Generates a random int in [min-max)
	 * @param min The min int (inclusive)
	 * @param max The max int (exclusive)
	 * @return The random integer
	 */
	public static int RandomInt(int min, int max)
	{
		// Each call makes a new Random. max must exceed min, since nextInt rejects a bound of zero
		// or less. RandomInt(5, 8) returns 5, 6 or 7. Bounds far enough apart overflow the
		// subtraction into a negative bound.
		return new Random().nextInt((max - min)) + min;
	}
	
	/**
	 * Measures the width of a string (little expensive process)
	 * @param text The given string
	 * @return The Width of the string
	 */
	public static int GetTextSize(String text)
	{
		// With no view, a TextView is built on Application.context, so its default typeface and
		// text size apply.
		return GetTextSize(null, text);
	}
	
	/**
	 * Measures the width of a string (little expensive process)
	 * @param text_view View needed to get the properties of the text
	 * @param text The given string
	 * @return The Width of the string
	 */
	public static int GetTextSize(TextView text_view, String text)
	{
		if(isEmptyOrNull(text)) return 0;
		try
		{
			// Copies typeface and text size from the view into a fresh Paint and returns the width
			// of the tight glyph bounds, which can differ from Paint.measureText.
			Paint paint = new Paint();
			Rect rect = new Rect();
			TextView textView;
			if(text_view==null) textView = new TextView(Application.context);
			else textView = text_view;
			paint.setTypeface(textView.getTypeface());
			paint.setTextSize(textView.getTextSize());
			paint.getTextBounds(text, 0, text.length(), rect);
			return rect.width();
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return 0;
		}
	}
	
	/**
	 * Converts a String to an InputSource
	 * @param string The given string
	 * @return The InputSource value respective to the string
	 */
	public static InputSource StringToInputSource(String string)
	{
		try
		{
			// Wraps the text in a StringReader so an XML parser reads characters with no byte
			// encoding step; null makes StringReader throw, which is logged and returns null.
			return new InputSource(new StringReader(string));
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return null;
		}
	}
	
	public static String ReplaceTagsWithEntities(String input)
	{
		// Same escaping as HtmlSafe without quotes, but other text is not trimmed, and null, blank
		// or the word "null" come back as given.
		if(Strings.isEmptyOrNull(input)) return input;
		else return input.replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Gets a string defined in the strings.xml file
	 * @param resource_id The resource id to get
	 * @return The string (default null on error)
	 */
	public static String Get(int resource_id)
	{
		// Alias of getString.
		return getString(resource_id);
	}
	
	/**
	 * Gets a string defined in the strings.xml file
	 * @param resource_id The resource id to get
	 * @return The string (default null on error)
	 */
	public static String get(int resource_id)
	{
		// Alias of getString.
		return getString(resource_id);
	}
	
	/**
	 * Gets a string defined in the strings.xml file
	 * @param resource_id The resource id to get
	 * @return The string (default null on error)
	 */
	public static String getString(int resource_id)
	{
		try
		{
			// Resolves against Application.context. An unknown id throws
			// Resources.NotFoundException and a null context throws NullPointerException; both
			// return null.
			return Application.context.getString(resource_id);
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Converts a string to int by using by char ascii symbols
	 * @param input The given string
	 * @return The integer value
	 */
	public static int StringToIntByAscii(String input)
	{
		// Sums UTF-16 code units without regard to order, so "ab" and "ba" both give 97+98=195.
		// Blank input or the word "null" gives 0; other text is summed untrimmed, and very long
		// text can overflow int.
		if(isEmptyOrNull(input)) return 0;
		int ret = 0;
		for(int i=0;i<input.length();i++)
			ret += (int) input.charAt(i);
		return ret;
	}
	
	/**
	 * Converts a string to long by using by char ascii symbols
	 * @param input The given string
	 * @return The long value
	 */
	public static long StringToLongByAscii(String input)
	{
		// Length is at most Integer.MAX_VALUE and each char at most 65535, so this long sum cannot
		// overflow.
		if(isEmptyOrNull(input)) return 0;
		long ret = 0;
		for(int i=0;i<input.length();i++)
			ret += (long) input.charAt(i);
		return ret;
	}
	
	public static String GetDomainFromUrl(String url)
	{
		try
		{
			URL new_url = new URL(url);
			return new_url.getHost();
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return "";
		}
	}
	
	/**
	 * Returns the md5 hash of the given string
	 * @param inputed The given string
	 * @return The md5 hashed string
	 */
	public static String MD5(String inputed)
	{
		try
		{
			// Hashes the platform-default-charset bytes of the text and returns 32 lower-case hex
			// digits; null input is logged and gives an empty string.
			final MessageDigest mdEnc = MessageDigest.getInstance("MD5");
			mdEnc.update(inputed.getBytes());
			final byte[] messageDigest = mdEnc.digest();
			final StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++)
			{
				// 0xFF & byte maps the signed byte to 0..255 before hex conversion, and a single
				// digit gets a leading zero, so 10 gives "0a" and -1 gives "ff".
				StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & messageDigest[i]));
				while (h.length() < 2) h.insert(0, "0");
				hexString.append(h);
			}
			return hexString.toString();
		}
		catch (final Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return "";
		}
	}
	
	/**
	 * Simple function that combine a string to duplicate it a n times
	 * @param text The text to repeat
	 * @param repeat_count Repeat times
	 * @return The temp string
	 */
	public static String RepeatString(String text, int repeat_count)
	{
		// Zero or negative counts give an empty string; a null text appends "null" on each pass.
		final StringBuilder sb = new StringBuilder();
		for(int i=1;i<=repeat_count;i++)
			sb.append(text);
		
		return sb.toString();
	}
	
	public static String Raw(Object object)
	{
		// Apache Commons reflection lists the object's fields and values; null gives the word
		// "Null".
		if(object==null) return "Null";
		else return ToStringBuilder.reflectionToString(object);
	}
	
	public static String PrintArray(String[] object)
	{
		// Elements are trimmed, null and "null" become empty lines, and every element, the last
		// included, is followed by a newline.
		if(object==null) return "Null";
		else
		{
			StringBuilder sb = new StringBuilder();
			for(String item : object)
				sb.append(NullToEmpty(item)).append("\n");
			return sb.toString();
		}
	}
	
	public static String PrintList(List<String> list)
	{
		// Same rules as PrintArray, for a List.
		if(list==null) return "Null";
		else
		{
			StringBuilder sb = new StringBuilder();
			for(String item : list)
				sb.append(NullToEmpty(item)).append("\n");
			return sb.toString();
		}
	}
	
	public static Bundle UrlParamsToBundle(String params, boolean url_decode)
	{
		Bundle bundle = new Bundle();
		// Blank input gives an empty Bundle, never null.
		if(isEmptyOrNull(params)) return bundle;
		int i;
		try
		{
			// Pairs are split on & and then on =. Only the text before a second = is kept, so
			// "a=b=c" stores "b". A key without = gets an empty value, and later duplicates
			// overwrite earlier ones. URLDecoder.decode without a charset uses the platform
			// default. An exception stops parsing, but pairs read so far are kept.
			String[] p = params.split("&");
			for(i=0;i<p.length;i++)
			{
				String[] name_value = p[i].split("=");
				bundle.putString(name_value[0], (name_value.length>1?(url_decode?URLDecoder.decode(name_value[1]):name_value[1]):""));
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		return bundle;
	}
	
	public static String BundleToUrlParams(Bundle bundle, boolean url_encode)
	{
		StringBuilder sb = new StringBuilder();
		// A null bundle gives an empty string.
		if(bundle==null) return sb.toString();
		for(String key:bundle.keySet())
		{
			try
			{
				// Values go through toString, are form-encoded if asked, then trimmed; keys are
				// written unencoded. A null value throws inside the try, so that key is silently
				// skipped. Order follows the Bundle's key set.
				sb.append((sb.length()>0?"&":"")).append(key).append("=").append(NullToEmpty(url_encode?URLEncoder.encode(bundle.get(key).toString()):bundle.get(key).toString()));
			}catch(Exception ex) { }
		}
		return sb.toString();
	}
	
	public static String ToString(Bundle bundle)
	{
		// Newline-delimited alias of BundleToString.
		return BundleToString(bundle, "\n");
	}
	public static String ToString(Bundle bundle, String delimiter)
	{
		return BundleToString(bundle, delimiter);
	}
	
	public static String BundleToString(Bundle bundle)
	{
		return BundleToString(bundle, "\n");
	}
	
	public static String BundleToString(Bundle bundle, String delimiter)
	{
		StringBuilder sb = new StringBuilder();
		if(bundle==null) return sb.toString();
		for(String key:bundle.keySet())
		{
			try
			{
				// Null values are written as NULL rather than skipped, so a bundle {a=1, b=null}
				// gives "a=1\nb=NULL" in key-set order.
				sb.append((sb.length()>0?delimiter:"")).append(key).append("=").append((bundle.get(key)==null?"NULL":bundle.get(key).toString()));
			}catch(Exception ex) { }
		}
		return sb.toString();
	}
	
	public static Map<String, String> UrlParamsToMap(String params, boolean url_decode)
	{
		Map<String, String> map = new HashMap<>();
		// Same parsing as UrlParamsToBundle, but pairs whose key is blank or the word "null", such
		// as from "&&" or "=x", are skipped.
		if(isEmptyOrNull(params)) return map;
		int i;
		try
		{
			String[] p = params.split("&");
			for(i=0;i<p.length;i++)
			{
				String[] name_value = p[i].split("=");
				if(!isEmptyOrNull(name_value[0]))
					map.put(name_value[0], (name_value.length>1?(url_decode?URLDecoder.decode(name_value[1]):name_value[1]):""));
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		return map;
	}
	
	public static String MapToUrlParams(Map<String, String> map, boolean url_encode)
	{
		StringBuilder sb = new StringBuilder();
		if(map==null) return sb.toString();
		// Iterates over a HashMap copy in hash order. Without encoding, a null value becomes an
		// empty value through NullToEmpty; with encoding it throws and the pair is skipped.
		Map<String, String> map_tmp = new HashMap<>(map);
		for(Map.Entry<String, String> entry : map_tmp.entrySet())
		{
			try
			{
				sb.append((sb.length()>0?"&":"")).append(entry.getKey()).append("=").append(NullToEmpty(url_encode?URLEncoder.encode(entry.getValue()):entry.getValue()));
			}catch(Exception ex) { }
		}
		return sb.toString();
	}
	
	public static String ToString(Map<String, String> map)
	{
		return MapToString(map, "\n");
	}
	
	public static String ToString(Map<String, String> map, String delimiter)
	{
		return MapToString(map, delimiter);
	}
	
	public static String MapToString(Map<String, String> map)
	{
		return MapToString(map, "\n");
	}
	
	public static String MapToString(Map<String, String> map, String delimiter)
	{
		StringBuilder sb = new StringBuilder();
		if(map==null) return sb.toString();
		// Walks a HashMap copy, joining key=value pairs with the delimiter and writing null values
		// as NULL.
		Map<String, String> map_tmp = new HashMap<>(map);
		for(Map.Entry<String, String> entry : map_tmp.entrySet())
		{
			try
			{
				sb.append((sb.length()>0?delimiter:"")).append(entry.getKey()).append("=").append((entry.getValue()==null?"NULL":entry.getValue()));
			}catch(Exception ex) { }
		}
		return sb.toString();
	}
	
	public static String ReadStream(InputStream is)
        throws UnsupportedEncodingException
	{
		StringBuilder sb;
		// Decodes as UTF-8, unlike convertStreamToString, and appends "\n" after each line. The
		// stream is always closed in finally, and a read error keeps the text read so far.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		sb = new StringBuilder();

		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line).append("\n");
			}
		}
		catch (IOException ex)
		{
			ErrorHandler.PrintError(ex);
		}
		finally
		{
			try { is.close(); } catch (Exception ignored) {}
		}

		return sb.toString();
	}
	
	public static boolean Contains(String needle, String haystack)
	{
		// Needle comes first. A null on either side gives false, and an empty needle is found in
		// any haystack.
		if(haystack==null || needle==null) return false;
		return haystack.contains(needle);
	}
	
	public static boolean Contains(String[] needles, String haystack)
	{
		if(haystack==null || needles==null || needles.length==0) return false;
		// True as soon as any needle occurs; a null needle in the array throws
		// NullPointerException out of the method.
		for(String needle : needles)
			if(haystack.contains(needle)) return true;
		return false;
	}
	
	public static boolean Contains(String needle, String[] haystacks)
	{
		if(haystacks==null || needle==null || haystacks.length==0) return false;
		// A null element in haystacks throws NullPointerException out of the method.
		for(String haystack : haystacks)
			if(haystack.contains(needle)) return true;
		return false;
	}
	
	public static boolean Contains(String[] needles, String[] haystacks)
	{
		// An empty needles array skips the loops and returns false.
		if(haystacks==null || needles==null || haystacks.length==0) return false;
		
		for(String needle : needles)
			for(String haystack : haystacks)
				if(haystack.contains(needle)) return true;
		return false;
	}
	
	public static boolean Contains(List<String> needles, String haystack)
	{
		if(haystack==null || needles==null || needles.size()==0) return false;
		// Copies the list into an array and reuses the array overload.
		String[] array_needles = new String[needles.size()];
		array_needles = needles.toArray(array_needles);
		return Contains(array_needles, haystack);
	}
	
	public static boolean CopyToClipboard(String text)
	{
		return CopyToClipboard(text, null);
	}
	
	public static boolean CopyToClipboard(String text, String label)
	{
		// Blank text returns false before the clipboard is touched.
		if(isEmptyOrNull(text)) return false;
		try
		{
			ClipboardManager clipboard = (ClipboardManager) Application.context.getSystemService(Context.CLIPBOARD_SERVICE);
			// A blank label is replaced by the fixed text "Label".
			ClipData clip = ClipData.newPlainText(isEmptyOrNull(label)?"Label":label, text);
			clipboard.setPrimaryClip(clip);
			return true;
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return false;
		}
	}
	
	public static String EmptyString(int length)
	{
		return EmptyString(length, " ");
	}
	public static String EmptyString(int length, String character)
	{
		// Appends character, which may be any string, length times, so ("ab", 3) gives "ababab";
		// zero or negative length gives an empty string.
		if(length<=0) return "";
		StringBuilder sb = new StringBuilder();
		for(int i=1;i<=length;i++) sb.append(character);
		return sb.toString();
	}
	
	public static String FormatString(String inputed, int length, int gravity)
	{
		if(length<=0) return "";
		
		// Blank input gives length spaces, and longer input is cut on the right whatever the
		// gravity.
		String output = EmptyString(length);
		if(isEmptyOrNull(inputed)) return output;
		
		if(inputed.length()>length) return inputed.substring(0, length);
		
		// Gravity is compared by equality, so a combined value such as RIGHT|CENTER_VERTICAL takes
		// the left-aligned branch. Centering puts the odd extra space on the right: "ab" in 5
		// gives one space, "ab", two spaces.
		if(gravity == Gravity.RIGHT) return EmptyString(length - inputed.length())+inputed;
		else if(gravity == Gravity.CENTER) return EmptyString((length - inputed.length())/2)+inputed+EmptyString((length - inputed.length()) - (length - inputed.length())/2);
		else return inputed+EmptyString(length - inputed.length());
	}
	
	public static String AddSpaceAfterMarks(final String input)
	{
		try
		{
			// Inserts a space after each of , . ! ? ; : unless it ends the string, even when a
			// space already follows or the mark is inside a number. "a,b. c" becomes "a, b.  c"
			// and "1.5" becomes "1. 5"; null comes back as null.
			return input.replaceAll("(?<=[,.!?;:])(?!$)", " ");
		}
		catch (final Exception ex)
		{
			return input;
		}
	}
	
	public static boolean isHtml(String input)
	{
		if(isEmptyOrNull(input)) return false;
		// A <br> or <p> tag, or any text with <, > and </ together, counts as HTML; "<br/>" alone
		// does not, and neither does "<BR>".
		return input.contains("<br>") || input.contains("<p>") ||
			   (input.contains("<") && input.contains(">") && input.contains("</"));
	}
	
	public static boolean isValidUrl(String inputed)
	{
		if(isEmptyOrNull(inputed)) return false;
		// The WEB_URL pattern must match the whole string, so surrounding text or spaces make it
		// fail.
		return android.util.Patterns.WEB_URL.matcher(inputed).matches();
	}
	
	public static InputStream StringToInputStream(String string)
	{
		try
		{
			// Null input returns null.
			return new ByteArrayInputStream(string.getBytes("UTF-8"));
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	public static String EscapeForFileSystem(final String inputed)
	{
		// Trims, maps null or "null" to empty, then replaces each of these six characters with an
		// underscore, so "a/b:c" becomes "a_b_c".
		return NullToEmpty(inputed)
			   .replace("/","_")
			   .replace("\\","_")
			   .replace("~","_")
			   .replace(">","_")
			   .replace("<","_")
			   .replace(":","_");
	}
	
	public static String ReplaceInvalidSymbols(final String inputed)
	{
		// Semicolons are deleted outright; every other listed symbol, including the listed emoji
		// given as surrogate pairs, becomes a space. trim runs after all replacements, so symbols
		// at either end leave no spaces.
		String s = NullToEmpty(inputed)
				.replace(";", "")
				.replace("~", " ")
				.replace("`", " ")
				.replace("|", " ")
				.replace(Strings.BULLET_SYMBOL, " ")
				.replace("\u221A", " ") // SQUARE ROOT SIGN
				.replace("\u00F7", " ") // DIVISION SIGN
				.replace("\u00D7", " ") // MULTIPLICATION SIGN
				.replace("\u00B6", " ") // PILCROW SIGN
				.replace("\u00A3", " ") // POUND SIGN
				.replace("\u00A2", " ") // CENT SIGN
				.replace("\u20AC", " ") // EURO SIGN
				.replace("\u00A5", " ") // YEN SIGN
				.replace("^", " ")
				.replace("\u00B0", " ") // DEGREE SIGN
				.replace("\u00B1", " ") // PLUS MINUS SIGN
				.replace("\u2264", " ") // LESS-THAN OR EQUAL TO
				.replace("\u2265", " ") // GREATER-THAN OR EQUAL TO
				.replace("\u2260", " ") // NOT EQUAL TO
				.replace("\u00A9", " ") // COPYRIGHT SIGN
				.replace("\u00AE", " ") // REGISTERED SIGN
				.replace("\u2122", " ") // TRADEMARK SIGN
				.replace("\u2713", " ") // CHECK MARK
				.replace("\uFFFD", " ") // REPLACEMENT CHARACTER
				// SMILEYS / EMOJI
				.replace("\uD83D\uDE00", " ")
				.replace("\uD83D\uDE01", " ")
				.replace("\uD83D\uDE02", " ")
				.replace("\uD83E\uDD23", " ")
				.replace("\uD83D\uDE03", " ")
				.replace("\uD83D\uDE04", " ")
				.replace("\uD83D\uDE05", " ")
				.replace("\uD83D\uDE18", " ")
				.replace("\uD83D\uDE0D", " ")
				.replace("\uD83D\uDE0E", " ")
				.replace("\uD83D\uDE0B", " ")
				.replace("\uD83D\uDE0A", " ")
				.replace("\uD83D\uDE09", " ")
				.replace("\uD83D\uDE06", " ")
				.replace("\uD83D\uDE17", " ")
				.replace("\uD83D\uDE19", " ")
				.replace("\uD83D\uDE1A", " ")
				.replace("\u263A", " ")
				.replace("\uD83D\uDE42", " ")
				.replace("\uD83E\uDD17", " ")
				.replace("\uD83E\uDD14", " ")
				.replace("\uD83D\uDE10", " ")
				.replace("\uD83D\uDE11", " ")
				.replace("\uD83D\uDE36", " ")
				.replace("\uD83D\uDE44", " ")
				.replace("\uD83D\uDE0F", " ")
				.replace("\uD83D\uDE23", " ")
				.replace("\uD83D\uDE25", " ")
				.replace("\uD83D\uDE2E", " ")
				.replace("\uD83E\uDD10", " ")
				.replace("\uD83D\uDE2F", " ")
				.replace("\uD83D\uDE2A", " ")
				.replace("\uD83D\uDE2B", " ")
				.replace("\uD83D\uDE34", " ")
				.replace("\uD83D\uDE0C", " ")
				.replace("\uD83D\uDE1B", " ")
				.replace("\uD83D\uDE1C", " ")
				.replace("\uD83D\uDE1D", " ")
				.replace("\uD83E\uDD24", " ")
				.replace("\uD83D\uDE12", " ")
				.replace("\uD83D\uDE13", " ")
				.replace("\uD83D\uDE14", " ")
				.replace("\uD83D\uDE15", " ")
				.replace("\uD83D\uDE43", " ")
				.replace("\uD83E\uDD11", " ")
				.replace("\uD83D\uDE32", " ")
				.replace("\u2639", " ")
				.replace("\uD83D\uDE41", " ")
				.replace("\uD83D\uDE16", " ")
				.replace("\uD83D\uDE1E", " ")
				.replace("\uD83D\uDE1F", " ")
				.replace("\uD83D\uDE24", " ")
				.replace("\uD83D\uDE22", " ")
				.replace("\uD83D\uDE2D", " ")
				.replace("\uD83D\uDE26", " ")
				.trim();

		// Squeezes runs of spaces to one; the loop repeats because one pass turns three spaces
		// into two.
		while (s.contains("  "))
			s = s.replace("  ", " ");

		return s;
	}
	
	public static String RemoveParamFromUrl(String url, String param)
	{
		// A blank url or param returns the url unchanged.
		if(isEmptyOrNull(url) || isEmptyOrNull(param)) return url;
		return RemoveParamsFromUrl(url, new String[] {param});
	}
	
	public static String RemoveParamsFromUrl(String url, String[] params)
	{
		if(isEmptyOrNull(url) || params==null || params.length<=0) return url;
		// Without a ? the url comes back unchanged.
		String[] seg = url.split("\\?");
		if(seg.length<=1) return url;
		
		List<String> list_params = Arrays.asList(params);
		
		StringBuilder sb = new StringBuilder();
		// Keys are matched exactly and case-sensitively. Kept pairs are rebuilt in order with only
		// their first value, so "a=1=2" becomes "a=1". Removing "a" from "p?a=1&b=2" gives
		// "p?b=2", and removing every pair drops the ? as well.
		String[] pairs = seg[1].split("&");
		for(String s:pairs)
		{
			String[] key_value = s.split("=");
			if(!list_params.contains(key_value[0]))
			{
				sb.append((sb.length()<=0?"?":"&")).append(key_value[0]).append((key_value.length<=1?"":"="+key_value[1]));
			}
		}
		
		return seg[0]+sb.toString();
	}
	
	public static boolean isEqual(String s1, String s2)
	{
		// Alias of IsEqual.
		return IsEqual(s1, s2);
	}
	
	public static boolean isEqual(String s1, String s2, boolean ignore_case)
	{
		// Alias of IsEqual.
		return IsEqual(s1, s2, ignore_case);
	}
	
	public static boolean IsEqual(String s1, String s2)
	{
		return IsEqual(s1, s2, false);
	}
	
	public static boolean IsEqual(String s1, String s2, boolean ignore_case)
	{
		// Blank, null and the word "null" all equal each other. Otherwise the trimmed first string
		// is compared with the untrimmed second, so IsEqual("a ", "a") is true but IsEqual("a", "a
		// ") is false.
		if(isEmptyOrNull(s1) && isEmptyOrNull(s2)) return true;
		else if(isEmptyOrNull(s1) || isEmptyOrNull(s2) ) return false;
		
		if(ignore_case) return NullToEmpty(s1).equalsIgnoreCase(s2);
		else return NullToEmpty(s1).equals(s2);
	}
	
	public static boolean IsEqual(String s1, String[] s2)
	{
		return IsEqual(s1, s2, false);
	}
	
	public static boolean IsEqual(String s1, String[] s2, boolean ignore_case)
	{
		// A blank needle matches a null or empty array; for any other needle a null array throws
		// NullPointerException in the loop.
		if(isEmptyOrNull(s1) && (s2==null || s2.length==0)) return true;
		
		for(String s:s2)
			if(IsEqual(s1, s, ignore_case)) return true;
		
		return false;
	}
	
	public static boolean inArray(String needle, String[] haystack)
	{
		return InArray(needle,haystack,false);
	}

	public static boolean inArray(String needle, String[] haystack, boolean ignore_case)
	{
		return InArray(needle,haystack,ignore_case);
	}

	public static boolean InArray(String needle, String[] haystack)
	{
		return InArray(needle,haystack,false);
	}

	public static boolean InArray(String needle, String[] haystack, boolean ignore_case)
	{
		// Membership uses IsEqual, so the same blank and trimming rules apply.
		return IsEqual(needle, haystack, ignore_case);
	}

	public static int compare(String a, String b)
	{
		return Compare(a,b);
	}

	public static int Compare(String a, String b)
	{
		// Null and "null" sort as the empty string, before everything else; the comparison is by
		// UTF-16 code units and case-sensitive.
		return NullToEmpty(a).compareTo(NullToEmpty(b));
	}

	public static String repeat(String string, int count)
	{
		return Repeat(string,count);
	}

	public static String Repeat(String string, int count)
	{
		if(count<=0) return "";
		// Formats 0 with width count to get count zeros, then replaces each zero with the text:
		// Repeat("ab", 3) formats "000" and returns "ababab".
		return Strings.Replace("0",string,String.format("%0"+count+"d",0));
	}

	public static String Replace(String find, String with, String string)
    {
        return replace(find, with, string);
    }

    public static String replace(String find, String with, String string) {
        // Arguments are find, then replacement, then the target string.
        return string.replace(find, with);
    }

    public static String Replace(String[] find, String with, String string)
    {
        return replace(find, with, string);
    }

    public static String replace(String[] find, String with, String string) {
        String ret = string;
        // Replacements run in array order, each on the output of the one before.
        if(find.length>0)
            for(String s:find)
                ret = replace(s, with, ret);
        return ret;
    }

    public static String Replace(String[] find, String[] with, String string)
    {
        return replace(find, with, string);
    }

    public static String replace(String[] find, String[] with, String string) {
        String ret = string;
        // find[i] is paired with with[i]; if the arrays differ in length, nothing is replaced.
        if(find.length>0 && find.length==with.length)
            for(int i=0;i<find.length;i++)
                ret = replace(find[i], with[i], ret);
        return ret;
    }
	
	public static Spannable HtmlNoUnderline(String html)
	{
		try
		{
			// Unlike RemoveLinkUnderline, blank input and any failure return null, and the
			// one-argument fromHtml is used on every API level.
			if(isEmptyOrNull(html)) return null;

			Spannable s = (Spannable)Html.fromHtml(html);
			URLSpan[] span = s.getSpans(0, s.length(), URLSpan.class);
			for (URLSpan u : span)
			{
				s.setSpan(new UnderlineSpan() {
					@Override
					public void updateDrawState(TextPaint tp) {
						tp.setUnderlineText(false);
					}
				}, s.getSpanStart(u), s.getSpanEnd(u), 0);
			}
			return s;
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			return null;
		}
	}

	public static String encodeUrl(String string)
    {
        // Defaults the code page to UTF-8.
        return EncodeUrl(string, "utf-8");
    }

	public static String EncodeUrl(String string)
    {
        return EncodeUrl(string, "utf-8");
    }

	public static String encodeUrl(String string, String codepage)
    {
        return EncodeUrl(string, codepage);
    }

    public static String EncodeUrl(String string, String codepage)
    {
        try
        {
            // A null string or unknown code page is logged and gives null, unlike EncodeUTF8,
            // which returns the input.
            return URLEncoder.encode(string, codepage);
        }
        catch(Exception ex)
        {
            ErrorHandler.PrintError(ex);
            return null;
        }
    }

    public static String removeUTFCharacters(String data)
    {
        return RemoveUTFCharacters(data);
    }

    public static String RemoveUTFCharacters(String data)
    {
        // Turns escapes written out in the text as backslash, u and four hex digits into the
        // characters they denote; everything else is copied, and blank input is returned as given.
        if(isEmptyOrNull(data)) return data;
        try
        {
            Pattern p = Pattern.compile("\\\\u(\\p{XDigit}{4})");
            Matcher m = p.matcher(data);
            StringBuffer buf = new StringBuffer(data.length());
            while (m.find())
            {
                // Each escape yields one UTF-16 unit, so a supplementary character needs two
                // escapes in a row.
                String ch = String.valueOf((char) Integer.parseInt(m.group(1), 16));
                // quoteReplacement stops a decoded $ or backslash from being read as a group
                // reference or escape.
                m.appendReplacement(buf, Matcher.quoteReplacement(ch));
            }
            m.appendTail(buf);
            return buf.toString();
        }
        catch(Exception ex)
        {
            ErrorHandler.PrintError(ex);
            return data;
        }
    }

    public static String BytesToKBytes(long bytes)
    {
        return BytesToKBytes(bytes,2,true);
    }

    public static String BytesToKBytes(long bytes, boolean with_measure)
    {
        return BytesToKBytes(bytes,2,with_measure);
    }

    public static String BytesToKBytes(long bytes, int decimal_places)
    {
        return BytesToKBytes(bytes,decimal_places,true);
    }

    public static String BytesToKBytes(long bytes, int decimal_places, boolean with_measure)
    {
        // Divides by 1024 in float and formats, so 1536 gives "1.50Kb".
        return formatDoubleDecimalPlaces((bytes/1024.0f),decimal_places)+(with_measure?"Kb":"");
    }

    public static String BytesToMBytes(long bytes)
    {
        return BytesToMBytes(bytes,2,true);
    }

    public static String BytesToMBytes(long bytes, boolean with_measure)
    {
        return BytesToMBytes(bytes,2,with_measure);
    }

    public static String BytesToMBytes(long bytes, int decimal_places)
    {
        return BytesToMBytes(bytes,decimal_places,true);
    }

    public static String BytesToMBytes(long bytes, int decimal_places, boolean with_measure)
    {
        // 3145728 bytes gives "3.00Mb"; float keeps about seven significant digits.
        return formatDoubleDecimalPlaces((bytes/(1024.0f*1024.0f)),decimal_places)+(with_measure?"Mb":"");
    }

    public static String BytesToGBytes(long bytes)
    {
        return BytesToGBytes(bytes,2,true);
    }

    public static String BytesToGBytes(long bytes, boolean with_measure)
    {
        return BytesToGBytes(bytes,2,with_measure);
    }

    public static String BytesToGBytes(long bytes, int decimal_places)
    {
        return BytesToGBytes(bytes,decimal_places,true);
    }

    public static String BytesToGBytes(long bytes, int decimal_places, boolean with_measure)
    {
        // Same as the smaller units, dividing by 1024 three times.
        return formatDoubleDecimalPlaces((bytes/(1024.0f*1024.0f*1024.0f)),decimal_places)+(with_measure?"Gb":"");
    }

    public static String BytesFormatted(long bytes)
    {
        // Picks the largest unit with at least one whole unit: 1536 gives "1.50Kb", and 500 gives
        // "500bytes" with no space.
        if((long)(bytes/(1024.0f*1024.0f*1024.0f))>=1) return BytesToGBytes(bytes);
        else if((long)(bytes/(1024.0f*1024.0f))>=1) return BytesToMBytes(bytes);
        else if((long)(bytes/1024.0f)>=1) return BytesToKBytes(bytes);
        else return bytes+"bytes";
    }

    public static String RemoveHeadAndBody(final String inputed)
	{
		// Blank input comes back as given.
		String ret = inputed;
		if(isEmptyOrNull(ret)) return ret;

		try
		{
			// Three passes peel off a wrapper. Opening <html ...> or <body ...> tags with
			// attributes are cut through their first >. Then the exact openers below are removed
			// in list order, then </html> and </body> from the end. Matching is case-insensitive
			// and only at the very start or end. "<html><head></head><body>x</body></html>" gives
			// "x", but any content between <head> and </head> stops the stripping there.
			String[] tags = { "<html ", "<body " };
			String[] starts = { "<html xmlns=\"http://www.w3.org/1999/xhtml\">", "<html>", "<head>", "</head>", "<body>" };
			String[] ends = { "</html>", "</body>" };

			for(String str : tags)
				if(ret.toLowerCase().startsWith(str) && ret.indexOf(">")>0)
					ret = ret.substring(ret.indexOf(">")+1);
			for(String str : starts)
				if(ret.toLowerCase().startsWith(str))
					ret = ret.substring(str.length());
			for(String str : ends)
				if(ret.toLowerCase().endsWith(str))
					ret = ret.substring(0, ret.length()-str.length());
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}

		return ret;
	}

	public static String GetLog()
	{
		return GetLog(false);
	}

	public static String GetLog(boolean html)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			// Runs logcat -d, which prints the current log buffer and exits, and reads its output
			// with a 4 KB buffer.
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024*4);

			String line;
			final String separator = System.getProperty("line.separator");
			while ((line = bufferedReader.readLine()) != null)
			{
				sb.append(line);
				sb.append(separator);
			}
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}

		// Lines are joined with the system line separator, and the html option puts "<br />"
		// before each "\n".
		return (html ? sb.toString().replace("\n", "<br />\n") : sb.toString());
	}

	public static String KeepJson(String inputed)
	{
		String ret = inputed;
		try
		{
			// Keeps the span from the first { or [ to the last } or ]; text with neither is
			// returned unchanged. "OK: {"a":[1]} done" gives {"a":[1]}. If the last closer sits
			// before the first opener, substring throws, and the error is logged with the input
			// returned.
			int first_brace = ret.indexOf("{");
			int last_brace = ret.lastIndexOf("}");
			int first_braket = ret.indexOf("[");
			int last_braket = ret.lastIndexOf("]");

			boolean has_brace = (first_brace>-1?true:false);
			boolean has_braket = (first_braket>-1?true:false);

			if(!has_brace && !has_braket) return ret;

			int start;
			int end;
			if(has_brace && has_braket)
			{
				start = Math.min(first_brace, first_braket);
				end = Math.max(last_brace, last_braket)+1;
			}
			else if(has_brace)
			{
				start = first_brace;
				end = last_brace+1;
			}
			else
			{
				start = first_braket;
				end = last_braket+1;
			}

			ret = ret.substring(start,end);
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}

		return ret;
	}
	
	public static String GetUrlWithExtraGetParams(final String url)
	{
		// A null url throws here, before the try.
		final StringBuilder final_url = new StringBuilder(url);
		try
		{
			// Iterates over a copy, so the it.remove calls never change Remote.ExtraGetParams
			// itself.
			if (Remote.ExtraGetParams != null && Remote.ExtraGetParams.size() > 0)
			{
				String item;
				final Map<String, String> tmpMap = new HashMap<>(Remote.ExtraGetParams);
				for (Iterator it = tmpMap.entrySet().iterator(); it.hasNext(); )
				{
					item = ((Map.Entry<String, String>)it.next()).getKey();
					// Pairs with a blank key or value are skipped. Values are form-encoded with
					// the platform charset; keys are not.
					if(isEmptyOrNull(item) || isEmptyOrNull(tmpMap.get(item)))
					{
						it.remove();
						continue;
					}
					
					// The first pair uses ? unless the url already has one, so "u" with {a=1}
					// gives "u?a=1". Order follows the HashMap copy, not insertion.
					final_url.append(final_url.toString().contains("?")?"&":"?").append(item).append("=").append(URLEncoder.encode(tmpMap.get(item)));
					it.remove();
				}
			}
		}
		catch (final Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		
		return final_url.toString();
	}
	
	public static String GetUrlWithExtraDefaultParams(final String url)
	{
		final StringBuilder final_url = new StringBuilder(url);
		try
		{
			String item;
			// Same building rules with Remote.GetDefaultNameValuePairs(); a null map from it makes
			// the copy throw, and the url is returned unchanged.
			final Map<String,String> nameValuePairs = new HashMap<String,String>(Remote.GetDefaultNameValuePairs());
			for (Iterator it = nameValuePairs.entrySet().iterator(); it.hasNext(); )
			{
				item = ((Map.Entry<String, String>)it.next()).getKey();
				if(isEmptyOrNull(item) || isEmptyOrNull(nameValuePairs.get(item)))
				{
					it.remove();
					continue;
				}
				
				final_url.append(final_url.toString().contains("?")?"&":"?").append(item).append("=").append(URLEncoder.encode(nameValuePairs.get(item)));
				it.remove();
			}
		}
		catch (final Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		
		return final_url.toString();
	}
	
	public static String GetUrlWithNameValuePairs(final String url, final Map<String,String> name_value_pairs)
	{
		final StringBuilder final_url = new StringBuilder(url);
		try
		{
			String item;
			// A null name_value_pairs makes the copy throw, so the url comes back unchanged;
			// otherwise the rules match the two methods above.
			final Map<String,String> name_value_pairs_tmp = new HashMap<String,String>(name_value_pairs);
			for (Iterator it = name_value_pairs_tmp.entrySet().iterator(); it.hasNext(); )
			{
				item = ((Map.Entry<String, String>)it.next()).getKey();
				if(isEmptyOrNull(item) || isEmptyOrNull(name_value_pairs_tmp.get(item)))
				{
					it.remove();
					continue;
				}
				
				final_url.append(final_url.toString().contains("?")?"&":"?").append(item).append("=").append(URLEncoder.encode(name_value_pairs_tmp.get(item)));
				it.remove();
			}
		}
		catch (final Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		
		return final_url.toString();
	}
}
