/*
 * Adds no state to the xdb RequestContextInfo. get copies the tenant and account of the xdb
 * instance into a new object of this type, so each call gives a fresh instance.
 */
package kd.bos.db;

/**
 * The tenant and account of the current RequestContext; all behaviour is the xdb class's, this
 * name only keeps the db callers' type.
 */
public class RequestContextInfo extends kd.bos.xdb.eventbus.RequestContextInfo {

	private static final long serialVersionUID = -1936403371420498815L;

	public RequestContextInfo(String tenantId, String accountId) {
		super(tenantId, accountId);
	}

	public static RequestContextInfo get() {
		kd.bos.xdb.eventbus.RequestContextInfo rci = kd.bos.xdb.eventbus.RequestContextInfo.get();
		return new RequestContextInfo(rci.getTenantId(), rci.getAccountId());
	}
}
