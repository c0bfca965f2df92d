/*
 * Stateless static helpers cover random numbers and clock values, joining, MD5 hex digests of
 * strings and files, and AES encryption with zero padding. They also flatten nested maps into
 * sorted form-style query strings, read and write typed values in one preferences store, and check
 * permissions. encode and decode share one key rule and one padding rule, so decode returns the
 * original bytes minus any trailing zeros. Every preference accessor goes through
 * MRGService.getSharedPreferences with the UserDefKey name. Most public wrappers catch failures,
 * log them and return an empty, null or zero value instead of throwing.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MRGS {

	private static final String UserDefKey = "UserDefaultsKey";

	public static int random(int from, int to) {
		int result = from;

		if (to > from) {
			Random rand = new Random();
			// The upper bound is exclusive: random(3, 7) yields 3 to 6, while random(5, 5) or a
			// reversed range returns from unchanged.
			result += rand.nextInt(to - from);
		}
		return result;
	}

	public static int timeUnix() {
		// Whole seconds since the epoch, narrowed to int.
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static int day() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		return day;
	}

	public static String dateWithFormat(String format) {
		SimpleDateFormat currentDate = new SimpleDateFormat(format);
		Date date = new Date();
		return currentDate.format(date);
	}

	/**
	 * A null collection gives an empty string, and the separator goes only between elements, so
	 * [a, b] with "," gives "a,b".
	 */
	public static String join(Collection<Object> collection, String separator) {
		String result = "";

		if (collection == null)
			return result;

		StringBuilder buffer = new StringBuilder();
		Iterator<Object> iter = collection.iterator();
		while (iter.hasNext()) {
			buffer.append(iter.next());
			if (iter.hasNext()) {
				buffer.append(separator);
			}
		}

		result = buffer.toString();

		return result;
	}

	public static String generateUniqueId() {
		UUID idOne = UUID.randomUUID();
		return md5(idOne + "");
	}

	public static String md5(String s) {
		String result = "";
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("md5");
			// getBytes uses the platform default charset, and any failure here leaves the empty
			// result.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();
			// Each byte becomes two hex digits, giving 32 lowercase characters for the 16-byte
			// digest.
			for (byte aMessageDigest : messageDigest)
				hexString.append(String.format("%02X", 0xFF & aMessageDigest));
			result = hexString.toString().toLowerCase();
		} catch (Exception ex) {
		}
		return result;
	}

	public static String getMD5Checksum(String filename) throws Exception {
		InputStream fis = new FileInputStream(filename);
		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;
		do {
			numRead = fis.read(buffer);
			if (numRead > 0) {
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1);
		fis.close();
		byte[] b = complete.digest();
		String result = "";
		for (byte aB : b) {
			// Adding 0x100 forces three hex digits so the leading one can be dropped: byte 0x0a
			// gives 266, then "10a", then "0a".
			result += Integer.toString((aB & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	public static String md5File(String path) {
		String data = "";
		try {
			data = getMD5Checksum(path);
		} catch (Exception e) {
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
		}
		return data;
	}

	public static String getLastPathComponent(String path) {
		String result = "";

		// Empty or slash-terminated paths have no last component, so "a/b/" gives "" while
		// "a/b/c.txt" gives "c.txt".
		if (path == null || path.equals(""))
			return result;

		if (path.charAt(path.length() - 1) == '/')
			return result;

		String[] listComponent = path.split("/");
		if (listComponent.length == 0)
			return result;
		result = listComponent[listComponent.length - 1];

		return result;
	}

	public static byte[] sha256(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(data);

		return md.digest();
	}

	public static byte[] appendBytes(byte[] source, byte[] appl) {
		// Builds a new array with source first and appl after it; neither input is changed.
		byte[] data = new byte[source.length + appl.length];
		System.arraycopy(source, 0, data, 0, source.length);
		System.arraycopy(appl, 0, data, source.length, appl.length);
		return data;
	}

	private static byte[] _encode(byte[] text, byte[] key) throws Exception {
		byte[] rawKey = key;
		// A key that is not exactly 32 bytes is replaced by its SHA-256 digest, which is 32 bytes,
		// so AES always gets a 256-bit key.
		if (key.length != 32)
			rawKey = sha256(key);

		int lenPadding = 16;

		int lengthSrc = text.length;
		// Always adds 1 to 16 zero bytes, even to block-aligned input: 20 bytes pad to 32, 16
		// bytes pad to 32, and 0 bytes pad to 16.
		int lengthTotal = (lengthSrc / lenPadding + 1) * lenPadding;
		int lengthDiff = lengthTotal - lengthSrc;

		byte[] padding = new byte[lengthDiff];
		text = appendBytes(text, padding);

		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] cipherText = new byte[cipher.getOutputSize(lengthTotal)];
		int ctLength = cipher.update(text, 0, text.length, cipherText, 0);
		// The padded input is a whole number of 16-byte blocks, so the output has exactly
		// lengthTotal bytes.
		cipher.doFinal(cipherText, ctLength);

		return cipherText;
	}

	public static byte[] encode(byte[] text, byte[] key) {
		try {
			return _encode(text, key);
		} catch (Exception e) {
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	private static byte[] _decode(byte[] text, byte[] key) throws Exception {
		byte[] rawKey = key;
		if (key.length != 32)
			rawKey = sha256(key);

		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");

		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		// With NoPadding the input length must be a multiple of 16, otherwise the cipher throws
		// and decode returns null.
		byte[] cipherText = new byte[cipher.getOutputSize(text.length)];
		int ctLength = cipher.update(text, 0, text.length, cipherText, 0);
		ctLength += cipher.doFinal(cipherText, ctLength);

		// Strip the trailing zero padding
		int i = ctLength;
		// Scans back from the last byte to the last non-zero one at index i and keeps i + 1 bytes:
		// "abc" followed by 13 zeros stops at i = 2 and returns 3 bytes. Zero bytes that ended the
		// original plaintext are removed too, and index 0 is never tested, so a non-empty result
		// keeps at least one byte.
		while (--i > 0) {
			if (cipherText[i] != 0)
				break;
		}
		return copyOfRange(cipherText, 0, cipherText.length - (cipherText.length - i) + 1);
	}

	private static byte[] copyOfRange(byte[] original, int from, int to) {
		int limit = to - from;
		// Clamps the end to the array length rather than padding past it, unlike
		// Arrays.copyOfRange.
		if (from + limit > original.length)
			limit = original.length - from;

		byte[] arrayRes = new byte[limit];
		System.arraycopy(original, from, arrayRes, 0, limit);
		return arrayRes;
	}

	public static byte[] decode(byte[] text, byte[] key) {

		try {
			return _decode(text, key);
		} catch (Exception e) {
			Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	public static String formatForHTTP(MRGSMap map, String prefix) {
		if (map == null)
			return "";

		StringBuilder sb = new StringBuilder();
		// Entries are copied and sorted by key text ignoring case, so the output order does not
		// depend on the map's iteration order.
		List<Map.Entry> list = new LinkedList<Map.Entry>();
		for (Map.Entry it : map.entrySet()) {
			list.add(it);
		}
		Collections.sort(list, new Comparator<Map.Entry>() {
			@Override
			public int compare(Map.Entry o1, Map.Entry o2) {
				return o1.getKey().toString().compareToIgnoreCase(o2.getKey().toString());
			}
		});

		for (Map.Entry it : list) {
			Object key = it.getKey();
			Object keyObject = it.getValue();
			String keyStr = MRGSURLEncoder.encodeUTF8(key.toString());
			// Keys that encode to an empty string are dropped together with their values.
			if (keyStr.equals(""))
				continue;

			if (keyObject instanceof MRGSMap) {

				String keyForAppend;
				if (prefix != null) {
					keyForAppend = String.format("%s[%s]", prefix, keyStr);
				} else {
					keyForAppend = keyStr;
				}
				// Nested maps recurse with the bracketed key as the new prefix, so {a: {x: {y:
				// 1}}} becomes a[x][y]=1.
				sb.append(formatForHTTP((MRGSMap) keyObject, keyForAppend));
			} else if (keyObject instanceof List) {

				// Lists are logged and dropped, and so are values of any type not listed in the
				// next branch.
				MRGSLog.error("KeyObject is List!");
			} else if (keyObject instanceof String || keyObject instanceof Integer || keyObject instanceof Long
					|| keyObject instanceof Double || keyObject instanceof Float || keyObject instanceof Boolean) {
				String value = MRGSURLEncoder.encodeUTF8(keyObject.toString());
				try {
					if (prefix != null) {
						sb.append(String.format("%s[%s]=%s", prefix, keyStr, value));
						sb.append('&');
					} else {
						sb.append(String.format("%s=%s", keyStr, value));
						sb.append('&');
					}
				} catch (Throwable t) {
					MRGSLog.error("Error in formatting string " + t.getMessage(), t);
				}
			} else {
				MRGSLog.v("keyObject unknow instanceof");
			}
		}

		// Only the outermost call trims the last '&'; nested calls keep theirs so their output can
		// be appended directly. {b: 1, a: {x: 2}} gives "a[x]=2&" from the nested call, then
		// "b=1&", and the trimmed result is "a[x]=2&b=1".
		if (sb.length() > 0 && prefix == null) {
			return sb.substring(0, sb.length() - 1);
		}
		return sb.toString();
	}

	// Set
	public static boolean setUserDefaults(final String key, final int val) {
		SharedPreferences.Editor editor = MRGService.getSharedPreferences(MRGS.UserDefKey).edit();
		editor.putInt(key, val);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	public static boolean setUserDefaults(final String key, final long val) {
		SharedPreferences.Editor editor = MRGService.getSharedPreferences(MRGS.UserDefKey).edit();
		editor.putLong(key, val);
		return editor.commit();
	}

	public static boolean setUserDefaults(final String key, final boolean val) {
		SharedPreferences.Editor editor = MRGService.getSharedPreferences(MRGS.UserDefKey).edit();
		editor.putBoolean(key, val);
		return editor.commit();
	}

	public static boolean setUserDefaults(final String key, final float val) {
		SharedPreferences.Editor editor = MRGService.getSharedPreferences(MRGS.UserDefKey).edit();
		editor.putFloat(key, val);
		return editor.commit();
	}

	public static boolean setUserDefaults(final String key, final String val) {
		SharedPreferences.Editor editor = MRGService.getSharedPreferences(MRGS.UserDefKey).edit();
		editor.putString(key, val);
		return editor.commit();
	}

	// Get
	public static int getUserDefaults(final String key, final int val) {
		// An absent key yields the given default, but if reading throws, the result is 0 instead
		// of that default. The other getters fall back the same way to 0, false, 0 and null.
		int i = 0;
		try {
			SharedPreferences settings = MRGService.getSharedPreferences(MRGS.UserDefKey);
			i = settings.getInt(key, val);
		} catch (Throwable t) {
			MRGSLog.error("Exception ", t);
		}
		return i;
	}

	public static long getUserDefaults(final String key, final long val) {
		long result = 0;
		try {
			SharedPreferences settings = MRGService.getSharedPreferences(MRGS.UserDefKey);
			result = settings.getLong(key, val);
		} catch (Throwable t) {
			MRGSLog.error("Exception ", t);
		}
		return result;
	}

	public static boolean getUserDefaults(final String key, final boolean val) {
		boolean i = false;
		try {
			SharedPreferences settings = MRGService.getSharedPreferences(MRGS.UserDefKey);
			i = settings.getBoolean(key, val);
		} catch (Throwable t) {
			MRGSLog.error("Exception ", t);
		}
		return i;
	}

	public static float getUserDefaults(final String key, final float val) {
		float i = 0;
		try {
			SharedPreferences settings = MRGService.getSharedPreferences(MRGS.UserDefKey);
			i = settings.getFloat(key, val);
		} catch (Throwable t) {
			MRGSLog.error("Exception ", t);
		}
		return i;
	}

	public static String getUserDefaults(final String key, final String val) {
		String i = null;
		try {
			SharedPreferences settings = MRGService.getSharedPreferences(MRGS.UserDefKey);
			i = settings.getString(key, val);
		} catch (Throwable t) {
			MRGSLog.error("Exception ", t);
		}
		return i;
	}

	public static boolean checkPermission(Context context, String permission) {
		boolean result = false;
		try {
			// A null context or permission counts as not granted, as does any error thrown during
			// the check.
			if (context != null && permission != null) {
				if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
					result = true;
			}
		} catch (Throwable t) {
			MRGSLog.error("Exception ", t);
		}
		return result;
	}

}
