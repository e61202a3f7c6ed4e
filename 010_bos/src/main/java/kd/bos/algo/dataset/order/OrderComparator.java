/*
 * Orders rows either through a RowOrderComparator over one row meta or, in the two-sided form, by
 * field indexes resolved once in the constructor from paired left and right order items. The
 * two-sided constructor leaves single null, and compare uses that null to choose the key-by-key
 * loop. The one-sided constructor leaves the index arrays unset, so the loop only runs when single
 * is null.
 */
package kd.bos.algo.dataset.order;

import java.util.Comparator;

import kd.bos.algo.JoinHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;
import kd.bos.algo.util.AlgoUtil;

/**
 * Row order by order items. The two-sided form compares a left row with a right row key by key
 * (for merge joins); with the hint's nullAsZero a null key counts as 0.
 */
public class OrderComparator implements Comparator<Row> {

    /**
     * Set only by the one-sided constructor; a non-null value makes compare delegate to it.
     */
    private final Comparator<Row> single;
    private int[] leftIndexes;
    private int[] rightIndexes;
    private boolean[] descs;
    private boolean nullAsZero;

    public OrderComparator(RowMeta rowMeta, OrderItem[] orderItems) {
        this.single = new RowOrderComparator(rowMeta, orderItems);
    }

    public OrderComparator(RowMeta leftRowMeta, OrderItem[] leftItems, RowMeta rightRowMeta, OrderItem[] rightItems,
            JoinHint hint) {
        this.single = null;
        // The key count comes from the left items, and left and right items are matched by
        // position.
        int len = leftItems.length;
        leftIndexes = new int[len];
        rightIndexes = new int[len];
        descs = new boolean[len];
        for (int i = 0; i < len; i++) {
            leftIndexes[i] = leftRowMeta.getFieldIndex(leftItems[i].expr);
            rightIndexes[i] = rightRowMeta.getFieldIndex(rightItems[i].expr);
            // Direction is taken from the left item only; the right item's asc flag is never read.
            descs[i] = !leftItems[i].asc;
        }
        nullAsZero = hint != null && hint.isNullAsZero();
    }

    @Override
    public int compare(Row left, Row right) {
        if (single != null) {
            return single.compare(left, right);
        }
        for (int i = 0; i < leftIndexes.length; i++) {
            Object l = left.get(leftIndexes[i]);
            Object r = right.get(rightIndexes[i]);
            if (nullAsZero) {
                // Example: a null left key against a right key of 5 compares as 0 against 5, so
                // left sorts first ascending; without the hint the nulls go to
                // AlgoUtil.compareValue as they are.
                l = l == null ? Integer.valueOf(0) : l;
                r = r == null ? Integer.valueOf(0) : r;
            }
            int c = AlgoUtil.compareValue(l, r);
            if (c != 0) {
                // The first unequal key decides, and negating flips it for a descending key, so c
                // = 1 on a desc key returns -1.
                return descs[i] ? -c : c;
            }
        }
        // All keys equal, or no keys at all, means the rows tie.
        return 0;
    }
}
