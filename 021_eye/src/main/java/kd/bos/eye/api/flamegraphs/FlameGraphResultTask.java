/*
 * Polls the generation status of one flame graph on a timer thread and writes the final outcome
 * into its FlameGraphVO through FlameGraphHandler.updateFlameGraphVO. An OK status reads the
 * result stream into a string stored as the file source. An ERROR or missing status, any
 * exception, or an interruption records an error. A timeout error is recorded after
 * getTaskMaxWaitTimes RUNNING polls taken five seconds apart.
 */
package kd.bos.eye.api.flamegraphs;

import java.io.InputStream;
import java.util.TimerTask;

import kd.bos.bundle.BosRes;
import kd.bos.eye.api.flamegraphs.profiler.utils.IOUtils;
import kd.bos.eye.api.flamegraphs.vo.FlameGraphVO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 火焰图结果异步任务处理
 */
class FlameGraphResultTask extends TimerTask {
	private static final Log LOGGER = LogFactory.getLog(FlameGraphResultTask.class);
	private FlameGraphVO flameGraphVO;
	
	public FlameGraphResultTask(FlameGraphVO flameGraphVO) {
		this.flameGraphVO = flameGraphVO;
	}
	
	@Override
	public void run() {
		int maxWaitTimes = FlameGraphHandler.getTaskMaxWaitTimes();
		int failTime = 0;
		// failTime grows only on RUNNING; any other status not handled below sleeps without
		// counting toward the limit.
		while (failTime < maxWaitTimes) {
			FlameGraphsMsg flameGraphsMsg = null;
			try {
				// A failure while fetching the status is recorded with the timeout message, not
				// the exception text.
				flameGraphsMsg = FlameGraphs.getMsg(flameGraphVO.getFlameGraphId());
			} catch (Exception ex) {
				LOGGER.error("FlameGraphs.getMsg error:{}", ex.getMessage());
				flameGraphVO.setTaskStatus(Status.ERROR.toString());
				flameGraphVO.setErrorMsg(BosRes.get("bos-eye", "FlameGraphHandler_7", "生成火焰图超时"));
				FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
				return;
			}
			try {
				if (flameGraphsMsg == null || flameGraphsMsg.getStatus() == Status.ERROR) {
					flameGraphVO.setTaskStatus(Status.ERROR.toString());
					String msg = flameGraphsMsg == null ? "" : flameGraphsMsg.getMsg();
					flameGraphVO.setErrorMsg(msg);
					FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
					return;
				} else if (flameGraphsMsg.getStatus() == Status.OK) {
					// try-with-resources closes the stream after it is read; available() is only
					// logged and does not bound the read.
					try (InputStream inputStream = (FlameGraphs.getInputStream(flameGraphVO.getFlameGraphId()));) {
					    LOGGER.info("inputStreamSize={}", inputStream.available());
				        String fileString;
				        fileString = IOUtils.toString(inputStream);
					    LOGGER.info("fileStringSize={}", fileString.length());
						flameGraphVO.setFileSource(fileString);
						flameGraphVO.setTaskStatus(Status.OK.toString());
						FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
					}
					return;
				} else if (flameGraphsMsg.getStatus() == Status.RUNNING) {
					failTime++;
				}
				try {
					// Five seconds between polls, so a limit of 12 allows about a minute of
					// RUNNING replies.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					flameGraphVO.setErrorMsg(BosRes.get("bos-eye", "FlameGraphResultTask_0", "FlameGraphResultTask线程被中断"));
					flameGraphVO.setTaskStatus(Status.ERROR.toString());
					FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
					return;
				}
			} catch (Exception ex) {
				LOGGER.error("flameGraphResultTask run error:{}", ex.getMessage());
				flameGraphVO.setTaskStatus(Status.ERROR.toString());
				flameGraphVO.setErrorMsg(ex.getMessage() == null ? "" : ex.getMessage());
				FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
				return;
			}
		}
		flameGraphVO.setTaskStatus(Status.ERROR.toString());
		// The reported limit is the sampling time plus getTaskMaxWaitSeconds, for example 30 + 60
		// gives 90 seconds.
		int seconds = Integer.parseInt(flameGraphVO.getSampleTimeSeconds()) + FlameGraphHandler.getTaskMaxWaitSeconds();
		flameGraphVO.setErrorMsg(BosRes.get("bos-eye", "FlameGraphHandler_5", "火焰图任务" + seconds + "秒内未完成，认定失败"));
		FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
	}
}
