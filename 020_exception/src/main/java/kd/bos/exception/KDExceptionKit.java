/*
 * Static helpers for exceptions: wrapping any Throwable as an unchecked exception, formatting an
 * ErrorCode's message in the current user's language, and collecting the ErrorCode constants
 * declared on classes into a code-to-message map. formatErrorMessage takes the text from the
 * registered message provider first and falls back to the ErrorCode's own message.
 */
package kd.bos.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.lang.Lang;

public class KDExceptionKit {
    /**
     * 把{@link Throwable}转换成{@link RuntimeException}
     */
    public static RuntimeException wrapRuntimeException(Throwable e) {
        // A RuntimeException is returned as the same object, with no extra wrapper layer.
        if (e instanceof RuntimeException) {
            return (RuntimeException)e;
        }
        try {
            if (e == null) {
                // A null input yields a new exception whose message holds the current stack trace
                // as text.
                return new RuntimeException("WrapRuntimeException fail,src is null,current stack is " + getWrapStack());
            }
            return new RuntimeException(e.getMessage(), e);
        } catch (Exception ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("WrapRuntimeException fail,src exception class: ").append(e==null?"null":e.getClass().getName())
                    .append(" ,wrap error msg: ").append(ex.getMessage())
                    .append(" ,stack:").append(getWrapStack());
            return new RuntimeException(msg.toString());
        }

    }

    /**
     * 获取异常栈
     */
    private static String getWrapStack(){
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        new Throwable().printStackTrace(writer);
        writer.flush();
        return sw.toString();

    }

    /**
     * 根据错误码取对应用户操作语种的错误信息
     */
    public static String formatErrorMessage(ErrorCode errorCode, Object... args)
    {
        Lang lang = Lang.get();
        String format = ErrorMessageProviderFactory.getProvider().getMessage(errorCode, lang);
        if (format == null) {
            format = errorCode.getMessage();
        }
        // With no arguments the text skips String.format, so % sequences stay literal.
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(lang == null ? Lang.defaultLang().getLocale() : lang.getLocale(), format, args);
    }

    public static Map<String,String> getErrorCodes(Class<?>... errorClasses) {
        Map<String,String> ret = new TreeMap<String,String>();
        if (errorClasses == null) {
            return ret;
        }
        try {
            for (Class<?> cls : errorClasses) {
                for (Field f : cls.getFields()) {
                    // Only public static fields of type ErrorCode or a subtype are read, including
                    // inherited public ones. A reflection failure, a null class or a null field
                    // value becomes a RuntimeException. The TreeMap sorts keys, and a repeated
                    // code keeps the last message.
                    if (!(Modifier.isStatic(f.getModifiers())) || !(ErrorCode.class.isAssignableFrom(f.getType()))) {
                        continue;
                    }
                    ErrorCode ec = (ErrorCode)f.get(null);
                    ret.put(ec.getCode(), ec.getMessage());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return ret;
    }
}
