package kd.bos.government.storage;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 数据存储
 */
public interface Storage {


    /**
     * 写入存储请求
     *
     * @param storageRequests {@link List< StorageRequest >}
     */
    void execute(List<StorageRequest> storageRequests);

    /**
     * 查询拓扑关系
     *
     * @param fromDate 日期
     * @param toDate   日期
     * @param nodeType 节点
     * @return 返回值 {@link List< Map< String, Object>>}
     */
    List<Map<String, Object>> queryTopology(Date fromDate, Date toDate, String nodeType);

    /**
     * 查询拓扑关系(详细服务实例拓扑)
     *
     * @param fromDate 日期
     * @param toDate   日期
     * @param nodeType 节点
     * @return 返回值 {@link List< Map< String, Object>>}
     */
    List<Map<String, Object>> queryServiceInstTopology(Date fromDate, Date toDate, String nodeType);

    /**
     * 清除 超过{days}天的数据
     *
     * @param days 最大保留天数
     */
    void clearHistoryData(int days);


    /**
     * api 调用统计
     *
     * @param fromDate 日期
     * @param toDate   日期
     * @param apiName  API名称
     * @param apiType  API类型
     * @return {@link Map< String, Map<  String,  Object>>}
     */
    Map<String, Map<String, Object>> apiCallStats(Date fromDate, Date toDate, String apiName, String apiType);

    /**
     * 根据 apiName 获取 api 被消费方
     *
     * @param fromDate 日期
     * @param toDate   日期
     * @param apiName  API名称
     * @return {@link List<  Map<  String,  Object>>}
     */
    List<Map<String, Object>> apiCallDetail(Date fromDate, Date toDate, String apiName);

    /**
     * 查询护甲数据
     *
     * @param param 参数
     * @return 返回值
     */
    Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> param);

    /**
     * Trace 分页列表
     *
     * @param fromDate 日期
     * @param toDate   日期
     * @param param    参数
     * @return {@link Map< String,  Object>}
     */
    Map<String, Object> traceList(Date fromDate, Date toDate, Map<String, String> param);


    /**
     * 查询指标
     *
     * @param param 参数
     * @return 返回结果
     */
    JSONObject queryMetrics(Map<String, Object> param);

    /**
     * 服务血缘
     *
     * @param fromDate   开始时间
     * @param toDate     结束时间
     * @param appId      应用ID
     * @param appName    应用名称
     * @return 返回结果
     */
    JSONObject queryTopo(Date fromDate, Date toDate, String appId, String appName);



}
