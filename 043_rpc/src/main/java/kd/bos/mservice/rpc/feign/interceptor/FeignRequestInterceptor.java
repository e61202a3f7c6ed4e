/*
 * Adjusts every outgoing Feign request in one pass. Dispatch-service calls only get a codec
 * header. Requests chosen for conversion are redirected to the converter endpoint, and all others
 * receive headers from ThridHeadProvider implementations. Decisions are passed to later stages
 * through ThreadTruck flags, and through the FeignRequsetParam stored by RegisterAppNameUtils,
 * which ExceptionStandardHandler reads to name the API. Every header is written only when the
 * template has none for that key, so a value set earlier always wins.
 */
package kd.bos.mservice.rpc.feign.interceptor;

import feign.Request;
import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.mservice.common.ServiceEnv;
import kd.bos.mservice.common.rpc.FeignRequsetParam;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.rpc.feign.ThridHeadProvider;
import kd.bos.mservice.rpc.feign.annotation.EnableTianShuInvoke;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.StringUtils;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

public class FeignRequestInterceptor implements RequestInterceptor, Ordered {

    private static final Logger log = LoggerFactory.getLogger(FeignRequestInterceptor.class);
    private static final String REQUEST_DISPATCH_SERVICE_FEIGN = "/kdDispatchServiceFeign";
    private static final String FEIGN_KD_CONVERTER_SERVICE_REQUEST = "/kdConverterServiceRequest";
    /**
     * A single static instance shared by all interceptors and threads; each constructor call
     * writes the same two values into it again.
     */
    private static final FeignRequsetParam fparam = new FeignRequsetParam();
    /**
     * When this is null, build leaves the target URL and headers untouched.
     */
    private static final String contextPath = System.getProperty("feign.client.context.path");
    /**
     * Converter routing is on unless the property is explicitly "false".
     */
    private static final boolean isFeignConverterEnable = Boolean.parseBoolean(System.getProperty("mservice.feign.converter.enable", "true"));
    private static final boolean isRegisterWithAppName=Boolean.getBoolean("mservice.feign.register.withappname");
    private final ServiceLoader<ThridHeadProvider> thridHeadloader = ServiceLoader.load(ThridHeadProvider.class);
    public FeignRequestInterceptor() {
        fparam.setInterfaceName("kd.bos.service.InvokeService");
        fparam.setMethodName("invoke");
    }

    @Override
    public void apply(RequestTemplate requestTemplate) {
        if (ServiceEnv.isTianShuService()) {
            setHeaderIfEmpty(requestTemplate, "isTianshu", Boolean.TRUE.toString());
        }

        //处理Dispatch相关请求头参数
        if (REQUEST_DISPATCH_SERVICE_FEIGN.equals(requestTemplate.url())) {
            ThreadTruck.put("kdConvertAppIdToAppNameEnable", "true");
            String codeType = RegisterAppNameUtils.getRequestCodecType();
            if (StringUtils.isNotEmpty(codeType)) {
                setHeaderIfEmpty(requestTemplate, "codecType", codeType);
            } else {
                // The codec type falls back to "javaobj" when nothing is recorded for the current
                // thread.
                setHeaderIfEmpty(requestTemplate, "codecType", "javaobj");
            }
            return;
        }
        boolean isKdConvertUrlEnable = isKdConvertUrlEnable(requestTemplate);

        if (isKdConvertUrlEnable) {
            //把这个信息存在一个线程变量，方便降级的时候参数拿到数进行降级
            RegisterAppNameUtils.setRequestFeignParam(fparam);
            build(requestTemplate);
            //==若有AppIdToName ===对Converter请求的处理
            requestTemplate.uri(FEIGN_KD_CONVERTER_SERVICE_REQUEST);
            if (Request.HttpMethod.GET.name().endsWith(requestTemplate.method())) {
                //如果是GET请求的修改为POST
                requestTemplate.method(Request.HttpMethod.POST);
                //序列化参数也得带过去
                ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
                //客户端可能会序列化，现将线程中的数据拿出来。因为不能直接替换方法参数的值
                KServiceSerializationFactory.getDefaultBinarySerializer()
                        .serialize(ThreadTruck.get("commonRpcParam"), bytesOutput);
                // The body is the serialized "commonRpcParam" thread value; the null charset marks
                // it as binary.
                requestTemplate.body(bytesOutput.toByteArray(), null);
                //清除queries
                requestTemplate.queries(null);
                // Removed so that a later request on the same thread does not resend stale
                // parameters.
                ThreadTruck.remove("commonRpcParam");
            }
        } else {
            setThridHead(requestTemplate);
        }
    }

    /**
     * 设置业务标识
     *
     * @param requestTemplate
     */

