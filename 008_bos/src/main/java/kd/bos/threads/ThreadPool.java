package kd.bos.threads;

/**
 * 平台线程池: 任务在受管线程中运行(线程生命周期的 start/end 之间)
 */
public interface ThreadPool {

	void execute(Runnable command);

}
