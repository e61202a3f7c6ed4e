/*
 * Takes one text dump and writes it both to the node log and, as a downloadable file, to the
 * caller.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Prints this node's thread dump: into the node's log, and to the caller as a text file.
 */
public class ThreadDumpOutHandler extends AbstractHttpHandler {

    private static final Log logger = LogFactory.getLog(ThreadDumpOutHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // The same dump text goes to the log and the response, so the two match.
        String dump = ThreadDumpApiHandler.dumpText();
        logger.info("thread dump of " + Instance.getInstanceId() + ":\n" + dump);
        // The file name carries the instance id and the local time down to the second.
        String file = "threaddump-" + Instance.getInstanceId() + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt";
        // Every character other than letters, digits, underscore, dot or hyphen becomes '_', so a
        // colon in the instance id becomes '_'.
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.replaceAll("[^\\w.-]", "_") + "\"");
        // Answers with status 202, not 200.
        write(dump, "text/plain; charset=UTF-8", 202, exchange);
    }
}
