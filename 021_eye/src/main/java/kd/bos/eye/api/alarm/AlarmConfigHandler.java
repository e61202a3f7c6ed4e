/*
 * Serves the HTTP endpoints under a "/config/" path that turn periodic alarm checking on and off,
 * change its check interval, and add, edit, delete, list and describe alarm policies kept through
 * AlarmConfigDbHelper. Each change is written to the database first and then announced with
 * AlarmConfigUtils.onChanged for the affected key. A background thread started by the static
 * initializer adds a zk listener that passes every change to each registered AlarmConfigListener,
 * republishes the four alarm keys under a distributed lock, and registers a hook with
 * UnifiedConfigHandler. That hook validates edits to the enable, interval and init keys and sends
 * them through the same enable, disable and interval routines.
 */
package kd.bos.eye.api.alarm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.alarm.config.AlarmConfigListener;
import kd.bos.eye.api.alarm.config.AlarmConfigUtils;
import kd.bos.eye.api.alarm.config.AlarmExtInfo;
import kd.bos.eye.api.alarm.config.AlarmInfo;
import kd.bos.eye.api.alarm.config.AlarmListParse;
import kd.bos.eye.api.alarm.config.action.ActionInfo;
import kd.bos.eye.api.alarm.config.action.SupportAction;
import kd.bos.eye.api.alarm.config.metric.AlarmLevel;
import kd.bos.eye.api.alarm.config.metric.CompareOperater;
import kd.bos.eye.api.alarm.config.metric.MetricInfo;
import kd.bos.eye.api.alarm.db.AlarmConfigDbHelper;
import kd.bos.eye.api.config.UnifiedConfigHandler;
import kd.bos.eye.api.config.service.UnifiedConfigHookService;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.EyeZkFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 公版监控告警策略类
 *
 */
public class AlarmConfigHandler extends AbstractHttpHandler {

    /**
     * Stored flags are compared against these exact lowercase strings, so a stored "TRUE" or "1"
     * counts as not enabled.
     */
    public static final String TRUE_STR = "true";
    public static final String FALSE_STR = "false";
    /**
     * Key in the session map whose value is recorded as the update user of a saved alarm.
     */
    public static final String USER_STR = "user";
    /**
     * handle0 treats everything after the first occurrence of this segment as the endpoint, e.g.
     * "/x/config/saveAlarm" gives "saveAlarm".
     */
    private static final String PLACEHOLDER = "/config/";

