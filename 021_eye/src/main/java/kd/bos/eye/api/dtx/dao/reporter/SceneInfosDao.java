/*
 * Collects distributed-transaction scene rows (id, code and name) from every account in the
 * current environment and returns them with duplicates removed. getScenesInfos hands
 * getScenesInfo0 to ThreadPoolUtils.submit. getScenesInfo0 walks the accounts and calls
 * getScenesInfoByAccount for each one, which switches the thread's request context to that account
 * before it queries.
 */
package kd.bos.eye.api.dtx.dao.reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.ThreadPoolUtils;
import kd.bos.eye.api.dtx.entity.reporter.SceneInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 从各租户中查询并获取所有场景信息
 */
public class SceneInfosDao {

    private static final Log logger = LogFactory.getLog(SceneInfosDao.class);

    /**
     * Accounts are queried one after another and their lists are concatenated. An account whose
     * query fails adds nothing and does not stop the loop.
     */
    private List<SceneInfo> getScenesInfo0() {
        List<SceneInfo> sceneInfos = new ArrayList<>(10);
        List<Account> allAccount = AccountUtils.getAllAccountsOfCurrentEnv();

        for (Account account : allAccount) {
            sceneInfos.addAll(getScenesInfoByAccount(account));
        }

        return sceneInfos;
    }


    private List<SceneInfo> getScenesInfoByAccount(Account account){
        // The context is opened in try-with-resources, so the tenant and account apply only to
        // this query and are closed afterwards, even on failure.
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext();){
            String sql = "select fid,fcode,fname from t_cbs_dtx_tx_scenes";
            return DB.query(DBRoute.of("sys"), sql, rs -> {
                List<SceneInfo> sceneInfoList = new ArrayList<>(10);
                while (rs.next()) {
                    SceneInfo sceneInfo = new SceneInfo();
                    sceneInfo.setId(rs.getString("fid"));
                    sceneInfo.setCode(rs.getString("fcode"));
                    sceneInfo.setName(rs.getString("fname"));

                    sceneInfoList.add(sceneInfo);
                }

                return sceneInfoList;
            });
        } catch (Exception e){
            logger.error("Getting dtx scenes info by account. Error: ", e);
        }

        // Reached only after an exception was logged.
        return Collections.emptyList();
    }



    public List<SceneInfo> getScenesInfos() {
        List<SceneInfo> sceneInfos = ThreadPoolUtils.submit(this::getScenesInfo0);
        if (sceneInfos != null && !sceneInfos.isEmpty()) {
            // distinct() relies on SceneInfo's equals, so the same scene read from two accounts is
            // merged only as far as that method defines equality. Each kept element stays at the
            // position where it first appeared.
            return sceneInfos.stream().distinct().collect(Collectors.toList());
        }

        // A null or empty result is returned unchanged.
        return sceneInfos;
    }
}
