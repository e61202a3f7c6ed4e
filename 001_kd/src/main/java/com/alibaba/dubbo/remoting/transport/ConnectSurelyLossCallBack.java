/*
 * Single-method callback run once a long-lived connection is judged lost.
 */
package com.alibaba.dubbo.remoting.transport;

/**
 * 长连接确认断开后的回调
 */
@FunctionalInterface
public interface ConnectSurelyLossCallBack {
    public void call();
}
