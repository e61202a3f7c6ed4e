/*
 * Stands for an operation that has no evaluator: construction succeeds, but every evaluation
 * throws an AlgoException naming the operation.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.Expr;

public class NotSupportCalc extends Calc {
    
    private String name;
    public NotSupportCalc(Expr expr,String name) {
        super(expr);
        this.name = name;
    }

    @Override
    public Object executeImpl(RowFeature row1, RowFeature row2) {
        throw new AlgoException("Not support calc for " + name);
    }

}
