package kd.bos.lang;

import com.alibaba.fastjson.util.IOUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STConverter - converts text between simplified chinese and traditional chinese and vice versa.
 *
 */
public class STConverter {
	private static final Logger log = LoggerFactory.getLogger(STConverter.class);

	public static final String BOS_SC2TC_DICT = "bos.sc2tc.dict";

	public static final int CHAR = 0;
	public static final int WORD = 1;
	public static final int TEXT = 2;

	/**
	 * convert text from simplified chinese to traditional chinese
	 * 
	 * @param in
	 *            source data from simplified chinese
	 * @param out
	 *            target data to traditional chinese
	 * @throws java.io.IOException
	 */
	public static void sc2tc(InputStream in, OutputStream out) throws java.io.IOException {
		// Decodes with the platform default charset; the writer flushes on every println.
		sc2tc(new InputStreamReader(in), new PrintWriter(out, true));
	}

	/**
	 * convert text from simplified chinese to traditional chinese
	 * 
	 * @param in
	 *            source reader from simplified chinese
	 * @param out
	 *            target writer to traditional chinese
	 * @throws java.io.IOException
	 */
	public static void sc2tc(Reader in, PrintWriter out) throws java.io.IOException {
		BufferedReader r = new BufferedReader(in);
		String line;
		// Each line is written with the platform line separator, including a final line that had
		// none.
		while ((line = r.readLine()) != null) {
			out.println(sc2tc(line));
		}
	}

	/**
	 * convert text from simplified chinese to traditional chinese
	 * 
	 * @param text
	 *            source text from simplified chinese
	 * @return text convert to traditional chinese
	 */
	public static String sc2tc(String text) {
		return sc2tc(text, TEXT);
	}

	/**
	 * convert text from simplified chinese to traditional chinese
	 * 
	 * @param text
	 *            source text from simplified chinese
	 * @param level
	 *            text convert in level CHAR for character by character
	 *            convert,WORD for word by word convert,TEXT for keep word
	 *            correctness with max matching approach
	 * @return text convert to traditional chinese
	 */
	public static String sc2tc(String text, int level) {
		return s2t.convert(text, level);
	}

	/**
	 * convert text from traditional chinese to simplified chinese
	 * 
	 * @param in
	 *            source data from traditional chinese
	 * @param out
	 *            target data to simplified chinese
	 * @throws java.io.IOException
	 */
	public static void tc2sc(InputStream in, OutputStream out) throws java.io.IOException {
		tc2sc(new InputStreamReader(in), new PrintWriter(out, true));
	}

	/**
	 * convert text from traditional chinese to simplified chinese
	 * 
	 * @param in
	 *            source reader from traditional chinese
	 * @param out
	 *            target writer to simplified chinese
	 * @throws java.io.IOException
	 */
	public static void tc2sc(Reader in, PrintWriter out) throws java.io.IOException {
		BufferedReader r = new BufferedReader(in);
		String line;
		while ((line = r.readLine()) != null) {
			out.println(tc2sc(line));
		}
	}

	/**
	 * convert text from traditional chinese to simplified chinese
	 * 
	 * @param text
	 *            source text from traditional chinese
	 * @return text convert to simplified chinese
	 */
	public static String tc2sc(String text) {
		return tc2sc(text, TEXT);
	}

	/**
	 * convert text from traditional chinese to simplified chinese
	 * 
	 * @param text
	 *            source text from traditional chinese
	 * @param level
	 *            text convert in level CHAR for character by character
	 *            convert,WORD for word by word convert,TEXT for keep word
	 *            correctness with max matching approach
	 * @return text convert to simplified chinese
	 */
	public static String tc2sc(String text, int level) {
		return t2s.convert(text, level);
	}

	/**
	 * add sc-tc words to dictionary for text convert;
	 * 
	 * @param sc
	 *            simplify chinese word
	 * @param tc
	 *            traditional chinese word
	 */
	public static void appendDictionary(String sc, String tc) {
		s2t.add(sc, tc);
		t2s.add(tc, sc);
	}

	// --private
	private static final STConverter s2t = new STConverter();
	/**
	 * Must stay above the static block: static initializers run in textual order, and the block
	 * fills both converters.
	 */
	private static final STConverter t2s = new STConverter();

