/*
 * Management interface for driving a native sampling profiler: start, resume and stop a session,
 * run a text command through execute, and dump the collected stacks in collapsed, trace or flat
 * form.
 */
package kd.bos.eye.api.flamegraphs.profiler;

import java.io.IOException;

public interface AsyncProfilerMXBean {

    public abstract void start(String paramString, long paramLong) throws IllegalStateException;

    public abstract void resume(String paramString, long paramLong) throws IllegalStateException;

    public abstract void stop() throws IllegalStateException;

    public abstract long getSamples();

    public abstract String getVersion();

    public abstract String execute(String paramString) throws IllegalArgumentException, IllegalStateException, IOException;

    public abstract String dumpCollapsed(Counter paramCounter);

    public abstract String dumpTraces(int paramInt);

    public abstract String dumpFlat(int paramInt);
}
