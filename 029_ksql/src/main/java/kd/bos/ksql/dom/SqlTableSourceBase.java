/*
 * The base of FROM items, holding the alias, nested queries and an original alias.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * A FROM item; subQueries collects the queries nested in it.
 */
public abstract class SqlTableSourceBase extends SqlObject {
	private static final long serialVersionUID = 1L;

	public String alias;
	public List subQueries = new ArrayList();
	private String orgAlias;

	public String getOrgAlias() {
		// Falls back to alias until setOrgAlias is called. For example, alias "a" with no orgAlias
		// gives "a", and setting orgAlias to null brings the fallback back.
		return orgAlias == null ? alias : orgAlias;
	}

	public void setOrgAlias(String orgAlias) {
		this.orgAlias = orgAlias;
	}
}
