/*
 * Tracks how far one sub task has moved its shard table. of() rebuilds the resume key from the
 * stored sign. DataMoveWriter then sets the key after each page, adds to the moved count and
 * stores. The moved count also flows into the parent MainProgress, and several sub progresses may
 * share that parent. store saves the sign, the progress text and the description on the sub task
 * row.
 */
package kd.bos.xdb.task.progress;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.xdb.repository.ShardProgressRepository;

/**
 * Progress of one sub task (one shard table). Its sign is the last key moved ("L" + long or
 * "S" + string), so a rerun goes on after it. Moved rows also count in the main progress.
 */
public class SubProgress implements IProgress {

	private final long progressId;
	private final String entitynumber;
	/**
	 * Fixed when the object is built: true only when the stored sign held a key. A later setToPk
	 * does not change it.
	 */
	private final boolean continueSharding;
	private boolean needDel;
	private Object toPk;
	/**
	 * -1 until a shard index is set.
	 */
	private long movingShardingIndex = -1;
	private String movingTable;
	private String execSql;
	private long movedRecord;
	private MainProgress parentSp;
	private final Map<String, Object> progressDescMap = new LinkedHashMap<>();

	private SubProgress(long progressId, String entitynumber, Object toPk) {
		this.progressId = progressId;
		this.entitynumber = entitynumber;
		this.toPk = toPk;
		this.continueSharding = toPk != null;
	}

	public static SubProgress of(long progressId, String entitynumber, String progressSign) {
		Object toPk = null;
		// A blank sign, or one of a single character, yields no key. "L1024" gives the Long 1024,
		// and any other first letter gives a string, so "Sabc" gives "abc". A non-numeric text
		// after "L" makes Long.valueOf throw.
		if (progressSign != null && progressSign.trim().length() > 1) {
			String s = progressSign.trim();
			toPk = s.charAt(0) == 'L' ? (Object) Long.valueOf(s.substring(1)) : s.substring(1);
		}
		return new SubProgress(progressId, entitynumber, toPk);
	}

	public void setParentSp(MainProgress parentSp) {
		this.parentSp = parentSp;
	}

	public MainProgress getParentSp() {
		return parentSp;
	}

	public void setMovingTable(String movingTable) {
		this.movingTable = movingTable;
	}

	public String getMovingTable() {
		return movingTable;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public long getMovingShardingIndex() {
		return movingShardingIndex;
	}

	/**
	 * Counts moved rows here and in the main progress.
	 */
	public void incMovedRecord(long n) {
		// Adds the rows to this sub task and, when a parent is set, to the main progress as well.
		movedRecord += n;
		if (parentSp != null) {
			parentSp.incMovedRecord(n);
		}
	}

	@Override
	public boolean isContinueSharding() {
		return continueSharding;
	}

	@Override
	public boolean isNeedDel() {
		return needDel;
	}

	@Override
	public void setNeedDel(boolean needDel) {
		this.needDel = needDel;
	}

	@Override
	public Object getToPk() {
		return toPk;
	}

	@Override
	public void setToPk(Object toPk) {
		this.toPk = toPk;
	}

	@Override
	public void setMovingShardingIndex(long movingShardingIndex) {
		this.movingShardingIndex = movingShardingIndex;
	}

	@Override
	public void setProgressDesc(String key, Object value) {
		// A null value removes the key, so that level drops out of the stored description.
		if (value == null) {
			progressDescMap.remove(key);
		} else {
			progressDescMap.put(key, value);
		}
	}

	@Override
	public void setProgressDesc_1(Object value) {
		// Setting level 1 clears level 2, which in turn clears level 3. For example, {p1=a, p2=b,
		// p3=c} becomes {p1=x} after setProgressDesc_1(x).
		setProgressDesc("p1", value);
		setProgressDesc_2(null);
	}

	@Override
	public void setProgressDesc_2(Object value) {
		setProgressDesc("p2", value);
		setProgressDesc_3(null);
	}

	@Override
	public void setProgressDesc_3(Object value) {
		setProgressDesc("p3", value);
	}

	@Override
	public void setExecSql(String execSql) {
		this.execSql = execSql;
	}

	/**
	 * Stores the sign and text on the sub task row; with isLog the main progress too, with its
	 * operation log.
	 */
	@Override
	public void store(boolean isLog) {
		// Inverse of of(): a Number becomes "L" plus its digits, for example 1024 gives "L1024".
		// Anything else becomes "S" plus its text, and null becomes a space, so a rerun starts
		// over. An Integer key is read back as a Long.
		String sign = toPk == null ? " " : (toPk instanceof Number ? "L" + toPk : "S" + toPk);
		// The description is the map's text, for example "{p1=x}", followed by a CRLF and the last
		// SQL when one was set.
		String desc = progressDescMap.toString() + (execSql == null ? "" : "\r\n" + execSql);
		// The progress text is the table and the moved count, for example "t_a: 500".
		ShardProgressRepository.get().storeProgress(progressId, movingTable + ": " + movedRecord, desc, sign);
		if (parentSp != null && isLog) {
			// The parent is locked so that setting its level 2 text and storing it happen as one
			// step, even while other sub progresses that share the parent store at the same time.
			synchronized (parentSp) {
				// This sub task's level 1 text becomes the main progress's level 2 text, which
				// also clears the parent's level 3.
				parentSp.setProgressDesc_2(progressDescMap.get("p1"));
				parentSp.store(true);
			}
		}
	}

	@Override
	public void store() {
		store(true);
	}
}
