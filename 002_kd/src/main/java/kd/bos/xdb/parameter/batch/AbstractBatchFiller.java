/*
 * Declares the two ways a batch filler takes rows: one parameter array per call, or a list of
 * them.
 */
package kd.bos.xdb.parameter.batch;

import java.sql.SQLException;
import java.util.List;

/**
 * 批量填充器
 */
public interface AbstractBatchFiller {

    void fill(Object[] params) throws SQLException;

    void fill(List<Object[]> paramsList) throws SQLException;
}
