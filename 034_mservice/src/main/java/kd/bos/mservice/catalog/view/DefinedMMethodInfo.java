/*
 * Mutable view bean for one catalogued service method, filled through setters and addParameter and
 * read back through getters.
 */
package kd.bos.mservice.catalog.view;

import java.util.ArrayList;
import java.util.List;

public class DefinedMMethodInfo {

    private String methodName;
    private String returnType;
    private String paramModel;
    private String returnValModel;
    private String desc;
    /**
     * Starts empty, never null, so addParameter needs no check; the order of addParameter calls is
     * the parameter order.
     */
    private List<MParamterInfo> parameters = new ArrayList<>(2);

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public String getParamModel() {
        return paramModel;
    }

    public void setParamModel(String paramModel) {
        this.paramModel = paramModel;
    }

    public String getReturnValModel() {
        return returnValModel;
    }

    public void setReturnValModel(String returnValModel) {
        this.returnValModel = returnValModel;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Returns the live list, not a copy, so changing it changes this bean.
     */
    public List<MParamterInfo> getParameters() {
        return parameters;
    }

    /**
     * Duplicates are not checked: adding the same parameter twice lists it twice.
     */
    public void addParameter(MParamterInfo parameter) {
        parameters.add(parameter);
    }
}
