/*
 * Static string checks for incoming text. One method matches SQL-like keywords and symbols, two
 * encode six HTML special characters as entities, and one rewrites parent-directory steps in a
 * file name before Apache Commons IO normalizes it. None of the methods keeps state, and null or
 * empty input is returned unchanged or reported as false.
 */
package kd.bos.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class SecurityUtils {

  /**
   * 有sql注入的语句返回true<br>
   * 1,检查数据库关键字，检查数据库的连字符,对于可能的sql注入的字符串进行过滤,<br>
   * 2,可防止 : and, exec, insert, select, drop, grant, alter, delete, update, count, chr ...
   *             * + ; ' %<p>
   *             
   * <b>建议</b>：对于字符串检查最好在application中进行，组件库中的检测方法只能起到辅助检测的作用。
   * @param obj 限定字符，请保证值为纯字符。
   * @return 是否包含可疑的sql注入内容
   */
  public static boolean containsSqlInjection(String obj) {
    boolean isInjected = false;
    if (StringUtils.isNotEmpty(obj)) {
      // Keywords must stand as whole words because of \b, so "order" does not match "or" while "a
      // or b" does. Any *, ;, +, ' or % matches on its own, as in "50%".
      Pattern pattern = Pattern.compile("\\b(and|exec|insert|select|drop|grant|alter|delete|update|count|chr|mid|master|truncate|char|declare|or)\\b|(\\*|;|\\+|'|%)", Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(obj);
      isInjected = matcher.find();
    }
    return isInjected;
  }

  public static String htmlEncode(String htmlStr) {
    // The two arrays are matched by index. "&" is replaced first so that the ampersands of
    // entities added later are not encoded again. No pattern or replacement contains a regex or
    // replacement metacharacter, so replaceAll behaves as a literal replace.
    String[] arr = "&@<@>@\"@'@/".split("@");
    String[] code = "&amp;@&lt;@&gt;@&quot;@&#x27;@&#x2F;".split("@");

    String returnValue = htmlStr;
    try {
      if (StringUtils.isNotEmpty(htmlStr)) {
        for (int i = 0; i < arr.length; i++) {
          returnValue = returnValue.replaceAll(arr[i], code[i]);
        }
      }
    }catch (NullPointerException e){
      DisCardUtil.discard();
    }

    return returnValue;
  }
  
  /**
   * 对html特殊字符进行转义
   * @param htmlStr 待转义字符串
   * @return 转义后的字符串
   */
  public static String htmlEncode0(String htmlStr) {
    // Uses the same index-matched arrays and replacement order as htmlEncode.
    String[] arr = "&@<@>@\"@'@/".split("@");
    String[] code = "&amp;@&lt;@&gt;@&quot;@&#x27;@&#x2F;".split("@");

    String returnValue = htmlStr;
    try {
      if (StringUtils.isNotEmpty(htmlStr)) {
        for (int i = 0; i < arr.length; i++) {
          returnValue = returnValue.replaceAll(arr[i], code[i]);
        }
      }
    }catch (NullPointerException e){
      DisCardUtil.discard();
    }
    return returnValue;
  }

  /**
   * 标准化路径穿越攻击
   * @param fileName 文件名
   * @return 标准化后的文件名
   */
  public static String normalize(String fileName) {
    String returnString = fileName;
    if (fileName != null) {
      // A parent step written with either separator becomes "#", so "a/../b" becomes "a/#b" before
      // FilenameUtils.normalize collapses "." steps and doubled separators.
      returnString = fileName.replace("../", "#");
      returnString = returnString.replace("..\\", "#");
    }

    returnString = FilenameUtils.normalize(returnString);

    return returnString;
  }
}
