/*
 * Serves the flame graph management API and picks the action from the path text after "/graph/":
 * list, add, viewError, view or download, and delete. An add checks the request and allows only
 * one READY or RUNNING task per instance. It then starts sampling through MyAsyncProfiler, inserts
 * a RUNNING row into t_monitor_flamegraph, and schedules a FlameGraphResultTask to run once the
 * sample time plus a delay has passed. A list reads the caller's own rows and moves RUNNING rows
 * that have waited too long to ERROR. View and download send back the stored HTML, from redis or
 * from the row's file source. All requests share one single-thread scheduler, and a static block
 * registers a daily FlameGraphWork.
 */
package kd.bos.eye.api.flamegraphs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.flamegraphs.profiler.MyAsyncProfiler;
import kd.bos.eye.api.flamegraphs.profiler.utils.IOUtils;
import kd.bos.eye.api.flamegraphs.task.FlameGraphWork;
import kd.bos.eye.api.flamegraphs.vo.FlameConfigVO;
import kd.bos.eye.api.flamegraphs.vo.FlameGraphVO;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogTaskService;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * Each request is handled by handle0. The private helpers build parameterized SQL against
 * t_monitor_flamegraph and turn any database failure into a KDException, which handle0 catches and
 * reports as code -1.
 */
public class FlameGraphHandler extends AbstractHttpHandler {

	private static final Log LOGGER = LogFactory.getLog(FlameGraphHandler.class);
	private static final OpLogger OPLOGGER = OpLogManager.getLogger();

	/**
	 * endPoint is the path text after the first occurrence of this marker, so a path ending in
	 * "/graph/list" gives "list".
	 */
	private static final String PLACEHOLDER = "/graph/";

	// 5 seconds as unit time
	protected static final int DELAY_SECONDS = 5;

