package kd.bos.xdb.taskgroup;

import java.util.List;

import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

/**
 * Moves the rows of one task group: batches from the reader to the writer until the reader ends,
 * the task of the main table is paused (checked before each batch) or the thread is interrupted.
 * The outcome is left in the communication, not thrown; an interrupted run stays RUNNING.
 */
public class TaskGroupExecutor {

	private final Writer writer;
	private final Reader reader;
	private final Configuration configuration;
	private final Communication communication;
	private final String name;

	private TaskGroupExecutor(Writer writer, Reader reader, Configuration configuration, Communication communication, String name) {
		this.writer = writer;
		this.reader = reader;
		this.configuration = configuration;
		this.communication = communication;
		this.name = name;
	}

	public static TaskGroupExecutor taskGroup(Writer writer, Reader reader, Configuration configuration, Communication communication,
			String name) {
		return new TaskGroupExecutor(writer, reader, configuration, communication, name);
	}

	public void doStart() {
		communication.setState(State.RUNNING);
		try {
			while (!Thread.currentThread().isInterrupted()) {
				if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
					communication.setState(State.PAUSED);
					return;
				}
				List<Object[]> rows = reader.read();
				if (rows == null || rows.isEmpty()) {
					communication.setState(State.SUCCEEDED);
					break;
				}
				communication.incReadRecords(rows.size());
				writer.write(rows);
				communication.incWriteRecords(rows.size());
			}
		} catch (Throwable e) {
			XDBManagerUtil.logError("TaskGroupExecutor " + name + " failed", e);
			communication.setThrowable(e);
			communication.setState(State.FAILED);
		}
		XDBManagerUtil.logInfo("TaskGroupExecutor " + name + " " + communication.getState() + ", read " + communication.getReadRecords()
				+ ", written " + communication.getWriteRecords());
	}
}
