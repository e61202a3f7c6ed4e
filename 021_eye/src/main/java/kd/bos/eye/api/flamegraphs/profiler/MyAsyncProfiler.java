/*
 * Runs a flame-graph capture on a background pool and reports its progress through
 * FlameGraphsCache under a generated id. execute caches READY and returns the id at once. The
 * worker then refuses if the profiler reports a session already running, sends a start command,
 * and sleeps for the sample time. It then sends stop with a file path in the JVM temp dir, copies
 * that HTML into the cache and records OK or ERROR. The native library is copied from the
 * classpath to a temp file on first use, and the profiler is kept in a static field.
 */
package kd.bos.eye.api.flamegraphs.profiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.flamegraphs.Event;
import kd.bos.eye.api.flamegraphs.FlameGraphsMsg;
import kd.bos.eye.api.flamegraphs.Status;
import kd.bos.eye.api.flamegraphs.cache.FlameGraphsCache;
import kd.bos.eye.api.flamegraphs.profiler.utils.IOUtils;
import kd.bos.eye.api.flamegraphs.profiler.utils.OSUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * AsyncProfiler火焰图生成类
 */
public class MyAsyncProfiler {
    public static final String FILE_SUFFIX = ".html";
    /**
     * Null until profilerInstance first loads the library, then reused by every later call.
     */
    private static AsyncProfiler profiler = null;
    /**
     * Worker pool for capture runs; each execute call submits one task here.
     */
    private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("FlameGraphs-Thread", 3, 10);
    private static Log log = LogFactory.getLog(MyAsyncProfiler.class);

