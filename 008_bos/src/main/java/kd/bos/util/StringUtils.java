/*
 * Static string helpers: null-tolerant emptiness checks, regex checks for numbers, e-mail
 * addresses and phone numbers, splitting on any of several separator characters, random
 * alphanumeric words and reading a whole stream into text. The patterns and the SecureRandom are
 * built once and shared by all callers.
 */
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {

	private static final String EMPTY = "";
	/**
	 * The sign and the fraction are optional, but a fraction needs digits on both sides of the
	 * dot: "-3.5" and "+7" match, while ".5", "5." and "1e3" do not.
	 */
	private static final Pattern NUMERIC = Pattern.compile("[-+]?\\d+(\\.\\d+)?");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/**
	 * Two forms: 11 digits starting with 1, optionally after a 1 to 4 digit prefix with an
	 * optional + and -; or 7 to 8 digits after an optional 3 to 4 digit area code with an optional
	 * -, such as "0755-1234567".
	 */
	private static final Pattern PHONE = Pattern.compile("^(\\+?\\d{1,4}-?)?1\\d{10}$|^(\\d{3,4}-?)?\\d{7,8}$");
	private static final char[] WORD_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String getEmpty() {
		return EMPTY;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNull(String s) {
		return s == null;
	}

	/**
	 * trim removes every character up to U+0020, so a string of only spaces, tabs or line breaks
	 * counts as blank.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static String trimToNull(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		return t.isEmpty() ? null : t;
	}

	/**
	 * 是否为数字(整数或小数,可带符号)
	 */
	public static boolean isNumericString(String s) {
		// The input is trimmed first, so " 12 " counts as numeric, while isEmail and
		// isPhoneNumberValid match the string untrimmed.
		return s != null && NUMERIC.matcher(s.trim()).matches();
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	public static boolean isPhoneNumberValid(String s) {
		return s != null && PHONE.matcher(s).matches();
	}

	/**
	 * 按任一分隔字符拆分, 各段去掉首尾空白
	 *
	 * @param s 字符串
	 * @param ignoreEmpty 是否丢弃空段
	 * @param separators 分隔字符
	 */
	public static String[] split(String s, boolean ignoreEmpty, char... separators) {
		if (s == null) {
			return new String[0];
		}
		List<String> list = new ArrayList<>();
		int start = 0;
		// i runs one step past the end, so the last segment is cut even with no trailing
		// separator. For example, "a, ,b" with ',' gives ["a","","b"], or ["a","b"] with
		// ignoreEmpty, and "" gives [""], or [] with ignoreEmpty.
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || isSeparator(s.charAt(i), separators)) {
				String seg = s.substring(start, i).trim();
				if (!(ignoreEmpty && seg.isEmpty())) {
					list.add(seg);
				}
				start = i + 1;
			}
		}
		return list.toArray(new String[0]);
	}

	private static boolean isSeparator(char c, char[] separators) {
		for (char sep : separators) {
			if (c == sep) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each character is drawn from the 62 letters and digits. A length of 0 gives "", and a
	 * negative length throws NegativeArraySizeException.
	 */
	public static String randomWord(int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = WORD_CHARS[RANDOM.nextInt(WORD_CHARS.length)];
		}
		return new String(chars);
	}

	/**
	 * Reads until end of stream and leaves the stream open for the caller to close. The bytes are
	 * decoded only once at the end, so a multi-byte character split across two reads stays whole.
	 */
	public static String fromInputStream(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		return out.toString(charset);
	}
}
