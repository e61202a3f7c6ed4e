/*
 * Provides a secondary sharding strategy that resolves the same physical tables as a main strategy
 * but from other fields. The constructor copies the main strategy's config, naming this object as
 * its strategy and these fields as sharding fields. It reuses the main strategy's index-pk store
 * and forwards table listing to the main strategy. Eq caching, nested spare strategies and
 * data-move events are switched off.
 */
package kd.bos.xdb.sharding.strategy.spare;

import java.util.Collections;
import java.util.List;

import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

/**
 * 表的备用分片策略。设计为适配多种分表策略。
 *
 * <p>
 * 本策略仅供内部使用。
 */
public abstract class SpareStrategy extends AbstractShardingStrategy {

    // 主分片策略
    protected final AbstractShardingStrategy mainStrategy;
    // 当前分片策略使用的分片字段
    private final String[] shardingFields;

    /**
     * 备用分片策略仅供内部使用，所以需要指定主分片策略。以及当前备用分片策略的数据从哪些字段过滤
     *
     * @param shardingFields 用于分片的字段
     * @param mainStrategy   主分片策略
     */
    public SpareStrategy(String[] shardingFields, AbstractShardingStrategy mainStrategy) {
        // Both fields are assigned first because copyMainConfig, called as the argument of
        // initConfig, reads them.
        this.shardingFields = shardingFields;
        this.mainStrategy = mainStrategy;
        setIndexPK(mainStrategy.isIndexPK());
        initConfig(copyMainConfig());
    }

    @Override
    protected void initConfigAssignIndexPKStore() {
        // 共用主分片策略的索引主键存储
        indexPKStore = this.mainStrategy.getIndexPKStore();
        // The cache is sized for this config's table, which copyMainConfig takes from the main
        // config.
        indexPKStore.initCacheSize(config.getTable());
    }

    private ShardingConfig copyMainConfig() {
        ShardingConfig oldConfig = mainStrategy.getConfig();
        ShardingConfig config;
        if (oldConfig instanceof MainTableConfig) {
            FieldDefine[] shardingFieldDefines = new FieldDefine[this.shardingFields.length];
            int i = 0;
            for (String shardingField : this.shardingFields) {
                // Field definitions are taken from the main table's options by name; a field with
                // no definition there is treated as LONG.
                FieldDefine def = oldConfig.getOptions().getShardingFieldDefines(shardingField);
                if (def == null) {
                    def = new FieldDefine(oldConfig.getTable(), shardingField, FieldType.LONG);
                }
                shardingFieldDefines[i++] = def;
            }
            // The copy keeps the main config's entity number, name, table, data-row range and
            // index definitions, but names this strategy as the owner.
            config = ShardingConfig.table(
                    oldConfig.getEntitynumber(),
                    oldConfig.getName(),
                    oldConfig.getTable(),
                    shardingFieldDefines,
                    this,
                    oldConfig.getOptions().getDataRowsRange(),
                    oldConfig.getOptions().getIndexDefines());
        } else {
            // Any config that is not a main-table config is cast to a children-table config, so
            // other types fail with ClassCastException.
            ChildrenTableConfig oldChildrenConfig = (ChildrenTableConfig) oldConfig;
            config = ShardingConfig.childrenTable(
                    oldConfig.getName(),
                    oldConfig.getTable(),
                    oldChildrenConfig.getJoinField(), oldChildrenConfig.getParentField(), oldChildrenConfig.getParent());
        }
        config.setIndexPK(mainStrategy.isIndexPK());
        return config;
    }

    @Override
    protected void onInitConfig() {
    }

    @Override
    public String[] getAllShardingTables(boolean onlyExists) {
        // Delegating keeps the spare strategy pointing at exactly the tables the main strategy
        // reports.
        return mainStrategy.getAllShardingTables(onlyExists);
    }

    @Override
    protected boolean isUseEqCache() {
        // 备用分片策略不使用eq分片缓存
        return false;
    }

    /////////////// 事件回调。备用分片策略不做处理 ///////////////

    @Override
    public void clearCache() {
    }

    @Override
    protected List<SpareStrategy> createSpareStrategies() {
        // Returning no spares stops a spare strategy from creating spares of its own.
        return Collections.emptyList();
    }

    /**
     * Data moves are handled by the main strategy, so this callback and the commit callback below
     * do nothing here.
     */
    @Override
    public void onShardingDataMoved(List<ShardingDataMoveMeta> dmList) {
    }

    @Override
    public void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> dmList, boolean receivedEventCall) {
    }

}
