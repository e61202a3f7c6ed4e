/*
 * Sorts its child data set. The first iterator request writes every input row into an order store
 * built from the order items, detaches the inputs and then streams the sorted rows from that
 * store. realClose closes the input captured at that point.
 */
package kd.bos.algo.dataset.order;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.StoreFactory;

public class OrderDataSet extends AbstractDataSet {

	private OrderItem[] orderItems;
	
	private AbstractDataSet input;
	
	public OrderDataSet(AbstractDataSet child, OrderItem[] orderItems) {
		super("Order", child);
		this.orderItems = orderItems;
		this.rowMeta = child.getRowMeta();
	}
	
	public OrderDataSet(AbstractDataSet child, String[] exprs) {
		this(child, exprs, null);
	}
	
	/**
	 * descs may be null. It is passed through to OrderItem.buildOrderItems.
	 */
	public OrderDataSet(AbstractDataSet child, String[] exprs, boolean[] descs) {
		super("Order", child);
		this.orderItems = OrderItem.buildOrderItems(exprs, descs);
		this.rowMeta = child.getRowMeta();
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		input = getInput(0);
		store = StoreFactory.createOrderStore(rowMeta, orderItems);
		store.write(input.innerIterator());
		detachInputs(false);
		return InnerRowIterator.wrapper(store.getRowIterator());
	}

	@Override
	public void realClose() {
		if(input != null){
			input.close();
		}
	}

}
