/*
 * Supplies a single BroadcastTest; every call builds a fresh instance and so a fresh broadcast
 * key.
 */
package kd.bos.monitor.testspeed.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.monitor.testspeed.SpeedTest;
import kd.bos.monitor.testspeed.TesterCreator;

public class BroadcastTesterCreator implements TesterCreator {

    @Override
    public List<SpeedTest> getTesters() {
        List<SpeedTest> testls=new ArrayList<>();
        testls.add(new BroadcastTest());
        return testls;
    }

}
