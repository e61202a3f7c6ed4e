/*
 * Handles the unified monitor configuration endpoint. When the class loads it seeds configuration
 * into the database. Each POST either queries configuration by key and module or saves one entry,
 * and every successful reply carries the module list. Saves can be intercepted by hook services
 * registered per key in a static map: beforeSave can reject the save with a message, and afterSave
 * runs after the database update.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.config.service.UnifiedConfigHookService;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigEntity;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 统一配置中心 的请求处理器。
 *
 */
public class UnifiedConfigHandler extends AbstractHttpHandler {
    private static final OpLogger logger = OpLogManager.getLogger();

    private static Log log = LogFactory.getLog(UnifiedConfigHandler.class);
    /**
     * Maps a configuration key to its hook; registering the same key again replaces the earlier
     * hook.
     */
    public static Map<String, UnifiedConfigHookService> CONFIGKEY_HOOK_MAP = new HashMap<>();

    static {
        try {
            // A failed seed is only logged, so the class still loads and requests are still
            // served.
            ConfigDbHelper.initConfigToDb();
        } catch (Exception e) {
            log.error("init monitor configs failed.", e);
        }
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        try {
            ConfigParam configParam = ExchangeVueUtils.parseJsonFromPost(exchange, ConfigParam.class);
            // A missing body becomes an exception, so the reply has code -1 and that message.
            if (configParam == null) {
                throw new Exception("The params of request monitor config is null.");
            }
            // 返回的数据集
            Map<String, Object> resultMap = new HashMap<>(2);
            // The module list is added before the request type is checked, so it is present in any
            // reply that reaches this point.
            resultMap.put("moduleData", ConfigModule.configModulesToMap());
            // 返回的数据集
            response.put("data", resultMap);

            String key = configParam.getKey();
            String module = configParam.getModule();
            String requestType = configParam.requestType;
            // 如果是查询配置
            if (ConfigParam.QUERY.equals(requestType)) {
                // 需要查询的模块
                resultMap.put("configData", ConfigDbHelper.getConfigsByKey(key, module));
                logger.opLog(exchange, OpType.OPEN, "参数配置", "查询了参数配置");
            }

            // 如果是更新配置
            if (ConfigParam.SAVE.equals(requestType)) {
                UnifiedConfigHookService hookService = CONFIGKEY_HOOK_MAP.get(key);
                if (hookService != null) {
                    String beforeSaveResult = hookService.beforeSave(key, configParam, exchange);
                    // A non-empty string from beforeSave rejects the save: the reply has code -1,
                    // and data holds only the module list.
                    if (StringUtils.isNotEmpty(beforeSaveResult)) {
                        response.put("code", -1);
                        response.put("msg", beforeSaveResult);
                        writeJson(JSONUtils.toString(response), exchange);
                        return;
                    }
                }
                ConfigDbHelper.updateConfigToDb(configParam);
                // After a save the reply carries all configurations, not only those for the saved
                // key or module.
                resultMap.put("configData", ConfigDbHelper.getAllConfigs());
                logger.opLog(exchange, OpType.OPEN, "参数配置", "把参数" + configParam.getKey() + "的值修改为: " + configParam.getValue());
                if (hookService != null) {
                    hookService.afterSave(key, configParam, exchange);
                }
            }

            response.put("code", 0);
            response.put("msg", "success");
        } catch (Exception e) {
            // Any exception clears data, including the module list.
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Request body: a configuration entry plus requestType, which is matched against "query" or
     * "save".
     */
    public static class ConfigParam extends ConfigEntity {
        /**
         * 查询配置
         */
        private static final String QUERY = "query";
        /**
         * 保存配置
         */
        private static final String SAVE = "save";
        private String requestType;

        public ConfigParam(String requestType) {
            this.requestType = requestType;
        }

        public ConfigParam(String id, String key, String value, String module, int version, String description,
                           String requestType) {
            super(id, key, value, module, version, description);
            this.requestType = requestType;
        }

        public ConfigParam() {
        }

        public String getRequestType() {
            return requestType;
        }

        public void setRequestType(String requestType) {
            this.requestType = requestType;
        }
    }

    /**
     * Registers or replaces the hook called when the given key is saved.
     */
    public static void registHookService(String key, UnifiedConfigHookService hookService) {
        CONFIGKEY_HOOK_MAP.put(key, hookService);
    }
}
