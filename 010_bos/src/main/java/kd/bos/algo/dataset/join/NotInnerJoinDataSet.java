/*
 * Runs left, right and full outer joins by choosing a nested-loop or a merge join result over the
 * two inputs. A merge hint streams both inputs straight into the merge join. Otherwise the plan
 * works from whichever inputs already have stores, materializing one only when needed. A side
 * small enough per JoinPolicy.shouldNestLoop becomes the stored, indexed side of a nested loop
 * while the other side is streamed. When the right input is passed first, makeTargetRowX and
 * getNotInnerType(true) are used together, so columns and the preserved side still follow the
 * original order.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;

public class NotInnerJoinDataSet extends AbstractJoinDataSet {
	private JoinType joinType;
	private JoinHint joinHint;
	
	/**
	 * Read from configuration once per instance; when true and the left store is the smaller, the
	 * merge join is taken before any nested-loop check.
	 */
	private boolean eanbleOpt=AlgoConfiguration.JOIN_OPT_ENABLE.getBoolean();
	
	public NotInnerJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super( builder.getJoinType().getName(), leftDataSet, rightDataSet, builder);
		joinType=builder.getJoinType();
		joinHint=builder.getJoinHint();
	}
	
	/**
	 * x is true when the right input is passed as the first argument. The result names which
	 * argument's unmatched rows are kept: for a LEFT join with x true it returns Inner, the second
	 * argument, which is then the left input. Any type other than FULL or RIGHT takes the else
	 * branch.
	 */
	private NotInnerType getNotInnerType(boolean x) {
		if(JoinType.FULL==joinType) {
			return NotInnerType.Both;
		}
		if(JoinType.RIGHT==joinType) {
			return x?NotInnerType.Outter : NotInnerType.Inner;
		}else {
			return !x?NotInnerType.Outter : NotInnerType.Inner;
		}
	}
	
	@Override
	protected InnerRowIterator createIterator0() {
		checkClosed();
		final AbstractDataSet leftDataSet=getLeftDataSet();
		final AbstractDataSet rightDataSet=getRightDataSet();
		
		// Checked first, so with this hint no store is built and both inputs are consumed as
		// streams.
		if(joinHint.isUseMerge()) {
			return new NotInnerOptimizeMergeJoinResult(leftDataSet.innerIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(), rightDataSet.innerIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(), 
					this::makeTargetRow, getNotInnerType(false), getSpanTag());
		}
		
		Store leftStore=leftDataSet.getStore();
		Store rightStore=rightDataSet.getStore();
		if(leftStore!=null&&rightStore!=null) {
			int leftSize=leftStore.size();
			int rightSize=rightStore.size();
			
			// With a left side at least as large, the left store is streamed and the right store
			// serves as the stored side.
			if(leftSize>=rightSize) {
				if(joinHint.isUseNest()||JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightSize)) {

					return new NotInnerNestJoinResult(leftStore.getRowIterator(), getLeftJoinOnColumns(),
							rightStore, rightDataSet.getRowMeta(), getRightJoinOnColumns(), this::makeTargetRow, getNotInnerType(false));

				}
				else {
					return new NotInnerOptimizeMergeJoinResult(
							leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(), 
							rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(), 
							this::makeTargetRow, getNotInnerType(false), getSpanTag());
				}
			}else{
				// Reached only when the left store is the smaller; the inputs are swapped so the
				// larger right side comes first.
				if(joinHint.isUseMerge()||eanbleOpt) {
					return new NotInnerOptimizeMergeJoinResult(
							rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(), 
							leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(), 
							this::makeTargetRowX, getNotInnerType(true), getSpanTag());
				}
				
				if(joinHint.isUseNest()||JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftSize)) {
						return new NotInnerNestJoinResult(rightStore.getRowIterator(), getRightJoinOnColumns(),
								leftStore, leftDataSet.getRowMeta(), getLeftJoinOnColumns(), this::makeTargetRowX, getNotInnerType(true));
				}else {
					return new NotInnerOptimizeMergeJoinResult(
							rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(), 
							leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(), 
							this::makeTargetRowX, getNotInnerType(true), getSpanTag());
				}
			}

		}else if(leftStore!=null) {
			// Only the left input has a store here.
			int leftSize=leftStore.size();
			
			// If the left side is small enough, the right input is streamed against it and is
			// never materialized.
			if(JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftSize)) {
				return new NotInnerNestJoinResult(rightDataSet.innerIterator(), getRightJoinOnColumns(),
						leftStore, leftDataSet.getRowMeta(), getLeftJoinOnColumns(), this::makeTargetRowX, getNotInnerType(true));
			}
			
			// Otherwise the right input is materialized so both sizes can be compared.
			rightDataSet.ensureStore();
			rightStore=rightDataSet.getStore();
			
			int rightSize=rightStore.size();
			if(JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightSize)) {
				return new NotInnerNestJoinResult(leftStore.getRowIterator(), getLeftJoinOnColumns(),
						rightStore, rightDataSet.getRowMeta(), getRightJoinOnColumns(), this::makeTargetRow, getNotInnerType(false));
			}
			
			if(joinHint.isUseNest()) {
				// The larger side is streamed and the smaller one stored: left 1000 and right 200
				// stream the left rows against the right store.
				if(leftSize>rightSize) {
					return new NotInnerNestJoinResult(leftStore.getRowIterator(), getLeftJoinOnColumns(),
							rightStore, rightDataSet.getRowMeta(), getRightJoinOnColumns(), this::makeTargetRow, getNotInnerType(false));
				}else {
					return new NotInnerNestJoinResult(rightDataSet.innerIterator(), getRightJoinOnColumns(),
							leftStore, leftDataSet.getRowMeta(), getLeftJoinOnColumns(), this::makeTargetRowX, getNotInnerType(true));
				}
			}else {
				// Equal sizes fall to the else branch, which places the right input first.
				if(leftSize>rightSize) {
					return new NotInnerOptimizeMergeJoinResult(
							leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(), 
							rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(), 
							this::makeTargetRow, getNotInnerType(false), getSpanTag());
				}else {
					return new NotInnerOptimizeMergeJoinResult(
							rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(), 
							leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(), 
							this::makeTargetRowX, getNotInnerType(true), getSpanTag());
				}
			}
		}
		
		// Reached when the left input has no store; the right store may or may not exist yet.
		if(rightStore==null) {
			rightDataSet.ensureStore();
			rightStore=rightDataSet.getStore();
		}
		int rightSize=rightStore.size();
		// A small right side lets the left input stream directly, so the left side is never
		// materialized.
		if(JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightSize)) {
			return new NotInnerNestJoinResult(leftDataSet.innerIterator(), getLeftJoinOnColumns(), rightStore,
					rightDataSet.getRowMeta(), getRightJoinOnColumns(), this::makeTargetRow, getNotInnerType(false));
		}
		
		// The left input is materialized only after the right side proved too large for a nested
		// loop.
		leftDataSet.ensureStore();
		leftStore=leftDataSet.getStore();
		
		int leftSize=leftStore.size();
		if(JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftSize)) {
			return new NotInnerNestJoinResult(rightStore.getRowIterator(), getRightJoinOnColumns(), leftStore,
					leftDataSet.getRowMeta(), getLeftJoinOnColumns(), this::makeTargetRowX, getNotInnerType(true));
		}

		
		// The same size rule as above applies once both stores exist: larger side first, ties
		// placing the right input first.
		if(joinHint.isUseNest()) {
			if(leftSize>rightSize) {
				return new NotInnerNestJoinResult(leftStore.getRowIterator(), getLeftJoinOnColumns(), rightStore,
						rightDataSet.getRowMeta(), getRightJoinOnColumns(), this::makeTargetRow, getNotInnerType(false));
			}else {
				return new NotInnerNestJoinResult(rightDataSet.innerIterator(), getRightJoinOnColumns(), leftStore,
						leftDataSet.getRowMeta(), getLeftJoinOnColumns(), this::makeTargetRowX, getNotInnerType(true));
			}
		}else {
			if(leftSize>rightSize) {
				return new NotInnerOptimizeMergeJoinResult(
						leftStore.getRowIterator(), leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(), 
						rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(), 
						this::makeTargetRow, getNotInnerType(false), getSpanTag());
			}else {
				return new NotInnerOptimizeMergeJoinResult(
						rightStore.getRowIterator(), rightDataSet.getRowMeta(), getRightOrderItems(), getRightJoinOnColumns(),
						 leftStore.getRowIterator(),  leftDataSet.getRowMeta(), getLeftOrderItems(), getLeftJoinOnColumns(),
						 
					this::makeTargetRowX, getNotInnerType(true), getSpanTag());
			}
		}
	}
	

}
