/*
 * Converts each span in the list to a SwordSpan, preserving list order, and passes the whole array
 * to the ES reporter in a single call.
 */
package kd.bos.trace.reporter.sword.standard;

import java.util.List;

import kd.bos.govern.StorageReporterRegister;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.reporter.sword.CovertSwardSpan;
import kd.bos.trace.reporter.sword.SwordReport;
import kd.bos.trace.reporter.sword.SwordSpan;

public class TracerStandardReport extends SwordReport {

    public static void send(List<InnerSpan> spanList){
        int listSize = spanList.size();
        // The array has the same length as the list, so an empty list still reports a zero-length
        // array.
        SwordSpan[] others = new SwordSpan[listSize];
        for (int i = 0; i < listSize; i++) {
            others[i] = CovertSwardSpan.covert(spanList.get(i));
        }
        StorageReporterRegister.esReporter(others);
    }
}
