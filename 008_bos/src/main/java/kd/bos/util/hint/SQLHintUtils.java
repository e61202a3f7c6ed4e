/*
 * Builds a string of SQL comments from the thread's current hint context and every ancestor
 * reached through its parent links. Hints are gathered into a set, so a hint nested at several
 * levels appears only once. Their order follows HashSet iteration, not nesting order. With no open
 * context both methods return an empty string rather than null.
 */
package kd.bos.util.hint;

import java.util.HashSet;
import java.util.Set;

/**
 * SQL注释工具类
 *
 *
 */
public class SQLHintUtils {

    private SQLHintUtils() {
    }

    /**
     * 获取sql注释，返回eg: "/&#42;+qing&#42;//&#42;+query_analyzer&#42;/"
     */
    public static String getWrapSQLHints() {
        final SQLHintContext sqlHintContext = SQLHintContext.get();
        if (sqlHintContext != null) {
            Set<String> hintSet = new HashSet<>();
            // 增加当前hint
            hintSet.add(sqlHintContext.getHint());
            // 获取父上下文hint
            final SQLHintContext parent = sqlHintContext.getParent();
            // 递归寻找，直到结束
            findHint(parent, hintSet);
            // The capacity is only a starting size; the builder grows for longer hints.
            StringBuilder sb = new StringBuilder(8 * hintSet.size());
            for (String s : hintSet) {
                sb.append("/*+" + s.substring(2)); // 去掉注释开头的/*，变为 /*+XX*/ 形式
            }
            return   sb.toString();
        }
        return "";
    }

    /**
     * 获取sql注释，返回eg: "/&#42;qing&#42;//&#42;query_analyzer&#42;/"
     */
    public static String getSQLHints() {
        final SQLHintContext sqlHintContext = SQLHintContext.get();
        if (sqlHintContext != null) {
            Set<String> hintSet = new HashSet<>();
            // 增加当前hint
            hintSet.add(sqlHintContext.getHint());
            // 获取父上下文hint
            final SQLHintContext parent = sqlHintContext.getParent();
            // 递归寻找，直到结束
            findHint(parent, hintSet);
            StringBuilder sb = new StringBuilder(8 * hintSet.size());
            for (String s : hintSet) {
                sb.append(s);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Recursion ends at the root context's null parent. Its depth equals the nesting depth of open
     * contexts.
     */
    private static void findHint(SQLHintContext parent, Set<String> hintSet) {
        if (parent != null) {
            hintSet.add(parent.getHint());
            findHint(parent.getParent(), hintSet);
        }
    }
}