    /**
     * Logs handler and startup failures; OPLOGGER below records user operations against the
     * exchange.
     */
    private static final Log LOGGER = LogFactory.getLog(AlarmConfigHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * 初始化时需要通知变更的告警配置参数
     */
    private static final String[] array = {
            //老参数，只MC配置使用
            "ha.mc.config.init",
            //新参数，告警定时检测使用
            "ha.monitor.config.enable",
            "ha.monitor.config.interval",
            "ha.monitor.config.alarmList"
    };

    /**
     * 该handler类的简单类名称
     */
    private final String CLASS_SIMPLENAME = this.getClass().getSimpleName();

    static {
        // Runs once when the class is loaded; the zk and hook setup happens on its own thread, so
        // loading the class does not wait for it.
        init();
    }

    /**
     * 初始化相关配置
     */
    private static void init() {

        // Steps run in order: listener, republish, then hook registration. An exception in an
        // earlier step skips the later ones and is only logged, so the hooks may stay
        // unregistered.
        Thread thread = new Thread(() -> {
            try {
                initListener();
                initZKData();
                AlarmConfigHook alarmConfigHook = new AlarmConfigHook();
                UnifiedConfigHandler.registHookService("ha.monitor.config.enable", alarmConfigHook);
                UnifiedConfigHandler.registHookService("ha.monitor.config.interval", alarmConfigHook);
                UnifiedConfigHandler.registHookService("ha.mc.config.init", alarmConfigHook);
            } catch (Exception ex) {
                LOGGER.error(ex);
            }
        });
        // Thread name makes the startup task recognisable in thread dumps.
        thread.setName("initAlarmConfig");
        thread.start();
    }

    /**
     * 修改监控告警检查频率配置
     */
    private static void updateInterval(String intervalStr) throws IOException {
        // A null or empty value is rejected here; a non-numeric value makes parseInt throw, which
        // handle0 turns into an error response. The 15 to 180 range is checked only in
        // AlarmConfigHook.beforeSave, not here.
        if (StringUtils.isEmpty(intervalStr)) {
            throw new KDException(BosErrorCode.bOS, "the param interval can not be null!");
        }
        int interval = Integer.parseInt(intervalStr.trim());
        // The parsed int is stored rather than the raw text, so " 030 " is saved as "30".
        AlarmConfigDbHelper.saveKeyValue("ha.monitor.config.interval", String.valueOf(interval));
        // Notifies only after the save, so listeners reading the key see the new value.
        AlarmConfigUtils.onChanged("ha.monitor.config.interval");
    }

    /**
     * 关闭监控告警检测
     */
    private static void disEnableHaWatch() throws IOException {
        // Writes and notifies only when the stored value is currently "true", so repeated disable
        // calls change nothing.
        String enable = ConfigDbHelper.getValueByKey("ha.monitor.config.enable");
        if (TRUE_STR.equals(enable)) {
            AlarmConfigDbHelper.saveKeyValue("ha.monitor.config.enable", FALSE_STR);
            AlarmConfigUtils.onChanged("ha.monitor.config.enable");
        }
    }

    /**
     * 开启监控告警检测
     */
    private static void enableHaWatch(HttpExchange exchange) throws IOException {
        //旧的告警配置
        String mcConfigInit = ConfigDbHelper.getValueByKey("ha.mc.config.init");
        // One-time import of legacy settings. The init flag is saved only after initSaveMCConfig
        // returns; if it throws, neither the flag nor the enable switch is set, and the next
        // enable call tries the import again.
        if (!TRUE_STR.equals(mcConfigInit)) {
            //之前没有保存过,保存旧的告警配置
            initSaveMCConfig(exchange);
            //保存一个标志,表示已经初始化过旧的告警配置
            AlarmConfigDbHelper.saveKeyValue("ha.mc.config.init", TRUE_STR);
            AlarmConfigUtils.onChanged("ha.mc.config.init");
            //通知有新的告警策略生成
            AlarmConfigUtils.onChanged("ha.monitor.config.alarmList");
        }

        // Read again after the import step; the switch is written and announced only if it is not
        // already "true".
        String enable = ConfigDbHelper.getValueByKey("ha.monitor.config.enable");
        if (!TRUE_STR.equals(enable)) {
            AlarmConfigDbHelper.saveKeyValue("ha.monitor.config.enable", TRUE_STR);
            AlarmConfigUtils.onChanged("ha.monitor.config.enable");
        }

    }

    /**
     * 开启监控告警检测的时候，如果之前没有保存过,把旧的配置告警策略初始化至数据库
     */
    private static void initSaveMCConfig(HttpExchange exchange) {
        // Legacy settings come from the system property "ha.watch.monitor" in Properties text
        // format, e.g. "enable=true" and "interval=30" on separate lines. When it is absent this
        // returns quietly and the caller still sets the init flag.
        try {
            String config = System.getProperty("ha.watch.monitor");
            if (config == null) {
                return;
            }

            Properties props = new Properties();
            props.load(new StringReader(config));
            // A missing "enable" entry counts as false, so nothing is imported, yet the caller
            // still marks the import as done.
            boolean enabled = Boolean.parseBoolean(props.getProperty("enable", FALSE_STR));
            if (enabled) {
                // Interval defaults to "15" when absent and is stored as given, without parsing.
                AlarmConfigDbHelper.saveKeyValue("ha.monitor.config.interval", props.getProperty("interval", "15"));
                AlarmConfigUtils.onChanged("ha.monitor.config.interval");

                // Each legacy alarm parsed from the "ha.watch.alarmlist" JSON is stamped with the
                // current session user and time, then saved one by one.
                String alarmListJson = System.getProperty("ha.watch.alarmlist");
                if (StringUtils.isNotEmpty(alarmListJson)) {
                    List<AlarmInfo> alarmInfos = AlarmListParse.parseJsonToAlarmInfos(alarmListJson);
                    String token = EyeAuther.getToken(exchange);
                    // The user comes from the session found by the request token; when called from
                    // the hook, this is the exchange that saved the unified config.
                    Map<String, String> userInfo = SessionStore.get().get(token);
                    for (AlarmInfo alarmInfo : alarmInfos) {
                        alarmInfo.setUpdateUser(userInfo.get(USER_STR));
                        alarmInfo.setUpdateTime(LocalDateTime.now());
                        AlarmConfigDbHelper.saveAlarm(alarmInfo);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and rethrown as KDException, which stops enableHaWatch before
            // it writes the init flag.
            LOGGER.error(ex);
            throw new KDException(BosErrorCode.bOS, "init mc config error:" + ex.getMessage(), ex);
        }
    }

    /**
     * 初始化zk配置监听器
     */
    private static void initListener() {
        // Every change under the alarm zk directory goes to each listener in
        // AlarmConfigUtils.getListenerList; String.valueOf turns a null key or value into "null".
        EyeZkFactory.addListener(AlarmConfigUtils.getZKDirector(), (key, newValue) -> {
            for (AlarmConfigListener alarmConfigListener : AlarmConfigUtils.getListenerList()) {
                alarmConfigListener.configChanged(String.valueOf(key), String.valueOf(newValue));
            }
        });
    }

    /**
     * 初始化zk告警配置参数,并通知监听器更新缓存
     */
    private static void initZKData() {
        // The lock uses the same zk directory path, so only one process republishes at a time. A
        // process that fails tryLock returns at once without notifying.
        DLock dLock = DLock.create(AlarmConfigUtils.getZKDirector());
        try {
            if (!dLock.tryLock()) {
                return;
            }
            // Announces all four keys in array order, the legacy init flag first, so listeners
            // load their current values.
            for (String configKey : array) {
                AlarmConfigUtils.onChanged(configKey);
            }
        } catch (Throwable t) {
            // Any Throwable, including an Error, is logged here instead of ending the startup
            // thread.
            LOGGER.error("initZKData error!", t);
        } finally {
            dLock.unlock();
        }
    }

    /**
     * 请求处理
     */
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // The code starts at -1. Every branch except saveAlarm sets 0 on success; saveAlarm sets
        // its own code, so its early validation returns keep -1 and carry a message.
        ApiResponse<Object> response = new ApiResponse<Object>();
        response.setCode(-1);
        Map<String, Object> map = new HashMap<String, Object>(4);
        response.setData(map);
        URI uri = exchange.getRequestURI();
        String reqPath = uri.getPath();
        // If "/config/" is absent, pos is -1 and the substring starts at index 7.
        int pos = reqPath.indexOf(PLACEHOLDER);
        String endPoint = reqPath.substring(pos + PLACEHOLDER.length());
        // Query parameters come from the raw query string; only delAlarm and updateInterval read
        // them.
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
        try {
            // The first three endpoints match case-insensitively; the rest need the exact case.
            if ("enableHaWatch".equalsIgnoreCase(endPoint)) {
                //开启监控告警
                enableHaWatch(exchange);
                response.setCode(0);
            } else if ("disEnableHaWatch".equalsIgnoreCase(endPoint)) {
                //关闭监控告警
                disEnableHaWatch();
                response.setCode(0);
            } else if ("updateInterval".equalsIgnoreCase(endPoint)) {
                //修改监控告警检査频率
                String intervalStr = params.get("interval");
                updateInterval(intervalStr);
                response.setCode(0);
            } else if ("saveAlarm".equals(endPoint)) {
                //保存或修改告警策略
                saveAlarm(exchange, response);
            } else if ("delAlarm".equals(endPoint)) {
                //根据id删除告警策略
                delAlarm(exchange, params);
                response.setCode(0);
            } else if ("list".equals(endPoint)) {
                //返回告警策略分页列表数据
                findAlarmConfigPage(exchange, map);
                response.setCode(0);
            } else if ("getDictionary".equals(endPoint)) {
                //返回监控告警可选指标、统计方式、比较操作符、级别等信息
                getMetricsDictionary(map);
                response.setCode(0);
            } else if ("alarmEnable".equals(endPoint)) {
                //返回监控告警是否开启
                boolean enable = AlarmConfigUtils.isEnable();
                map.put("enable", String.valueOf(enable));
                response.setCode(0);
            } else {
                //不支持的
                throw new KDException(BosErrorCode.bOS, "unsupported actionType:" + endPoint);
            }
        } catch (Throwable t) {
            // Any Throwable becomes code -1 with its message. Only the message is logged, not the
            // stack trace.
            LOGGER.error("alarmConfigException:{}", t.getMessage());
            response.setCode(-1);
            response.setMsg("alarmConfigException:" + t.getMessage());
        }
        // A JSON response is written on every path, including errors.
        String responseJson = JSONUtils.toString(response);
        writeJson(responseJson, exchange);
    }

    private void findAlarmConfigPage(HttpExchange exchange, Map<String, Object> map) throws IOException {
        //page: 第几页
        //size: 每页显示多少项
        //alarmConfigName: 告警名称过滤条件
        //updateTime: 更新时间过滤条件
        Map<String, Object> paramMap = getBodyToMap(exchange);
        // page and size are cast straight from the parsed JSON, so they must arrive as JSON
        // integers; a string such as "1" fails the cast and handle0 reports the error.
        int page = (int) paramMap.get("page");
        int size = (int) paramMap.get("size");
        String alarmConfigName = (String) paramMap.get("alarmConfigName");
        String updateTime = (String) paramMap.get("updateTime");

        //查询告警策略列表
        List<Map<String, String>> configMapList = AlarmConfigDbHelper
                .findConfigPage(alarmConfigName, updateTime, page, size);
        // The page rows and the total use the same name and time filters, so the total matches the
        // filtered list.
        map.put("configList", configMapList);
        //查询总记录数
        int recordTotal = AlarmConfigDbHelper.getConfigTotal(alarmConfigName, updateTime);
        map.put("total", recordTotal);
        // Viewing the list is recorded as an OPEN operation.
        OPLOGGER.opLog(exchange, OpType.OPEN, "告警策略", "打开告警策略页面");
    }

    /**
     * 返回所有可选指标,统计方式,操作符,级别等信息
     */
    private void getMetricsDictionary(Map<String, Object> map) {
        // Lines are joined without separators, which keeps the JSON valid. If the resource is
        // missing, requireNonNull throws, the error is logged and the text stays empty.
        StringBuilder sb = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("alarm/MetricsDictionary.json");
             InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception ex) {
            LOGGER.error("can not read alarm/MetricsDictionary.json!", ex);
        }
        String jsonString = sb.toString();
        JSONObject allJSONObject = JSON.parseObject(jsonString);
        // This raw "tags" value is replaced further down by a tag list built only from the tags
        // the metrics use.
        map.put("tags", allJSONObject.getString("tags"));
        map.put("units", allJSONObject.getString("units"));
        map.put("statistics", allJSONObject.getString("statistics"));

        //标签码转换为码到名称的映射
        Map<String, String> tagsMap = arrayToMap(allJSONObject.getJSONArray("tags"));
        /**
         * 单位码转换为码到名称的映射
         */
        Map<String, String> unitsMap = arrayToMap(allJSONObject.getJSONArray("units"));

        JSONArray metricsJSONArray = allJSONObject.getJSONArray("metrics");
        // The new tag array and the set of seen codes are sized to the metric count, which is the
        // most distinct tags possible.
        JSONArray metricTagJSONArray = new JSONArray(metricsJSONArray.size());
        Set<String> metricTagCodeSet = new HashSet<>(metricsJSONArray.size());
        for (int i = 0; i < metricsJSONArray.size(); i++) {
            JSONObject tempMetricJSONObj = metricsJSONArray.getJSONObject(i);
            // tagName and unitName are added to each metric object in place; an unknown code gives
            // null.
            tempMetricJSONObj.put("tagName", tagsMap.get(tempMetricJSONObj.get("tagCode")));
            tempMetricJSONObj.put("unitName", unitsMap.get(tempMetricJSONObj.get("unitCode")));

            // Set.add returns true only the first time a code appears, so metrics with tag codes
            // A, B, A yield the tag list [A, B] in first-seen order.
            if (metricTagCodeSet.add(tempMetricJSONObj.getString("tagCode"))) {
                //没有包含过当前tagCode,
                JSONObject newTagJSONObj = new JSONObject();
                newTagJSONObj.put("code", tempMetricJSONObj.get("tagCode"));
                newTagJSONObj.put("name", tagsMap.get(tempMetricJSONObj.get("tagCode")));
                metricTagJSONArray.add(newTagJSONObj);
            }
        }
        // Serialized after the loop, so the metrics carry the added names.
        map.put("metrics", JSON.toJSONString(metricsJSONArray));
        //根据指标,组合出tag列表
        map.put("tags", JSON.toJSONString(metricTagJSONArray));

        // Compare operators are returned as code and desc pairs in the order getAllEnums gives.
        CompareOperater[] allCompareOperaterEnums = CompareOperater.getAllEnums();
        JSONArray compareOperaterArray = new JSONArray(allCompareOperaterEnums.length);
        for (CompareOperater tempEnum : allCompareOperaterEnums) {
            JSONObject tempJSONObj = new JSONObject();
            tempJSONObj.put("code", tempEnum.getCode());
            tempJSONObj.put("desc", tempEnum.getDesc());
            compareOperaterArray.add(tempJSONObj);
        }
        map.put("compareOperaters", JSON.toJSONString(compareOperaterArray));
        // Alarm levels use the same code and desc shape as the operators.
        AlarmLevel[] allAlarmLevelEnums = AlarmLevel.getAllEnums();
        JSONArray alarmLevelArray = new JSONArray(allAlarmLevelEnums.length);

        for (int i = 0; i < allAlarmLevelEnums.length; i++) {
            AlarmLevel tempEnum = allAlarmLevelEnums[i];
            JSONObject tempJSONObj = new JSONObject();
            tempJSONObj.put("code", tempEnum.getCode());
            tempJSONObj.put("desc", tempEnum.getDesc());
            alarmLevelArray.add(tempJSONObj);
        }
        map.put("levels", JSON.toJSONString(alarmLevelArray));

    }

    /**
     * Builds a code-to-name lookup from objects with "code" and "name"; when a code repeats, the
     * later entry wins.
     */
    private Map<String, String> arrayToMap(JSONArray jsonArray) {
        Map<String, String> resultMap = new HashMap<String, String>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject tempMetricJSONObj = jsonArray.getJSONObject(i);
            resultMap.put(tempMetricJSONObj.getString("code"), tempMetricJSONObj.getString("name"));
        }
        return resultMap;
    }

    /**
     * Reads the whole body as UTF-8 and trims it; a blank body becomes null before JSON parsing.
     */
    private Map<String, Object> getBodyToMap(HttpExchange exchange) throws IOException {
        InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
        String query = CharStreams.toString(isr);
        String body = kd.bos.dataentity.utils.StringUtils.trimToNull(query);
        return JSON.parseObject(body, Map.class);
    }

    /**
     * 根据id删除告警信息
     */
    private void delAlarm(HttpExchange exchange, Map<String, String> params) throws IOException {
        // The id comes from the query string, not the body, and is required.
        String idStr = params.get("id");
        if (StringUtils.isEmpty(idStr)) {
            throw new KDException(BosErrorCode.bOS, "the param id can not be null!");
        }

        // Trimmed before parsing; a non-numeric id throws and handle0 reports it.
        long id = Long.parseLong(idStr.trim());
        AlarmConfigDbHelper.delAlarmById(id);
        // Announces the list change so alarm checkers reload their policies.
        AlarmConfigUtils.onChanged("ha.monitor.config.alarmList");
        OPLOGGER.opLog(exchange, OpType.DELETE, "告警策略", "删除告警策略数据,主键id:" + id);
    }

    /**
     * 保存或修改告警信息
     */
    private void saveAlarm(HttpExchange exchange, ApiResponse<Object> response) throws IOException {
        // Reads the body the same way as getBodyToMap but converts it with JSONUtils.cast.
        InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
        String query = CharStreams.toString(isr);
        String paramStr = kd.bos.dataentity.utils.StringUtils.trimToNull(query);
        Map<String, Object> paramMap = (Map<String, Object>) JSONUtils.cast(paramStr, Map.class, true);

        /**
         * 封装好告警策略对象alarmInfo
         */
        AlarmInfo alarmInfo = new AlarmInfo();
        // The name is trimmed before the empty check, so a blank name is rejected.
        String name = String.valueOf(paramMap.get("name")).trim();
        checkParamNull("name", name);
        alarmInfo.setName(name);
        boolean isAdd = true;

        /**
         *   有id则为修改,否则为新增并生成主键id
         */
        String idStr = (String) paramMap.get("id");
        // The id is cast to String just above, so it must be sent as a JSON string; a numeric id
        // fails that cast. A present id means edit, none means add.
        if (StringUtils.isNotEmpty(idStr)) {
            long id = Long.parseLong(idStr.trim());
            // An edit needs an existing record; a missing one throws, so nothing is saved and the
            // code stays -1.
            AlarmInfo alarmInfoById = AlarmConfigDbHelper.getAlarmInfoById(id);
            if (alarmInfoById == null) {
                //当前告警策略已经不存在了
                throw new KDException(BosErrorCode.bOS, "update alarm error: the alarm is not exist where id = " + id);
            }
            alarmInfo.setId(id);
            isAdd = false;
        } else {
            // A new id is generated for adds. The name must be unique only when adding; edits skip
            // this check.
            alarmInfo.setId(ID.genLongId());

            // 判断名称是否已经存在
            AlarmInfo alarmInfoFromDb = AlarmConfigDbHelper.getAlarmInfoByName(name);
            if (alarmInfoFromDb != null) {
                // A duplicate name returns a localized message and keeps code -1 without saving
                // anything.
                response.setMsg(BosRes.get("bos-eye", CLASS_SIMPLENAME + "_3", "名称已存在", new Object[]{}));
                return;
            }
        }

        //是否启用告警动作
        String actionEnable = String.valueOf(paramMap.get("actionEnabled")).trim();
        //指标间是否为且关系
        String isAndMetric = String.valueOf(paramMap.get("isAndMetric")).trim();
        //指标列表
        String metrics = JSONUtils.toString(paramMap.get("metrics")).trim();

        // All three are required; a missing one throws KDException.
        checkParamNull("actionEnabled", actionEnable);
        checkParamNull("isAndMetric", isAndMetric);
        checkParamNull("metrics", metrics);

        // Only the exact string "true" turns these flags on; anything else means false.
        alarmInfo.setActionEnabled(TRUE_STR.equals(actionEnable));
        alarmInfo.setAndMetric(TRUE_STR.equals(isAndMetric));
        // The metrics value is re-serialized to JSON text above and then deserialized into
        // MetricInfo objects.
        List<MetricInfo> metricInfoList = (List<MetricInfo>) JSONUtils.cast(metrics, true, List.class, MetricInfo.class);
        alarmInfo.addMetricInfoList(metricInfoList);

        // Actions are optional; without them the policy is saved with no action list.
        if (null != paramMap.get("actions")) {
            String actions = JSONUtils.toString(paramMap.get("actions")).trim();
            List<ActionInfo> actionInfoList = (List<ActionInfo>) JSONUtils.cast(actions, true, List.class, ActionInfo.class);

            //遍历ActionInfo ,校验manager传过来的信息是否合法(EMAIL or SMS)
            for (ActionInfo actionInfo : actionInfoList) {
                String actionType = actionInfo.getActionType();

                // Each action's config is rebuilt as a fresh object holding only the validated
                // key, so any other keys in an SMS or email config are dropped.
                JSONObject tempConfigJSONObj = JSON.parseObject(actionInfo.getConfig());
                JSONObject resultJSONObj = new JSONObject();

                // SMS numbers may contain only digits and semicolons. An empty value matches the
                // pattern and ends up as an empty phone list.
                if (actionType.equals(SupportAction.SMS.getType())) {
                    String phones = tempConfigJSONObj.getString("phone");
                    String regex = "^[0-9;]*$";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(phones);
                    if (!matcher.matches()) {
                        response.setMsg(BosRes.get("bos-eye", CLASS_SIMPLENAME + "_4", "仅支持;分割符", new Object[]{}));
                        return;
                    }
                    // Empty parts are skipped, so "X;;Y;" is stored as "X;Y".
                    String[] phoneArray = phones.split(";");
                    List<String> phoneList = new ArrayList<String>();
                    for (String tempPhone : phoneArray) {
                        if (StringUtils.isNotEmpty(tempPhone)) {
                            // Each number is checked on its own; the first invalid one stops the
                            // whole save with a message and code -1.
                            boolean isPhone = kd.bos.dataentity.utils.StringUtils.isPhoneNumberValid(tempPhone);
                            if (!isPhone) {
                                //当前不是一个合法的手机号码
                                response.setMsg(BosRes.get("bos-eye", CLASS_SIMPLENAME + "_0", "手机号码格式有误，请检查", new Object[]{}));
                                return;
                            }
                            phoneList.add(tempPhone);
                        }
                    }
                    // Valid numbers are joined back with ";" into the new config.
                    resultJSONObj.put("phone", phoneList.stream().collect(Collectors.joining(";")));
                    actionInfo.setConfig(JSON.toJSONString(resultJSONObj));

                } else if (actionType.equals(SupportAction.EMAIL.getType())) {
                    // Email addresses are split on commas, not semicolons, and parts are not
                    // trimmed, so " b@x" is checked with its leading space.
                    String phones = tempConfigJSONObj.getString("mail");
                    String[] emailArray = phones.split(",");
                    List<String> emailList = new ArrayList<String>();
                    for (String tempEmail : emailArray) {
                        if (StringUtils.isNotEmpty(tempEmail)) {
                            boolean isEmail = kd.bos.dataentity.utils.StringUtils.isEmail(tempEmail);
                            // The first invalid address stops the whole save with a message and
                            // code -1.
                            if (!isEmail) {
                                //当前不是一个合法的邮箱
                                response.setMsg(BosRes.get("bos-eye", CLASS_SIMPLENAME + "_1", "电子邮箱格式有误，请检查", new Object[]{}));
                                return;
                            }
                            emailList.add(tempEmail);
                        }
                    }
                    // Action types other than SMS and email keep their config unchanged.
                    resultJSONObj.put("mail", emailList.stream().collect(Collectors.joining(",")));
                    actionInfo.setConfig(JSON.toJSONString(resultJSONObj));
                }
            }

            // Actions are attached only after every one has passed validation.
            alarmInfo.addActionInfoList(actionInfoList);
        }

        // Optional extension data is converted into AlarmExtInfo.
        if (null != paramMap.get("extjson")) {
            String extJson = JSONUtils.toString(paramMap.get("extjson")).trim();
            AlarmExtInfo extInfo = (AlarmExtInfo) JSONUtils.cast(extJson, true, AlarmExtInfo.class);
            alarmInfo.setAlarmExtInfo(extInfo);
        }

        Object des = paramMap.get("des");
        // des is cast to String; a missing or empty value is stored as a single space.
        if (des != null && StringUtils.isNotEmpty((String) des)) {
            alarmInfo.setDes(String.valueOf(des));
        } else {
            alarmInfo.setDes(" ");
        }
        String token = EyeAuther.getToken(exchange);
        // The update user comes from the session found by the request token.
        Map<String, String> userInfo = SessionStore.get().get(token);
        alarmInfo.setUpdateUser(userInfo.get(USER_STR));
        alarmInfo.setUpdateTime(LocalDateTime.now());
        // Saved before the change notice, so listeners reload the stored policy. The code becomes
        // 0, and the op log records an ADD or EDIT depending on whether an id was given.
        AlarmConfigDbHelper.saveAlarm(alarmInfo);
        AlarmConfigUtils.onChanged("ha.monitor.config.alarmList");
        response.setCode(0);
        if (isAdd) {
            OPLOGGER.opLog(exchange, OpType.ADD, "告警策略", "新增告警策略,名称:" + name);
        } else {
            OPLOGGER.opLog(exchange, OpType.EDIT, "告警策略", "修改告警策略,名称:" + name);
        }
    }

    /**
     * 校验参数是否为空
     */
    private void checkParamNull(String paramName, String value) {
        // Both null and empty strings are rejected.
        if (StringUtils.isEmpty(value)) {
            throw new KDException(BosErrorCode.bOS, "the param of" + paramName + "can not be null!");
        }
    }

    /**
     * 统一配置保存前后的钩子
     */
    private static class AlarmConfigHook implements UnifiedConfigHookService {

        /**
         * Returning null accepts the value; a returned localized message rejects it. For the
         * enable key, only "true" or "false" are allowed, and the enable or disable work runs
         * here, before the unified handler saves. Interval must parse to 15 to 180 inclusive: "10"
         * and "abc" are rejected, "180" passes. The init flag can never be edited this way; other
         * keys pass unchecked.
         */
        @Override
        public String beforeSave(String key, UnifiedConfigHandler.ConfigParam configParam, HttpExchange exchange)
                throws Exception {
            String value = configParam.getValue();
            if (key.equals("ha.monitor.config.enable")) {
                if (!value.equals(TRUE_STR) && !value.equals(FALSE_STR)) {
                    return BosRes.get("bos-eye", "AlarmConfigHook_0", "告警开关只能填true或者false", new Object[]{});
                }
                //是否开启监控
                if (Boolean.parseBoolean(value)) {
                    //开启时,之前没有保存的MC配置也保存到数据库
                    enableHaWatch(exchange);
                } else {
                    //关闭
                    disEnableHaWatch();
                }
            } else if (key.equals("ha.monitor.config.interval")) {
                try {
                    int interval = Integer.parseInt(value.trim());
                    if (interval < 15) {
                        return BosRes.get("bos-eye", "AlarmConfigHook_1", "告警刷新频率（单位秒）最小支持15秒", new Object[]{});
                    }
                    if (interval > 180) {
                        return BosRes.get("bos-eye", "AlarmConfigHook_2", "告警刷新频率（单位秒）最大支持3分钟", new Object[]{});
                    }
                } catch (NumberFormatException ex) {
                    return BosRes.get("bos-eye", "AlarmConfigHook_3", "告警刷新频率（单位秒）仅支持15秒至180秒", new Object[]{});
                }
            } else if (key.equals("ha.mc.config.init")) {
                return BosRes.get("bos-eye", "AlarmConfigHook_4", "告警旧配置初始化禁止修改", new Object[]{});
            }
            return null;
        }

        @Override
        public void afterSave(String key, UnifiedConfigHandler.ConfigParam configParam, HttpExchange exchange)
                throws Exception {
            // After an interval edit is saved, updateInterval stores the parsed value again and
            // announces the change. The enable key needs nothing here because beforeSave already
            // handled it.
            if (key.equals("ha.monitor.config.interval")) {
                updateInterval(configParam.getValue());
            }
        }
    }

}
