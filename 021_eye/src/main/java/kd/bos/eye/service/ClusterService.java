/*
 * Defines the query for cluster node info; getInstance builds a new implementation on every call.
 */
package kd.bos.eye.service;

import java.util.ArrayList;

import kd.bos.eye.api.appinfo.EyeNodeInfo;

public interface ClusterService {

    static ClusterService getInstance() {
        return new ClusterServiceImpl();
    }

    ArrayList<EyeNodeInfo> getSortedNodeInfo();
}