	/**
	 * Length in seconds of one wait step; getTaskMaxWaitSeconds multiplies it by the configured
	 * number of steps.
	 */
	protected static final int WAIT_UNIT = 5;
	/**
	 * One thread for the whole class, so result tasks scheduled by different add requests run one
	 * at a time, in order of their due times.
	 */
	private static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1);
	
	static {
		// Runs once, when the class loads: FlameGraphWork first runs 60 seconds later and then
		// once every 86400 seconds.
		OpLogTaskService.registScheduleWork(new FlameGraphWork(), 1L * 60, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
	}

	@Override
	protected void handle0(final HttpExchange exchange) throws IOException {
		// The code starts at -1 so that any branch that never sets 0, including an unknown
		// endpoint or a caught exception, reports failure.
		final ApiResponse<Object> response = new ApiResponse<Object>();
		response.setCode(-1);
		final Map<String, Object> map = new HashMap<String, Object>(4);
		final URI uri = exchange.getRequestURI();
		final String reqPath = uri.getPath();
		final int pos = reqPath.indexOf(PLACEHOLDER);
		final String endPoint = reqPath.substring(pos + PLACEHOLDER.length());
		
		try {
			// The session found by the request token supplies the user name, which limits list
			// queries to that user's rows and is stored as the creator on add. If no session is
			// found, the exception is caught below and the reply carries code -1.
			Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(exchange));
			final String userName = userInfo.get("user");
			if (endPoint.equals("list")) {
				final FlameGraphVO flameGraphVO = ExchangeVueUtils.parseJsonFromPost(
			            exchange, FlameGraphVO.class);
				List<FlameGraphVO> flameGraphVOList = findFlameGraphVOs(userName, flameGraphVO);
				int toRefreshSeconds = 0;
				if (CollectionUtils.isNotEmpty(flameGraphVOList)) {
					// Keeps only RUNNING rows and sorts them by sample time, shortest first, so
					// that index 0 sets the refresh hint.
					List<FlameGraphVO> runningList = flameGraphVOList.stream().filter(tempGraphVO -> tempGraphVO.getTaskStatus().equals(Status.RUNNING.toString()))
							.sorted(Comparator.comparingInt(o -> Integer.parseInt(o.getSampleTimeSeconds())))
							.collect(Collectors.toList());
					// Rows that are past their deadline are written to the database as ERROR; only
					// the rows still within their time come back.
					List<FlameGraphVO> realRunningList = updateTimeoutTask(runningList);
					
					if (CollectionUtils.isNotEmpty(realRunningList) && realRunningList.get(0) != null) {
						String timeSeconds = realRunningList.get(0).getSampleTimeSeconds();
						timeSeconds = StringUtils.isEmpty(timeSeconds) ? "0" : timeSeconds;
						// The page is told to refresh after the shortest running sample time plus
						// 5 seconds; a 30 second sample gives 35.
						toRefreshSeconds = Integer.parseInt(timeSeconds) + DELAY_SECONDS;
					}
					
					//Some RUNNING task were updated,fetch data from database again
					if (realRunningList == null || (runningList.size() != realRunningList.size())) {
						flameGraphVOList = findFlameGraphVOs(userName, flameGraphVO);
					}
				}
				map.put("flameGraphVOList", flameGraphVOList);
				map.put("toRefreshSeconds", toRefreshSeconds);
				// Adds the cluster's app names and IPs and the configured limits, so the page can
				// fill its selectors and check input.
				findClusterEnv(map);
				response.setCode(0);
				response.setData(map);
				OPLOGGER.opLog(exchange, OpType.OPEN, "火焰图管理", "打开火焰图管理页面");
			} else if (endPoint.equals("add")) {
				// Boolean.getBoolean reads the system property "isDBConfigured". Tasks are saved
				// as database rows, so without a store the add is refused before any profiling
				// starts.
				if (!Boolean.getBoolean("isDBConfigured")) {
					response.setMsg(BosRes.get("bos-eye", 
							"FlameGraphHandler_3",
							"monitor未配置存储库",
							new Object[0]));
					this.writeJson(JSONUtils.toString(response), 
							exchange);
					return;
				}
				FlameGraphVO flameGraphVOparam = null;
				String requestMethod = exchange.getRequestMethod();
				// A POST reads a JSON body, and any other method reads the query string. Either
				// way the app name and instance id are overwritten with this node's values, so a
				// task always profiles the node that receives the request.
				if (requestMethod.equalsIgnoreCase("post")) {
					flameGraphVOparam = ExchangeVueUtils.parseJsonFromPost(
				            exchange, FlameGraphVO.class);
					flameGraphVOparam.setAppName(Instance.getAppName());
					flameGraphVOparam.setInstanceId(NetAddressUtils.getLocalIpAddress());
				} else {
					flameGraphVOparam = new FlameGraphVO();
					flameGraphVOparam.setAppName(Instance.getAppName());
					flameGraphVOparam.setInstanceId(NetAddressUtils.getLocalIpAddress());
					Map<String, String> queryMap = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
					// If there is no query string, event and sample time stay null and isAddValid
					// rejects the request.
					if (queryMap != null) {
						flameGraphVOparam.setEvent(queryMap.get("event"));
						flameGraphVOparam.setSampleTimeSeconds(queryMap.get("sampleTimeSeconds"));
						if (StringUtils.isNotEmpty(queryMap.get("remark"))) {
							flameGraphVOparam.setRemark(queryMap.get("remark"));
						}
					}
				}
			    // isAddValid has already written the error reply, so return at once instead of
			    // writing a second reply at the end of handle0.
			    if (!isAddValid(exchange, response, flameGraphVOparam)) {
			    	return;
			    }
			    //保证一个节点同一时刻只能存在一个生成中的任务
			    FlameGraphVO flameGraphVOparamForDB = new FlameGraphVO();
				// Looks for a READY or RUNNING row on this instance. getFromDB gives back the
				// newest match, or an empty object whose id is null.
				flameGraphVOparamForDB.setInstanceId(flameGraphVOparam.getInstanceId());
				List<String> taskStatusList = new ArrayList<>();
				Collections.addAll(taskStatusList, 
						Status.READY.toString(), 
						Status.RUNNING.toString());
				flameGraphVOparamForDB.setTaskStatusList(taskStatusList);
			    FlameGraphVO flameGraphVOfromDB = getFromDB(null, flameGraphVOparamForDB);
			    // A non-empty id means this node already has an unfinished task.
			    if (StringUtils.isNotEmpty(flameGraphVOfromDB.getId())) {
			    	String createTime = flameGraphVOfromDB.getCreateTime();
					// remove fractional seconds
					if (createTime.contains(".")) {
						// Drops the fractional part so the text fits the "yyyy-MM-dd HH:mm:ss"
						// pattern; a value ending in ".0" loses that suffix.
						createTime = createTime.substring(0, createTime.lastIndexOf("."));
					}
					Date createTimeDate = DateUtils.parseDate(createTime,
							new String[] { "yyyy-MM-dd HH:mm:ss" });
					Date expectFinishDate = DateUtils.addSeconds(
							createTimeDate,
							Integer.parseInt(flameGraphVOfromDB
									.getSampleTimeSeconds()) + DELAY_SECONDS);
					// The expected finish time is the create time plus the sample time plus 5
					// seconds. A 30 second task created 20 seconds ago is due in 15 seconds, so
					// the new request is refused. Once the finish time has passed, the old row is
					// taken as stuck, marked ERROR, and the add goes on.
					if (!expectFinishDate.before(new Date())) {
						response.setMsg(BosRes.get("bos-eye", 
								"FlameGraphHandler_6",
								"节点(" + flameGraphVOparam.getInstanceId()
										+ ")上一个火焰图任务仍在生成中，创建失败",
								new Object[0]));
						this.writeJson(JSONUtils.toString(response), 
								exchange);
						return;
					} else {
						flameGraphVOfromDB.setTaskStatus(Status.ERROR.toString());
						flameGraphVOfromDB.setErrorMsg(BosRes.get("bos-eye", 
								"FlameGraphHandler_7",
								"节点(" + flameGraphVOfromDB.getInstanceId()
										+ ")火焰图异步任务运行失败",
								new Object[0]));
						// The error message is non-empty, so updateFlameGraphVO also writes
						// ferrormsg along with the status.
						updateFlameGraphVO(flameGraphVOfromDB);
					}
			    }				
				flameGraphVOparam.setCreatorUser(userName);
				// Starts sampling and inserts the row. Both the database id and the flameGraphId
				// are set on flameGraphVOparam, and the scheduled task below relies on them.
				generateFlameGraph(flameGraphVOparam);
				LOGGER.info("insert into flameGraphTable success...");
				OPLOGGER.opLog(exchange, OpType.ADD, "火焰图管理", "生成火焰图数据,类型:" + flameGraphVOparam.getEvent()
				+ ",实例:" + flameGraphVOparam.getInstanceId());
				LOGGER.info("insert into opLogTable success...");

				//异步更新文件内容
				SCHEDULED_EXECUTOR.schedule(new FlameGraphResultTask(flameGraphVOparam), 
						Integer.parseInt(flameGraphVOparam.getSampleTimeSeconds()) + DELAY_SECONDS, 
						TimeUnit.SECONDS);
				response.setCode(0);
				response.setData(map);
				String responseBody = JSONUtils.toString(response);
				LOGGER.info("responseBody={}", responseBody);
				this.writeJson(responseBody, exchange);
				// The reply has already been written, so return to skip the final writeJson.
				return;
			} else if (endPoint.equals("viewError")) {
				final Map<String, String> params = EyeUriQuery.toMap(exchange
						.getRequestURI().getRawQuery());
				FlameGraphVO flameGraphVOparam = new FlameGraphVO();
				flameGraphVOparam.setId(params.get("id"));
				// Looks up only by id; if no row is found the object is empty and errorMsg stays
				// "".
				FlameGraphVO flameGraphVOfromDB = getFromDB(null, flameGraphVOparam);
				String errorMsg = "";
				if (StringUtils.isNotEmpty(flameGraphVOfromDB.getErrorMsg())) {
					errorMsg = flameGraphVOfromDB.getErrorMsg();
				}
				map.put("errorMsg", errorMsg);
				response.setCode(0);
				response.setData(map);
			} else if (endPoint.startsWith("view") || endPoint.startsWith("download")) {
				final Map<String, String> params = EyeUriQuery.toMap(exchange
						.getRequestURI().getRawQuery());
				// Reads the single row with this id. If none exists, an empty object comes back
				// and its null fields flow into the reply.
				FlameGraphVO flameGraphVOfromDB = getFileSource(params.get("id"));
				String flameGraphId = flameGraphVOfromDB.getFlameGraphId();
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				if (endPoint.startsWith("download")) {
					String fileName = flameGraphVOfromDB.getAppName() + "_"
							+ flameGraphVOfromDB.getInstanceId() + "_"
							+ flameGraphVOfromDB.getCreateTime() + ".html";
					// The download name joins app name, instance id and create time, then adds
					// ".html".
					exchange.getResponseHeaders().add("Content-Disposition", "attachment;filename="
									+ fileName);
				}
				
				// 根据配置项monitor.flamegraph.iosource获取文件源，为redis或者db
				String iosource = System.getProperty("monitor.flamegraph.iosource", "db");
				// The monitor.flamegraph.iosource property, "db" by default, decides whether the
				// HTML is read from redis by flameGraphId or from the row's ffilesource column.
				if (iosource.equalsIgnoreCase("redis")) {
					try (InputStream is = FlameGraphs.getInputStream(flameGraphId)) {
						// The content length comes from available() on the stream before it is
						// copied to the response body.
						exchange.sendResponseHeaders(202, is.available());
						IOUtils.copy(is,exchange.getResponseBody());
					} 
				} else {
					String fileSource = flameGraphVOfromDB.getFileSource();
					// getBytes uses the platform default charset, and the header length is the
					// byte count, so length and body agree.
					byte[] fileBytes = fileSource.getBytes();
					exchange.sendResponseHeaders(202, fileBytes.length);
					exchange.getResponseBody().write(fileBytes);
				}								
				// The exchange is closed here and the method returns, so no JSON reply follows the
				// file; the operation log is written after the close.
				exchange.close();
				OPLOGGER.opLog(exchange, OpType.EXECUTE, "火焰图管理", "下载火焰图数据,火焰图id:" + flameGraphId);
				return;
			} else if (endPoint.equals("delete")) {
				final Map<String, String> params = EyeUriQuery.toMap(exchange
						.getRequestURI().getRawQuery());
				final String id = params.get("id");
				// The return value is the number of rows deleted. Zero means no row had this id,
				// so the code stays -1 and errorMsg names the id.
				int size = deleteFlameGraphVO(id);
				if (size > 0) {
					response.setCode(0);
				} else {
					map.put("errorMsg", "delete flameGraph error,fid="
							+ id);
				}
				response.setData(map);
				OPLOGGER.opLog(exchange, OpType.DELETE, "火焰图管理", "删除火焰图数据,主键id:" + id);
			}
		} catch (Exception e) {
			// Catches parse errors, missing sessions and the KDException wrappers from the
			// database helpers, and turns them into a -1 reply that carries the message.
			LOGGER.error("flameGraphException:{}", e.getMessage());
			response.setCode(-1);
			response.setMsg("flameGraph exception, message: " + e.getMessage());
		}
		// Writes the reply for list, viewError, delete, unknown endpoints and caught exceptions;
		// every other branch returns before this line.
		this.writeJson(JSONUtils.toString(response), exchange);
	}

	/**
	 * A RUNNING row is overdue once its create time plus its sample time plus
	 * getTaskMaxWaitSeconds has passed. With the default of 50 seconds, a 30 second task is
	 * overdue after 80 seconds. All overdue rows are set to ERROR in one UPDATE, and only the rows
	 * still within their time are returned. An empty or null input returns an empty list without
	 * touching the database.
	 */
	private List<FlameGraphVO> updateTimeoutTask(final List<FlameGraphVO> runningList) {
		if (CollectionUtils.isEmpty(runningList)) {
			return Collections.emptyList();
		}
		List<FlameGraphVO> resultVOList = new ArrayList<>(runningList.size());
		List<FlameGraphVO> toUpdateVOList = new ArrayList<>(runningList.size());
		List<String> updateFidList = new ArrayList<>(runningList.size());
		for (FlameGraphVO tempFlameGraphVO : runningList) {
			int sampleTimeSeconds = Integer.parseInt(tempFlameGraphVO.getSampleTimeSeconds());
			// 多次补偿重试后还继续运行，则超时置为错误
			int taskMaxWaitSeconds = getTaskMaxWaitSeconds();
			String createTime = tempFlameGraphVO.getCreateTime();
			Date createTimeDate = null;
			try {
				if (createTime.contains(".")) {
					createTime = createTime.substring(0, createTime.lastIndexOf("."));
				}
				createTimeDate = DateUtils.parseDate(createTime, new String[] { "yyyy-MM-dd HH:mm:ss" });
			} catch (ParseException e) {
				// A row whose create time cannot be read goes into neither list, so it is not
				// updated and not returned, which makes the caller's size check read the list
				// again.
				continue;
			}
			Date expectFinishDate = DateUtils.addSeconds(createTimeDate, 
					sampleTimeSeconds + taskMaxWaitSeconds);
			if (expectFinishDate.before(new Date())) {
				updateFidList.add(tempFlameGraphVO.getId());
				toUpdateVOList.add(tempFlameGraphVO);
			} else {
				resultVOList.add(tempFlameGraphVO);
			}
		}
		if (CollectionUtils.isNotEmpty(toUpdateVOList)) {
			List<Object> updateList = new ArrayList<>(10);
			DBRequest dbRequest = new DBRequest();
			StringBuilder sb = new StringBuilder();
			// Parameters are bound in this order: message, status and update time, then one id for
			// each placeholder in the IN list.
			sb.append("update t_monitor_flamegraph set ")
					.append("ferrormsg = ?,")
					.append("ftaskstatus = ?,")
					.append("fupdatetime = ? ")
					.append("where fid in (");
			Collections.addAll(updateList,
					new Serializable[] {"Task time out",
					Status.ERROR.toString(), 
					LocalDateTime.now()});
			List<String> queryList = new ArrayList<>(updateFidList.size());
			// Adds one "?" per overdue id, so three ids give "in (?,?,?)".
			for (int i = 0;i < updateFidList.size(); i++) {
				queryList.add("?");
				updateList.add(updateFidList.get(i));
			}
			String queryString = queryList.stream().collect(Collectors.joining(","));
			sb.append(queryString).append(")");
			String updateSql = sb.toString();
			DBRequest.UpdateRequest updateRequest = new DBRequest.UpdateRequest(updateSql, updateList);
			dbRequest.setUpdateRequest(updateRequest);
			try {
				MetadataFactory.getStatement().executeUpdate(dbRequest);
			} catch (Exception e) {
				// The database failure is wrapped and thrown, so handle0 reports it as code -1.
				throw new KDException(BosErrorCode.paramError, new Object[]{e});
			}
		}
		return resultVOList;
	}

	/**
	 * Starts the profiler for the requested seconds with a single event, which isAddValid has
	 * already checked. The returned flameGraphId is stored and the status set to RUNNING before
	 * the insert, which also assigns the row id.
	 */
	private void generateFlameGraph(FlameGraphVO flameGraphVOparam) {
		final String flameGraphId = MyAsyncProfiler.execute(
				Integer.parseInt(flameGraphVOparam.getSampleTimeSeconds()),
				Collections.singletonList(
						Event.getValueOf(flameGraphVOparam.getEvent())));
		flameGraphVOparam.setFlameGraphId(flameGraphId);
		flameGraphVOparam.setTaskStatus(Status.RUNNING.toString());
		insertFlameGraphVO(flameGraphVOparam);		
	}

	/**
	 * Checks run in this order: a registered node with this app name and IP exists, the event maps
	 * to an Event, and the sample time is given and lies between 10 and the configured maximum.
	 * The first failed check writes its own error reply and returns false, so the caller must
	 * write nothing more. A remark that passes is cut to 50 characters.
	 */
	private boolean isAddValid(final HttpExchange exchange, final ApiResponse<Object> response, final FlameGraphVO flameGraphVOparam) throws IOException {
	  final boolean isInstanceIdValid = validAppNameAndInstanceId(flameGraphVOparam);
	  if (!isInstanceIdValid) {
	    response.setMsg(BosRes.get("bos-eye", 
	    		"FlameGraphHandler_1",
				"非法请求，已拦截",
				new Object[0]));
	    this.writeJson(JSONUtils.toString(response), exchange);
	    return false;
	  }
	  String event = flameGraphVOparam.getEvent();
	  Event eventEnum = Event.getValueOf(event);
	  if (eventEnum == null) {
		response.setMsg(BosRes.get("bos-eye", 
	    		"FlameGraphHandler_1",
				"非法请求，已拦截",
				new Object[0]));
	    this.writeJson(JSONUtils.toString(response), exchange);
	    return false;
	  }
	  String sampleTimeSeconds = flameGraphVOparam.getSampleTimeSeconds();
	  // The literal text "undefined" counts as missing, the same as null.
	  if (sampleTimeSeconds != null && !sampleTimeSeconds.equalsIgnoreCase("undefined")) {
	    // Text that is not a number throws NumberFormatException here, and handle0 turns it into a
	    // -1 reply.
	    int sampleTimeSecondsParam = Integer.parseInt(sampleTimeSeconds);
	    FlameConfigVO flameConfigVOfromDB = FlameConfigHandler.getFlameConfigVO();
	    int maxSamplingDurationDB =  Integer.parseInt(flameConfigVOfromDB.getMaxSampleTimeSeconds());
	    // The range includes both ends: with a maximum of 300, the values 10 and 300 pass while 9
	    // and 301 are refused.
	    if (sampleTimeSecondsParam < 10 || sampleTimeSecondsParam > maxSamplingDurationDB) {
	      response.setMsg(BosRes.get("bos-eye", 
		    		"FlameGraphHandler_1",
					"采样时长非法输入，请检查",
					new Object[0]));
	      this.writeJson(JSONUtils.toString(response), exchange);
	      return false;
	    }
	  } else {
	    response.setMsg(BosRes.get("bos-eye", 
	    		"FlameGraphHandler_6",
				"采样时长不能为空",
				new Object[0]));
	    this.writeJson(JSONUtils.toString(response), exchange);
	    return false;
	  }
	  // Cuts the remark to its first 50 characters before it is stored.
	  if (StringUtils.isNotEmpty(flameGraphVOparam.getRemark()) && flameGraphVOparam.getRemark().length() > 50) {
	    flameGraphVOparam.setRemark(flameGraphVOparam.getRemark().substring(0, 50));
	  }
	  return true;
	}

	/**
	 * Builds page data from the registered service list: sets of app names, IPs and
	 * "ip:monitorPort" pairs, plus a map from each app name to its IPs, which may hold repeats.
	 * The configured storage days and maximum sample seconds are added as well.
	 */
	private void findClusterEnv(final Map<String, Object> map) {
		final Set<String> appNames = new HashSet<>(8);
		final Set<String> instanceIdSet = new HashSet<>(8);
		final Set<String> ipPortSet = new HashSet<>(8);
		List<ServiceInfo> allNodeInfo = ServiceInfoFactory.get().getServiceList();
		Map<String, List<String>> appName2instanceIdsMap = new HashMap<>(allNodeInfo.size());
		for (ServiceInfo tempServiceInfo : allNodeInfo) {
			String tempAppName = tempServiceInfo.getAppName();
			appNames.add(tempAppName);
			instanceIdSet.add(tempServiceInfo.getIp());
			ipPortSet.add(tempServiceInfo.getIp() + ":" + tempServiceInfo.getMonitorPort());
			List<String> tempInstanceIdSet = appName2instanceIdsMap.get(tempAppName);
			if (tempInstanceIdSet == null) {
				tempInstanceIdSet = new ArrayList<>(4);
				// The lookup above already found no list for this app, so putIfAbsent stores the
				// new list and later nodes of the same app add to it.
				appName2instanceIdsMap.putIfAbsent(tempAppName, tempInstanceIdSet);
			}
			tempInstanceIdSet.add(tempServiceInfo.getIp());
		}
		map.put("appNames", appNames);
		map.put("instanceIdList", instanceIdSet);
		map.put("ipPortList", ipPortSet);
		map.put("appName2instanceIdList", appName2instanceIdsMap);

		FlameConfigVO flameConfigVOfromDB = FlameConfigHandler.getFlameConfigVO();
		map.put("maxStoreDays", flameConfigVOfromDB.getMaxStoreDays());
		map.put("maxSampleTimeSeconds", flameConfigVOfromDB.getMaxSampleTimeSeconds());
	}

	/**
	 * Takes a new id from DB.genLongId and sets it on the object before inserting, so later
	 * updates by id find this row. The values follow the column order. An empty remark is stored
	 * as a single space, and fcreatetime is the current local time.
	 */
	private int insertFlameGraphVO(FlameGraphVO flameGraphVO) {
		DBRequest dbRequest = new DBRequest();
		long id = DB.genLongId("t_monitor_flamegraph");
		flameGraphVO.setId(String.valueOf(id));
		String insertSql = "insert into t_monitor_flamegraph(fid,fevent,fappname,finstanceid,fflamegraphid,fremark,"
				+ "fcreatoruser,ftaskstatus,fsampletimeseconds,fcreatetime) values (?,?,?,?,?,?,?,?,?,?)";
		List<Object> insertList = new ArrayList<>(10);
		Collections.addAll(insertList, 
				new Serializable[] {id, 
				flameGraphVO.getEvent(),
				flameGraphVO.getAppName(),
				flameGraphVO.getInstanceId(),
				flameGraphVO.getFlameGraphId(),
				StringUtils.isEmpty(flameGraphVO.getRemark()) ? " " : flameGraphVO.getRemark(),
				flameGraphVO.getCreatorUser(),
				flameGraphVO.getTaskStatus(),
				Integer.parseInt(flameGraphVO.getSampleTimeSeconds()),
				LocalDateTime.now()});
		DBRequest.InsertRequest insertRequest = new DBRequest.InsertRequest(insertSql, insertList);					
		dbRequest.setInsertRequest(insertRequest);
		try {
			int insertSize = MetadataFactory.getStatement().executeInsert(dbRequest);
			return insertSize;
		} catch (Exception e) {
			// Any insert failure is wrapped and thrown, so handle0 gets it and replies with code
			// -1.
			throw new KDException(BosErrorCode.paramError, new Object[]{e});
		}
	}

	/**
	 * The SET list always includes flameGraphId and status, then ferrormsg and ffilesource only
	 * when they are non-empty, then the update time. The parameters are added in that same order,
	 * with the id last for the WHERE clause. An empty error message or file source leaves its
	 * column unchanged.
	 */
	public static int updateFlameGraphVO(final FlameGraphVO flameGraphVO) {
		List<Object> updateList = new ArrayList<>(4);
		DBRequest dbRequest = new DBRequest();
		final StringBuilder sb = new StringBuilder();
		sb.append("update t_monitor_flamegraph set ").append("fflamegraphid = ?,").append("ftaskstatus = ?,");
		Collections.addAll(updateList, flameGraphVO.getFlameGraphId(),
				flameGraphVO.getTaskStatus());
		if (StringUtils.isNotEmpty(flameGraphVO.getErrorMsg())) {
			sb.append("ferrormsg = ?,");
			updateList.add(flameGraphVO.getErrorMsg());
		}
		if (StringUtils.isNotEmpty(flameGraphVO.getFileSource())) {
			sb.append("ffilesource = ?,");
			updateList.add(flameGraphVO.getFileSource());
		}
		sb.append("fupdatetime = ? ");
		sb.append("where fid = ?");
		final String updateSql = sb.toString();
		Collections.addAll(updateList, new Serializable[] {LocalDateTime.now(), flameGraphVO.getId()});
		DBRequest.UpdateRequest updateRequest = new DBRequest.UpdateRequest(updateSql, updateList);
		dbRequest.setUpdateRequest(updateRequest);
		try {
			int updateSize = MetadataFactory.getStatement().executeUpdate(dbRequest);
			return updateSize;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.paramError, new Object[]{e});
		}
	}

	/**
	 * Returns null when the system property "isDBConfigured" is not set, and otherwise the user's
	 * rows.
	 */
	public List<FlameGraphVO> findFlameGraphVOs(String userName, FlameGraphVO flameGraphVO) throws Exception {
		if (Boolean.getBoolean("isDBConfigured")) {
			return findListFromDB(userName, flameGraphVO);
		} else {
			return null;
		}
	}

	/**
	 * Always filters by creator, then adds an equality test for each non-empty app name, instance
	 * id and event, plus a LIKE on the remark, newest first. ffilesource and ferrormsg are not
	 * selected, so these rows carry no HTML.
	 */
	private List<FlameGraphVO> findListFromDB(String userName, FlameGraphVO flameGraphVO) {
		DBRequest dbRequest = new DBRequest();
		final StringBuilder sb = new StringBuilder();
		final String querySql = "select fid,fevent,fappname,"
				+ "finstanceid,fremark,fcreatetime,fcreatoruser,ftaskstatus,fflamegraphid,"
				+ "fsampletimeseconds,fupdatetime from t_monitor_flamegraph where fcreatoruser = ?";
		sb.append(querySql);
		List<String> queryList = new ArrayList<>(10);
		queryList.add(userName);
		if (flameGraphVO != null) {
			if (StringUtils.isNotEmpty(flameGraphVO.getAppName())) {
				sb.append(" and fappname = ?");
				queryList.add(flameGraphVO.getAppName());
			}
			if (StringUtils.isNotEmpty(flameGraphVO.getInstanceId())) {
				sb.append(" and finstanceid = ?");
				queryList.add(flameGraphVO.getInstanceId());
			}
			if (StringUtils.isNotEmpty(flameGraphVO.getEvent())) {
				sb.append(" and fevent = ?");
				queryList.add(flameGraphVO.getEvent());
			}
			if (StringUtils.isNotEmpty(flameGraphVO.getRemark())) {
				// oracle和达梦数据库需要加转义符
				sb.append(" and fremark like ? ");
				// Only Oracle and DM get the explicit ESCAPE clause; on other databases the
				// backslash escape is left to the default behaviour.
				if (needContainEscape()) {
					// 显式指定转义字符
					sb.append(" escape '\\' ");
				}
				String remark = flameGraphVO.getRemark();
				// Escapes percent signs so they match as text: a remark of "50%" becomes the
				// pattern "%50\%%".
				remark = remark.replace("%", "\\%");
				queryList.add("%" + remark + "%");
			}
		}
		sb.append(" order by fcreatetime desc");
		dbRequest.setQueryRequest(new DBRequest.QueryRequest(sb.toString(), queryList));
		List<FlameGraphVO> resultList = null;
		try {
			final List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
			resultList = new ArrayList<>(retunList.size());
			for (Result row : retunList) {
				FlameGraphVO tempFlameGraphVO = new FlameGraphVO();
				tempFlameGraphVO.setId(row.getString("fid"));
				tempFlameGraphVO.setRemark(row.getString("fremark"));
				tempFlameGraphVO.setEvent(row.getString("fevent"));
				tempFlameGraphVO.setInstanceId(row.getString("finstanceid"));
				tempFlameGraphVO.setCreateTime(row.getString("fcreatetime"));
				tempFlameGraphVO.setSampleTimeSeconds(row.getString("fsampletimeseconds"));
				tempFlameGraphVO.setAppName(row.getString("fappname"));
				tempFlameGraphVO.setUpdateTime(row.getString("fupdatetime"));
				tempFlameGraphVO.setFlameGraphId(row.getString("fflamegraphid"));
				tempFlameGraphVO.setCreatorUser(row.getString("fcreatoruser"));
				tempFlameGraphVO.setTaskStatus(row.getString("ftaskstatus"));
				resultList.add(tempFlameGraphVO);
			}
			return resultList;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.paramError, new Object[]{e});
		}
	}

	/**
	 * Returns true only for DM or Oracle. If no database config can be read, it returns false.
	 */
	private boolean needContainEscape() {
		DBConfig dbConfig = null;
		try {
			dbConfig = DBHelper.getDbConfig();
		} catch (Exception e) {
			// 获取失败，说明没有存储库
			return false;
		}
		Integer dbType = dbConfig.getDbType();
		return dbType.intValue() == DBType.DM.getValue() || dbType.intValue() == DBType.Oracle.getValue();
	}

	/**
	 * Deletes the row with this id and returns the number of rows removed. Failures are not
	 * wrapped here and reach handle0's catch as they are.
	 */
	private int deleteFlameGraphVO(String fid) {
		List<Object> deleteList = new ArrayList<>(1);
		DBRequest dbRequest = new DBRequest();
		String deleteSql = "delete from t_monitor_flamegraph where fid = ?";
		deleteList.add(fid);
		dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
		return MetadataFactory.getStatement().executeDelete(dbRequest);
	}

	/**
	 * The only query that reads ffilesource, which the db source branch of view and download
	 * needs. Returns an empty object when the id matches no row.
	 */
	private FlameGraphVO getFileSource(String fid) {
		FlameGraphVO resultFlameGraphVO = new FlameGraphVO();
		List<Object> queryList = new ArrayList<>(1);
		DBRequest dbRequest = new DBRequest();
		String querySql = "select fid,fappname,finstanceid,fcreatetime,fflamegraphid,ffilesource from t_monitor_flamegraph where fid = ?";
		queryList.add(fid);
		dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
		try {
			final List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
			if (CollectionUtils.isNotEmpty(retunList)) {
				Result row = retunList.get(0);
				resultFlameGraphVO.setId(row.getString("fid"));
				resultFlameGraphVO.setAppName(row.getString("fappname"));
				resultFlameGraphVO.setInstanceId(row.getString("finstanceid"));
				resultFlameGraphVO.setFlameGraphId(row.getString("fflamegraphid"));
				resultFlameGraphVO.setFileSource(row.getString("ffilesource"));
				resultFlameGraphVO.setCreateTime(row.getString("fcreatetime"));
			}
			return resultFlameGraphVO;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.paramError, new Object[]{e});
		}
	}
	
	/**
	 * Joins a condition for each non-empty field with " and ", adds WHERE only when at least one
	 * exists, sorts newest first, and copies only the first row, ferrormsg included. If no row
	 * matches, an empty object with a null id comes back.
	 */
	private FlameGraphVO getFromDB(String userName,FlameGraphVO flameGraphVO) {
		FlameGraphVO resultFlameGraphVO = new FlameGraphVO();
		List<Object> queryList = new ArrayList<>(10);
		DBRequest dbRequest = new DBRequest();
		final StringBuilder sb = new StringBuilder();
		final String querySql = "select fid,fevent,fappname,"
				+ "finstanceid,fremark,fcreatetime,fcreatoruser,ftaskstatus,fflamegraphid,"
				+ "fsampletimeseconds,fupdatetime,ferrormsg from t_monitor_flamegraph";
		sb.append(querySql);
		StringBuilder queryParamSb = new StringBuilder();
		if (flameGraphVO != null) {
			if (StringUtils.isNotEmpty(flameGraphVO.getInstanceId())) {
				queryParamSb.append(" finstanceid = ?");
				queryList.add(flameGraphVO.getInstanceId());
			}
			if (StringUtils.isNotEmpty(flameGraphVO.getAppName())) {
				if (queryParamSb.length() > 0) {
					queryParamSb.append(" and ");
				}
				queryParamSb.append(" finstanceid = ?");
				queryList.add(flameGraphVO.getAppName());
			}
			if (StringUtils.isNotEmpty(flameGraphVO.getEvent())) {
				if (queryParamSb.length() > 0) {
					queryParamSb.append(" and ");
				}
				queryParamSb.append(" fevent = ?");
				queryList.add(flameGraphVO.getEvent());
			}
			if (StringUtils.isNotEmpty(flameGraphVO.getTaskStatus())) {
				if (queryParamSb.length() > 0) {
					queryParamSb.append(" and ");
				}
				queryParamSb.append(" ftaskstatus = ?");
				queryList.add(flameGraphVO.getTaskStatus());
			}
			if (StringUtils.isNotEmpty(flameGraphVO.getId())) {
				if (queryParamSb.length() > 0) {
					queryParamSb.append(" and ");
				}
				queryParamSb.append(" fid = ?");
				queryList.add(flameGraphVO.getId());
			}
			if (StringUtils.isNotEmpty(flameGraphVO.getRemark())) {
				if (queryParamSb.length() > 0) {
					queryParamSb.append(" and ");
				}
				queryParamSb.append(" fremark like ?");
				queryList.add("%" + flameGraphVO.getRemark() + "%");
			}
			if (CollectionUtils.isNotEmpty(flameGraphVO.getTaskStatusList())) {
				if (queryParamSb.length() > 0) {
					queryParamSb.append(" and ");
				}
				queryParamSb.append(" ftaskstatus in (");
				StringBuilder taskStatusPlaceholder = new StringBuilder();
				for (String tempStatus : flameGraphVO.getTaskStatusList()) {
					taskStatusPlaceholder.append("?,");
					queryList.add(tempStatus);
				}
				// Removes the trailing comma, so two statuses give "?,?" and the clause becomes
				// "in (?,?)".
				String taskStatusPlaceholderStr = taskStatusPlaceholder.substring(0, taskStatusPlaceholder.length() - 1);
				queryParamSb.append(taskStatusPlaceholderStr).append(")");
			}
		}
		if (StringUtils.isNotEmpty(userName)) {
			if (queryParamSb.length() > 0) {
				queryParamSb.append(" and ");
			}
			sb.append(" fcreatoruser = ?");
			queryList.add(userName);
		}
		// With no conditions, the query has no WHERE clause and returns the newest row of the
		// whole table.
		if (queryParamSb.length() > 0) {
			sb.append(" where ").append(queryParamSb);
		}
		sb.append(" order by fcreatetime desc");
		dbRequest.setQueryRequest(new DBRequest.QueryRequest(sb.toString(), queryList));
		try {
			final List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
			if (CollectionUtils.isNotEmpty(retunList)) {
				Result row = retunList.get(0);
				resultFlameGraphVO.setAppName(row.getString("fappname"));
				resultFlameGraphVO.setSampleTimeSeconds(row.getString("fsampletimeseconds"));
				resultFlameGraphVO.setUpdateTime(row.getString("fupdatetime"));
				resultFlameGraphVO.setFlameGraphId(row.getString("fflamegraphid"));
				resultFlameGraphVO.setCreatorUser(row.getString("fcreatoruser"));
				resultFlameGraphVO.setTaskStatus(row.getString("ftaskstatus"));
				resultFlameGraphVO.setId(row.getString("fid"));
				resultFlameGraphVO.setRemark(row.getString("fremark"));
				resultFlameGraphVO.setEvent(row.getString("fevent"));
				resultFlameGraphVO.setInstanceId(row.getString("finstanceid"));
				resultFlameGraphVO.setCreateTime(row.getString("fcreatetime"));
				resultFlameGraphVO.setErrorMsg(row.getString("ferrormsg"));
			}
			return resultFlameGraphVO;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.paramError, new Object[]{e});
		}
	}
	
	/**
	 * True only if a registered service has both this app name and this IP. handle0 fills both
	 * from the local node, so this checks that the node is in the service list.
	 */
	private boolean validAppNameAndInstanceId(final FlameGraphVO flameGraphVO) {
		boolean flag = false;
		List<ServiceInfo> allNodeInfo = ServiceInfoFactory.get().getServiceList();
		for (ServiceInfo tempServiceInfo : allNodeInfo) {
			if (tempServiceInfo.getAppName().equals(flameGraphVO.getAppName())
					&& tempServiceInfo.getIp().equals(flameGraphVO.getInstanceId())) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * The system property monitor.flamegraph.resulttask.maxWaitTimes sets the number of wait
	 * steps; the default is 9.
	 */
	static int getTaskMaxWaitTimes() {
		return Integer.getInteger("monitor.flamegraph.resulttask.maxWaitTimes", 9);	
	}
	
	/**
	 * With the defaults this is 5 + 9 × 5 = 50 seconds, the time allowed past the sample time
	 * before updateTimeoutTask marks a task ERROR.
	 */
	static int getTaskMaxWaitSeconds() {
		return DELAY_SECONDS + (getTaskMaxWaitTimes() * WAIT_UNIT);
	}
}
