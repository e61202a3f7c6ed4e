/*
 * Serves the monitor's graceful-restart endpoint, which either starts a rolling restart of chosen
 * services or gracefully restarts the local instance, then replies with the current service status
 * as JSON. A posted JSON form is read first; if none is posted, the action comes from query
 * parameters. The restart work itself goes to GracefulRestartManager, which runs it on background
 * threads so the reply is sent before any instance stops.
 */
package kd.bos.ha.http.service.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.EyeExtendedHandlerHolder;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.ha.http.service.api.external.ScrollRestartHandler;
import kd.bos.ha.http.service.api.gracefulrestart.GracefulRestartManager;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.EnvUtils;
import kd.bos.util.JSONUtils;

public class GracefulRestartHandler extends AbstractHttpHandler implements EyeExtendedHandlerHolder {
    private static final Log log = LogFactory.getLog(ScrollRestartHandler.class);
    private static final OpLogger opLogger = OpLogManager.getLogger();

    @Override
    public String[] getPaths() {
        // GracefulRestartManager.toPostRestart posts singleRestart forms to this path on other
        // instances through their monitor port.
        return new String[] {"/goldeye/gracefulRestart"};
    }

    @Override
    public HttpHandler getHandler() {
        return this;
    }

    @Override
    public boolean isApiClose() {
        return false;
    }

    @Override
    protected void handle0(HttpExchange httpExchange) throws IOException {
        //判断是否在容器中部署
        if (!EnvUtils.isRunningInsideContainer()) {
            // Thrown before the try block, so this case does not become a code -1 JSON reply like
            // the later failures do.
            throw new KDException(BosErrorCode.bOS, "The service can only be restarted in a container environment!!");
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        String action;
        int customWaitTime;
        GracefulRestartForm gracefulRestartForm = ExchangeVueUtils.parseJsonFromPost(httpExchange, GracefulRestartForm.class);
        if (gracefulRestartForm == null) {
            //Monitor中使用的优雅重启
            final Map<String, String> params = ExchangeVueUtils.parseParameters(httpExchange);
            action = params.get("action");
            // With no form there is no wait time, so this fixed value is passed unchanged to
            // singleNodeGracefulRestart.
            customWaitTime = 2147483;
        } else {
            //使用接口进行重启
            action = gracefulRestartForm.getAction();
            customWaitTime = gracefulRestartForm.getCustomWaitTime();
        }

        try {
            if ("rollingRestart".equals(action)) {
                String[] appNameArr = null;
                // Names are read only from a posted form, so a rollingRestart sent as query
                // parameters always reaches the exception below and gets a code -1 reply.
                if (gracefulRestartForm != null) {
                    appNameArr = gracefulRestartForm.getSelectAppNames();
                }
                if (appNameArr == null || appNameArr.length == 0) {
                    throw new KDException(ResManager.loadKDString("请选择需要优雅重启的服务",
                            "GracefulRestartHandler_0", "bos-ha", new Object[0]));
                }
                // All names are checked before anything starts, so a single web node aborts the
                // whole request; names with no live instance are only logged and pass.
                for (String appName : appNameArr) {
                    GracefulRestartManager.checkIsWebNode(appName);
                }
                log.info("通过Monitor页面手动开始滚动重启,重启的服务包括：" + String.join(",", appNameArr));
                //开始 优雅重启
                GracefulRestartManager.toRestart(gracefulRestartForm);
                opLogger.opLog(httpExchange, OpType.EXECUTE, "滚动重启", "调用滚动重启接口重启服务,重启的服务包括：" + String.join(",", appNameArr));
            } else if ("singleRestart".equals(action)) {

                //监控页面实例重启
                GracefulRestartManager.singleNodeGracefulRestart(customWaitTime);
            }
            // On failure the catch below replaces these with code -1 and the exception message.
            resultMap.put("data", ServiceStatusManage.getServiceStatus());
            resultMap.put("status", Instance.isPausedServiceByMonitor());
            resultMap.put("code", 0);
        } catch (Exception e) {
            log.error("滚动重启异常： ", e);
            resultMap.put("code", -1);
            resultMap.put("msg", e.getMessage());
        }
        String str = JSONUtils.toString(resultMap);
        writeJson(str, httpExchange);
    }

}
