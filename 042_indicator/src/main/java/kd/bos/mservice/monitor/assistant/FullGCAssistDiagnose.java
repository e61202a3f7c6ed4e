/*
 * A single shared holder. Its field is volatile, so text set by one thread is seen whole by
 * others.
 */
package kd.bos.mservice.monitor.assistant;

/**
 * Holds the text of the last full GC (pools before and after), for diagnosing the fullgc indicator.
 */
public class FullGCAssistDiagnose {

    private static final FullGCAssistDiagnose instance = new FullGCAssistDiagnose();

    private volatile String lastGcInfo;

    public static FullGCAssistDiagnose getInstance() {
        return instance;
    }

    public void setLastGcInfo(String lastGcInfo) {
        this.lastGcInfo = lastGcInfo;
    }
}
