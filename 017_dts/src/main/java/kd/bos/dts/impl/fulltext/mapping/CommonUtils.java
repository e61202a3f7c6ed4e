package kd.bos.dts.impl.fulltext.mapping;

public class CommonUtils {

  /**
   * 根据实体名，主键组合出ES上的id
   * 
   * @param entityName
   * @param pkId
   * @return
   */
  public static String getIdByEntityNamePkId(String entityName,Object pkId) {
    // There is no separator between the parts: entity "bd_x" with key 12 gives "bd_x12".
    return entityName + String.valueOf(pkId);
  }

  /**
   * 多语言 属性名称
   * 
   * @param propertyName
   * @param lang
   * @return
   */
  public static String getLangPN(String propertyName, String lang) {
    String result = "";
    // A null lang leaves the name bare; ("name", "zh_CN") gives "name_zh_cn".
    if (lang == null) {
      result = propertyName;
    } else {
      result = propertyName + "_" + lang.toLowerCase();
    }
    return result;
  }

  /**
   * 获取拼音属性别名
   * 
   * @param propertyName
   * @return
   */
  public static String getPinyinPN(String propertyName) {
    return propertyName + "_py";
  }

  /**
   * 返回带类型的属性名
   * 
   * @param propertyName
   * @param type
   * @return
   */
  public static String getTypePN(String propertyName, String type) {
    return propertyName + "_" + type;
  }

  /**
   * 多语言子表名称
   */
  public static String getRealTableForMultTable(String tableName) {
    if (tableName == null) {
      return null;
    }
    // Drops a trailing "_l", so "t_a_l" becomes "t_a"; a null name gives null.
    return tableName.endsWith("_l") ? tableName.substring(0, tableName.length() - 2) : tableName;
  }
}
