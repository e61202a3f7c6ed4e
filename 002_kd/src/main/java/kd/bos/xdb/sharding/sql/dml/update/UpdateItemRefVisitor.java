/*
 * Collects the values bound to the placeholders of one SET-item expression by walking its Druid
 * syntax tree. Placeholders take values from the update parameter array in visit order.
 * refExprCount keeps its position across calls, so item values must be visited in statement order.
 * SelfSetParameter values are unwrapped to their inner value.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.ext.SelfSetParameter;

final class UpdateItemRefVisitor extends SQLASTVisitorAdapter
{
  private int refExprCount = 0;
  private List<Object> params = new ArrayList<>();
  private final Object[] updatePatameters;

  public UpdateItemRefVisitor(Object[] updatePatameters)
  {
    this.updatePatameters = updatePatameters;
  }

  @Override
  public boolean visit(SQLVariantRefExpr x)
  {
    // If the expression has more placeholders than parameters remain, this throws
    // ArrayIndexOutOfBoundsException.
    Object value = updatePatameters[refExprCount++];
    if (value instanceof SelfSetParameter)
    {
      value = ((SelfSetParameter) value).getValue();
    }
    params.add(value);
    return true;
  }

  public UpdateItemValue visitUpdateItemValue(SQLExpr itemValue)
  {
    // Only the per-item list is reset, not the parameter position. For "a = ?, b = ? + ?", b's
    // item takes parameters 1 and 2 and becomes MULTI.
    params.clear();
    itemValue.accept(this);
    if (params.isEmpty())
    {
      return UpdateItemValue.noneUpdateValue(String.valueOf(itemValue));
    }
    else if (params.size() == 1)
    {
      // onlyVarRef is true only when the whole expression is a single placeholder, not an
      // expression that contains one.
      return UpdateItemValue.singleUpdateValue(String.valueOf(itemValue), params.get(0),
          itemValue instanceof SQLVariantRefExpr);
    }
    else
    {
      return UpdateItemValue.multiUpdateValue(String.valueOf(itemValue), params.toArray());
    }
  }
}
