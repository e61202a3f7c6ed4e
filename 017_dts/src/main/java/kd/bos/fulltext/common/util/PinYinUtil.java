/*
 * Converts Chinese text to pinyin for search, using one shared output format configured once when
 * the class loads.
 */
package kd.bos.fulltext.common.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinUtil {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		// Lower case without tone marks, with ü written as "v".
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * The full pinyin and the initials, space separated: "张三" gives "zhangsan zs". Other
	 * characters are kept as they are in both.
	 */
	public static String getMergePinyin(String text) throws BadHanyuPinyinOutputFormatCombination {
		StringBuilder full = new StringBuilder();
		StringBuilder first = new StringBuilder();
		for (char c : text.toCharArray()) {
			// For a character with several readings only the first is used. A character with no
			// pinyin yields null or empty and is copied unchanged.
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (py != null && py.length > 0) {
				full.append(py[0]);
				first.append(py[0].charAt(0));
			} else {
				full.append(c);
				first.append(c);
			}
		}
		// Empty text gives a single space; "张三" gives "zhangsan zs".
		return full + " " + first;
	}
}
