/*
 * A single method mapping an error code and a language to message text.
 */
package kd.bos.exception;

import kd.bos.lang.Lang;

/**
 * 按语种提供错误码的错误信息，返回 null 时使用错误码自身的信息
 */
public interface ErrorMessageProvider {
    String getMessage(ErrorCode errorCode, Lang lang);
}
