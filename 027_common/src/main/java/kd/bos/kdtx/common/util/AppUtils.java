/*
 * Decides whether the current node should register as the transaction server, and logs the inputs
 * and the decision on every call. With app split on, the node's app ids decide, steered by a
 * system property. With app split off, every node qualifies except a web node deployed apart from
 * the microservices and a Qing node.
 */
package kd.bos.kdtx.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.util.WebPortUtil;

public class AppUtils {

    private static final String DEPLOY_ALONE = "kdtx.server.independent.deploy";


    private static final String WEB_CONFIG_NAME = "web";

    private static final String QING_CONFIG_NAME = "mservice-qing";

    public static boolean isTCCServer()
    {
        // Stays false when apps are split but the node reports no app ids.
        boolean flag = false;
        String[] appIds = Instance.getAppIds();
        // Boolean.parseBoolean treats a missing property, or any value other than true in any
        // letter case, as false.
        boolean deployAlone = Boolean.parseBoolean(System.getProperty(DEPLOY_ALONE, "false"));
        if (Instance.isAppSplit()) {
            //非空安全控制
            if (appIds != null && appIds.length > 0) {
                // For example, with deployAlone true, a list holding bos but not AppInfo.APP_ID's
                // name does not register; with deployAlone false, the same list does.
                List<String> list = Arrays.asList(appIds);
                /*调整为包含模式
                 * 为kdtx独立部署时，只要包括kdtx即当作server注册
                 * 否则包括bos即为server注册
                 */
                flag = (deployAlone && list.contains(AppInfo.APP_ID.getName())) || (!deployAlone && list.contains("bos"));
            }
        }

        else
        {
            flag = !isAloneWebNode() && !isQingNode();
        }
        ExceptionLogger.info(AppUtils.class, "KdtxMonitorLog DTX-REGISTER: split=" + Instance.isAppSplit() + ",deployAlone=" + deployAlone +";appIds=" + Arrays.toString(appIds) + "; " + (flag?"start":"do not") +" register kdtx-server ");
        return flag;
    }

    /**
     * 独立部署的web节点
     */
    private static boolean isAloneWebNode(){
        return (!Instance.isWebMserviceInOne()) && WebPortUtil.isWebNode();
    }

    /**
     * Qing节点不启动服务注册
     */
    private static boolean isQingNode(){
        // A Qing node is found either by a configured app name or by an app id, and one match is
        // enough; finding neither gives false.
        String[] configAppName = Instance.getConfigAppName();
        if (configAppName != null && configAppName.length > 0) {
            List<String> configNameList = Arrays.asList(configAppName);
            if (configNameList.contains(QING_CONFIG_NAME)) {
                return true;
            }
        }

        String[] appIds = Instance.getAppIds();
        if (appIds != null && appIds.length > 0) {
            List<String> appIdList = Arrays.asList(appIds);
            if(appIdList.contains("qing")){
                return true;
            }
        }
        return false;
    }
}
