/*
 * Immutable row of PK temp table settings: label, setting key and value. It has getters only.
 */
package kd.bos.eye.api.pktemptable;

/**
 * One row of the PK temp table settings: its label, setting key and current value.
 */
public class PKTempTableConfigVO {
  private String name;
  private String key;
  /**
   * Typed Object so a row can hold a number, flag or text setting.
   */
  private Object value;

  public PKTempTableConfigVO() {
  }

  public PKTempTableConfigVO(String name, String key, Object value) {
    this.name = name;
    this.key = key;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }
}
