/*
 * Holds one sharding setting as loaded from its table and turns it into ShardingConfig objects.
 * toShardingConfigs gets the entity type through ORM and builds the strategy from its name and
 * parameters. The private helpers map each sharding or index property to a table, a column alias
 * and a field type, and detail tables may be added afterwards. The static predicates sort a
 * ShardingConfig by the kind of child table it is.
 */
package kd.bos.xdb.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * A row of t_cbs_shard_config: the sharding setting of one entity (sharding properties, strategy
 * type and parameters, status, read/write mark).
 */
public class ShardConfigEntity {

	private long id;
	private String entitynumber;
	/**
	 * When it is set, it takes the place of shardingfields, which holds the same names as one
	 * comma-separated string.
	 */
	private String[] shardingProperties;
	private String shardingfields;
	/**
	 * Parameter text; toShardingConfigs reads its keys indices and range.
	 */
	private String strategyparams;
	private String strategy;
	private ShardConfigStatusEnum configstatus;
	private long version;
	private String rwmark;

	/**
	 * An entry with only the entity number: it has no strategy, so it gives no sharding config.
	 */
	public static ShardConfigEntity mockShardConfigEntity(String entityName) {
		ShardConfigEntity e = new ShardConfigEntity();
		e.setEntitynumber(entityName);
		e.setConfigstatus(ShardConfigStatusEnum.DISABLE);
		return e;
	}

	/**
	 * Any config that is not a ChildrenTableConfig, null included, gives false, because instanceof
	 * is false for null.
	 */
	public static boolean isLangOrGroupTableShardingDBConfig(ShardingConfig sc) {
		return sc instanceof ChildrenTableConfig
				&& (((ChildrenTableConfig) sc).isLangTableConfig() || ((ChildrenTableConfig) sc).isGroupTableConfig());
	}

	public static boolean isLkTableShardingDBConfig(ShardingConfig sc) {
		return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isLkTableConfig();
	}

	public static boolean isPrivacyTableShardingDBConfig(ShardingConfig sc) {
		return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isPrivacyTableConfig();
	}

	/**
	 * The entity's main table config, from its entity type: the sharding properties and the
	 * parameter "indices" (fast index properties) become field defines, "range" the data rows range.
	 * A config is enabled while its entity is sharded (ENABLE, MOVEINDEX). On an upgraded account
	 * the tables are registered in t_cbs_shard_detail.
	 */
	public List<ShardingConfig> toShardingConfigs() {
		// Without a strategy the result is an empty list that can still be added to.
		if (strategy == null) {
			return new ArrayList<>(0);
		}
		IDataEntityType dt = ORM.create().getDataEntityType(entitynumber);
		// Null parameters count as an empty text for both the strategy and the property parsing.
		String params = strategyparams == null ? "" : strategyparams;
		ShardingStrategy ss = ShardConfigStrategyFactory.create(strategy, params);
		Properties ps = XDBManagerUtil.getStrategyParamsProperties(params);
		// shardingProperties wins; otherwise shardingfields must be set, or split throws
		// NullPointerException. For example, "a, b" gives a and b, since property trims each name.
		String[] props = shardingProperties != null ? shardingProperties : shardingfields.split(",");
		FieldDefine[] shardDefines = new FieldDefine[props.length];
		for (int i = 0; i < props.length; i++) {
			IDataEntityProperty p = property(dt, props[i]);
			shardDefines[i] = new FieldDefine(table(dt, p), p.getAlias(), fieldType(p.getPropertyType()));
		}
		// indices "x,y" gives two index defines; a blank or missing value gives none.
		String indices = ps.getProperty("indices", "").trim();
		List<IndexDefine> indexDefines = new ArrayList<>();
		if (indices.length() > 0) {
			for (String name : indices.split(",")) {
				IDataEntityProperty p = property(dt, name);
				indexDefines.add(new IndexDefine(table(dt, p), p.getAlias(), fieldType(p.getPropertyType())));
			}
		}
		String range = ps.getProperty("range", "").trim();
		// The entity number serves as both table name and entity name. With no range the rows
		// range is less10, and a name that is not a constant makes valueOf throw
		// IllegalArgumentException.
		ShardingConfig sc = ShardingConfig.table(entitynumber, entitynumber, dt.getAlias(), shardDefines, ss,
				range.length() == 0 ? DataRowsRange.less10 : DataRowsRange.valueOf(range),
				indexDefines.toArray(new IndexDefine[indexDefines.size()]));
		sc.getOptions().setDbRouteKey(dt.getDBRouteKey());
		// Any other status, null included, leaves the config disabled.
		sc.setEnabled(configstatus == ShardConfigStatusEnum.ENABLE || configstatus == ShardConfigStatusEnum.MOVEINDEX);
		List<ShardingConfig> list = new ArrayList<>(1);
		list.add(sc);
		if (ShardDetailUpgradUtil.isUpgraded()) {
			// Called with this entity and a list that already holds the finished main config, its
			// route key and enabled flag set.
			ShardDetailUpgradUtil.initShardingDeatil(this, list);
		}
		return list;
	}

	private static IDataEntityProperty property(IDataEntityType dt, String name) {
		// Names are trimmed before the lookup; an unknown name fails with the entity's name in the
		// message.
		IDataEntityProperty p = dt.getProperties().get(name.trim());
		if (p == null) {
			throw new IllegalArgumentException("Entity " + dt.getName() + " has no property " + name);
		}
		return p;
	}

	private static String table(IDataEntityType dt, IDataEntityProperty p) {
		String group = p.getTableGroup();
		// Example: alias t_x with table group 1 gives t_x_1; without a group the table is t_x.
		return group == null || group.length() == 0 ? dt.getAlias() : dt.getAlias() + '_' + group;
	}

	private static FieldType fieldType(Class<?> type) {
		// Integer and String map directly, and Date with its subclasses maps to DATE; every other
		// type, Long and BigDecimal included, becomes LONG.
		if (type == Integer.class || type == int.class) {
			return FieldType.INTEGER;
		} else if (type == String.class) {
			return FieldType.STRING;
		} else if (Date.class.isAssignableFrom(type)) {
			return FieldType.DATE;
		}
		return FieldType.LONG;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String[] getShardingProperties() {
		return shardingProperties;
	}

	public void setShardingProperties(String[] shardingProperties) {
		this.shardingProperties = shardingProperties;
	}

	public String getShardingfields() {
		return shardingfields;
	}

	public void setShardingfields(String shardingfields) {
		this.shardingfields = shardingfields;
	}

	public String getStrategyparams() {
		return strategyparams;
	}

	public void setStrategyparams(String strategyparams) {
		this.strategyparams = strategyparams;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public ShardConfigStatusEnum getConfigstatus() {
		return configstatus;
	}

	public void setConfigstatus(ShardConfigStatusEnum configstatus) {
		this.configstatus = configstatus;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public String getRwmark() {
		return rwmark;
	}

	public void setRwmark(String rwmark) {
		this.rwmark = rwmark;
	}

	@Override
	public String toString() {
		// Shows shardingProperties only, so an entry set up through shardingfields shows null
		// there.
		return "ShardConfigEntity[" + entitynumber + ", strategy=" + strategy + ", fields=" + Arrays.toString(shardingProperties)
				+ ", status=" + configstatus + ", version=" + version + ", rwmark=" + rwmark + "]";
	}
}
