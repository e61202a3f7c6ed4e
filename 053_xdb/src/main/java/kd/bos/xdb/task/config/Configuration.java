/*
 * Loads the shard configuration for a sharding task's entity and derives from it the main sharding
 * config, its table, the config grouping, the entity type and its database route, then registers
 * the configs with the sharding config provider under the main table. For index-move tasks it also
 * turns the task's comma-separated fast index field names into index definitions. All of this
 * happens once in the constructor, so the getters return fixed values, while getConfigEntity and
 * getShardFastIndexConfigEntity query their repositories again on every call.
 */
package kd.bos.xdb.task.config;

import com.google.common.collect.Multimap;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class Configuration {

    private ShardTaskEntity taskEntity;
    private String entitynumber;
    private ShardConfigEntity configEntity;
    private List<ShardingConfig> shardingConfigs;
    private Multimap<ShardingConfig, ShardingConfig> multimap;
    private ShardingConfig mainShardingConfig;
    private String mainTable;
    private IDataEntityType rootDT;
    private DBRoute route;
    /**
     * Set only for MOVEINDEX tasks; for other task types it stays false and the fast index fields
     * below stay null.
     */
    private boolean isMovingFastIndex;
    private String fastIndex;
    private String lastFastIndex;
    private Set<IndexDefine> fastIndexDefineSet;

    public Configuration(ShardTaskEntity taskEntity) {
        // Must be assigned before getConfigEntity runs, because that method loads the config by
        // entitynumber.
        entitynumber = taskEntity.getEntitynumber();
        this.taskEntity = taskEntity;
        configEntity = this.getConfigEntity();

        // 获取分表配置及其分组
        shardingConfigs = configEntity.toShardingConfigs();
        multimap = XDBManagerUtil.getGroupConfigs(shardingConfigs);

        // The first config in the list is treated as the main one; its table is the key under
        // which all configs are registered below.
        mainShardingConfig = shardingConfigs.get(0);
        mainTable = mainShardingConfig.getTable();

        // shard实体
        rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
        route = DBRoute.of(rootDT.getDBRouteKey());

        // 更新分表配置
        Set<ShardingConfig> configs = new HashSet<ShardingConfig>();
        if (shardingConfigs != null) {
            configs.addAll(shardingConfigs);
            XDBConfig.getShardingConfigProvider().replaceConfigs(mainTable, configs.toArray(new ShardingConfig[configs.size()]));
        }
        //处理索引迁移时的索引相关设置
        if (ShardTaskTypeEnum.MOVEINDEX == taskEntity.getTasktype()) {
            this.isMovingFastIndex = true;
            this.fastIndex = taskEntity.getFastIndex();
            this.lastFastIndex = taskEntity.getLastFastIndex();
            // For example, a fast index value of "fa,fb" yields two definitions; if either name is
            // not a property of the entity, the whole set becomes null.
            this.fastIndexDefineSet = createIndexDefine(fastIndex.split(","));
        }
    }

    public boolean isMovingFastIndex() {
        return this.isMovingFastIndex;
    }

    public String getFastIndex() {
        return this.fastIndex;
    }

    public String getLastFastIndex() {
        return this.lastFastIndex;
    }

    /**
     * Queries the repository on every call instead of caching, so each call reflects the current
     * stored fast index config.
     */
    public ShardFastIndexConfigEntity getShardFastIndexConfigEntity(){
        return ShardFastIndexConfigRepository.get().loadFastIndexConfig(entitynumber);
    }

    /**
     * Builds one IndexDefine per property name, using the physical table, the column alias and a
     * field type; the first unknown name aborts with null instead of a partial set.
     */
    private Set<IndexDefine> createIndexDefine(String[] indexAttributes) {
        Set<IndexDefine> indexDefines = new HashSet<>(indexAttributes.length);
        for (String indexAttribute : indexAttributes) {
            IDataEntityProperty property = (IDataEntityProperty) rootDT.getProperties().get(indexAttribute);
            if (property == null) {
                return null;
            }
            Class<?> propertyType;
            // For a complex (reference) property, the type of the referenced entity's primary key
            // decides the field type.
            if (property instanceof IComplexProperty) {
                propertyType = ((IComplexProperty) property).getComplexType().getPrimaryKey().getPropertyType();
            } else {
                propertyType = property.getPropertyType();
            }
            FieldType fieldType = findFieldType(propertyType);
            String table = rootDT.getAlias();
            String group = property.getTableGroup();
            // A property stored in a table group lives in a sub-table; with alias "t_a" and group
            // "b" the table becomes "t_a_b".
            if (group != null && group.length() > 0) {
                table += '_' + group;
            }
            IndexDefine define = new IndexDefine(table, property.getAlias(), fieldType);
            indexDefines.add(define);
        }
        return indexDefines;
    }

    /**
     * Only Integer, String and Date are matched exactly; every other type, including Long, int and
     * BigDecimal, maps to LONG.
     */
    private FieldType findFieldType(Class<?> propertyType) {
        if (propertyType == Integer.class) {
            return FieldType.INTEGER;
        } else if (propertyType == String.class) {
            return FieldType.STRING;
        } else if (propertyType == Date.class) {
            return FieldType.DATE;
        } else {
            return FieldType.LONG;
        }
    }

    public ShardConfigEntity getConfigEntity() {
        return ShardConfigRepository.get().loadConfig(entitynumber);
    }

    public ShardTaskEntity getTaskEntity() {
        return taskEntity;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public List<ShardingConfig> getShardingConfigs() {
        return shardingConfigs;
    }

    public ShardingConfig getMainShardingConfig() {
        return mainShardingConfig;
    }

    public String getMainTable() {
        return mainTable;
    }

    public IDataEntityType getRootDT() {
        return rootDT;
    }

    public DBRoute getRoute() {
        return route;
    }

    public Multimap<ShardingConfig, ShardingConfig> getMultimap() {
        return multimap;
    }

    public Set<IndexDefine> getFastIndexDefineSet() {
        return fastIndexDefineSet;
    }

}