    /**
     * 执行火焰图生成
     *
     * @param sampleTimeSeconds 采样时间（秒）
     */
    public static String execute(final int sampleTimeSeconds, final List<Event> events) {
        // Callers poll FlameGraphsCache.getMsg with this id. The status moves READY, then RUNNING,
        // then OK, or switches to ERROR at any step.
        final String id = createId();
        FlameGraphsCache.cacheMsg(id, new FlameGraphsMsg(Status.READY, "READY"));

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This check runs on the worker thread, so the caller still gets an id and
                    // sees the refusal as an ERROR status in the cache.
                    if (isRunning()) {
                        throw new KDException(BosErrorCode.bOS, "The current node is generating a flame graphs, cannot be repeated!");
                    }
                    FlameGraphsMsg flameGraphsMsg = startCollect(id, events);
                    // If start failed, startCollect has already cached ERROR, so neither the sleep
                    // nor the stop happens.
                    if (Status.RUNNING == flameGraphsMsg.getStatus()) {
                        // Seconds are converted to milliseconds, e.g. 30 becomes 30000.
                        Thread.sleep(sampleTimeSeconds * 1000);
                        stopCollect(id, events);
                    }
                } catch (Throwable e) {
                    // Any failure, including the refusal above or an interrupted sleep, overwrites
                    // the cached status with ERROR and the exception message. The temp HTML file
                    // is deleted in finally either way, after stop has copied it into the cache.
                    FlameGraphsCache.cacheMsg(id, new FlameGraphsMsg(Status.ERROR, e.getMessage()));
                    log.error(e);
                } finally {
                    // 处理文件缓存数据
                    delete(getTmpFilePath(id));
                }
            }
        });
        return id;
    }

    private static boolean isRunning() throws IOException {
        AsyncProfiler asyncProfiler = profilerInstance();
        String msg = asyncProfiler.execute("status");
        // Depends on the text of the profiler's status reply; any reply without "Profiling is
        // running" counts as idle.
        if (StringUtils.isNotEmpty(msg) && msg.contains("Profiling is running")) {
            return true;
        }
        return false;
    }

    private static FlameGraphsMsg stopCollect(String id, List<Event> events) throws IOException {
        InputStream inputStream = null;
        try {
            StringBuilder stopCommand = new StringBuilder();
            // Only the stop command carries file=, so the profiler writes its output there on
            // stop, e.g. "stop,event=<event>,file=/tmp/FlameGraphs-<uuid>.html,interval=...".
            stopCommand.append("stop").append(getCommandSuffix(id, events, true));
            AsyncProfiler asyncProfiler = profilerInstance();
            String msg = asyncProfiler.execute(stopCommand.toString());
            FlameGraphsMsg flameGraphsMsg = null;
            // A reply starting with "OK" is taken as success. Any other reply is cached as ERROR
            // with the reply as the message.
            if (msg.startsWith("OK")) {
                inputStream = getInputStream(getTmpFilePath(id));
                String cacheFileUrl = FlameGraphsCache.cacheInputStream(id, inputStream);
                StringBuilder stringBuilder = new StringBuilder(msg);
                // The success message is the profiler reply followed by ",cacheFileUrl=<url>".
                stringBuilder.append(",cacheFileUrl=").append(cacheFileUrl);
                flameGraphsMsg = new FlameGraphsMsg(Status.OK, stringBuilder.toString());
            } else {
                flameGraphsMsg = new FlameGraphsMsg(Status.ERROR, msg);
            }
            FlameGraphsCache.cacheMsg(id, flameGraphsMsg);
            return flameGraphsMsg;
        } finally {
            // Only the stream is closed here; the temp file itself is deleted later by execute's
            // finally block.
            if (inputStream != null) {
                inputStream.close();
            }
        }

    }

    private static FlameGraphsMsg startCollect(String id, List<Event> events) throws IOException {
        StringBuilder startCommand = new StringBuilder();
        startCommand.append("start").append(getCommandSuffix(id, events, false));
        AsyncProfiler asyncProfiler = profilerInstance();
        String msg = asyncProfiler.execute(startCommand.toString());
        FlameGraphsMsg flameGraphsMsg = null;
        // Success is detected from the reply text "Profiling started". Any other reply is cached
        // as ERROR, which makes execute skip the sleep and the stop.
        if (msg.contains("Profiling started")) {
            flameGraphsMsg = new FlameGraphsMsg(Status.RUNNING, msg);
        } else {
            flameGraphsMsg = new FlameGraphsMsg(Status.ERROR, msg);
        }
        FlameGraphsCache.cacheMsg(id, flameGraphsMsg);
        return flameGraphsMsg;
    }

    /**
     * Get the file input stream from file path
     *
     * @param fileUrl the file url
     * @return the input stream
     */
    private static InputStream getInputStream(String fileUrl) {
        // The path is first passed through FileUtils.checkFileUrl, then normalized before it is
        // opened.
        fileUrl = FileUtils.checkFileUrl(fileUrl);
        File file = new File(FilenameUtils.normalize(fileUrl));
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // On an open failure the error is logged and null is returned, the same result as
                // a missing file.
                log.error(e.getMessage());
            }
            return fis;
        } else {
            return null;
        }
    }

    private static boolean delete(String fileUrl) {
        File file = new File(FilenameUtils.normalize(fileUrl));
        if (file.exists()) {
            return file.delete();
        } else {
            // A missing file counts as deleted, so execute's cleanup succeeds even when stop never
            // wrote one.
            return true;
        }
    }

    private static String getCommandSuffix(String id, List<Event> events, boolean withFile) {
        StringBuilder commandSuffix = new StringBuilder();
        // Each event is followed by a comma. For example, events A and B with a file give
        // ",event=A,B,file=<path>,interval=10000000,framebuf=1000000,threads".
        commandSuffix.append(",event=");
        for (Event event : events) {
            commandSuffix.append(event.toString())
                    .append(",");
        }
        if (withFile) {
            commandSuffix.append("file=").append(getTmpFilePath(id));
        }
        // The same fixed interval, framebuf and threads options are sent on both the start and
        // stop commands.
        commandSuffix.append(",interval=10000000,framebuf=1000000,threads");
        return commandSuffix.toString();
    }

    private static String getTmpFilePath(String id) {

        StringBuilder tmpFilePath = new StringBuilder();
        // The path is the temp dir, plus "/" if it lacks one, plus id + ".html". For example,
        // "/tmp" gives "/tmp/FlameGraphs-<uuid>.html".
        String javaTmpDir = System.getProperty("java.io.tmpdir");
        tmpFilePath.append(javaTmpDir);
        if (!javaTmpDir.endsWith("/")) {
            tmpFilePath.append("/");
        }
        tmpFilePath.append(id).append(FILE_SUFFIX);
        return tmpFilePath.toString();
    }

    /**
     * 创建火焰图id
     */
    private static String createId() {
        // The random UUID keeps each run's cache key and temp file name distinct.
        return "FlameGraphs-" + UUID.randomUUID()
                .toString();
    }

    private static AsyncProfiler profilerInstance() {
        boolean isLinux = OSUtils.isLinux();
        boolean isMac = OSUtils.isMac();
        // 仅支持Linux/Mac
        if (!(isLinux || isMac)) {
            throw new KDException(BosErrorCode.bOS, "Current OS do not support AsyncProfiler, Only support Linux/Mac.");
        }
        if (profiler != null) {
            return profiler;
        }
        String libPath = null;
        // On Linux the Linux choice overrides this: the arm64 build is used on arm64, otherwise
        // x64.
        if (isMac) {
            libPath = "async-profiler/libasyncProfiler-mac.so";
        }
        if (isLinux) {
            libPath = "async-profiler/libasyncProfiler-linux-x64.so";
            if (OSUtils.isArm64()) {
                libPath = "async-profiler/libasyncProfiler-linux-arm64.so";
            }
        }


        FileOutputStream tmpLibOutputStream = null;
        InputStream libInputStream = null;
        try {
            // The library is loaded from a filesystem path, so the classpath resource is copied to
            // a temp file first. A copy failure throws KDException naming the resource path.
            File tmpLibFile = File.createTempFile("ArthasJniLibrary", null);
            tmpLibOutputStream = new FileOutputStream(tmpLibFile);
            libInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(libPath);
            IOUtils.copy(libInputStream, tmpLibOutputStream);
            libPath = tmpLibFile.getAbsolutePath();
        } catch (Throwable e) {
            throw new KDException(BosErrorCode.bOS, "try to copy lib error! libPath=" + libPath, e);
        } finally {
            IOUtils.close(libInputStream);
            IOUtils.close(tmpLibOutputStream);
        }

        // The copy only happens while profiler is null; later calls return the cached instance.
        profiler = AsyncProfiler.getInstance(libPath);
        return profiler;
    }

}
