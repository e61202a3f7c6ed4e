package kd.bos.algo.dataset.order;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.sort.FixedPriorityQueue;

/**
 * Returns the first top rows of its child in the given order. At or above the configured threshold
 * it does a full orderBy followed by top. Below it, one pass fills a bounded priority queue and
 * the queue is iterated.
 */
public class TopOrderDataSet extends AbstractDataSet {

	private DataSet topDataSet;
	
	private OrderItem[] orderItems;
	
	private String[] exprs;
	
	private final int top;
	
	public TopOrderDataSet(AbstractDataSet child, int top, String[] exprs) {
		this(child, top,  exprs, null);
	}
	
	public TopOrderDataSet(AbstractDataSet child, int top, String[] exprs, boolean[] descs) {
		super("Order", child);
		this.exprs = exprs;
		this.orderItems = buildOrderItems(exprs, descs);
		this.rowMeta = child.getRowMeta();
		this.top = top;
	}
	
	/**
	 * expr:
	 * 1) column asc/desc
	 * 2) column -- asc by default, unless descs says otherwise
	 */
	private static OrderItem[] buildOrderItems(String[] exprs, boolean[] descs) {
		OrderItem[] orderItems = new OrderItem[exprs.length];
		for (int i = 0; i < exprs.length; i++) {
			// Splitting on a single space means "amount desc" becomes column amount, descending.
			// Any second word other than asc, including the empty part left by a double space,
			// counts as descending.
			String[] parts = exprs[i].trim().split(" ");
			String sortExpr = parts[0];
			boolean asc;
			if (parts.length > 1) {
				asc = "asc".equalsIgnoreCase(parts[1]);
			}
			else {
				// With no direction word, descs[i] decides; for example, "name" with descs [true]
				// is descending. descs must have at least exprs.length entries when given.
				asc = descs == null ? true : !descs[i];
			}
			orderItems[i] = new OrderItem(sortExpr, asc);
		}
		return orderItems;
	}
	
	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		AbstractDataSet input = getInput(0);
		// traditionalIterator keeps topDataSet so realClose can close it. The queue path holds no
		// open data set.
		if (this.top >= AlgoConfiguration.TOPBY_ORDERTOP_THRESHOLD.getInt()) {
			return traditionalIterator(input);
		}
		return immediateIterator(input);
	}

	private InnerRowIterator traditionalIterator(AbstractDataSet input) {
        DataSet orderByDataSet = input.orderBy(this.exprs);
        this.topDataSet = orderByDataSet.top(this.top);
        return InnerRowIterator.wrapper(this.topDataSet);
    }

    private InnerRowIterator immediateIterator(AbstractDataSet input) {
        FixedPriorityQueue<Row> priorityQueue = new FixedPriorityQueue<>(this.top,
				new OrderComparator(rowMeta, orderItems));
		InnerRowIterator iterator = input.innerIterator();
		while (iterator.hasNext()) {
            AbstractRow currentRow = (AbstractRow) iterator.next();
            // The row returned by persist() is stored in the queue, not the iterator's own row
            // object.
            Row row = currentRow.persist();
            priorityQueue.add(row);
		}
        return InnerRowIterator.wrapper(priorityQueue.iterator());
	}

	@Override
	public void realClose() {
		if (topDataSet != null) {
			topDataSet.close();
		}
	}

}
