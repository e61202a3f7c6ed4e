/*
 * Defines a pluggable service, loaded through Dubbo's SPI mechanism, that snapshots running SQL
 * processes. It also gives implementations two shared helpers: one pulls a trace id out of a
 * leading SQL comment, and one tells whether a statement text contains a SELECT.
 */
package kd.bos.eye.api.dbmonitor.service;

import com.alibaba.dubbo.common.extension.SPI;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.eye.api.dbmonitor.entity.vo.ProcessExecParam;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessInfoVo;
import kd.bos.util.StringUtils;

@SPI
public interface ProcessListExecutor {

    String pattern = "/\\*([a-zA-Z0-9]{16})\\*/";

    /**
     * Only the SELECT keyword is case-insensitive. Because sqlFilter uses find(), SELECT may
     * appear anywhere in the text, not just at the start.
     */
    String patternSelect = "(?:/\\*.*?\\*/\\s*)?(?i)SELECT";

    List<ProcessInfoVo> querySQLSnapshot(ProcessExecParam param);

    /**
     * Recompiles the pattern on every call and returns the first match. Null or empty SQL, or SQL
     * with no such comment, gives "".
     */
    default String parseTraceId(String sql){
        if(StringUtils.isNotEmpty(sql)){
            Pattern regexPattern = Pattern.compile(pattern);
            Matcher matcher = regexPattern.matcher(sql);
            if(matcher.find()){
                return matcher.group(1);
            }
        }
        return "";
    }

    default boolean sqlFilter(String sql){
        if(StringUtils.isNotEmpty(sql)){
            Pattern regexPattern = Pattern.compile(patternSelect);
            Matcher matcher = regexPattern.matcher(sql);
            return matcher.find();
        }
        return false;
    }

}
