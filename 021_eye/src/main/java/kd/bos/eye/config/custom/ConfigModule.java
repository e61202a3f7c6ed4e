/*
 * Lists the modules a monitor config item can belong to, each with a code and a display label.
 */
package kd.bos.eye.config.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: Monitor定制化配置项所属模块
 */
public enum ConfigModule {

    OP_CONFIG("opConfig", "操作日志"),
    ALARM_CONFIG("alarmConfig", "告警管理"),
    TOPOLOGY_CONFIG("topoAnalysis", "拓扑穿透分析"),
    P_THREAD_POOL_CONFIG("priorityThreadPool", "优先级线程池"),
    DASHBOARD_CONFIG("dashboardConfig", "大盘管理"),
    THIRD_MONITOR_CONFIG("thirdAppConfig", "第三方应用")
    ;


    /**
     * 编码、描述
     */
    private final String number;
    private final String description;

    /**
     * number is the value DefaultConfig entries are stored with in FMODULE, and it is what the
     * module filter of getConfigsByKey matches exactly.
     */
    ConfigModule(String number, String description) {
        this.number = number;
        this.description = description;
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 生成枚举的键值对映射关系(编码-描述)
     */
    public static List<Map<String, String>> configModulesToMap() {
        // Builds one map per constant in declaration order, each with the keys number and
        // description, such as number=opConfig, description=操作日志.
        ConfigModule[] configModules = ConfigModule.values();
        List<Map<String, String>> result = new ArrayList<>(configModules.length);
        for (ConfigModule configModule : configModules) {
            Map<String, String> map = new HashMap<>(2);
            map.put("number", configModule.getNumber());
            map.put("description", configModule.getDescription());
            result.add(map);
        }
        return result;
    }
}
