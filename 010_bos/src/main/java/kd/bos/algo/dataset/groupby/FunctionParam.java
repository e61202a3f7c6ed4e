/*
 * Bundles the compiled group calcs, aggregate calcs, aggregators and sort directions, so the
 * count-distinct grouper and merge iterator get them as one object. The arrays are kept and
 * returned as the same references, not copies.
 */
package kd.bos.algo.dataset.groupby;

import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.util.Aggregator;

class FunctionParam {

	private Calc[] groupCalcs;

	private Calc[] aggCalcs;

	private Aggregator[] aggregators;

	private boolean[] descs;

	public FunctionParam(Calc[] groupCalcs, Calc[] aggCalcs, Aggregator[] aggregators, boolean[] descs) {
		this.groupCalcs = groupCalcs;
		this.aggCalcs = aggCalcs;
		this.aggregators = aggregators;
		this.descs = descs;
	}

	public Calc[] getGroupCalcs() {
		return groupCalcs;
	}

	public Calc[] getAggCalcs() {
		return aggCalcs;
	}

	public Aggregator[] getAggregators() {
		return aggregators;
	}

	public boolean[] getDescs() {
		return descs;
	}

}
