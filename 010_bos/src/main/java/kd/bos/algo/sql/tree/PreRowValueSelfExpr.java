/*
 * Leaf variant of the previous-row lookup that carries a field index instead of a child. The index
 * must be set through setFieldIndex before compile, which turns it into a RightColumnCalc. The
 * node has type Any and renders "PreRowValue()".
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.RightColumnCalc;

/**
 * 用于表示不同行间的相关性，获取先行值。
 *
 */
public class PreRowValueSelfExpr extends LeafExpr {

    public final static String KEY = "$PreRowValue$";

    /**
     * The index defaults to 0 until setFieldIndex is called, so compiling first reads column 0.
     */
    private int fieldIndex;
    
    public PreRowValueSelfExpr() {
        super(Optional.empty());
    }

    @Override
    public DataType createDataType() {
        return AnyType.instance;
    }

    @Override
    public String sql() {
        return "PreRowValue()";
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        // Visitors are not called for this node; accept returns null.
        return null;
    }

    public void setFieldName(String field) {
    }

    @Override
    public Calc compile(CompileContext context) {
    	// The index is read at compile time, so a later setFieldIndex call does not change a Calc
    	// that has already been built.
    	return new RightColumnCalc(this, fieldIndex);
    }

	public void setFieldIndex(int fieldIndex) {
		this.fieldIndex = fieldIndex;
	}
}
