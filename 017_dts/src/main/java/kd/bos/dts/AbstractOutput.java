/*
 * Turns one change record into per-row RowInfo objects and passes them to the subclass's
 * deleteTrans, insertTrans or updateTrans hooks from OutputIUD. trans applies the change once and
 * writes an operation log line with timing. On failure it sends the affected ids to the error log,
 * the status reporter and the retry queue. reTrans instead deletes the rows and, for upserts,
 * re-reads them from the source by primary key and inserts them again. Both methods work from
 * destinationRule, which the constructor also reads to fill region.
 */
package kd.bos.dts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bundle.Resources;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ApplyException;
import kd.bos.dts.init.QueryAndImport;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.oplog.Oplog;
import kd.bos.dts.retry.Retry;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.ColumnInfo;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DeleteDataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.UpsertDataSyncValue;
import kd.bos.orm.query.QFilter;

public abstract class AbstractOutput implements OutputIUD {

    protected DestinationTransRule destinationRule;

    /**
     * Taken from destinationRule once, in the constructor.
     */
    protected String region;

    public AbstractOutput(DestinationTransRule destinationRule) {
        this.destinationRule = destinationRule;
        this.region = destinationRule.getRegion();
    }

    @Override
    public void trans(String type, DataSyncValue value) {
        // Milliseconds between the value's timestamp and the moment this output received it; a
        // value stamped 1000 ms ago gives 1000. It goes into the log message next to the later
        // delay.
        long accpettime = System.currentTimeMillis() - value.getTimestap();
        List<RowInfo> esconsumers = new ArrayList<>();
        // Failure handler for both catch branches. It logs the failed ids under the destination
        // type and region, reports their count against the entity's rule config, then hands the
        // same ids to Retry.send.
        Consumer<ApplyException> logOp = e1 -> {
            // Clears the current thread's interrupted status before the log, report and retry
            // calls below run.
            Thread.interrupted();
            List<Object> ids = e1.getErrorIds();
            String entityNumber = value.getEntityNumber();
            String msg = e1.getMsg() + ",failureIds:" + ids;
            Oplog.get().
            error(destinationRule.getType().getName() +"-" +destinationRule.getRegion(), "type", entityNumber, ids.size(),msg);
            DestinationRuleConfig entityRuleConfig = DestinationRuleConfig.get(entityNumber, destinationRule);
            DtsStatusReporterFactory.get().confInitCountReportError(e1, entityRuleConfig, ids.size(),"type");
            Retry.get().send(destinationRule, entityNumber, ids);
        };

        // Ids of the rows in this change, used only when a failure is not already an
        // ApplyException and must be wrapped with them.
        List<Object> sourceIds = new ArrayList<>();
        try {
            // For a delete, each oid becomes one keyed row with no column data, and each id is
            // added to sourceIds as its row is built.
            if (OperationType.DELETE.getName().equals(type)) {
                DeleteDataSyncValue deleteValue = (DeleteDataSyncValue) value;
                for (Object obj : deleteValue.getOids()) {
                    RowInfo r = new RowInfo();
                    r.setType(type);
                    r.setKey(obj);
                    // Table names are lower-cased, and so are the field names in upsert rows.
                    r.setTable(deleteValue.getTableName().toLowerCase());
                    r.setEntityNumber(value.getEntityNumber());
                    esconsumers.add(r);
                    sourceIds.add(obj);
                }
                deleteTrans(esconsumers);
            } else if (OperationType.INSERT.getName().equals(type)
                    || OperationType.UPDATE.getName().equals(type)) {
                // Row i of getRows pairs with entry i of getEntityOids, so that list needs at
                // least as many entries as there are rows.
                UpsertDataSyncValue upsertValue = (UpsertDataSyncValue) value;
                List<Object[]> datas = upsertValue.getRows();
                for (int i = 0; i < datas.size(); ++i) {
                    RowInfo r = new RowInfo();
                    r.setType(type);
                    r.setTable(upsertValue.getTableName().toLowerCase());
                    r.setEntityNumber(value.getEntityNumber());
                    Object[] columnValues = datas.get(i);
                    for (ColumnInfo columnInfo : upsertValue.getColumnsLs()) {
                        // columnIndex picks the value out of the positional row array and must lie
                        // inside that array's bounds.
                        Object columnValue = columnValues[columnInfo.getColumnIndex()];
                        r.getData().put(columnInfo.getFiledName().toLowerCase(), columnValue);
                    }
                    r.setKey(upsertValue.getEntityOids().get(i));
                    esconsumers.add(r);
                }
                // For upserts, sourceIds is filled only after every row has been built.
                sourceIds.addAll(upsertValue.getEntityOids());
                // Insert and update share the row building; only the hook that is called differs.
                if (OperationType.INSERT.getName().equals(type)) {
                    insertTrans(esconsumers);
                } else {
                    updateTrans(esconsumers);
                }
            }
            // Measured after the hook returns, so it covers accept time plus apply time; accepted
            // at 40 ms and applied 60 ms later gives 100 ms. A type other than delete, insert or
            // update reaches here with no rows and is logged with a count of zero.
            long delay = System.currentTimeMillis() - value.getTimestap();
            Oplog.get().
                record(destinationRule.getType().getName() + "-" + destinationRule.getRegion(), type, value.getEntityNumber(), esconsumers.size(),
                        Resources.get("bos-dts", "AbstractOutput_0", "accpet:{0}ms, 延时:{1} ms,",
                                new Object[]{accpettime, delay}));
        } catch (Exception e) {
            // An ApplyException from a hook carries its own failing ids. Any other exception is
            // wrapped with all ids of this change.
            if(e instanceof ApplyException) {
                logOp.accept((ApplyException)e);
            }else {
                ApplyException ae = new ApplyException(e.getMessage(), sourceIds, e);
                logOp.accept(ae);
            }
        }
    }

