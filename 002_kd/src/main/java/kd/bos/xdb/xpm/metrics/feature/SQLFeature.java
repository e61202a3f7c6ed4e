/*
 * Describes one SQL statement for metrics: a node in a tree placed by id, parentId and level, with
 * flags for statement type, sharding, clauses, hints and update behaviour that a separate analysis
 * step fills in. The constructor fixes the identity fields. All other state is changed through
 * setters and starts as false, null or, for the SQL text, empty. toString renders the identity,
 * the SQL and a short list of update-related flags for logging. QueryStatMetrics reads isSharding
 * to decide whether a query's condition counters apply.
 */
package kd.bos.xdb.xpm.metrics.feature;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.xpm.metrics.Metrics;

public class SQLFeature implements Metrics {

    /**
     * Marks a root statement; toString omits parentId when it equals this value.
     */
    public static final int NONE_PARENT_ID = -1;

    /**
     * Sentinel meaning no top clause; any other setTop value, including 0, makes isWithTop true.
     */
    private static final int non_top = -1;

    private final String traceId;

    private final int id;
    private final int parentId;
    private final int level;

    private StatementType statementType;

    private boolean sharding;

    private boolean dialect;


    /**
     * Starts at the sentinel so a new feature reports no top clause until setTop is called.
     */
    private int top = non_top;


    private boolean withWhere;
    private boolean withGroupBy;
    private boolean withHaving;
    private boolean withOrderBy;
    private boolean withJoin;
    private boolean withSubQuery;

    private boolean withUnion;

    private boolean withNoShardingHint;

    private boolean withShardingHint;

    private boolean withActionMetricHint;

    private boolean withPerformanceMetricHint;

    private boolean managerSQL;

    /**
     * Defaults to the empty string so toString can call replaceAll before setSql is ever used;
     * setting null would make toString throw NullPointerException.
     */
    private String sql = "";

    private SelectFeature selectFeature;


    /**
     * These five update flags are read here only by toString, which names each one that is true.
     */
    private boolean withUpdateIndexField;
    private boolean withUpdateShardingField;
    private boolean doUpdateIndexField;
    private boolean doUpdateShardingField;
    private boolean doUpdateShardingFieldMoveData;

