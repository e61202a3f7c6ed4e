/*
 * Keeps a process-wide static list of listener instances and fans job lifecycle events out to
 * them. Listeners are registered either as instances or by class name, which is loaded
 * reflectively through a no-argument constructor; start, finished and failed then call every
 * registered listener in registration order. A failure in one listener, including an Error, is
 * logged and swallowed, so the remaining listeners still receive the event.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 对任务执行进度进行监听处理，并对监听后的任务进展情况进行处理
 */
public abstract class JobProgressListener {
    
    private static Log logger = LogFactory.getLog(JobProgressListener.class);
    
    /**
     * Shared by all callers and only grows, since nothing here removes entries; the same instance
     * can be added twice and then receives each event twice.
     */
    private static List<JobProgressListener> impls = new ArrayList<>();
    
    protected abstract void onStart(Object jobId, String title, String region);
    
    protected abstract void onFinished(Object jobId, String title, String region);
    
    protected abstract void onFailed(Object jobId, String title, String region);

    
    /**
     * 设置JobProgressListener实现类
     * @param impl
     */
    @Deprecated
    public static void setImpl(JobProgressListener impl) {
        // Despite its name this appends like addImpl; it does not replace listeners already
        // registered.
        if ( impl == null )
            return;
        impls.add(impl);
    }
    
    /**
     * 通过实现类名设置JobProgressListener
     * @param className 实现类名
     */
    @Deprecated
    public static void setImpl(String className) {
        // An empty name is ignored silently; a null name throws NullPointerException here, outside
        // the try block.
        if ( !className.isEmpty() )  {
            try {
                JobProgressListener impl = (JobProgressListener)Class.forName(className).newInstance();
                impls.add(impl);
            } catch (Exception | Error t) {
                logger.error("init class " + className + " error:", t);
            }
        }
    }

    /**
     * 添加JobProgressListener实现类
     * @param impl
     */
    public static void addImpl(JobProgressListener impl) {
        if ( impl == null )
            return;
        impls.add(impl);
    }

    /**
     * 通过实现类名添加JobProgressListener
     * @param className 实现类名
     */
    public static void addImpl(String className) {
        if ( !className.isEmpty() ) {
            try {
                // Class loading, a missing no-argument constructor or a failed cast are all caught
                // and only logged, so a non-empty bad class name never makes registration throw.
                JobProgressListener impl = (JobProgressListener)Class.forName(className).newInstance();
                impls.add(impl);
            } catch (Exception | Error t) {
                logger.error("init class " + className + " error:", t);
            }
        }
    }

    /**
     * 任务开始执行时监听处理
     * @param jobId
     * @param title
     * @param region
     */
    public static void start(Object jobId, String title, String region) {
        for (JobProgressListener impl : impls) {
            try {
                impl.onStart(jobId, title, region);
            } catch (Exception | Error t) {
                logger.error("onStart error:", t);
            }
        }
    }

    /**
     * 任务执行完毕时监听到的处理
     * @param jobId
     * @param title
     * @param region
     */
    public static void finished(Object jobId, String title, String region) {
        for (JobProgressListener impl : impls) {
            try {
                impl.onFinished(jobId, title, region);
            } catch (Exception | Error t) {
                logger.error("onFinished error:", t);
            }
        }
    }

    /**
     * 任务执行失败时的监听处理
     * @param jobId
     * @param title
     * @param region
     */
    public static void failed(Object jobId, String title, String region) {
        for (JobProgressListener impl : impls) {
            try {
                impl.onFailed(jobId, title, region);
            } catch (Exception | Error t) {
                logger.error("onFailed error:", t);
            }
        }
    }
}
