/*
 * Serves the flame-graph settings API, where the path text after "/config/" selects reading or
 * saving the maximum storage days and maximum sampling seconds. Reads return the stored row, or
 * the defaults of 7 days and 30 seconds. Saves check both values against fixed minimums and
 * system-property maximums, then insert the first row or update the existing one. Every database
 * step runs only when the system property isDBConfigured is true; otherwise reads give defaults
 * and saves change nothing but still answer with code 0. Each reply is an ApiResponse JSON body in
 * which code 0 means success and -1 means failure.
 */
package kd.bos.eye.api.flamegraphs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.flamegraphs.vo.FlameConfigVO;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;

public class FlameConfigHandler extends AbstractHttpHandler {
	private static Log LOGGER = LogFactory.getLog(FlameConfigHandler.class);
	private static final OpLogger OPLOGGER = OpLogManager.getLogger();
	private static final String PLACEHOLDER = "/config/";

	private static final String DEFAULT_FLAMECONFIG_MAXSTOREDAYS = "7";
	private static final String DEFAULT_FLAMECONFIG_MAXSAMPLETIMESECONDS = "30";

	@Override
    protected void handle0(HttpExchange exchange) throws IOException {
    	// Upper bounds for saveConfig come from system properties; Integer.getInteger falls back
    	// to 14 and 36000 when the property is absent or not an integer.
    	int maxStoreDayProperty = Integer.getInteger("monitor.flamegraph.maxStoreDay", 14);
    	int maxSamplingDurationProperty = Integer.getInteger("monitor.flamegraph.maxSampleTimeSeconds", 36000);
		ApiResponse<Object> response = new ApiResponse<>();
		// Starts at -1 so every early return below reports failure; only the two success paths set
		// 0.
		response.setCode(-1);
		Map<String, Object> map = new HashMap<>(4);
		URI uri = exchange.getRequestURI();
		String reqPath = uri.getPath();
		// The endpoint is the text after the first "/config/", for example
		// "/flame/config/saveConfig" gives "saveConfig"; a name matching neither case falls
		// through the switch and this method writes no response.
		int pos = reqPath.indexOf(PLACEHOLDER);
		String endPoint = reqPath.substring(pos + PLACEHOLDER.length());
		try {
			switch (endPoint) {
			case "getConfig":
				FlameConfigVO flameConfigVO = getFlameConfigVO();
				map.put("flameConfigVO", flameConfigVO);
				response.setCode(0);
				response.setData(map);
				writeJson(JSONUtils.toString(response), exchange);
				// The open-page operation is logged only after the reply has been written.
				OPLOGGER.opLog(exchange, OpType.OPEN, "火焰图配置", "打开火焰图配置页面");
				break;
			case "saveConfig":
				FlameConfigVO flameConfigVOparam = ExchangeVueUtils.parseJsonFromPost(exchange, FlameConfigVO.class);
				if (flameConfigVOparam == null) {
					response.setMsg(BosRes.get("bos-eye", "FlameConfigHandler_3", "参数为空"));
					writeJson(JSONUtils.toString(response), exchange);
					return;
				}
				// Both values arrive as strings, so null is rejected here before parsing.
				if (flameConfigVOparam.getMaxStoreDays() == null || flameConfigVOparam.getMaxSampleTimeSeconds() == null) {
					response.setMsg(BosRes.get("bos-eye", "FlameConfigHandler_3", "非法输入"));
					writeJson(JSONUtils.toString(response), exchange);
					return;
				}
				int maxStoreDayParam;
				int maxSamplingDurationParam;
				try{
					maxStoreDayParam = Integer.parseInt(flameConfigVOparam.getMaxStoreDays());
					maxSamplingDurationParam = Integer.parseInt(flameConfigVOparam.getMaxSampleTimeSeconds());
				}catch(NumberFormatException ex){
					response.setMsg(BosRes.get("bos-eye", "FlameConfigHandler_3", "非法输入"));
					writeJson(JSONUtils.toString(response), exchange);
					return;
				}
				// Accepted range is 7 to the property maximum inclusive; with the default maximum
				// of 14, 10 passes and 15 is rejected.
				if (maxStoreDayParam < 7 || maxStoreDayParam > maxStoreDayProperty) {
					response.setMsg(BosRes.get("bos-eye", "FlameConfigHandler_1", "最大保存时长非法输入，请检查"));
					writeJson(JSONUtils.toString(response), exchange);
					return;
				}
				// Accepted range is 30 to the property maximum inclusive, 36000 seconds by
				// default.
				if (maxSamplingDurationParam< 30 || maxSamplingDurationParam> maxSamplingDurationProperty) {
					response.setMsg(BosRes.get("bos-eye", "FlameConfigHandler_2", "最大采样时长非法输入，请检查"));
					writeJson(JSONUtils.toString(response), exchange);
					return;
				}
				// The user name comes from the session stored under the request's token; if there
				// is no session entry, the null map throws here and the outer catch turns it into
				// a -1 reply.
				Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(exchange));
				String userName = userInfo.get("user");
				// Whether a row already exists decides insert or update; on update the stored id
				// is copied into the request object so the WHERE clause targets that row.
				FlameConfigVO flameConfigVOfromDB = getFlameConfigVOFromDB();
				if(flameConfigVOfromDB==null){
					insertFlameConfigVO(userName, flameConfigVOparam);
					OPLOGGER.opLog(exchange, OpType.ADD, "火焰图配置", "新增火焰图配置");
				}else{
					flameConfigVOparam.setId(flameConfigVOfromDB.getId());
					updateFlameConfigVO(userName,flameConfigVOparam);
					OPLOGGER.opLog(exchange, OpType.ADD, "火焰图配置", "更新火焰图配置");
				}

				// The saved values are echoed back, including the copied id when an update took
				// place.
				map.put("flameConfigVO", flameConfigVOparam);
				response.setCode(0);
				response.setData(map);
				writeJson(JSONUtils.toString(response), exchange);
				break;
			}
		} catch (Exception e) {
			response.setCode(-1);
			response.setMsg("flameConfig exception, message: " + e.getMessage());
			LOGGER.error("flameConfig exception", e);
			writeJson(JSONUtils.toString(response), exchange);
		}
	}
	private  int insertFlameConfigVO(String userName, FlameConfigVO flameConfigVO) {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
		// otherwise nothing is written and 0 is returned.
		if (Boolean.getBoolean("isDBConfigured")) {
			return insertFromDB(userName, flameConfigVO);
		}
		return 0;
	}
	private int insertFromDB(String userName, FlameConfigVO flameConfigVO) {
		DBRequest dbRequest = new DBRequest();
		String insertSql = "insert into t_monitor_flameconfig(fid,fmaxstoredays,fmaxSampleTimeSeconds,fcreatoruser,fcreatetime,fupdateuser,fupdatetime) values (?,?,?,?,?,?,?)";
		List<Object> insertList = new ArrayList<>(7);
		// Seven values in placeholder order: a newly generated long id, the two settings parsed
		// again to int (already validated by the handler), then the user and current time for both
		// the creator and updater columns.
		Collections.addAll(insertList, DB.genLongId("T_MONITOR_FLAMECONFIG"), Integer.parseInt(flameConfigVO.getMaxStoreDays()),Integer.parseInt(flameConfigVO.getMaxSampleTimeSeconds()), userName, LocalDateTime.now(), userName, LocalDateTime.now());
		DBRequest.InsertRequest insertRequest = new DBRequest.InsertRequest(insertSql,insertList);
		dbRequest.setInsertRequest(insertRequest);
		try {
			int insertSize = MetadataFactory.getStatement().executeInsert(dbRequest);
			return insertSize;
		} catch (Exception e) {
			// Database failures are rethrown as KDException with paramError so the handler's catch
			// reports them.
			throw new KDException(BosErrorCode.paramError, e);
		}
	}

	private  int updateFlameConfigVO(String userName, FlameConfigVO flameConfigVO) {
		if (Boolean.getBoolean("isDBConfigured")) {
			return updateFromDB(userName, flameConfigVO);
		} 
		return 0;
	}

	private int updateFromDB(String userName, FlameConfigVO flameConfigVO) {
		DBRequest dbRequest = new DBRequest();

		// Parameters follow the placeholders, with the row id last for the WHERE clause.
		String updateSql = "update t_monitor_flameconfig set fmaxstoredays=?,fmaxSampleTimeSeconds=?,fupdateuser=?,fupdatetime=? where fid = ?";
		List<Object> updateList = new ArrayList<>(5);
		Collections.addAll(updateList, Integer.parseInt(flameConfigVO.getMaxStoreDays()),Integer.parseInt(flameConfigVO.getMaxSampleTimeSeconds()), userName, LocalDateTime.now(), flameConfigVO.getId()) ;

		DBRequest.UpdateRequest updateRequest = new DBRequest.UpdateRequest(updateSql,updateList);
		dbRequest.setUpdateRequest(updateRequest);
		try {
			int insertSize = MetadataFactory.getStatement().executeUpdate(dbRequest);
			return insertSize;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.paramError, e);
		}
	}

	/**
	 * Unlike getFlameConfigVO, this returns null without a database, so saveConfig takes the
	 * insert path, which then does nothing.
	 */
	private static FlameConfigVO getFlameConfigVOFromDB() {
		if (Boolean.getBoolean("isDBConfigured")) {
			return getFromDB();
		}
		return null;
	}
	/**
	 * Falls back to defaults both when the database is off and when the table holds no row.
	 */
	public static FlameConfigVO getFlameConfigVO() {
		if (Boolean.getBoolean("isDBConfigured")) {
			FlameConfigVO resultFlameConfigVO = getFromDB();
			if (resultFlameConfigVO != null) {
				return resultFlameConfigVO;
			}
		}
		return getDefaultFlameConfigVO();
	}
	private static FlameConfigVO getDefaultFlameConfigVO() {
		FlameConfigVO flameConfigVO = new FlameConfigVO();
		flameConfigVO.setMaxStoreDays(DEFAULT_FLAMECONFIG_MAXSTOREDAYS);
		flameConfigVO.setMaxSampleTimeSeconds(DEFAULT_FLAMECONFIG_MAXSAMPLETIMESECONDS);
		return flameConfigVO;
	}

	/**
	 * Only the first returned row is used; fid is read as a string and parsed to long, and a query
	 * error is wrapped in KDException.
	 */
	private static FlameConfigVO getFromDB() {

		DBRequest dbRequest = new DBRequest();
		String querySql =
				"select fid,fmaxstoredays,fmaxSampleTimeSeconds from t_monitor_flameconfig";

		dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, new ArrayList<>()));
		try {
			List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
			if (CollectionUtils.isNotEmpty(retunList)) {
				Result result = retunList.get(0);
				FlameConfigVO flameConfigVO = new FlameConfigVO();
				flameConfigVO.setId(Long.parseLong(result.getString("fid")));
				flameConfigVO.setMaxStoreDays(result.getString("fmaxstoredays"));
				flameConfigVO.setMaxSampleTimeSeconds(result.getString("fmaxsampletimeseconds"));
				return flameConfigVO;
			}
			return null;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.paramError, e);
		}
	}
}
