/*
 * Packs the caller's RequestContext, KdtxRequestContext and an auth context into one serializable
 * object bound to the current thread. create builds the object, makes it current, copies both
 * contexts from the thread and, when a request context exists, derives an AuthContext from its
 * tenant, account and user ids. get reads the thread-local value; remove clears both it and
 * BaseContext.
 */
package kd.bos.mservice.common.rpc.param;

import java.io.Serializable;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.intercept.AuthServiceFactory;
import kd.bos.mservice.context.BaseContext;

public class KdFeignContext extends BaseContext implements Serializable {
    private static final long serialVersionUID = 9020002226982399901L;
    private static final ThreadLocal<KdFeignContext> current = new ThreadLocal<>();
    private RequestContext requestContext;
    private KdtxRequestContext kdtxRequestContext;
    private AuthContext authContext;

    /**
     * Each construction also registers the object with BaseContext, even before set binds it to
     * this class's thread-local.
     */
    private KdFeignContext() {
        BaseContext.set(this);
    }

    public static KdFeignContext create() {
        KdFeignContext feignContext = createCurrent(true);
        RequestContext currentRequestContext = RequestContext.get();
        feignContext.setRequestContext(currentRequestContext);
        feignContext.setKdtxRequestContext(KdtxRequestContext.get());
        // Without a request context no AuthContext is created, so getAuthContext returns null.
        if (currentRequestContext != null) {
            feignContext.setAuthContext(AuthServiceFactory.createAuthContext(
                    currentRequestContext.getTenantId(),
                    currentRequestContext.getAccountId(),
                    currentRequestContext.getUserId()
            ));
        }
        return feignContext;
    }

    private static KdFeignContext createCurrent(boolean setCurrent) {
        KdFeignContext context = new KdFeignContext();
        if (setCurrent) {
            set(context);
        }
        return context;
    }

    public static KdFeignContext get() {
        return current.get();
    }

    /**
     * Updates BaseContext and this class's thread-local together, so both report the same context.
     */
    public static void set(KdFeignContext rc) {
        BaseContext.set(rc);
        current.set(rc);
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public KdtxRequestContext getKdtxRequestContext() {
        return kdtxRequestContext;
    }

    public void setKdtxRequestContext(KdtxRequestContext kdtxRequestContext) {
        this.kdtxRequestContext = kdtxRequestContext;
    }

    public AuthContext getAuthContext() {
        return authContext;
    }

    public void setAuthContext(AuthContext authContext) {
        this.authContext = authContext;
    }

    /**
     * Call this when the thread's work ends; otherwise a pooled thread keeps the previous context.
     */
    public static void remove() {
        BaseContext.remove();
        current.remove();
    }
}
