/*
 * Mutable bean for one parameter of a catalogued method, with its name, type and description,
 * collected in order by DefinedMMethodInfo.addParameter.
 */
package kd.bos.mservice.catalog.view;

public class MParamterInfo {

    private String name;
    private String type;
    private String desc;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
