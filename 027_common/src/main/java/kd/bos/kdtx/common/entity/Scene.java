/*
 * Mutable bean whose equals and hashCode use only code, so sets and map keys treat scenes with the
 * same code as one whatever their name or phone; two scenes with null code are equal.
 */
package kd.bos.kdtx.common.entity;

import java.util.Objects;

/**
 * A scene's code, name and alarm phone; equal by code.
 */
public class Scene {

    private String code;
    private String name;
    private String phone;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    @Override
    public boolean equals(Object o) {
        // Changing code of a scene already in a HashSet moves its hash, so the set no longer finds
        // it.
        return o instanceof Scene && Objects.equals(code, ((Scene) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }
}
