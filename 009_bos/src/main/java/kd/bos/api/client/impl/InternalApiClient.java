/*
 * Adapts DefaultApiClient for calls between platform services. It adds the current context's
 * global session id as a cookie and resolves relative URLs against the bos.api.internal.url system
 * property.
 */
package kd.bos.api.client.impl;

import java.util.Locale;

import kd.bos.api.client.ApiRequest;
import kd.bos.api.client.ApiResult;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 请求域内的
 */
public class InternalApiClient extends DefaultApiClient {

    public InternalApiClient() {

    }

    public InternalApiClient(Option option) {
        super(option);
    }

    @Override
    protected ApiRequest wrapRequest(ApiRequest request) {
        request = super.wrapRequest(request);
        RequestContext rc = RequestContext.get();
        if (rc != null) {
            // Added as a cookie, so buildHeader folds it into the Cookie header. It is skipped
            // when RequestContext.get returns null.
            request.addCookie("KERPSESSIONID", rc.getGlobalSessionId());
        }
        return request;

    }

    @Override
    protected ApiResult wrapResult(ApiResult result) {
        return super.wrapResult(result);
    }

    @Override
    protected String completeUrl(String url) {

        // Matching is case-insensitive, so any URL starting with http or https is treated as
        // absolute and sent unchanged.
        if (url.toLowerCase(Locale.ENGLISH).startsWith("http")) {
            return url;
        }

        String key = "bos.api.internal.url";

        String prefix = System.getProperty(key);
        if (prefix == null) {
            // The property is read on every call, so a missing setting fails at request time, not
            // at construction.
            throw new KDException(BosErrorCode.configNotFound, String.format("%s not configured.", key));
        }

        if (prefix.endsWith("/") && url.startsWith("/")) {
            url = prefix + url.substring(1);
        } else if (!prefix.endsWith("/") && !url.startsWith("/")) {
            url = prefix + "/" + url;
        } else {
            url = prefix + url;
        }

        return url;
    }

}
