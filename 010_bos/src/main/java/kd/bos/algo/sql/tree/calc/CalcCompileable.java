/*
 * Contract for nodes that turn themselves into a Calc, given a CompileContext.
 */
package kd.bos.algo.sql.tree.calc;

/**
 * A node that compiles to an executable Calc.
 */
public interface CalcCompileable {

    Calc compile(CompileContext context);
}
