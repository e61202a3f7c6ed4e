/*
 * Collects parent key values from the rows passed to gen. consumDatas then runs one SELECT against
 * an entry table, with an IN clause over those keys, and turns each result row into an
 * INSERT-typed RowInfo handed to a consumer in batches. createRowGenerators sorts an entry's
 * simple properties by table group: ungrouped fields go to the main entry table, and grouped
 * fields go to a table named with "_" plus the group. Callers must feed all keys through gen
 * before consumDatas, and clear empties the collected keys.
 */
package kd.bos.dts.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.OperationType;

/**
 *分录
 */
public class QueryGenRowEntry extends AbstractRowGenerator {

    private static final long serialVersionUID = -877169369539104666L;

    /**
     * Parent key values gathered by gen, in arrival order; this order is also the bind order of
     * the IN placeholders. They are kept until clear is called.
     */
    private List<Object> pkList=new ArrayList<>();
    private String tableName;
    private PKWrapper parentPk;
    private ISimpleProperty selfPk;
    private String routeKey;
    /**
     * Columns to select; consumDatas appends the key aliases to this same list object, so the list
     * passed in is changed in place.
     */
    private List<String> entryFileds=new ArrayList<>();

    /**
     * Builds one generator per table holding the entry's columns. For an entry aliased "T_X_ENTRY"
     * with fields in group "a", it returns generators for "t_x_entry_a" and then "t_x_entry".
     * Grouped generators come first, and the main-table generator is always last.
     */
    public static List<QueryGenRowEntry> createRowGenerators(DynamicCollectionProperty entry,ISimpleProperty pk){
        List<QueryGenRowEntry> rowGenerators=new ArrayList<>();

        String tableName=entry.getItemType().getAlias().toLowerCase();
        Map<String,List<String>> splitTableEntryFileds=new HashMap<>();
        List<String> entryFileds=new ArrayList<>();
        entry.getItemType().getProperties().forEach(p->{
            String alias=p.getAlias();
            // Nested collections and properties with a null or empty alias are not columns of this
            // table, so they are skipped.
            if(!(p instanceof DynamicCollectionProperty)&&alias!=null&&alias.length()>0) {
                String tableGroup = p.getTableGroup();
                if(tableGroup==null){
                    try {
                        // The multi-language text class is looked up by name, and ungrouped
                        // properties of that kind are not added to the main-table columns. If the
                        // class cannot be loaded, the KDException below stops generation.
                        if (Class.forName("kd.bos.entity.property.MuliLangTextProp").isAssignableFrom(p.getClass())) {
                            tableGroup = null;
                        }else {
                            entryFileds.add(p.getAlias());
                        }
                    }catch (Exception e){
                        throw new KDException(e, DtsErrorCode.dtserror,"MuliLangTextProp not found");
                    }
                }else {
                    splitTableEntryFileds.computeIfAbsent(tableGroup,g->new ArrayList<>()).add(p.getAlias());
                }
            }
        });
        // The main-table generator is built here but added after the grouped ones.
        QueryGenRowEntry rowEntryGen=new QueryGenRowEntry(entry,pk,tableName,entryFileds);
        splitTableEntryFileds.forEach((splitTable_suff,v)->{
            rowGenerators.add(new QueryGenRowEntry(entry,pk,tableName+"_"+splitTable_suff,v));
        });
        rowGenerators.add(rowEntryGen);
        return rowGenerators;
    }

    public QueryGenRowEntry(DynamicCollectionProperty entry, ISimpleProperty pk, String tableName, List<String> entryFileds){
        this.parentPk =new PKWrapper(pk);
        this.selfPk =entry.getItemType().getPrimaryKey();
        this.routeKey =entry.getItemType().getDBRouteKey();
        this.tableName =tableName;
        this.entryFileds =entryFileds;
    }

    @Override
    public String getName() {
        return "QueryGenRowEntry";
    }

    @Override
    public void gen(Row r,String[] fieldNames) {
        // Only the parent key value, read by the wrapper's name, is kept; fieldNames is not used.
        pkList.add(r.get(parentPk.getName()));}

    @Override
    public void consumDatas(Consumer<List<RowInfo>> consumer) {

        StringBuilder sb=new StringBuilder("select ");

        String pkAlias= parentPk.getAlias();
        String selfPkAlias= selfPk.getAlias();
        // Both key columns are selected so that setKey and the data map can read them. The
        // contains checks stop duplicates when consumDatas runs more than once.
        if(!entryFileds.contains(pkAlias)) {
            entryFileds.add(pkAlias);
        }
        if(!entryFileds.contains(selfPkAlias)) {
            entryFileds.add(selfPkAlias);
        }
        sb.append(entryFileds.stream().collect(Collectors.joining(",")));
        sb.append(" from ")
                .append(tableName)
                .append(" where ")
                .append(parentPk.getAlias())
                .append(" in (");
        // Adds one placeholder per collected key. For example, 3 keys give "?,?,?,", and the
        // trailing comma is then removed to leave "in (?,?,?)".
        for(int i=pkList.size()-1; i>=0; --i) {
            sb.append("?,");
        }
        sb.deleteCharAt(sb.length()-1);

        sb.append(")");
        try(DataSet ds=DB.queryDataSet("QueryGenRowEntry_" + tableName, DBRoute.of(routeKey), sb.toString(), pkList.toArray())){
            // Ten times the configured batch size. A flush happens only once the list exceeds
            // this, so with a size of 100 each full batch holds 1001 rows.
            int batchSize=getBatchSize()*10;
            List<RowInfo> consumrDatas=new ArrayList<>(4);
            while(ds.hasNext()) {
                Row r=ds.next();
                RowInfo ri=new RowInfo();
                ri.setType(OperationType.INSERT.getName());
                ri.setTable(tableName);
                // The RowInfo key is the parent key value, not the entry's own key. Data keys are
                // lowercased column names.
                ri.setKey(r.get(pkAlias));
                entryFileds.forEach(fieldName-> ri.getData().put(fieldName.toLowerCase(), r.get(fieldName)));
                consumrDatas.add(ri);
                if(consumrDatas.size()>batchSize) {
                    // The same list is cleared after each accept call, so a consumer that keeps
                    // the reference sees it emptied.
                    consumer.accept(consumrDatas);
                    consumrDatas.clear();
                }
            }
            // Rows left over after the last full batch are sent here.
            if(!consumrDatas.isEmpty()) {
                consumer.accept(consumrDatas);
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        pkList.clear();
    }
}
