/*
 * Static JDBC-style access to the transaction-scene and branch-scene tables on DBRoute.base. It
 * reads one scene by code, collects scene code, name and phone across every account of the current
 * environment, looks up a branch-scene entry id, and inserts scene rows. Each query maps its
 * result set inside a lambda passed to DB.query.
 */
package kd.bos.kdtx.common.dao;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.kdtx.common.entity.Scene;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.util.TraceIdUtil;

public class SceneDao {

    private static final String GET_SCENES_INFO_SOL = "select fcode,fname,fphone from t_cbs_dtx_tx_scenes";

    private static final String GET_BRANCH_SCENCE_ID_SQL = "SELECT bs.fentryid FROM t_cbs_dtx_branch_scenes bs  where bs.fid in( select ts.fid from t_cbs_dtx_tx_scenes ts where ts.fcode=?)  and bs.fcode=?";

    private static final String GET_SCENES_INFO_BY_CODE = "SELECT fid,fcode,fname,fapp,fphone,fremark,fbusiness_type FROM t_cbs_dtx_tx_scenes WHERE fcode = ?";

    private static final String INSERT = "INSERT INTO t_cbs_dtx_tx_scenes (fid,fcode,fname,fapp,fphone,fremark,fbusiness_type) VALUES(?,?,?,?,?,?,?)";

    /**
     * Never returns null: when no row matches, the TxSceneInfo comes back with every field unset,
     * so callers must test its fields. Only the first matching row is read.
     */
    public static TxSceneInfo getSceneInfo(String sceneCode) {
        String sql = GET_SCENES_INFO_BY_CODE;
        TxSceneInfo txSceneInfo = DB.query(DBRoute.base, sql, new Object[]{sceneCode}, (rs) -> {
            TxSceneInfo info = new TxSceneInfo();
            if (rs.next()) {
                info.setId(rs.getString("fid"));
                info.setBusinessType(rs.getString("fbusiness_type"));
                info.setCode(rs.getString("fcode"));
                info.setName(rs.getString("fname"));
                info.setApp(rs.getString("fapp"));
                info.setPhone(rs.getString("fphone"));
                info.setRemark(rs.getString("fremark"));
            }
            return info;
        });
        return txSceneInfo;
    }

    /**
     * For each account, a RequestContext is created carrying that account id, tenant id and the
     * current trace id before the query runs, so each query runs under that account's context. The
     * per-account sets are merged into one; Scene's equals and hashCode decide which entries
     * collapse.
     */
    public static Set<Scene> getAllAccountScenesInfo() {

        Set<Scene> scenes = new HashSet<>();
        // 查询账套ID
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        accounts.forEach(account -> {
            // 切账套，设置到上下文
            ThreadLifeCycleManager.start();
            try {
                RequestContext context = RequestContext.create();
                context.setAccountId(account.getAccountId());
                context.setTenantId(account.getTenantId());
                context.setTraceId(TraceIdUtil.getCurrentTraceIdString());

                Set<Scene> scenesSet = DB.query(DBRoute.base, GET_SCENES_INFO_SOL, (rs) -> {
                    // getFetchSize only sizes the initial set; it does not limit how many rows are
                    // read.
                    Set<Scene> scenesTemp = new HashSet<>(rs.getFetchSize());
                    while (rs.next()) {
                        Scene scene = new Scene();
                        scene.setCode(rs.getString(1));
                        scene.setName(rs.getString(2));
                        scene.setPhone(rs.getString(3));
                        scenesTemp.add(scene);
                    }
                    return scenesTemp;
                });
                scenes.addAll(scenesSet);

            } catch (Exception e) {
                ExceptionLogger.error(SceneDao.class, "KdtxMonitorLog accountId:" + account.getAccountId() + " query scene info error will ignore");
            }
        });
        return scenes;
    }

    /**
     * Returns fentryid of the branch scene whose code is branchCode, under a transaction scene
     * whose code is sceneCode. It returns -1 when no such row exists, for example when the branch
     * code belongs to a different scene.
     */
    public static long getSceneBranchIdByCode(String sceneCode, String branchCode) {

        Object[] queryParamsBranch = {sceneCode, branchCode};
        return DB.query(DBRoute.base, GET_BRANCH_SCENCE_ID_SQL, queryParamsBranch, (rs) -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return -1L;
        });
    }

    /**
     * The id must be a numeric string. Long.parseLong throws NumberFormatException for a null or
     * non-numeric id, and then nothing is inserted.
     */
    public static void saveSceneInfo(TxSceneInfo sceneInfo) {
        String sql = INSERT;

        // The value order matches the INSERT column list: id, code, name, app, phone, remark,
        // business type.
        DB.execute(DBRoute.base, sql, new Object[]{Long.parseLong(sceneInfo.getId()),
            sceneInfo.getCode(), sceneInfo.getName(), sceneInfo.getApp(),
            sceneInfo.getPhone(), sceneInfo.getRemark(), sceneInfo.getBusinessType()});

    }
}
