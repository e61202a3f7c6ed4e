/*
 * Writes exactly one UTF-8 payload to a servlet response. writeSuccess and writeError format it
 * through the ResponseDataWrapper, and writeOut writes, flushes and closes the writer, then clears
 * it. A second write on the same instance therefore throws "OutputStream is closed.". close does
 * something only if nothing was written.
 */
package kd.bos.api.internal;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageOutbound implements AutoCloseable{


    private OutputStreamWriter writer;

    private ResponseDataWrapper wrapper;

    private static final Logger logger = LoggerFactory.getLogger(MessageOutbound.class);

    public MessageOutbound(HttpServletResponse response,ResponseDataWrapper wrapper){
        this.wrapper = wrapper;
        try {
            // A failure to get the output stream is wrapped in KDException apiIO, so no instance
            // is created.
            writer = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        } catch (IOException e) {
          throw new KDException(e, BosErrorCode.apiIO, e.getMessage());
        }

    }



    public <T> void writeSuccess(Object object, Class<T> clazz) {
        if(writer == null){
            throw new KDException(BosErrorCode.apiIO, "OutputStream is closed.");
        }

        // Unlike writeError there is no fallback, so this path needs a non-null wrapper.
        String data = wrapper.wrapSuccess(object);
        writeOut(data);

    }




    public  void writeError(String errorCode, String errorMessage) {
        if(writer == null){
            throw new KDException(BosErrorCode.apiIO, "OutputStream is closed.");
        }
        String data = null;
        if (wrapper != null) {
            data = wrapper.wrapError(errorCode, errorMessage);
        }else{ //为空默认处理
            // Without a wrapper the body is plain text, for example "E01:bad input".
            data = errorCode + ":" + errorMessage;
        }

        writeOut(data);

    }

    private void writeOut(String data){
        try {
            writer.write(data);
            writer.flush();
            writer.close();
        }catch (IOException e){
            throw new KDException(e, BosErrorCode.apiIO, e.getMessage());
        }finally {
            // The writer is cleared even when writing fails, so the instance cannot retry.
            writer = null;
        }
    }



    @Override
    public void close() {
        if(writer != null){
            try {
                writer.close();
            }catch (IOException e){
                // Close failures are only logged and never thrown.
                logger.error(e.getMessage(),e);
            }
            writer = null;
        }
    }
}
