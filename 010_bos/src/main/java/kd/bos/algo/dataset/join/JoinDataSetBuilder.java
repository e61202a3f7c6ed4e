/*
 * Collects the settings for a join through chained calls: key pairs through `on`, which checks the
 * two fields' types, output fields through `select`, and a hint. `finish` then builds the result
 * by join type. A cross join needs nothing more. An inner join, and any other join type, needs at
 * least one `on` pair and a selection. The getters let the built dataset read these settings back.
 */
package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.util.Tuple2;

public class JoinDataSetBuilder implements JoinDataSet {

	private transient AbstractDataSet leftDataSet;
	private transient AbstractDataSet rightDataSet;
	private JoinType joinType;
	/**
	 * Ordered pairs of key field names, with the left field first, in the order `on` was called.
	 */
	private ArrayList<Tuple2<String, String>> onList = new ArrayList<Tuple2<String, String>>();
	private String[] leftFields;
	private String[] rightFields;
	private JoinHint hint;

	public JoinDataSetBuilder(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet,
			JoinType joinType, JoinHint hint) {
		// Both inputs must still be open when the builder is created.
		leftDataSet.checkClosed();
		rightDataSet.checkClosed();

		this.leftDataSet = leftDataSet;
		this.rightDataSet = rightDataSet;
		this.joinType = joinType;
		this.hint = hint;
	}

	@Override
	public JoinDataSet on(String leftField, String rightField) {
		Field lf = leftDataSet.getRowMeta().getField(leftField);
		Field rf = rightDataSet.getRowMeta().getField(rightField);
		DataType dataType1 = lf.getDataType();
		DataType dataType2 = rf.getDataType();
		// A key pair is rejected unless the left field's type accepts the right field's type. The
		// exception names both fields and both types.
		if (!dataType1.acceptsType(dataType2)) {
			throw new AlgoException(String.format("Join on %s(%s) not same with %s(%s).", leftField,
					dataType1.getName(), rightField, dataType2.getName()));
		}

		onList.add(new Tuple2<String, String>(leftField, rightField));
		return this;
	}

	@Override
	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	@Override
	public JoinDataSet select(String... fields) {
		// Only the left selection changes here; `rightFields` keeps any earlier value.
		this.leftFields = fields;
		return this;
	}

	@Override
	public JoinDataSet hint(JoinHint hint) {
		this.hint = hint;
		return this;
	}

	@Override
	public DataSet finish() {
		try {
			if (joinType == JoinType.CROSS) {
				return new JvmCrossJoinDataSet(leftDataSet, rightDataSet, this);
			} else {
				if (onList.isEmpty()) {
					throw new AlgoException("on clause can't be null, please invoke on() before finish()");
				}

				// This fails only when both are null, so a call to `select(String...)` alone is
				// enough.
				if (leftFields == null && rightFields == null) {
					throw new AlgoException("leftFields and rightFields can't be null, please invoke select() before finish()");
				}

				if (JoinType.INNER == joinType) {
					return new InnerJoinDataSet(leftDataSet, rightDataSet, this);
				} else {
					// left/right/full
					return new NotInnerJoinDataSet(leftDataSet, rightDataSet, this);
				}
			}
		} finally {
			// Both input references are cleared whether construction succeeds or throws, so `on`
			// and `finish` depend on being called before `finish` returns.
			leftDataSet = null;
			rightDataSet = null;
		}
	}

	public JoinType getJoinType() {
		return joinType;
	}

	public List<Tuple2<String, String>> getOnList() {
		return onList;
	}

	public String[] getLeftFields() {
		return leftFields;
	}

	public String[] getRightFields() {
		return rightFields;
	}

	public JoinHint getJoinHint() {
		return hint;
	}
}
