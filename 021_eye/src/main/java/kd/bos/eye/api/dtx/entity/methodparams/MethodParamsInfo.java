/*
 * Plain holder for one entry keyed by xid and branchId, with a resource name and a size. Nothing
 * is checked here, so the strings read null and size reads 0 until set.
 */
package kd.bos.eye.api.dtx.entity.methodparams;

public class MethodParamsInfo {
    private String xid;
    private String branchId;
    private String resource;
    private int size;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

}
