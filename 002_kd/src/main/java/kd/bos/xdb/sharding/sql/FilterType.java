/*
 * Lists the comparison kinds a SQL filter can use, each paired with the operator text that getCP
 * returns.
 */
package kd.bos.xdb.sharding.sql;

/**
 *
 * SQL过滤器类型
 * 
 *
 */
public enum FilterType {
	eq("="), not_eq("!="),
	gt(">"),ge(">="),
	lt("<"),le("<="),
	between_and("between...and"),
	not_between_and("not between...and"),
	in_range("in"),
	not_in_range("not in"),
	like("like"),
	not_like("not like"),
	other("OTHER");
	
	private String cp;
	
	FilterType(String cp) {
		this.cp = cp;
	}
	
	public String getCP() {
		return cp;
	}
}
