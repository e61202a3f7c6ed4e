/*
 * Static entry point whose two overloads each construct a fresh JobSession from a uid, optionally
 * with an app name.
 */
package kd.bos.algox;

import kd.sdk.annotation.SdkPublic;

/**
 * 平台提供的分布式计算功能，通过{@link AlgoX}的{@link #createSession}方法来创建{@link JobSession}并进行分布式计算的相关操作。
 * 操作总览请参考{@link JobSession}
 */
@SdkPublic
public class AlgoX {

    public static JobSession createSession(String uid) {
        return new JobSession(uid);
    }

    public static JobSession createSession(String uid, String appName) {
        return new JobSession(uid, appName);
    }

}
