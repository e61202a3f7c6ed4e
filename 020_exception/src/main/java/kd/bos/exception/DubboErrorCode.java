/*
 * Turns numeric Dubbo remote-call error codes into localized user messages. getMsgByCode builds
 * the resource key DubboErrorCode_ plus the code, and for some codes first pulls a remote IP, a
 * timeout or a server instance id out of the throwable's message. Each of the three helpers keeps
 * the last regex match in the message. Setting the dubbo.show.errorcode system property to
 * anything but true makes the whole lookup return null.
 */
package kd.bos.exception;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bundle.Resources;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

public enum DubboErrorCode {
    consumerClusterDestory(1000)
    , consumerClusterNoProvider(4)
    , consumerInvokerNotFound(1001)
    , consumerProviderNetworkClose(1002)
    , consumerSendChannelClose(1004)
    , consumerNetwork(1007)
    , consumerTimeOut(1008)
    , providerExecute(2000)
    , providerTimeOut(2004)
    , providerSendChanelClose(2006)
    , providerNotResponse(2008);
    private static final Pattern instanceIdPattern = Pattern.compile("instanceId=(.*) @end");
    /**
     * Only digits are captured, so "timeout=30000 #end" yields 30000; other spacing or a
     * non-numeric value does not match.
     */
    private static final Pattern timeoutPattern = Pattern.compile("timeout=(\\d+) #end");
    private static final Pattern ipPattern = Pattern.compile("remoteIp=((\\d{1,3}\\.){3}\\d{1,3});");
    public static final String PROJECT_NAME = "bos-exception";
    public static final String PREFIX_ERROR_CODE = "DubboErrorCode_";



    /**
     * Returns null when the property is not exactly true (it defaults to true), and for any code
     * not listed below. Which of apiName, appIdName and logId are passed, and in what order,
     * differs per code, so each resource text must use its placeholders in the order its case
     * supplies them. throwable is read only for codes 1004, 1008, 2000, 2004, 2006 and 2008, and
     * must be non-null for them.
     */
    public static String getMsgByCode(int code, String apiName, String appIdName, String logId, Throwable throwable) {
        if (!"true".equals(System.getProperty("dubbo.show.errorcode", "true"))) {
            return null;
        }
        String[] objs = {apiName, appIdName, logId};
        String errorMsg = null;
        switch (code) {
            case 1001:
                errorMsg = Resources.get(PROJECT_NAME, (PREFIX_ERROR_CODE + DubboErrorCode.consumerInvokerNotFound.getCode()), "", objs);
                break;
            case 1002:
                errorMsg = Resources.get(PROJECT_NAME, (PREFIX_ERROR_CODE + DubboErrorCode.consumerProviderNetworkClose.getCode()), "", objs);
                break;
            case 1007:
                errorMsg = Resources.get(PROJECT_NAME, (PREFIX_ERROR_CODE + DubboErrorCode.consumerNetwork.getCode()), "", (Object) apiName, logId);
                break;
            case 1000:
                errorMsg = Resources.get(PROJECT_NAME, (PREFIX_ERROR_CODE + DubboErrorCode.consumerClusterDestory.getCode()), "", objs);
                break;
            case 1004: {
                String remoteIp = getRemoteIp(throwable);
                errorMsg = Resources.get(PROJECT_NAME, (PREFIX_ERROR_CODE + DubboErrorCode.consumerSendChannelClose.getCode()), "", (Object) apiName, remoteIp, logId);
                break;
            }
            case 1008: {
                String timeout = getTimeout(throwable);
                errorMsg = Resources.get(PROJECT_NAME, (PREFIX_ERROR_CODE + DubboErrorCode.consumerTimeOut.getCode()), "", (Object) apiName, timeout, logId);
                break;
            }
            case 2000: {
                String serverInstance = getInstanceId(throwable);
                errorMsg = Resources.get(PROJECT_NAME, (PREFIX_ERROR_CODE + DubboErrorCode.providerExecute.getCode()), "", (Object) apiName, appIdName, serverInstance, logId);
                break;
            }
            case 2004: {
                String timeout = getTimeout(throwable);
                String serverInstance = getInstanceId(throwable);
                errorMsg = Resources.get(PROJECT_NAME, (PREFIX_ERROR_CODE + DubboErrorCode.providerTimeOut.getCode()), "", (Object) apiName, appIdName, serverInstance, timeout, logId);
                break;
            }
            case 2006: {
                String remoteIp = getRemoteIp(throwable);
                errorMsg = Resources.get(PROJECT_NAME, (PREFIX_ERROR_CODE + DubboErrorCode.providerSendChanelClose.getCode()), "", (Object) apiName, remoteIp, logId);
                break;
            }
            case 2008: {
                String serverInstance = getInstanceId(throwable);
                String timeout = getTimeout(throwable);
                errorMsg = Resources.get(PROJECT_NAME, (PREFIX_ERROR_CODE + DubboErrorCode.providerNotResponse.getCode()), "", (Object) apiName, timeout, appIdName, serverInstance, logId);
                break;
            }
            case 4: {
                errorMsg = Resources.get(PROJECT_NAME, (PREFIX_ERROR_CODE + DubboErrorCode.consumerClusterNoProvider.getCode()), "", objs);
                break;
            }
        }

        return errorMsg;
    }

    public static String getInstanceId(Throwable throwable) {
        String instanceId = "";
        if (throwable.getMessage() != null) {
            String errorMsg = throwable.getMessage();
            Matcher matcher = instanceIdPattern.matcher(errorMsg);
            for (; matcher.find(); ) {
                instanceId = matcher.group(1);

                // The literal text null, in any case, counts as no instance id, so no parentheses
                // are added.
                if ("null".equalsIgnoreCase(instanceId)) {
                    instanceId = "";
                }
            }
        }
        if (StringUtils.isNotEmpty(instanceId)) {
            String prefix = Instance.getClusterName().replace("_", "-") + "-";
            instanceId = instanceId.replace(prefix, "");
            // 有实例id时加上前后括号, 没有实例id时不需要拼
            instanceId = "(" + instanceId + ")";
        }

        return instanceId;
    }

    /**
     * Returns the digits from the last timeout match as text, without converting them to a number.
     */
    public static String getTimeout(Throwable throwable) {
        String timeout = "";
        if (throwable.getMessage() != null) {
            String errorMsg = throwable.getMessage();
            Matcher matcher = timeoutPattern.matcher(errorMsg);
            while (matcher.find()) {
                timeout = matcher.group(1);
            }
        }
        if (StringUtils.isEmpty(timeout)) {
            // 未解析到timeout时默认180
            timeout = "180";
        }
        return timeout;
    }

    /**
     * Returns the last matched address, or an empty string when the message is null or nothing
     * matches; unlike the other helpers it applies no default and no wrapping.
     */
    public static String getRemoteIp(Throwable throwable) {
        String remoteIp = "";
        if (throwable.getMessage() != null) {
            String errorMsg = throwable.getMessage();
            Matcher matcher = ipPattern.matcher(errorMsg);
            while (matcher.find()) {
                remoteIp = matcher.group(1);
            }
        }
        return remoteIp;
    }



    /**
     * getMsgByCode matches literal numbers in its switch and reads this value only to build the
     * resource key, so changing a code means changing both places.
     */
    public final int code;

    private DubboErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
