/*
 * Holds string constants shared across the microservice layer: role names, service and bean names,
 * request parameter keys and configuration keys. Each one is a compile-time constant, so other
 * classes that reference it get the literal copied in at build time, and changing a value means
 * rebuilding those classes too.
 */
package kd.bos.mservice;

public class MserviceConstants {

    //服务提供者角色类型
    public static final String PROVIDER = "provider";
    //服务消费者角色类型
    public static final String CONSUMER = "consumer";
    //服务线程前缀
    public static final String PREFIX_SERVER_THREAD_NAME = "RpcRequest";
    //服务名
    public static final String KD_BOS_SERVICE_DISPATCHSERVICE ="kd.bos.service.DispatchService";
    //服务名方法分隔符 ":"
    public static final String SERVICE_METHOD_SEPARATOR=":";
    //熔断类型
    public static final String CIRCUIT_BREAKER_TYPE ="circuitbreaker.type";
    
    /**
     * Action name for the batched form of an invoke. It sits beside the single-call action name
     * declared just below.
     */
    public static final String BATCH_INVOKE_ACTION_DO = "batchInvokeAction";
    
    public static final String INVOKE_ACTION_DO = "invokeAction";
    //自定义接口超时配置分隔符 "."
    public static final String RPC_TIMEOUT_SEPARATOR = ".";
    //自定义接口超时配置参数名
    public static final String CUSTOM_RPC_TIMEOUT = "customRpcTimeout";
    //应用端点标识
    public static final String ENDPOINT = "app-endpoint";
    //默认应用组
    public static final String DEFAULTAPPGROUP = "defaultGroup";
    //feign的client.context.path路径
    public static final String FEIGN_CLIENT_CONTEXT_PATH = "feign.client.context.path";
    //服务名
    public static final String KD_BOS_SERVICE_INVOKESERVICE = "kd.bos.service.InvokeService";
    //调度服务feign接口bean名
    public static final String DISPATCH_SERVICE_FEIGN = "kdDispatchServiceFeign";
    //调度服务get请求bean名
    public static final String KD_CONVERTER_SERVICE_GET ="kdconverterserviceGet";
    //调度服务post请求bean名
    public static final String KD_CONVERTER_SERVICE_POST = "kdconverterservicePost";
    //调度服务post请求字符串bean名
    public static final String KD_CONVERTER_SERVICE_POST_STRING = "kdconverterservicePostForString";
    //调度服务request请求bean名
    public static final String KD_CONVERTER_SERVICE_REQUEST = "kdConverterServiceRequest";
    //appId 参数
    public static final String APPID ="appId";
    //原请求url及参数
    public static final String ORIGINAL_URI = "originalUri";
    //自定义参数
    public static final String CUSTOM_PARAMS = "customParams";
    
    /**
     * Key name for a common RPC parameter, kept with the other request parameter keys in this
     * group.
     */
    public static final String COMMON_RPC_PARAM = "commonRpcParam";
    //rpc上下文标识
    public static final String RPC_CONTEXT ="rpcContext";
    //操作类型标识
    public static final String RPC_TYPE ="rpcType";
    //操作名标识
    public static final String RPC_REQUEST_METHOD ="rpcRequestMethod";
    //restTemplate 类型通用调度服务
    public static final String REST_TEMPLATE ="restTemplate";
    //feign类型通用调度服务
    public static final String OPEN_FEIGN ="openFeign";
    //服务名标识
    public static final String SERVICE_NAME ="serviceName";
    //编码类型标识
    public static final String CODEC_TYPE ="codecType";
    //参数/返回值是否转换为spring加载的类中
    public static final String KD_CONVERT_ENABLE = "kdConvertEnable";
    
    /**
     * Flag key that sits next to KD_CONVERT_ENABLE. Like that key, it names a switch rather than
     * holding a value.
     */
    public static final String KD_CONVERT_APPID_TO_APPNAME_ENABLE = "kdConvertAppIdToAppNameEnable";
    
    /**
     * Key name used as it stands. It pairs in naming with the isTianshu property read in
     * ServiceEnv.
     */
    public static final String TIANSHU_INVOKE_OUT_SERVICE = "tianshuInvokeOutService";
    //是否使用feign的公共方式
    public static final String KD_ISFEIGNCOMMONRPC = "isFeignCommonRpc";
    //interceptorFilter的执行器入口标识
    public static final String PROVIDER_INTERCEPTOR_ENTRANCE_NAME = "providerInterceptorEntranceFilter";

    /**
     * Unlike the other constants, which are keys or names, this is a request path and starts with
     * a slash.
     */
    public static final String KD_HAND_SHAKE_PATH = "/health/handShake";

    /**
     * Dotted configuration key in the same style as circuitbreaker.type, read as an on/off switch
     * for the handshake path above.
     */
    public static final String MSERVICE_AUTH_HAND_SHAKE_ENABLE = "mservice.auth.handshake.enable";
}