    private void setThridHead(RequestTemplate requestTemplate) {
        for (ThridHeadProvider loader : thridHeadloader) {
            Map<String, String> heads = loader.customHeaders();
            // Provider headers only fill gaps; for duplicate keys, the first provider iterated
            // wins.
            heads.forEach((k, v) -> setHeaderIfEmpty(requestTemplate, k, v));
        }

    }

    /***
     * 是kdConverter的Feign接口
     * true:Converter
     * false:非Converter
     */
    private boolean isKdConvertUrlEnable(RequestTemplate requestTemplate) {
        //配置未开启
        if (!isFeignConverterEnable) {
            // With converter routing disabled, the flag is set only when registering with the app
            // name; otherwise an earlier value on the thread is left as it is.
            if (isRegisterWithAppName) {
                ThreadTruck.put("kdConvertAppIdToAppNameEnable", "true");
            }
            return false;
        }
        Annotation annotation = requestTemplate.feignTarget().type().getAnnotation(EnableTianShuInvoke.class);
        boolean isTianShuService = ServiceEnv.isTianShuService();
        //无注解时仅天枢场景走converter接口，有注解时由注解的value和是否天枢共同决定
        if (annotation == null) {
            if (isTianShuService) {
                //天枢会把AppId转变为AppName,也走appIdToName的converter接口
                ThreadTruck.put("kdConvertAppIdToAppNameEnable", "true");
                return true;
            }
        } else if (annotation != null) {
            //非天枢且value为true，则转为AppName,也走appIdToName的converter接口
            if (!isTianShuService && ((EnableTianShuInvoke) annotation).value()) {
                ThreadTruck.put("kdConvertAppIdToAppNameEnable", "true");
                return true;
                //天枢且value为false,则不转化AppName,也不走appIdToName的converter接口
            } else if (isTianShuService && !((EnableTianShuInvoke) annotation).value()) {
                ThreadTruck.put("kdConvertAppIdToAppNameEnable", "false");
                //记录下天枢场景调用集市场景下线的方法
                ThreadTruck.put("tianshuInvokeOutService", "true");
                return false;
            } else if (isTianShuService && ((EnableTianShuInvoke) annotation).value()) {
                //天枢且，value为true，正常走appIdToName的converter接口,走普通逻辑
                ThreadTruck.put("kdConvertAppIdToAppNameEnable", "true");
                return true;
            }
        }
        return false;
    }

    private void build(RequestTemplate requestTemplate) {
        String url = requestTemplate.feignTarget().url();
        //只有包含contextPath的才处理
        if (contextPath == null || !url.contains(contextPath)) {
            return;
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        URI targetUri = URI.create(url);
        // split treats contextPath as a regular expression.
        String[] parts = url.split(contextPath);
        if (parts.length == 2) {
            //suffixOriginalUrl可能不包含path
            String suffixOriginalUrl = parts[1];
            //设置原请求path的请求头
            buildOriginal(requestTemplate, suffixOriginalUrl);
            //将地址变为 scheme://authority/ 加上contextPath
            String target = targetUri.getScheme() + "://" + targetUri.getAuthority() + "/" + contextPath;
            requestTemplate.target(target);
        } else {
            // When contextPath ends the URL (the trailing empty part is dropped) or appears twice,
            // only the template URL goes into the header, and the target stays the same.
            buildOriginal(requestTemplate, "");
        }
    }

    private void buildOriginal(RequestTemplate requestTemplate, String prefixPath) {
        //suffixUri可能是某个path组成，也可能是一个/xx.xx?xxx
        String suffixUri = requestTemplate.url();
        //originalUrl 包含url和path为了在unwrap的时候进行converter和非converter接口的区分
        String OriginalUri = prefixPath + suffixUri;
        // The query string is cut off, e.g. "/app/svc/m?x=1" becomes "/app/svc/m"; a "?" at
        // position 0 keeps the whole string.
        int splitIndex = OriginalUri.indexOf("?");
        setHeaderIfEmpty(requestTemplate, "originalUri", splitIndex > 0 ? OriginalUri.substring(0, splitIndex) : OriginalUri);
    }

    /**
     * True when any codecType header value is a binary serialization type.
     */
    private boolean isJavaobjCodeType(RequestTemplate requestTemplate) {
        Collection<String> collections = requestTemplate.headers().get("codecType");
        if (collections == null || collections.isEmpty()) {
            return false;
        }
        for (String codeType : collections) {
            if (KServiceSerializationFactory.isBinarySerialization(codeType)) {
                return true;
            }
        }
        return false;
    }

    private void setHeaderIfEmpty(RequestTemplate requestTemplate, String key, String value) {
        Collection<String> collections = requestTemplate.headers().get(key);
        if (collections == null || collections.isEmpty()) {
            requestTemplate.header(key, new String[]{value});
        }
    }


    @Override
    public int getOrder() {
        return 0;
    }

}
