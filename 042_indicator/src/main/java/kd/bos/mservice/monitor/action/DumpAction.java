/*
 * Builds one warning log entry that holds the param and the state and stack of every live thread.
 */
package kd.bos.mservice.monitor.action;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Writes a dump of all threads to the log.
 */
public class DumpAction extends Action {

    private static final Log log = LogFactory.getLog(DumpAction.class);

    @Override
    public void execute() {
        StringBuilder sb = new StringBuilder("thread dump for ").append(param).append("\r\n");
        // The two false flags leave out locked monitors and synchronizers. ThreadInfo.toString
        // prints only the top frames of each stack.
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            sb.append(info);
        }
        log.warn(sb.toString());
    }
}
