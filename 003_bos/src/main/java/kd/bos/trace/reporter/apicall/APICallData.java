/*
 * Carries one API call event: the APIMetaData fields plus trace id, start and end times, duration
 * in microseconds, application name and target instance. data2map extends the parent's map with
 * these six values under their field names.
 */
package kd.bos.trace.reporter.apicall;

import java.util.Map;

/**
 * <P>API调用事件对象</P>
 */
public class APICallData extends APIMetaData{
     /**
      * <P>追踪ID</P>
      */
     private String traceId;
     /**
      * <P>开始时间</P>
      */
     private Long startTime;
     /**
      * <P>结束时间</P>
      */
     private Long endTime;
     /**
      * <P>持续时间</P>
      */
     private Long durationMicros;
     /**
      * <P>应用名称</P>
      */
     private String appName;
     /**
      * <P>目标实例ID</P>
      */
     private String destInstance;
     
     
    
    public Long getStartTime() {
		return startTime;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	public Long getEndTime() {
		return endTime;
	}
	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	public Long getDurationMicros() {
		return durationMicros;
	}
	/**
	 * The trace id accessors use this class's own field, and data2map writes that value.
	 */
	@Override
	public String getTraceId() {
		return traceId;
	}
	@Override
	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
	public void setDurationMicros(Long durationMicros) {
		this.durationMicros = durationMicros;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getDestInstance() {
		return destInstance;
	}
	public void setDestInstance(String destInstance) {
		this.destInstance = destInstance;
	}
	/**
	 * These keys are put after the parent's entries, so they replace any entries the parent wrote
	 * under the same names.
	 */
	@Override
	public Map<String, Object> data2map() {
		Map<String, Object> data2map = super.data2map();
		data2map.put("traceId", traceId);
		data2map.put("startTime", startTime);
		data2map.put("endTime", endTime);
		data2map.put("durationMicros", durationMicros);
		data2map.put("appName", appName);
		data2map.put("destInstance", destInstance);
		return data2map;

	}

}