    /**
     * Identity fields are final, so a feature cannot be moved in the tree after construction.
     */
    public SQLFeature(int id, int parentId, String traceId, int level) {
        this.id = id;
        this.parentId = parentId;
        this.traceId = traceId;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public int getLevel() {
        return level;
    }

    public String getTraceId() {
        return traceId;
    }

    public StatementType getStatementType() {
        return statementType;
    }

    public void setStatementType(final StatementType statementType) {
        this.statementType = statementType;
    }

    /**
     * IgnoredSQLFeature overrides this to return false whatever setSharding stored.
     */
    public boolean isSharding() {
        return sharding;
    }

    public void setSharding(final boolean sharding) {
        this.sharding = sharding;
    }

    public boolean isDialect() {
        return this.dialect;
    }

    public void setDialect(final boolean dialect) {
        this.dialect = dialect;
    }

    /**
     * Compares against the sentinel rather than keeping a separate flag, so setTop(-1) clears the
     * top clause again.
     */
    public boolean isWithTop() { return this.top != non_top; }

    public int getTop() { return top; }

    public void setTop(final int top) {
        this.top = top;
    }

    public boolean isWithWhere() {
        return withWhere;
    }

    public void setWithWhere(final boolean withWhere) {
        this.withWhere = withWhere;
    }

    public boolean isWithGroupBy() {
        return withGroupBy;
    }

    public void setWithGroupBy(final boolean withGroupBy) {
        this.withGroupBy = withGroupBy;
    }

    public boolean isWithHaving() {
        return withHaving;
    }

    public void setWithHaving(final boolean withHaving) {
        this.withHaving = withHaving;
    }

    public boolean isWithOrderBy() {
        return withOrderBy;
    }

    public void setWithOrderBy(final boolean withOrderBy) {
        this.withOrderBy = withOrderBy;
    }

    public boolean isWithJoin() {
        return withJoin;
    }

    public void setWithJoin(final boolean withJoin) {
        this.withJoin = withJoin;
    }

    public boolean isWithSubQuery() {
        return withSubQuery;
    }

    public void setWithSubQuery(final boolean withSubQuery) {
        this.withSubQuery = withSubQuery;
    }

    public boolean isWithUnion() { return withUnion; }

    public void setWithUnion(final boolean withUnion) {
        this.withUnion = withUnion;
    }

    public boolean isWithNoShardingHint() {
        return withNoShardingHint;
    }

    public void setWithNoShardingHint(final boolean withNoShardingHint) {
        this.withNoShardingHint = withNoShardingHint;
    }

    public boolean isWithShardingHint() {
        return withShardingHint;
    }

    public void setWithShardingHint(final boolean withShardingHint) {
        this.withShardingHint = withShardingHint;
    }

    public boolean isWithActionMetricHint() {
        return withActionMetricHint;
    }

    public void setWithActionMetricHint(final boolean withActionMetricHint) {
        this.withActionMetricHint = withActionMetricHint;
    }

    public boolean isWithPerformanceMetricHint() {
        return withPerformanceMetricHint;
    }

    public void setWithPerformanceMetricHint(final boolean withPerformanceMetricHint) {
        this.withPerformanceMetricHint = withPerformanceMetricHint;
    }

    /**
     * When true, toString lists this flag as "ManagerSQL".
     */
    public void setManagerSQL(boolean managerSQL) {
        this.managerSQL = managerSQL;
    }

    public boolean isManagerSQL() {
        return managerSQL;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public SelectFeature getSelectFeature() {
        return selectFeature;
    }

    public void setSelectFeature(SelectFeature selectFeature) {
        this.selectFeature = selectFeature;
    }

    public boolean isWithUpdateIndexField() {
        return withUpdateIndexField;
    }

    public void setWithUpdateIndexField(boolean withUpdateIndexField) {
        this.withUpdateIndexField = withUpdateIndexField;
    }

    public boolean isWithUpdateShardingField() {
        return withUpdateShardingField;
    }

    public void setWithUpdateShardingField(boolean withUpdateShardingField) {
        this.withUpdateShardingField = withUpdateShardingField;
    }

    public boolean isDoUpdateIndexField() {
        return doUpdateIndexField;
    }

    public void setDoUpdateIndexField(boolean doUpdateIndexField) {
        this.doUpdateIndexField = doUpdateIndexField;
    }

    public boolean isDoUpdateShardingField() {
        return doUpdateShardingField;
    }

    public void setDoUpdateShardingField(boolean doUpdateShardingField) {
        this.doUpdateShardingField = doUpdateShardingField;
    }

    public boolean isDoUpdateShardingFieldMoveData() {
        return doUpdateShardingFieldMoveData;
    }

    public void setDoUpdateShardingFieldMoveData(boolean doUpdateShardingFieldMoveData) {
        this.doUpdateShardingFieldMoveData = doUpdateShardingFieldMoveData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024)
            .append("[SQLFeature]")
            .append(" level=").append(this.level).append(", id=").append(this.id);

        // Example: level 1, id 3, parentId 0 gives "[SQLFeature] level=1, id=3, parentId=0", while
        // a root with parentId -1 stops after the id.
        if (this.parentId != NONE_PARENT_ID)
            sb.append(", parentId=").append(this.parentId);
        // A tab follows each newline so that continuation lines stay indented under the entry:
        // "select a\nfrom t" prints as "sql: select a\n\tfrom t".
        sb.append("\n\t").append("sql: ").append(sql.replaceAll("\n", "\n\t"));

        // Only managerSQL and the five update flags are listed; the clause, hint, dialect, top and
        // sharding flags never appear in this output.
        List<String> features = new ArrayList<>();

        if (managerSQL) features.add("ManagerSQL");

        if (withUpdateIndexField) features.add("withUpdateIndexField");
        if (withUpdateShardingField) features.add("withUpdateShardingField");

        if (doUpdateIndexField) features.add("doUpdateIndexField");
        if (doUpdateShardingField) features.add("doUpdateShardingField");
        if (doUpdateShardingFieldMoveData) features.add("doUpdateShardingFieldMoveData");

        // With no flag set the features line is left out, so a plain statement prints only the
        // header and sql lines.
        if (!features.isEmpty())
            sb.append("\n\t").append("features: ").append(features);

        return sb.toString();
    }

}
