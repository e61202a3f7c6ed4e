/*
 * Compares rows key by key over a list of field positions, each ascending or descending and
 * optionally using a locale Collator for strings. The first key that differs decides; rows equal
 * on every key, or compared with no keys, give 0.
 */
package kd.bos.algo.dataset.store.sort;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.util.AlgoUtil;

public class RowOrderComparator implements Comparator<Row> {

    private int len;
    private int[] orderIndexes;
    private boolean[] descs;
    private Collator[] collators;

    public RowOrderComparator(RowMeta rowMeta, OrderItem[] orderItems) {
        this.len = orderItems.length;
        orderIndexes = new int[len];
        descs = new boolean[len];
        collators = new Collator[len];
        for (int i = 0; i < len; i++) {
            // Field positions are resolved once from each order item's expression, so compare only
            // does indexed reads.
            this.orderIndexes[i] = rowMeta.getFieldIndex(orderItems[i].expr);
            descs[i] = !orderItems[i].asc;
            if (orderItems[i].collcatorLocale != null) {
                collators[i] = Collator.getInstance(orderItems[i].collcatorLocale);
            }
        }
    }


    public RowOrderComparator(int[] orderIndexes, boolean[] descs) {
        this(orderIndexes, descs, null);
    }

    public RowOrderComparator(int[] orderIndexes, boolean[] descs, Locale[] collatorLocales) {
        this.orderIndexes = orderIndexes;
        this.descs = descs;
        // The arrays are kept as passed; descs and any collatorLocales must have at least as many
        // entries as orderIndexes.
        this.len = orderIndexes.length;
        collators = new Collator[len];
        if (collatorLocales != null) {
            for (int i = 0; i < len; i++) {
                if (collatorLocales[i] != null) {
                    collators[i] = Collator.getInstance(collatorLocales[i]);
                }
            }
        }
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public int compare(Row row1, Row row2) {
        for (int i = 0; i < len; i++) {
            Object o1 = row1.get(orderIndexes[i]);
            Object o2 = row2.get(orderIndexes[i]);
            // Null sorts before any value in ascending order and after it in descending order; two
            // nulls tie and move to the next key.
            if (o1 == null) {
                if (o2 != null) {
                    return descs[i] ? 1 : -1;
                }

            } else if (o2 == null) {
                return descs[i] ? -1 : 1;
            } else if (o1 instanceof Number && o2 instanceof Number) {
                // Two Numbers are compared by AlgoUtil.compareNumber, even when their classes
                // differ, instead of compareTo.
                int r = AlgoUtil.compareNumber((Number) o1, (Number) o2);
                if (r != 0) {
                    return descs[i] ? -1 * r : r;
                }
            } else {
                // A Number against a non-Number has no defined order and is rejected.
                if (o1 instanceof Number && !(o2 instanceof Number)) {
                    throw new AlgoException("Value not compatible," + o1 + "(" + o1.getClass() + ")<>"
                            + o2 + "(" + o2.getClass() + ")");
                }
                if (!(o1 instanceof Number) && o2 instanceof Number) {
                    throw new AlgoException("Value not compatible," + o1 + "(" + o1.getClass() + ")<>"
                            + o2 + "(" + o2.getClass() + ")");
                }

                if (o1 instanceof Comparable) {
                    int r;
                    // A collator applies only to String pairs; any other type on a collated key
                    // throws.
                    if (collators[i] != null) {
                        if (o1 instanceof String && o2 instanceof String) {
                            r = collators[i].compare((String) o1, (String) o2);
                        } else {
                            throw new AlgoException("Order by collate field must by String.");
                        }
                    } else {
                        r = ((Comparable) o1).compareTo(o2);
                    }

                    if (r != 0) {
                        // Descending negates the result, e.g. keys [0 asc, 1 desc] with rows
                        // (5,"b") and (5,"a"): key 0 ties, "b".compareTo("a") is positive and is
                        // negated to negative, so the first row sorts ahead.
                        return descs[i] ? -1 * r : r;
                    }
                } else {
                    throw new AlgoException("Value not be comparable:" + o1);
                }
            }
        }
        return 0;
    }
}
