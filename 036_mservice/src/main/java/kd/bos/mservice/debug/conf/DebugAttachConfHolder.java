/*
 * Holds the process-wide DebugAttachConf, starting with the distributed-cache implementation until
 * set replaces it.
 */
package kd.bos.mservice.debug.conf;

class DebugAttachConfHolder {

    private static DebugAttachConf conf = new ClusterDebugAttachConf();


    static void set(DebugAttachConf conf) {
        DebugAttachConfHolder.conf = conf;
    }


    static DebugAttachConf get() {
        return conf;
    }
}
