/*
 * Adapts an OutputStream so that each write call becomes one message, passed to a log method
 * defined by a subclass and using the kingscript logger.
 */
package kd.sdk.kingscript.log;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将Stream消息引导向SLF4J的Logger输出。
 */
public abstract class SLF4JOutputStream extends OutputStream {
    protected final Logger logger = LoggerFactory.getLogger(Logs.KINGSCRIPT_LOG_NAME);

    /**
     * 每次写入作为一条日志输出
     *
     * @param b   源
     * @param off 源的起始位置
     * @param len 有效数据长度（末尾的换行符不输出）
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Only one trailing newline is dropped, so writing a lone '\n' through write(int) logs an
        // empty string.
        if (len > 0 && b[off + len - 1] == '\n') {
            len--;
        }
        byte[] buffer = new byte[len];
        System.arraycopy(b, off, buffer, 0, len);
        log(new String(buffer));
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    //具体日志类型由子类确定
    protected abstract void log(String message);
}
