/*
 * Bean of the answer's data member. In the Prometheus API, resultType is "vector", "matrix",
 * "scalar" or "string", and result holds the series for vector and matrix.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

import java.util.List;

/**
 * The data of a Prometheus answer.
 */
public class PromData {

    private String resultType;
    private List<PromResult> result;

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public List<PromResult> getResult() {
        return result;
    }

    public void setResult(List<PromResult> result) {
        this.result = result;
    }
}
