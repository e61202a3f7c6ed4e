/*
 * Serializable snapshot of a job's state: a status paired with either a text detail or a
 * Throwable, depending on which constructor is used, while the other field stays null.
 */
package kd.bos.algox.jobclient;

import java.io.Serializable;

public class JobDetail implements Serializable{
	private static final long serialVersionUID = -3321444080442645122L;


	private JobStatus status;

	private String detail;

	private Throwable exception;

	public JobDetail(JobStatus status,Throwable exception){
		this.status = status;
		this.exception = exception;
	}
	
	public JobDetail(JobStatus status,String detail){
		this.status = status;
		this.detail = detail;
	}

	public JobStatus getStatus() {
		return status;
	}

	public String getDetail() {
		return detail;
	}

	public Throwable getException() {
		return exception;
	}
}
