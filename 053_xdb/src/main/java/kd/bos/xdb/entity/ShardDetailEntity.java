/*
 * Plain bean for one registered table of a sharded entity. Each column has a field with a getter
 * and a setter, and no method checks, converts or derives anything. A new object holds null in
 * every text field and 0 in id and level until the setters run.
 */
package kd.bos.xdb.entity;

/**
 * A row of t_cbs_shard_detail: one table of a sharded entity as registered at runtime.
 */
public class ShardDetailEntity {

	private long id;
	private String entitynumber;
	private String name;
	private String tablename;
	/**
	 * An int, so a row whose level was never set reads as 0, not as missing.
	 */
	private int level;
	private String dbRouteKey;
	/**
	 * parenttable, parentfield and joinfield are kept as separate plain strings; nothing here
	 * checks that they agree with each other.
	 */
	private String parenttable;
	private String parentfield;
	private String joinfield;
	/**
	 * The name is used as it stands by both its getter and its setter.
	 */
	private String atrribute;
	/**
	 * shardproperties and indexproperties are stored as single strings and are never split here.
	 */
	private String shardproperties;
	private String indexproperties;
	/**
	 * shardfield and indexfield are likewise single strings, separate from the property names
	 * above.
	 */
	private String shardfield;
	private String indexfield;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getDbRouteKey() {
		return dbRouteKey;
	}

	public void setDbRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	public String getParenttable() {
		return parenttable;
	}

	public void setParenttable(String parenttable) {
		this.parenttable = parenttable;
	}

	public String getParentfield() {
		return parentfield;
	}

	public void setParentfield(String parentfield) {
		this.parentfield = parentfield;
	}

	public String getJoinfield() {
		return joinfield;
	}

	public void setJoinfield(String joinfield) {
		this.joinfield = joinfield;
	}

	public String getAtrribute() {
		return atrribute;
	}

	public void setAtrribute(String atrribute) {
		this.atrribute = atrribute;
	}

	public String getShardproperties() {
		return shardproperties;
	}

	public void setShardproperties(String shardproperties) {
		this.shardproperties = shardproperties;
	}

	public String getIndexproperties() {
		return indexproperties;
	}

	public void setIndexproperties(String indexproperties) {
		this.indexproperties = indexproperties;
	}

	public String getShardfield() {
		return shardfield;
	}

	public void setShardfield(String shardfield) {
		this.shardfield = shardfield;
	}

	public String getIndexfield() {
		return indexfield;
	}

	public void setIndexfield(String indexfield) {
		this.indexfield = indexfield;
	}

}
