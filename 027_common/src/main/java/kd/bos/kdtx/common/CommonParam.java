/*
 * Serializable key-value parameter bag over one HashMap; typed getters parse the string form of
 * the stored value.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;
import java.util.Map;

public class CommonParam implements Param {

  private static final long serialVersionUID = -8995502581900686681L;

  private HashMap fieldMap = new HashMap();

  public CommonParam() {}

  public void put(Object filed, Object value) {
    fieldMap.put(filed, value);
  }

  public Object get(Object field) {
    return fieldMap.get(field);
  }

  public String getString(Object field) {
    // A missing key yields the text "null", so getLong and getInt then throw
    // NumberFormatException.
    return String.valueOf(get(field));
  }

  public long getLong(Object field) {
    return Long.parseLong(getString(field));
  }

  public int getInt(Object field) {
    return Integer.parseInt(getString(field));
  }

  public void putAll(Map map) {
    fieldMap.putAll(map);
  }

  public Map getAll() {
    // Returns the backing map itself, so edits made through it change this parameter.
    return fieldMap;
  }

  public static CommonParam valueOf(Map map) {
    CommonParam param = new CommonParam();
    param.putAll(map);
    return param;
  }
}
