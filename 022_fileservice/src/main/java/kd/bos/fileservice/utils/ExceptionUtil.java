/*
 * Builds the status maps that preview responses return, one for a general error and one for a file
 * that is too large to preview, plus a one-line text form of an exception.
 */
package kd.bos.fileservice.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import kd.bos.fileservice.enums.PreviewParams;

public class ExceptionUtil {

    /**
     * The map holds only the status key set to the ERROR name and the given description, which may
     * be null.
     */
    public static Map<String, Object> setErrorInfo(String description) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
        result.put(PreviewParams.DESCRIPTION.getEnumName(), description);
        return result;
    }

    /**
     * @param maxSize
     * @return exceed info
     * @description set info when the file exceeds the preview size limit
     */
    public static Map<String, Object> setExceedInfo(Long maxSize) {
        Map<String, Object> result = new HashMap<>();
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.EXCEED_ERROR.getEnumName());
        // The limit is stored as given under its own key, next to the exceed status and the fixed
        // description.
        result.put(PreviewParams.EXCEED_MAX_SIZE.getEnumName(), maxSize);
        result.put(PreviewParams.DESCRIPTION.getEnumName(), "文件大小超过可预览限制");
        return result;
    }

    /**
     * Gives the class name, then ": " and the message only when the message is not null, e.g.
     * "java.io.IOException: disk full"; no stack trace is included.
     */
    public static String toString(Throwable e) {
        StringWriter w = new StringWriter();
        PrintWriter p = new PrintWriter(w);
        p.print(e.getClass().getName());
        if (e.getMessage() != null) {
            p.print(": " + e.getMessage());
        }
        try {
            return w.toString();
        } finally {
            p.close();
        }
    }
}
