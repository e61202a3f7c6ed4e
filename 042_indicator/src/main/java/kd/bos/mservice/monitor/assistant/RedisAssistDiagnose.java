/*
 * A single shared holder whose two fields are volatile each but set separately. They are updated
 * independently, not as one pair.
 */
package kd.bos.mservice.monitor.assistant;

/**
 * Holds the redis indicator's last probe exception and its health detail, for diagnosing the
 * redis indicator.
 */
public class RedisAssistDiagnose {

	private static final RedisAssistDiagnose instance = new RedisAssistDiagnose();

	private volatile Throwable exception;
	private volatile String healthDetail;

	public static RedisAssistDiagnose getInstance() {
		return instance;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public void setHealthDetail(String healthDetail) {
		this.healthDetail = healthDetail;
	}
}
