/*
 * A child cache layer that reads through to its parent. On close it merges its entries upward
 * unless marked rolled back, then runs the close callback. Removals and clears are applied here
 * and passed to the parent, so they reach the root. Its level is one more than the parent's, so
 * the first child of the global cache is level 2.
 */
package kd.bos.xdb.cache.tx;

import java.util.Map;

import kd.bos.xdb.cache.AbstractCache;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.RollbackableCache;
import kd.bos.xdb.util.Closeable;

public class TXCache extends AbstractCache implements RollbackableCache {
	private final Cache parent;
	private boolean rollbacked; // 如果有回滚时，处于 TXRollback 中的事务子缓存不需要处理
	protected final Closeable onClosed;

	public TXCache(Cache parent, Closeable onClosed) {
		this.parent = parent;
		this.onClosed = onClosed;
		this.level = parent.getLevel() + 1;
	}

	@Override
	public <T> T get(String type, Object key) {
		Object value = getTypeMap(type).get(key);
		// A stored null reads as absent, and the lookup continues up the chain through each
		// parent's get.
		if (value == null) {
			value = parent.get(type, key);
		}
		return (T) value;
	}

	@Override
	public void close() {
		if (!rollbacked) {
			flushCache(isFlushRecursive());
		}
		onClosed.close();
	}

	protected boolean isFlushRecursive() {
		return false;
	}

	private void flushCache(boolean recursive) {
		if (maps.isEmpty()) {
			return;
		}

		AbstractCache cc = (AbstractCache) parent;
		if (currentIsTXBound()) {
			// Bound layers copy their entries into every ancestor up to the root, whose getParent
			// returns null.
			do {
				for (Map.Entry<String, Map<Object, Object>> entry : maps.entrySet()) {
					Map<Object, Object> map = entry.getValue();
					// Type maps can exist yet be empty because getTypeMap creates them on read, so
					// empty maps are skipped.
					if(!map.isEmpty()) {
						cc.getTypeMap(entry.getKey()).putAll(map);
					}
				}
				cc = (AbstractCache) cc.getParent();
			} while (cc != null);
		} else {
			for (Map.Entry<String, Map<Object, Object>> entry : maps.entrySet()) {
				Map<Object, Object> map = entry.getValue();
				if(!map.isEmpty()) {
					cc.getTypeMap(entry.getKey()).putAll(map);
				}
			}
			// A recursive flush asks the parent layer to push the merged entries further up, so
			// the parent must be a TXCache here.
			if (recursive) {
				((TXCache) cc).flushCache(true);
			}
		}
	}

	/**
	 * 是否属于事务内的 TXCache
	 * 
	 * @return true-表示绑定在事务上
	 */
	protected boolean currentIsTXBound() {
		return true;
	}

	@Override
	public final Cache getParent() {
		return parent;
	}

	@Override
	public void remove(String type, Object key) {
		getTypeMap(type).remove(key);

		// 需要从父节删除。防止事务中删除数据之后，合并数据到父节点时，又重新拷贝了一份。
		// （当前节不会再有变更数据了）
		parent.remove(type, key);
	}

	@Override
	public void clear(String type) {
		maps.remove(type);

		// 需要从父节删除。防止事务中删除数据之后，合并数据到父节点时，又重新拷贝了一份。
		// （当前节不会再有变更数据了）
		parent.clear(type);
	}

	@Override
	public void clearAll() {
		maps.clear();

		// 需要从父节删除。防止事务中删除数据之后，合并数据到父节点时，又重新拷贝了一份。
		// （当前节不会再有变更数据了）
		parent.clearAll();
	}

	@Override
	public boolean isRollbacked() {
		return rollbacked;
	}

	@Override
	public void setRollbacked(boolean rollbacked) {
		this.rollbacked = rollbacked;
	}
}
