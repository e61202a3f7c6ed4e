/*
 * Fills the thread's OperationContext for an application. All four public methods go through
 * getOrCreate, which takes the thread's bound instance or a new one. It keeps that instance when
 * it already qualifies; otherwise it overwrites the instance in place and binds it to the thread.
 */
package kd.bos.context;

/**
 * 操作上下文创建器
 */
public class OperationContextCreator
{
    /**
     * 创建操作上下文。
     * @param appId 应用标识
     * @return
     */
    public static OperationContext create( String appId ) {
        OperationContext oc = getOrCreate(appId,appId,true);
        return oc;
    }
    /**
     * 获取或创建应用默认的操作上下文。
     * @param appId 应用标识
     * @return
     */
    public static OperationContext getOrCreateDefault( String appId ) {
        OperationContext oc = getOrCreate(appId,null,false);
        return oc;
    }
    /**
     * 创建mq专用上下文
     * @return
     */
    public static OperationContext getOrCreateForMq() {
        String appId = "mq";
        OperationContext oc = getOrCreate(appId,appId,false);
        return oc;
    }
    /**
     * 创建bos专用上下文
     * @return
     */
    public static OperationContext getOrCreateForBos() {
        String appId = "bos";
        OperationContext oc = getOrCreate(appId,null,false);
        return oc;
    }

    /**
     * 获取或创建操作上下文
     * @param appId 应用标识
     * @param des 过程描述。一般为标识
     * @param isCreate true表示是否创建新过程的上下文，即要校验当前上下文是否为此新建上下文。
     * @return
     */
    private static OperationContext getOrCreate(String appId,String des,boolean isCreate) {
        OperationContext oc = OperationContext.get();
        if( oc == null ){
            oc = new OperationContext();
        }
        if( isCreate) {
            // Create mode reuses the context only when the app id matches, and a null appId throws
            // here. For example, a bound context for "fi" followed by create("gl") is overwritten
            // to "gl".
            if( appId.equals(oc.getAppId()) ){
                return oc;
            }
        }
        else{
            // Default mode keeps any context that already has an app id, even one for another app.
            if( oc.getAppId() != null ) {
                return oc;
            }
        }
        // Overwrites the shared instance with the app id and des; tenantId keeps its old value.
        oc.setAppId(appId);
        oc.setOpKey(des);
        oc.setOpMethod(des);
        oc.setFormId(des);
        oc.setFormName(des);
        OperationContext.set(oc);
        return oc;
    }


}
