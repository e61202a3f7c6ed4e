/*
 * Abstract base for an aggregate that receives values one at a time through add. It then reports
 * one final value from getResult, typed by the result type given at construction.
 */
package kd.bos.algo;

/**
 * 单值分组函数
 */
public abstract class AggFunction {

    private String funName;

    private DataType resultDataType;

    public AggFunction(String funName, DataType resultDataType) {
        super();
        this.funName = funName;
        this.resultDataType = resultDataType;
    }

    public String getFunName() {
        return funName;
    }

    public DataType getResultDataType() {
        return resultDataType;
    }

    public abstract void add(Object o);

    public abstract Object getResult();
}
