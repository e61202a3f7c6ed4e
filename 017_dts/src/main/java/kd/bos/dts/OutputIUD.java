/*
 * Output that also applies delete, insert and update row batches and DDL statements.
 */
package kd.bos.dts;

import java.util.List;

public interface OutputIUD extends Output {

    void deleteTrans(List<RowInfo> rowInfos);

    void insertTrans(List<RowInfo> rowInfos);

    void updateTrans(List<RowInfo> rowInfos);

    void ddlTrans(String sql);
}
