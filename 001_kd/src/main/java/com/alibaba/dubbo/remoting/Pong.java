/*
 * Serializable heartbeat reply carrying this server's instance id and, when built through create,
 * the ids of requests still being handled for the asking client. The shared instance holds only
 * the id; create copies it and snapshots HandlingStatus.
 */
package com.alibaba.dubbo.remoting;

import com.alibaba.dubbo.remoting.exchange.support.HandlingStatus;

import java.io.Serializable;

import kd.bos.instance.Instance;

public class Pong implements Serializable {
    private static final long serialVersionUID = 378590286077589534L;
    private String msInstanceId;

    private Long[] processingIds;

    private Pong(){}

    private Pong(String id) {
        this.msInstanceId=id;
    }

    private Pong(String id, String clientInstanceId) {
        this.msInstanceId=id;
        // Snapshot of the request ids HandlingStatus still holds for this client; the array does
        // not follow later changes.
        this.processingIds= HandlingStatus.getProcessingList(clientInstanceId);
    }

    public String getMsInstanceId() {
        return msInstanceId;
    }

    public Long[] getProcessingIds() {
        return processingIds;
    }

    public static final Pong instance;

    public static Pong create(String clientInstanceId){
        return new Pong(instance.msInstanceId, clientInstanceId);
    }

    static {
        // Id is the cluster name with underscores changed to hyphens, a hyphen, then the instance
        // id: cluster "a_b" and instance "x1" give "a-b-x1".
        instance=new Pong(Instance.getClusterName().replace("_","-")+"-"+Instance.getInstanceId());
    }
}
