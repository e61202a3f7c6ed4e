/*
 * Carries six strings about the running operation (app, operation key, method, form id, form name,
 * tenant) and binds one instance per thread through a static ThreadLocal. Code publishes a context
 * with set, reads it on the same thread with get, and ends with remove so a pooled thread does not
 * carry it into later work. The bound instance is shared by reference, so setter calls change what
 * later get calls on that thread see.
 */
package kd.bos.context;

/**
 * 操作上下文。线程级。类似于TLS
 */
public class OperationContext
{
    public static final String KEY_appId = "appId";
    public static final String KEY_opKey = "opKey";
    public static final String KEY_opMethod = "opMethod";
    public static final String KEY_formId = "formId";
    public static final String KEY_formName = "formName";
    public static final String KEY_tenantId = "tenantId";

    /**
     * 操作上下文所属的应用标识。
     */
    private String appId;
    /**
     * 操作入口标识。<br>
     * 动态表单操作入口为formId + opKey, <br>
     * 页面操作入口为formId + opKey + pageKey, <br>
     * API入口为api名称
     */
    private String opKey;
    /**
     * 操作方法，如：实体、实体操作、页面操作事件类型、API暴露方法
     */
    private String opMethod;
    /**
     * 表单标识
     */
    private String formId;
    /**
     * 表单名称
     */
    private String formName;
    /**
     * 租户标识
     */
    private String tenantId;

    /**
     * One slot per thread; get returns null on a thread where set was never called, or after
     * remove.
     */
    private static ThreadLocal<OperationContext> tl = new ThreadLocal<>();

    public static void set( OperationContext context ) {
        tl.set(context);
    }

    public static OperationContext get() {
        return tl.get();
    }

    public static void remove() {
        tl.remove();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId( String appId ) {
        this.appId = appId;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey( String opKey ) {
        this.opKey = opKey;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod( String opMethod ) {
        this.opMethod = opMethod;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId( String formId ) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName( String formName ) {
        this.formName = formName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId( String tenantId ) {
        this.tenantId = tenantId;
    }

    public OperationContext copy() {
        // Copies all six values into a new instance that is bound to no thread until passed to
        // set; later setter calls on either object leave the other unchanged.
        OperationContext copy = new OperationContext();
        copy.appId = this.appId;
        copy.formId = this.formId;
        copy.formName = this.formName;
        copy.opKey = this.opKey;
        copy.opMethod = this.opMethod;
        copy.tenantId = this.tenantId;
        return copy;
    }

}
