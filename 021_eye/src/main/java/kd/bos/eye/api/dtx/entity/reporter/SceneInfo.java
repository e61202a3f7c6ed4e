/*
 * Holds a scene's id, code and name as plain mutable fields, with value equality so scenes can be
 * compared, kept in sets or used as map keys.
 */
package kd.bos.eye.api.dtx.entity.reporter;

import java.util.Objects;

/**
 * A transaction scene (t_cbs_dtx_tx_scenes); equal when id, code and name are.
 */
public class SceneInfo {
    private String id;
    private String code;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Objects.equals compares all three fields, so two scenes with null in the same field are
     * equal; hashCode uses the same fields, so changing one after a scene goes into a hash set or
     * map loses it there.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SceneInfo)) {
            return false;
        }
        SceneInfo that = (SceneInfo) o;
        return Objects.equals(id, that.id) && Objects.equals(code, that.code) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, code, name);
    }
}
