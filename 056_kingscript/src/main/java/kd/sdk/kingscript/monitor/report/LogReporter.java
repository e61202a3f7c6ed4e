/*
 * Reporter that writes each batch of per-account cost statistics to the log as one JSON string,
 * after StatFormatter turns each account's type map into a list.
 */
package kd.sdk.kingscript.monitor.report;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.stat.StatFormatter;
import kd.sdk.kingscript.performance.CostData;

import org.slf4j.Logger;

public final class LogReporter implements Reporter {
    private final static Logger logger = Logs.getLogger();

    public void report(Map<String, Map<String, CostData>> values) {
        logger.info(JSON.toJSONString(StatFormatter.convert(values)));
    }
}
