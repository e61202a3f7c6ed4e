/*
 * Pushes one thread-pool configuration, posted as JSON, to the monitor endpoint of every matching
 * non-gateway node, and reports failures per instance. The range query parameter decides the
 * target set and defaults to currentInstance.
 */
package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class ThreadPoolSetProxyHandler extends AbstractHttpHandler {
    private static Log logger = LogFactory.getLog(ThreadPoolInfoProxyHandler.class);

    private static final String REQUEST_PATH = "/monitor/eye/threadpool/setThreadPool";
    /**
     * With the default of 60, the read timeout passed for each node is 60 * 1000 = 60000, next to
     * a connect timeout of 5000.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    @Override
    public void handle0(HttpExchange exchange) throws IOException{
        ApiResponse response = new ApiResponse();
        response.setCode(0);
        response.setMsg("success");
        List<EyeNodeInfo> list = EyeConfig.getSortedNodeList();
        // 获取查询条件
        Map<String, String> param = getParams(exchange, false);
        // 修改范围
        String range = param.get("range");
        if(StringUtils.isEmpty(range)){
            range = "currentInstance";
        }

        // 修改配置
        ThreadPoolInfo info = ExchangeVueUtils.parseJsonFromPost(exchange, ThreadPoolInfo.class);
        // Serialized once, so every target node receives the same body.
        String text = JSONUtils.toString(info);

        // 后台集群请求报错信息
        List<ErrorMsg> errList = new ArrayList<>(10);
        boolean isAllSuccess = true;
        for(EyeNodeInfo nodeInfo : list){
            // With currentInstance, only nodes whose ip exactly equals the pool's ipPort are kept.
            // With allAppInstance, only nodes whose app name exactly equals the pool's are kept.
            // Any other range value reaches every non-gateway node.
            if(nodeInfo.isGateWay() || ("currentInstance".equals(range) && !nodeInfo.getIp().equals(info.getIpPort())) || ("allAppInstance".equals(range) && !nodeInfo.getAppName().equals(info.getAppName()))){
                continue;
            }
            // 拼接后台请求路径
            String reqPath = nodeInfo.getMonitorUrl(false) + REQUEST_PATH;
            // 代理时请求头添加参数
            HashMap<String, String> proxyHeader = new HashMap<>();
            proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
            try{
                String ret = EyeHttpClients.postjson(reqPath, proxyHeader, text, 5000, READ_TIME_OUT* 1000);
                // Only the literal reply success counts as done. Any other body, and likewise an
                // exception, becomes an ErrorMsg keyed by instance id, and the loop continues with
                // the next node.
                if(!"success".equals(ret)){
                    errList.add(new ErrorMsg(nodeInfo.getInstanceId(), ret));
                    isAllSuccess = false;
                }
            } catch (Exception e){
                logger.error(nodeInfo.getHostIp() + " cannot set ThreadPoolConfig!" +e);
                errList.add(new ErrorMsg(nodeInfo.getInstanceId(), e.getMessage()));
                isAllSuccess = false;
            }
        }

        // 后台集群请求有报错信息，返回报错信息
        if(!isAllSuccess){
            response.setMsg("error");
            response.setData(errList);
        }

        writeJson(JSONUtils.toString(response),exchange);
    }

    /**
     * 自定义返回消息类型
     */
    private static class ErrorMsg{
        /**
         * One entry per failed node, holding its instance id and the reply or exception message.
         */
        String instanceId;
        String errorMsg;

        public ErrorMsg(String instanceId, String errorMsg){
            this.instanceId = instanceId;
            this.errorMsg = errorMsg;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public void setInstanceId(String instanceId) {
            this.instanceId = instanceId;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }
}
