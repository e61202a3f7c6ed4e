/*
 * Receives the list of configuration differences that was found, then single differences as they
 * are sent or reported not available.
 */
package kd.bos.dts.init;

import java.util.List;

import kd.bos.dts.syncconfig.SyncConfigCompareInfo;

public interface MonitorRecorder {

    void recordFind(List<SyncConfigCompareInfo> compareList);

    void recordSend(SyncConfigCompareInfo scci);

    void recordNotAvailable(SyncConfigCompareInfo scci);
}
