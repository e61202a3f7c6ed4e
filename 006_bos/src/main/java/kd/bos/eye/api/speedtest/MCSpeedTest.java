/*
 * Checks that an MC service API answers by calling the DataSaveGetService path with this cluster's
 * name and a random key. The timing comes from SpeedTest's default test(), which measures doTest()
 * as wall time, so a call that returns or ends in error code 626 counts as a success.
 * getTestResult() and getStatusDes() use 250/500 ms limits in place of the interface's defaults.
 */
package kd.bos.eye.api.speedtest;

import kd.bos.monitor.testspeed.TestResultInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;

public class MCSpeedTest implements SpeedTest {
    private String url;

    public MCSpeedTest(String url) {
        this.url = url;
    }

    @Override
    public void doTest() {
        // The random key makes each call ask for data that was never stored, so the lookup never
        // reuses an earlier entry.
        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", Instance.getClusterName());
        map.put("key", UUID.randomUUID().toString());

        try {
            MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
        } catch (Exception e) {
            // 错误码626视为调用成功
            if (e instanceof KDException) {
                KDException kdE = (KDException) e;
                if ("626".equals(kdE.getErrorCode().getCode())) {
                    // Returning normally lets the default test() record the elapsed time as a
                    // successful run.
                    return;
                }
            }

            // Any other failure is rethrown unchecked, and getTestResult() reports it with a time
            // of -1.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return "MC";
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getDes() {
        return "test getMCAPIInfo";
    }

    @Override
    public void getTestResult(TestResultInfo info) {
        try {
            long timestamp = test();
            info.setDes(getDes() + " " + getLastDetailTestInfo());

            // A remote API gets wider limits: for example 300 ms gives status 2, and 600 ms gives
            // status 3.
            if (timestamp >= 0 && timestamp <= 250) {
                info.setStatus(1);
            } else if (timestamp > 250 && timestamp <= 500) {
                info.setStatus(2);
            } else if (timestamp > 500) {
                info.setStatus(3);
            }
            info.setTimestap(timestamp);
        } catch (Exception e) {
            info.setTimestap(-1L);
            info.setDes(getDes() + ",exception:" + e.getMessage());
        }
    }

    @Override
    public String getStatusDes() {
        return "正常：<=250ms, 慢：>250ms&<=500ms, 超慢：>500ms";
    }

    /**
     * Relative API path passed to MCApiUtil on each test.
     */
    public static final String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";
}
