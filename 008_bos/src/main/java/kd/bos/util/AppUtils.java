/*
 * Tells whether an app, or any of several, is deployed alone. It does this by checking membership
 * in the app ids the cluster has registered.
 */
package kd.bos.util;

import kd.bos.instance.Cluster;

/**
 * Apps deployed alone: those registered in the cluster group as their own deploy units
 * ({@code registedAppIds}).
 */
public class AppUtils {

    public static boolean isDeployAloneApp(String appId) {
        // A null appId gives false without touching the cluster.
        return appId != null && Cluster.getClusterRegiestAppIds().getAppids().contains(appId);
    }

    public static boolean isDeployAloneApps(String[] appIds) {
        // Returns true at the first match. A null or empty array gives false.
        if (appIds != null) {
            for (String appId : appIds) {
                if (isDeployAloneApp(appId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
