/*
 * Immutable description of the right-hand side of one SET item: its expression text, the kind of
 * bound value, and that value. The three factories fix the shape. NONE has a null param and count
 * zero, SINGLE holds one object with count one, and MULTI holds an array with count equal to its
 * length.
 */
package kd.bos.xdb.sharding.sql.dml.update;

/**
 * Update item value
 */
public final class UpdateItemValue
{
  enum ValueType
  {
    /**
     * UpdateItemRefVisitor chooses NONE for no placeholders, SINGLE for one, and MULTI for two or
     * more.
     */
    NONE, SINGLE, MULTI;
  }

  public static UpdateItemValue noneUpdateValue(String expr)
  {
    return new UpdateItemValue(ValueType.NONE, expr, null, 0, false);
  }

  public static UpdateItemValue singleUpdateValue(String expr, Object param, boolean onlyVarRef)
  {
    return new UpdateItemValue(ValueType.SINGLE, expr, param, 1, onlyVarRef);
  }

  public static UpdateItemValue multiUpdateValue(String expr, Object[] param)
  {
    // The array is stored as passed, without a copy, and a null array throws NullPointerException
    // when its length is read.
    return new UpdateItemValue(ValueType.MULTI, expr, param, param.length, false);
  }

  private final ValueType valueType;
  // 字符串表达式
  private final String expr;
  // NONE模式为null， SINGLE模式为对象值， MULTI模式为对象值数组
  private final Object param;
  /**
   * Set by the factory from the shape of param rather than supplied by the caller.
   */
  private final int varRefCount;
  /**
   * Only the SINGLE factory can set this to true.
   */
  private final boolean onlyVarRef;

  private UpdateItemValue(ValueType valueType, String expr, Object param, int varRefCount, boolean onlyVarRef)
  {
    this.valueType = valueType;
    this.expr = expr;
    this.param = param;
    this.varRefCount = varRefCount;
    this.onlyVarRef = onlyVarRef;
  }

  /**
   * value type
   * @return
   */
  public ValueType getValueType()
  {
    return valueType;
  }

  /**
   * string expr
   * @return
   */
  public String getExpr()
  {
    return expr;
  }

  /**
   * update parameter
   * @return
   */
  public Object getParam()
  {
    return param;
  }

  /**
   * variable expr count
   * @return
   */
  public int getVarRefCount()
  {
    return varRefCount;
  }

  /**
   * Is only one var ref expr
   * 
   * @return
   */
  public boolean isOnlyVarRef()
  {
    return onlyVarRef;
  }
}