    /**
     * Deletes the affected rows first. Unless configOperateType or the value is a delete, it then re-queries them
     * by primary key with the configured fields and inserts them again. Exceptions here are not
     * caught and reach the caller.
     */
    @Override
    public void reTrans(String type, DataSyncValue value,String configOperateType, String entityfields) {

        List<RowInfo> esconsumers = new ArrayList<>();
        // Primary keys to re-query; filled only for insert and update.
        List<Object> oidParams = new ArrayList<>();
        if (OperationType.DELETE.getName().equals(type)) {
            DeleteDataSyncValue deleteValue = (DeleteDataSyncValue) value;
            for (Object obj : deleteValue.getOids()) {
                RowInfo r = new RowInfo();
                r.setType(type);
                r.setKey(obj);
                r.setTable(deleteValue.getTableName().toLowerCase());
                r.setEntityNumber(value.getEntityNumber());
                esconsumers.add(r);
            }

        } else if (OperationType.INSERT.getName().equals(type)
                || OperationType.UPDATE.getName().equals(type)) {
            UpsertDataSyncValue upsertValue = (UpsertDataSyncValue) value;
            //同步数据过来的，不用二次同步
            if(upsertValue.isLocal()) {
                return;
            }
            List<Object[]> datas = upsertValue.getRows();
            for (int i = 0; i < datas.size(); ++i) {
                RowInfo r = new RowInfo();
                // Every row is marked as a delete even when the incoming type is insert or update,
                // so the existing copy is removed before re-import.
                r.setType(OperationType.DELETE.getName());
                r.setTable(upsertValue.getTableName().toLowerCase());
                r.setEntityNumber(value.getEntityNumber());
                Object oids = upsertValue.getEntityOids().get(i);
                r.setKey(oids);
                oidParams.add(oids);
                esconsumers.add(r);
            }
        }
        // Also runs with an empty list, for example for a type other than the three handled.
        deleteTrans(esconsumers);

        // Stops after the delete when the configured operation is a delete or the value is not an
        // upsert with rows to reload.
        if(OperationType.DELETE.getName().equals(configOperateType) || !(value instanceof UpsertDataSyncValue)){
            return;
        }

        UpsertDataSyncValue upsertValue = (UpsertDataSyncValue) value;
        String entityNumber = value.getEntityNumber();
        String mainPkName = upsertValue.getMainPKName();
        // Selects the source rows whose main primary key is one of the oids collected above.
        QFilter filter = new QFilter(mainPkName, "in", oidParams);
        QFilter[] filters = new QFilter[] {filter};
        SyncConfigInfo scinfo = new SyncConfigInfo();
        scinfo.setEntitynumber(entityNumber);
        // entityfields is passed on as the configured field list for the re-read.
        scinfo.setConfiggedEntityfields(entityfields);
        Consumer<List<RowInfo>> consumer = data -> insertTrans(data);
        // Each List<RowInfo> that importData hands to the consumer is inserted through
        // insertTrans; 1000 is passed as its query limit.
        final int queryLimit = 1000;
        QueryAndImport.get().importData(destinationRule, scinfo, queryLimit, consumer, filters);
    }
}
