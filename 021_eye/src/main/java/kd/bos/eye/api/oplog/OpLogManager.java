/*
 * Records console operations in the T_MONITOR_OPLOG table. The exchange form of opLog builds an
 * entity from the session user, client address and operation type. The entity form then hands the
 * insert to the background executor of OpLogTaskService. The enable switch, id generation and
 * insert all run on the worker thread, and failures there are only logged. Every caller shares one
 * DbOpLogger through getLogger.
 */
package kd.bos.eye.api.oplog;

import com.sun.net.httpserver.HttpExchange;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.government.metadata.db.DBRequest.InsertRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 操作日志: 写入存储库表 T_MONITOR_OPLOG (未配置存储库或参数 monitor.oplog.enable 不为 true 时不写)
 */
public class OpLogManager {

    private static final Log log = LogFactory.getLog(OpLogManager.class);
    /**
     * The single logger; DbOpLogger has no fields, so every caller shares this one instance.
     */
    private static final OpLogger logger = new DbOpLogger();

    public static OpLogger getLogger() {
        return logger;
    }

    static class DbOpLogger implements OpLogger {

        @Override
        public void opLog(HttpExchange exchange, OpType opType, String opObject, String description) {
            String user = null;
            // The user comes from the session stored under the request's token; with no session
            // the user stays null and is written as a blank.
            Map<String, String> info = SessionStore.get().get(EyeAuther.getToken(exchange));
            if (info != null) {
                user = info.get("user");
            }
            OpLogEntity entity = new OpLogEntity();
            entity.setUserName(user);
            entity.setOpTime(LocalDateTime.now());
            entity.setClientIp(OpLogUtil.getRemoteHost(exchange));
            // The type's description text is stored, not the enum constant name.
            entity.setOpType(opType.getTypeDescription());
            entity.setOpObject(opObject);
            entity.setDescription(description);
            opLog(entity);
        }

        @Override
        public void opLog(OpLogEntity entity) {
            // Without a configured database nothing is queued at all.
            if (!DBHelper.dbIsConfigured()) {
                return;
            }
            OpLogTaskService.submit(() -> {
                try {
                    // The switch is read on each write and defaults to true; only the value true,
                    // in any case and with spaces trimmed, keeps logging.
                    if (!"true".equalsIgnoreCase(ConfigDbHelper.getValueByKey("monitor.oplog.enable", "true").trim())) {
                        return;
                    }
                    // Keeps an id the caller already set; only a zero id gets a new one.
                    if (entity.getId() == 0) {
                        entity.setId(DB.genLongId("T_MONITOR_OPLOG"));
                    }
                    List<Object> params = new ArrayList<>(7);
                    params.add(entity.getId());
                    params.add(cut(entity.getUserName(), 36));
                    // The order of params must match the column list of the insert below.
                    params.add(Timestamp.valueOf(entity.getOpTime() == null ? LocalDateTime.now() : entity.getOpTime()));
                    params.add(cut(entity.getClientIp(), 45));
                    params.add(cut(entity.getOpType(), 45));
                    params.add(cut(entity.getOpObject(), 100));
                    params.add(cut(entity.getDescription(), 255));
                    DBRequest request = new DBRequest();
                    request.setInsertRequest(new InsertRequest("insert into T_MONITOR_OPLOG(FID,FUSERNAME,FOPTIME,FCLIENTIP,FOPTYPE,FOPOBJ,FDESCRIPTION) values(?,?,?,?,?,?,?)", params));
                    MetadataFactory.getStatement().executeInsert(request);
                } catch (Exception e) {
                    // Errors only reach the log; the caller has already returned and never sees
                    // them.
                    log.error("write oplog error", e);
                }
            });
        }

        /** 列不允许为空, 空值写 ' ' */
        private static String cut(String value, int max) {
            // Example: cut(null, 36) and cut("", 36) both give " ". A 50-character description
            // with max 255 stays as it is, and a 300-character one keeps its first 255.
            if (value == null || value.isEmpty()) {
                return " ";
            }
            return value.length() > max ? value.substring(0, max) : value;
        }
    }
}
