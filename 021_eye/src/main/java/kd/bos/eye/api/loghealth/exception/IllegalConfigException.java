/*
 * Signals an invalid log configuration item. The name and value constructors build a Chinese
 * message naming the item and its wrong value.
 */
package kd.bos.eye.api.loghealth.exception;

public class IllegalConfigException extends LogCheckException {
    private static final long serialVersionUID = 1L;

    public IllegalConfigException(String message) {
        super(message);
    }

    public IllegalConfigException(String name, Object value) {
        this(name, value, null);
    }

    /**
     * Extra detail is appended after ": " only when message is non-null.
     */
    public IllegalConfigException(String name, Object value, String message) {
        super("日志配置项[" + name + "]配置不正确, "
                + "错误值为: " + value
                + (message == null ? "" : ": " + message));
    }

}
