/*
 * Keeps a per-thread stack of contexts. Each new instance records the thread's current context as
 * its parent and then becomes current. close() puts the parent back, or clears the slot when there
 * is none. Listeners registered on a context receive sharding results fired on it and, through the
 * parent chain, results fired on any nested inner context too.
 */
package kd.bos.xdb.context;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.engine.ShardingResult;

public final class XDBContextImpl implements XDBContext {
	private static final ThreadLocal<XDBContextImpl> th = ThreadLocals.create();
	/**
	 * The field initializer runs before the constructor body's th.set(this), so this captures the
	 * previous context and not the new instance.
	 */
	private XDBContextImpl parent = th.get();
	private List<ShardingListener> slList;

	static XDBContextImpl create() {
		return new XDBContextImpl();
	}

	public static XDBContextImpl get() {
		return th.get();
	}

	private XDBContextImpl() {
		th.set(this);
	}

	@Override
	public void close() {
		if (this.parent != null) {
			th.set(this.parent);
		} else {
			th.remove();
		}
	}

	@Override
	public void addShardingListener(ShardingListener sl) {
		if (this.slList == null)
			this.slList = new ArrayList<ShardingListener>();
		this.slList.add(sl);
	}

	public void fireOnSharding(ShardingResult... srs) {
		if (this.slList != null) {
			for (ShardingListener sl : this.slList) {
				sl.onSharding(srs);
			}
		}
		if (this.parent != null) {
			parent.fireOnSharding(srs);
		}
	}
}
