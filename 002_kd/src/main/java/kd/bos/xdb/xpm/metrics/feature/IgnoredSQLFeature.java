/*
 * Shared placeholder feature with id 0, no parent, trace id "IGNORED" and level 0, whose
 * metric-hint and sharding checks always report false.
 */
package kd.bos.xdb.xpm.metrics.feature;

public final class IgnoredSQLFeature extends SQLFeature {

    public static final IgnoredSQLFeature INSTANCE = new IgnoredSQLFeature();

    private IgnoredSQLFeature() {
        super(0, NONE_PARENT_ID, "IGNORED", 0);
    }

    @Override
    public boolean isWithActionMetricHint() {
        return false;
    }

    @Override
    public boolean isWithPerformanceMetricHint() {
        return false;
    }

    @Override
    public boolean isSharding() {
        // setSharding still changes the inherited field, but this override ignores it, so
        // QueryStatMetrics never counts this feature as sharded.
        return false;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
