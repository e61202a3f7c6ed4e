/*
 * Holds the collection switch. When it is disabled, cost returns one shared Cost whose close does
 * nothing, so nothing is recorded, and log is skipped.
 */
package kd.sdk.kingscript.performance;

import kd.sdk.kingscript.monitor.stat.Stat;

final class CollectorHolder {
    static boolean enabled = true;
    private static final Cost dummyCost = new Cost("DUMMY", "DUMMY") {
        @Override
        public void close() {
        }
    };

    static Cost cost(String type, String name) {
        return enabled ? new Cost(type, name) : dummyCost;
    }

    public static void log() {
        if(enabled){
            Stat.log();
        }
    }
}
