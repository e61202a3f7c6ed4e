/*
 * Builds an external-call context and binds it to the current thread. Creating one fills three
 * thread slots: the BaseContext slot through the constructor, this class's own slot, and the
 * KdExternalRequestContext slot through the request context it creates. The auth context is
 * optional and comes from AuthServiceFactory.
 */
package kd.bos.mservice.context;

import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.intercept.AuthServiceFactory;

public class KdExternalContext extends BaseContext {
    private static final long serialVersionUID = 7648165338206818236L;

    /**
     * A separate slot from BaseContext's. It lets get() return this subtype without a cast.
     */
    private static final ThreadLocal<KdExternalContext> current = new ThreadLocal<KdExternalContext>();
    private KdExternalRequestContext externalRequestContext;
    private AuthContext authContext;
    
	/**
	 * Every instance registers itself as the thread's BaseContext, even when create(false) skips
	 * this class's own slot.
	 */
	private KdExternalContext() {
		BaseContext.set(this);
	}
	
	private static KdExternalContext create(boolean setCurrent){
		KdExternalContext context = new KdExternalContext();
		if (setCurrent){
			KdExternalContext.set(context);
		}
		return context;
	}
	
	public static KdExternalContext create(String tenantId, String accountId, String userId) {
		// Defaults to also creating an auth context.
		return create(tenantId, accountId, userId, true);
	}
	
	public static KdExternalContext create(String tenantId, String accountId, String userId, boolean isCreateAuthContext) {
		KdExternalContext kdExternalContext = create(true);
		KdExternalRequestContext requestContext = KdExternalRequestContext.create(tenantId, accountId, userId);
		kdExternalContext.setExternalRequestContext(requestContext);
		if (isCreateAuthContext){
			kdExternalContext.setAuthContext(AuthServiceFactory.createAuthContext(tenantId, accountId, userId));
		}
		return kdExternalContext;
	}

	public KdExternalRequestContext getExternalRequestContext() {
		return externalRequestContext;
	}

	public void setExternalRequestContext(KdExternalRequestContext externalRequestContext) {
		this.externalRequestContext = externalRequestContext;
	}

	public static KdExternalContext get() {
		return current.get();
	}

	public static void set(KdExternalContext rc) {
		// Both slots are set, so BaseContext.get() and KdExternalContext.get() return the same
		// object on this thread.
		BaseContext.set(rc);
		KdExternalContext.current.set(rc);
	}

	public AuthContext getAuthContext() {
		return authContext;
	}

	public void setAuthContext(AuthContext authContext) {
		this.authContext = authContext;
	}

	public static void remove() {
		// Clears the BaseContext slot and this class's slot. It does not touch the
		// KdExternalRequestContext slot set during create.
		BaseContext.remove();
		KdExternalContext.current.remove();
	}
}
