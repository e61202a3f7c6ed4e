/*
 * Serializable bean holding one scene row's id, code, name, app, alarm phone, remark and business
 * type, all as strings, with plain getters and setters and no checks.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * A transaction scene, one row of t_cbs_dtx_tx_scenes.
 */
public class TxSceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Unlike Scene, equals is not overridden here, so two instances with the same code are
     * distinct in sets and maps.
     */
    private String id;
    private String code;
    private String name;
    private String app;
    private String phone;
    private String remark;
    private String businessType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getApp() { return app; }
    public void setApp(String app) { this.app = app; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getBusinessType() { return businessType; }
    public void setBusinessType(String businessType) { this.businessType = businessType; }
}
