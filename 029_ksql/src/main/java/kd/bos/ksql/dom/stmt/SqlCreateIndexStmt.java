/*
 * Holds an index definition: name, table, uniqueness and clustering flags, ordered column items,
 * and the keyword spellings set after construction.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE [UNIQUE] [CLUSTERED] INDEX indexName ON tableName (itemList); kind 0 unique, 1 clustered, 10 unique clustered.
 */
public class SqlCreateIndexStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public String indexName;
	public String tableName;
	public boolean isUnique;
	public boolean isCluster;
	public List itemList = new ArrayList();
	/**
	 * Original spellings of the index keywords; each stays null until its own setter runs.
	 */
	private String createIndexWord, onWord, usingWord, ginWord, ginTrgmOps;

	public SqlCreateIndexStmt(String indexName) {
		super(CREATE_INDEX);
		this.indexName = indexName;
	}

	/**
	 * Decodes kind into the two flags: 0 sets only isUnique, 1 only isCluster, 10 both, and any
	 * other value neither.
	 */
	public SqlCreateIndexStmt(String indexName, int kind) {
		this(indexName);
		this.isUnique = kind == 0 || kind == 10;
		this.isCluster = kind == 1 || kind == 10;
	}

	public void setCreateIndexWord(String createIndexWord) {
		this.createIndexWord = createIndexWord;
	}

	public void setOnWord(String onWord) {
		this.onWord = onWord;
	}

	public void setUsingWord(String usingWord) {
		this.usingWord = usingWord;
	}

	public void setGinWord(String ginWord) {
		this.ginWord = ginWord;
	}

	public void setGinTrgmOps(String ginTrgmOps) {
		this.ginTrgmOps = ginTrgmOps;
	}
}
