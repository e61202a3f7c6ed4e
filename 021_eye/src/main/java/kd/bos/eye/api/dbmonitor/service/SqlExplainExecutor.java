/*
 * Dubbo extension point whose extension named "default" explains a statement for ExplainHandler.
 */
package kd.bos.eye.api.dbmonitor.service;

import com.alibaba.dubbo.common.extension.SPI;
import com.alibaba.fastjson.JSONArray;

import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;

@SPI("default")
public interface SqlExplainExecutor {

    JSONArray explain(ExplainParam db);
}
