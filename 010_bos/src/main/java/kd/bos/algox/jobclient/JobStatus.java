/*
 * The three states a job can report: finished, failed, running.
 */
package kd.bos.algox.jobclient;

public enum JobStatus {
	FINISHED,FAILED,RUNNING
}
