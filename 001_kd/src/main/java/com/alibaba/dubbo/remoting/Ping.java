/*
 * Serializable heartbeat payload, built once per process when the class loads, carrying this
 * client's instance id taken from Instance.
 */
package com.alibaba.dubbo.remoting;

import java.io.Serializable;

import kd.bos.instance.Instance;

public class Ping implements Serializable {

    private static final long serialVersionUID = 378590286073589573L;
    private String clientInstanceId;

    private Ping(){
        clientInstanceId = Instance.getInstanceId();
    }

    public String getClientInstanceId() {
        return clientInstanceId;
    }

    public static final Ping instance = new Ping();
 }
