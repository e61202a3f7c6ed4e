/*
 * Picks a strategy for an inner join from the join hint and the sizes of the stored rows of each
 * side. A merge hint streams both inputs straight into a merge join. Otherwise, sides without a
 * store may be materialised with ensureStore, and JoinPolicy decides whether the stored side is
 * small enough to be the inner side of a nested loop. If no nested loop is chosen, a merge join
 * over both stores is used. When the right input drives the iteration, makeTargetRowX restores the
 * left-right order of the output rows.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.JoinHint;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;

public class InnerJoinDataSet extends AbstractJoinDataSet {

    /**
     * Copied from the builder at construction.
     */
    private JoinHint joinHint;

    public InnerJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet,
                            JoinDataSetBuilder builder) {
        super("InnerJoin", leftDataSet, rightDataSet, builder);
        joinHint = builder.getJoinHint();
    }

    @Override
    protected InnerRowIterator createIterator0() {
        checkClosed();

        final AbstractDataSet leftDataSet = getLeftDataSet();
        final AbstractDataSet rightDataSet = getRightDataSet();

        // The merge hint skips all store handling and merges the two inputs' iterators directly.
        if (joinHint.isUseMerge()) {
            return new InnerOptimizeMergeJoinResult(
                    leftDataSet.innerIterator(),
                    leftDataSet.getRowMeta(),
                    getLeftOrderItems(),
                    getLeftJoinOnColumns(),
                    rightDataSet.innerIterator(),
                    rightDataSet.getRowMeta(),
                    getRightOrderItems(),
                    getRightJoinOnColumns(),
                    this::makeTargetRow, getSpanTag());
        }

        // A store may be null; the branches below handle both, one or neither side being stored.
        Store leftStore = leftDataSet.getStore();
        Store rightStore = rightDataSet.getStore();

        if (leftStore != null && rightStore != null) {
            int leftSize = leftStore.size();
            int rightSize = rightStore.size();

            // With both sides stored, the smaller side is the inner one: for left 10000 rows and
            // right 50, the right store is scanned for each left row. On a tie the right side is
            // inner.
            if (leftSize >= rightSize) {
                //使用右表作为内表
                if (joinHint.isUseNest() || JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightSize)) {
                    return new InnerNestJoinResult(leftStore.getRowIterator(), getLeftJoinOnColumns(),
                            rightStore, rightDataSet.getRowMeta(),
                            getRightJoinOnColumns(), this::makeTargetRow);
                } else {
                    return new InnerOptimizeMergeJoinResult(leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                            getLeftOrderItems(),
                            getLeftJoinOnColumns(),
                            rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                            getRightOrderItems(),
                            getRightJoinOnColumns(),
                            this::makeTargetRow, getSpanTag());
                }

            } else {//使用左表作为内表
                if (joinHint.isUseNest() || JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftSize)) {
                    // The right rows drive here, so makeTargetRowX is used to keep left fields
                    // first in the output.
                    return new InnerNestJoinResult(rightStore.getRowIterator(), getRightJoinOnColumns(),
                            leftStore, leftDataSet.getRowMeta(),
                            getLeftJoinOnColumns(), this::makeTargetRowX);
                } else {
                    return new InnerOptimizeMergeJoinResult(rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                            getRightOrderItems(),
                            getRightJoinOnColumns(),
                            leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                            getLeftOrderItems(),
                            getLeftJoinOnColumns(),
                            this::makeTargetRowX, getSpanTag());
                }
            }
        } else if (leftStore != null) {
            int leftSize = leftStore.size();
            // With only the left stored, a nested loop can stream the right input against the left
            // store without materialising the right side.
            if (joinHint.isUseNest() || JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftSize)) {
                return new InnerNestJoinResult(rightDataSet.innerIterator(), getRightJoinOnColumns(),
                        leftStore, leftDataSet.getRowMeta(),
                        getLeftJoinOnColumns(), this::makeTargetRowX);
            } else {
                // Otherwise the right side is materialised, and JoinPolicy is checked again on its
                // size.
                rightDataSet.ensureStore();
                rightStore = rightDataSet.getStore();
                int rightSize = rightStore.size();
                if (JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightSize)) {
                    return new InnerNestJoinResult(leftStore.getRowIterator(), getLeftJoinOnColumns(),
                            rightStore, rightDataSet.getRowMeta(),
                            getRightJoinOnColumns(), this::makeTargetRow);
                } else {
                    // The larger store is passed first, as in the both-stored case; here a tie
                    // puts the right store first, unlike the both-stored branch, where a tie puts
                    // the left first.
                    if (leftSize > rightSize) {
                        return new InnerOptimizeMergeJoinResult(leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                                getLeftOrderItems(),
                                getLeftJoinOnColumns(),
                                rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                                getRightOrderItems(),
                                getRightJoinOnColumns(),
                                this::makeTargetRow, getSpanTag());
                    } else {
                        return new InnerOptimizeMergeJoinResult(rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                                getRightOrderItems(),
                                getRightJoinOnColumns(),
                                leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                                getLeftOrderItems(),
                                getLeftJoinOnColumns(),
                                this::makeTargetRowX, getSpanTag());
                    }
                }
            }
        } else {
            // This branch covers a missing left store, with the right store present or not; here
            // only JoinPolicy decides, and the nest hint is not checked.
            if (rightStore == null) {
                rightDataSet.ensureStore();
                rightStore = rightDataSet.getStore();
            }

            int rightSize = rightStore.size();
            // If the right store is small enough, the left input is streamed against it without
            // materialising the left side.
            if (JoinPolicy.shouldNestLoop(rightDataSet.getRowMeta(), rightSize)) {
                return new InnerNestJoinResult(leftDataSet.innerIterator(), getLeftJoinOnColumns(),
                        rightStore, rightDataSet.getRowMeta(),
                        getRightJoinOnColumns(), this::makeTargetRow);
            } else {
                // Otherwise the left side is materialised too, and the same nest-or-merge choice
                // is made as when both sides are stored.
                leftDataSet.ensureStore();
                leftStore = leftDataSet.getStore();
                int leftSize = leftStore.size();

                if (JoinPolicy.shouldNestLoop(leftDataSet.getRowMeta(), leftSize)) {
                    return new InnerNestJoinResult(rightStore.getRowIterator(), getRightJoinOnColumns(),
                            leftStore, leftDataSet.getRowMeta(),
                            getLeftJoinOnColumns(), this::makeTargetRowX);
                } else {
                    if (leftSize > rightSize) {
                        return new InnerOptimizeMergeJoinResult(leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                                getLeftOrderItems(),
                                getLeftJoinOnColumns(),
                                rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                                getRightOrderItems(),
                                getRightJoinOnColumns(),
                                this::makeTargetRow, getSpanTag());
                    } else {
                        return new InnerOptimizeMergeJoinResult(rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                                getRightOrderItems(),
                                getRightJoinOnColumns(),
                                leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                                getLeftOrderItems(),
                                getLeftJoinOnColumns(),
                                this::makeTargetRowX, getSpanTag());
                    }
                }

            }
        }

    }


}
