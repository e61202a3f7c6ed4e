/*
 * Stores API metadata and database monitoring configuration in the MC service through MCApiUtil,
 * each as a data-center id, a key and a JSON value. API metadata is written only when a lookup by
 * its signature finds nothing, so the first stored copy of a signature is kept. Database
 * configuration is written every time under one fixed key. Failures of the MC calls are logged and
 * swallowed rather than thrown. Objects of other types are ignored.
 */
package kd.bos.government.reporter;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.instance.Instance;
import kd.bos.trace.reporter.apicall.APIMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MCReporter implements StorageReporter {

    private static final Log log = LogFactory.getLog(MCReporter.class);

    /**
     * Fixed at class load. The suffix is joined with no separator and keeps API metadata apart
     * from the database configuration, which uses the bare cluster name.
     */
    private static final String CLUSTER_NAME = Instance.getClusterName() + "apiMetadata";

    @Override
    public void reporter(GovernPoJo object) {
        if (object instanceof APIMetaData) {
            saveAPIMetaData((APIMetaData) object);
        } else if (object instanceof DBConfig) {
                    saveMonitorDbConfig((DBConfig) object);
        }
    }

    @Override
    public void reporter(GovernPoJo... objects) {
        for (GovernPoJo object : objects) {
            if (object instanceof APIMetaData) {
                saveAPIMetaData((APIMetaData) object);
            } else if (object instanceof DBConfig) {
                        saveMonitorDbConfig((DBConfig) object);
            }
        }
    }

    /**
     * On failure the log shows either the exception's arguments (for KDException) or its message.
     * The success message is logged only when the save call did not throw.
     */
    private void saveMonitorDbConfig(DBConfig dbConfig) {
        //save to mc, always overwrite
        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", Instance.getClusterName());
        map.put("key", "/runtime/monitor/config/dbConfig");
        map.put("value", JSON.toJSONString(dbConfig));
        try {
            // 调用MC接口保存信息
            MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveSetService", true, null, map);
        } catch (Exception e) {
            if (e instanceof KDException) {
                log.error("The apiMetadata's signature saving db error,errorMessage:" + ((KDException) e).getArgs());
            } else {
                log.error("The apiMetadata's signature saving db error,errorMessage:" + e.getMessage());
            }
            return;
        }
        log.info("The MCReporter.saveMonitorDbConfig saved mc successfully");
    }

    /**
     * A lookup error with code 626 counts as no entry and falls through to the save. Any other
     * lookup error is logged and the method returns, so nothing is written while existence is
     * unknown. The same map, with the value added, is then sent to the save service.
     */
    private void saveAPIMetaData(APIMetaData apiMetaData) {
        String signature = apiMetaData.getSignature();
        //query from mc, if exists, not save
        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", CLUSTER_NAME);
        map.put("key", signature);
        Object obj = null;
        try {
            obj = MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveGetService", true, null, map);
        } catch (Exception e) {
            if (e instanceof KDException) {
                if ("626".equals(((KDException) e).getErrorCode().getCode())) {//626:find no data
                    obj = null;
                } else {
                    log.error("The apiMetadata's signature query db error,errorMessage:" + ((KDException) e).getArgs());
                    return;
                }
            } else {
                log.error("The apiMetadata's signature query db error,errorMessage:" + e.getMessage());
                return;
            }
        }
        //save,if not exists
        if (obj == null) {
            map.put("value", JSON.toJSONString(apiMetaData));
            try {
                // 调用MC接口保存信息
                MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveSetService", true, null, map);
            } catch (Exception e) {
                if (e instanceof KDException) {
                    log.error("The apiMetadata's signature saving db error,errorMessage:" + ((KDException) e).getArgs());
                } else {
                    log.error("The apiMetadata's signature saving db error,errorMessage:" + e.getMessage());
                }
                return;
            }
            log.info("The apiMetadata's signature saved mc successfully, signature:" + signature);
        }
    }
}
