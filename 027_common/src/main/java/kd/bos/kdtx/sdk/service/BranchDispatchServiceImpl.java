/*
 * Each of the three calls takes the first parameter as the branch's BranchInvokerParam, rebuilds
 * the branch parameter from it and invokes the matching TCC method name through one
 * DispatchServiceImpl. commit also rebuilds the try's stored result and passes it as a second
 * argument.
 */
package kd.bos.kdtx.sdk.service;

import kd.bos.kdtx.common.constant.TCCMethod;
import kd.bos.kdtx.common.dto.BranchInvokerParam;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.service.DispatchServiceImpl;
import kd.bos.util.StringUtils;

/**
 * A branch's prepare, commit and rollback on the branch's node: the TCC method (doTry, doConfirm
 * with the try's result, doCancel) of the service that the app's service factory gives for the
 * branch's resource. BranchInvoker passes the factory, the resource and the BranchInvokerParam.
 */
public class BranchDispatchServiceImpl implements DtxBranchDispatchService {

    private final DispatchServiceImpl dispatcher = new DispatchServiceImpl();

    @Override
    public void prepare(String factory, String resource, Object... parameters) throws Exception {
        // Only the first parameter is used; anything else there fails with ClassCastException.
        BranchInvokerParam param = (BranchInvokerParam) parameters[0];
        dispatcher.invoke(factory, resource, TCCMethod.TRY.getName(), param(param));
    }

    @Override
    public Object commit(String factory, String resource, Object... parameters) throws Exception {
        BranchInvokerParam param = (BranchInvokerParam) parameters[0];
        // The try's result is kept serialized; with none stored, confirm gets null as its second
        // argument.
        Object lastReturn = param.getLastReturn() == null ? null : JsonUtils.deSerialization(param.getLastReturn());
        return dispatcher.invoke(factory, resource, TCCMethod.CONFIRM.getName(), param(param), lastReturn);
    }

    @Override
    public void rollback(String factory, String resource, Object... parameters) throws Exception {
        BranchInvokerParam param = (BranchInvokerParam) parameters[0];
        dispatcher.invoke(factory, resource, TCCMethod.CANCEL.getName(), param(param));
    }

    /**
     * The branch's parameter: its serialized bytes, else its JSON text read as its type.
     */
    private static Object param(BranchInvokerParam param) throws ClassNotFoundException {
        // Serialized bytes win over the JSON text when both are present.
        if (param.getParasBytes() != null) {
            return JsonUtils.deSerialization(param.getParasBytes());
        }
        if (StringUtils.isEmpty(param.getParamStr()) || StringUtils.isEmpty(param.getParamType())) {
            // Without a type the text goes as a plain String; paramStr "{\"a\":1}" with an empty
            // type reaches the method unparsed, and a null text stays null.
            return param.getParamStr();
        }
        // The type is loaded on this node, so a class missing from its classpath throws
        // ClassNotFoundException.
        return JsonUtils.parseJson(param.getParamStr(), Class.forName(param.getParamType()));
    }
}
