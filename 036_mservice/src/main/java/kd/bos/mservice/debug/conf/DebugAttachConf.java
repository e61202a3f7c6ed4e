/*
 * Contract for mapping a debug id to the route that serves it; the static get and set delegate to
 * a package-level holder that defaults to the cluster-wide implementation.
 */
package kd.bos.mservice.debug.conf;

public interface DebugAttachConf {

    /**
     * 将调试会话挂载到指定的路由地址。
     *
     * @param debugId 调试标识
     * @param url     路由地址
     */
    void attach(String debugId, String url);


    void detachByDebugId(String debugId);


    void detachByRouteKey(String routeKey);


    String getRouteKey(String debugId);


    static DebugAttachConf get() {
        return DebugAttachConfHolder.get();
    }


    static void set(DebugAttachConf conf) {
        DebugAttachConfHolder.set(conf);
    }
}
