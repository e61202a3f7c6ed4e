/*
 * Returns the transaction scene stored under a code, creating and saving it on the spot only for
 * the mq_publisher code. Any other unknown code fails with a TxBeginException carrying
 * TXCODE_ERROR and the code.
 */
package kd.bos.kdtx.common.mq;

import kd.bos.bundle.BosRes;
import kd.bos.id.ID;
import kd.bos.kdtx.common.dao.SceneDao;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.util.StringUtils;

public class ReliableCommonService {
    public static final String AUTO_INSERT_SCENES = "mq_publisher";

    public static TxSceneInfo createMqSceneIfNeed(String sceneCode) {
        TxSceneInfo txSceneInfo = SceneDao.getSceneInfo(sceneCode);
        // A scene counts as missing when none is found or when its id is empty.
        if (txSceneInfo == null || StringUtils.isEmpty(txSceneInfo.getId())) {
            if (AUTO_INSERT_SCENES.equals(sceneCode)) {
                txSceneInfo = new TxSceneInfo();
                // The new scene gets a generated numeric id as a string, the localized MQ message
                // name, app bos and empty phone, remark and business type. It is saved before
                // being returned, so the next lookup finds it.
                txSceneInfo.setId(ID.genLongId() + "");
                txSceneInfo.setCode(sceneCode);
                txSceneInfo.setName(BosRes.get("bos_kdtx_common", "mq_publisher_name", "MQ可靠消息"));
                txSceneInfo.setApp("bos");
                txSceneInfo.setPhone("");
                txSceneInfo.setRemark("");
                txSceneInfo.setBusinessType("");
                SceneDao.saveSceneInfo(txSceneInfo);
            } else {
                throw new TxBeginException(DtxErrorCodeConstants.TXCODE_ERROR, sceneCode);
            }
        }
        return txSceneInfo;
    }
}
