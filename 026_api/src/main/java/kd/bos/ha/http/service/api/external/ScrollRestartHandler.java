/*
 * Exposes rolling restart to external callers as a POST endpoint that checks the request step by
 * step and answers each failure with its own status code in an ExternalApiResult. The form comes
 * from the parsed parameter map under scrollRestartForm, and its service names are compared with
 * the live service list. Names with no running instance are reported back but do not block the
 * rest. Once at least one named service is alive, the request is logged and handed to
 * GracefulRestartManager.toRestartAllServer, which works asynchronously, so success only means the
 * restart was started.
 */
package kd.bos.ha.http.service.api.external;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.eye.api.oplog.OpType;
import kd.bos.ha.http.service.api.external.base.AbstractExternalHttpHandler;
import kd.bos.ha.http.service.api.external.base.ExternalApiResult;
import kd.bos.ha.http.service.api.gracefulrestart.GracefulRestartManager;
import kd.bos.ha.http.service.api.gracefulrestart.vo.GracefulRestartForm;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.EnvUtils;
import kd.bos.util.StringUtils;

import org.eclipse.jetty.http.HttpMethod;

public class ScrollRestartHandler extends AbstractExternalHttpHandler {
    public ScrollRestartHandler() {
        EnvUtils.isRunningInsideContainer();
    }

    private static final Log log = LogFactory.getLog(ScrollRestartHandler.class);

    @Override
    public String[] getPaths() {
        return new String[] {"/api/external/scrollRestart"};
    }

    @Override
    protected void handle0(HttpExchange httpExchange) throws IOException {
        // Each check writes its error and returns, so only one response is written per request.
        if (!HttpMethod.POST.name().equals(httpExchange.getRequestMethod())) {
            writeJson(ExternalApiResult.error(405, "The current httpMethod is not supported"), httpExchange);
            return;
        }
        //判断是否在容器中部署
        if (!EnvUtils.isRunningInsideContainer()) {
            writeJson(ExternalApiResult.error(409, "The service can only be restarted in a container environment!!"), httpExchange);
            return;
        }
        if (!super.getParamMap().containsKey("scrollRestartForm")) {
            writeJson(ExternalApiResult.error(422, "The server is unable to process the request due to missing or invalid required parameters"), httpExchange);
            return;
        }
        //绑定请求参数
        ObjectMapper objectMapper = new ObjectMapper();
        // convertValue maps the already-parsed parameter value onto the form through Jackson,
        // without reparsing any text.
        GracefulRestartForm gracefulRestartForm = objectMapper.convertValue(super.getParamMap().get("scrollRestartForm"), GracefulRestartForm.class);
        String[] appNameArr = null;
        if (gracefulRestartForm != null) {
            appNameArr = gracefulRestartForm.getSelectAppNames();
        }
        if (gracefulRestartForm == null || appNameArr == null || appNameArr.length == 0) {
            writeJson(ExternalApiResult.error(400, "selectAppNames cannot be empty"), httpExchange);
            return;
        }
        // A single unknown name gets a message naming it; when there are several names, the loop
        // below separates live names from missing ones.
        if (appNameArr.length == 1 && getAppNameList(appNameArr[0]).isEmpty()) {
            writeJson(ExternalApiResult.error(400, appNameArr[0] + " does not exist or has been offline"), httpExchange);
            return;
        }
        boolean isSurvival = false;
        StringBuilder notExistBuffer = new StringBuilder();
        // Missing names are joined with a trailing comma; for example, [a, b] with b offline gives
        // notExistAppName "b," and isSurvival true.
        for (String appName : appNameArr) {
            if (getAppNameList(appName).isEmpty()) {
                notExistBuffer.append(appName).append(",");
            } else {
                isSurvival = true;
            }
        }
        String notExistAppName = notExistBuffer.toString();
        if (!isSurvival) {
            writeJson(ExternalApiResult.error(400, notExistAppName + "All the services not exist or are offline, so there is no need to restart"), httpExchange);
            return;
        }
        StringBuilder message = new StringBuilder("Request succeeded!");
        // On partial success the reply is still a success but lists the missing names; the whole
        // array, missing names included, is passed on, and toRestart later skips those names with
        // a warning.
        if (StringUtils.isNotEmpty(notExistAppName)) {
            message.append("But ").append(notExistAppName).append(" does not exist or has been offline");
            log.warn("开始滚动重启,但是部分服务{}已不存在或者已经下线", notExistAppName);
        }
        log.info("接收外部接口的滚动重启请求,开始滚动重启,重启的服务包括：" + String.join(",", appNameArr));
        super.opLog(httpExchange, OpType.EXECUTE, "滚动重启接口", "调用滚动重启接口重启服务,重启的服务包括：" + String.join(",", appNameArr));
        //开始 滚动重启
        GracefulRestartManager.toRestartAllServer(gracefulRestartForm);
        writeJson(ExternalApiResult.success("", message.toString()), httpExchange);
    }

    /**
     * Matches app names exactly against the current service list; an empty result means the app
     * has no live instance.
     */
    private List<ServiceInfo> getAppNameList(String appName) {
        final List<ServiceInfo> serviceInfoList = ServiceInfoFactory.get().getServiceList();
        return serviceInfoList.stream().filter(serviceInfo -> serviceInfo.getAppName().equals(appName))
                .collect(Collectors.toList());
    }

}