	static {
		String dictpath = System.getProperty(BOS_SC2TC_DICT);
		InputStream in = null;
		// If the file cannot be opened, the bundled "sc2tc" resource is used instead.
		if (dictpath != null) {
			try {
				in = new FileInputStream(FilenameUtils.normalize(dictpath));
			} catch (Exception ex) {
				in = null;
			}
		}
		try {
			if (in == null) {
				in = STConverter.class.getResourceAsStream("sc2tc");
			}
			// The dictionary is little-endian UTF-16 and its first code unit is skipped.
			readChar(in);// skip
			String s1, s2;
			// Tokens alternate simplified then traditional; each pair is added in both directions.
			while ((s1 = readString(in)) != null) {
				s2 = readString(in);
				s2t.add(s1, s2);
				t2s.add(s2, s1);
			}
		} catch(IOException e) {
			log.error(e.getMessage());
		} finally {
			IOUtils.close(in);
		}
	}

	/**
	 * Returns a token ended by a newline or a space, with '\r' dropped; at end of stream a partial
	 * token is discarded, so the last entry needs a trailing separator.
	 */
	private static String readString(InputStream in) throws java.io.IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = readChar(in)) != -1) {
			if (c == '\n' || c == ' ') {
				return sb.toString();
			}
			if (c == '\r') {
				continue;
			}
			sb.append((char) c);
		}
		return null;
	}

	// reads one little-endian UTF-16 code unit
	private static int readChar(InputStream in) throws java.io.IOException {
		int b1 = in.read();
		int b2 = in.read();
		if (b1 == -1 || b2 == -1)
			return -1;

		// Low byte first: bytes 0x2D, 0x4E give 0x4E2D. An odd trailing byte is dropped.
		return b1 | (b2 << 8);
	}

	private STConverter() {
	}

	/**
	 * basic serves exact whole-string lookups; tree is a trie keyed by char code whose null key
	 * holds the replacement for a word ending there.
	 */
	Hashtable<String, String> basic = new Hashtable<>();
	HashMap<Integer, Object> tree = new HashMap<>();

	/**
	 * Adding the same key again overwrites the earlier replacement in both structures.
	 */
	private void add(String s1, String s2) {
		HashMap<Integer, Object> cur = tree;
		Integer c;
		// basic
		basic.put(s1, s2);
		// tree
		for (int i = 0; i < s1.length(); i++) {
			// tree
			c = (int) s1.charAt(i);
			HashMap<Integer, Object> map = (HashMap<Integer, Object>) cur.get(c);
			if (map == null) {
				map = new HashMap<>();
				cur.put(c, map);
			}
			cur = map;
		}
		cur.put(null, s2);
	}

	/**
	 * Any level other than CHAR or WORD is treated as TEXT.
	 */
	private String convert(String s, int level) {
		switch (level) {
		case CHAR:
			return convertChar(s);
		case WORD:
			return convertWord(s);
		default:
			return convertText(s);
		}
	}

	/**
	 * Works per UTF-16 unit, so each half of a surrogate pair is looked up on its own.
	 */
	private String convertChar(String s) {
		StringBuffer sb = new StringBuffer();
		String c, r;
		for (int i = 0; i < s.length(); i++) {
			c = s.substring(i, i + 1);
			r = basic.get(c);
			if (r == null) {
				sb.append(c);
			} else {
				sb.append(r);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces only when the whole input is a dictionary key; otherwise converts char by char.
	 */
	private String convertWord(String s) {
		String r = basic.get(s);
		if (r == null) {
			return convertChar(s);
		} else {
			return r;
		}
	}

	private String convertText(String s) {
		StringBuffer sb = new StringBuffer();
		int index = 0;
		while (index < s.length()) {
			index = matchText(s, index, sb);
		}
		return sb.toString();
	}

	/**
	 * Longest match: with "AB" and "ABCD" in the dictionary, "ABCX" emits the value for "AB" and
	 * resumes at C. Without a match, one char is copied as is, so the caller always advances at
	 * least one position.
	 */
	private int matchText(String s, int start, StringBuffer sb) {
		HashMap<Integer, Object> cur = tree;
		HashMap<Integer, Object> map;
		String r, match;
		int lastMatch, i;
		Integer c;
		match = null;
		lastMatch = start;
		for (i = start; i < s.length(); i++) {
			c = (int) s.charAt(i);
			map = (HashMap<Integer, Object>) cur.get(c);
			if (map == null) {
				break;
			}
			r = (String) map.get(null);
			if (r != null) {
				lastMatch = i;
				match = r;
			}
			cur = map;
		}
		// copy char for new char
		if (match == null) {
			sb.append(s.substring(start, start + 1));
		} else {
			sb.append(match);
		}
		return lastMatch + 1;
	}
}
