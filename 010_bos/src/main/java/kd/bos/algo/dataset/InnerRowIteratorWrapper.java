/*
 * Adapts a plain row Iterator to InnerRowIterator by delegation. The constructor rejects an
 * InnerRowIterator with an AlgoException, because InnerRowIterator.wrapper already returns those
 * unwrapped.
 */
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

/**
 * 避免一个是传入的iter是innerrowIterator的情况
 *
 */
class InnerRowIteratorWrapper extends InnerRowIterator {

	private Iterator<Row> iter;
	
	InnerRowIteratorWrapper(Iterator<Row> iter) {
		if(iter instanceof InnerRowIterator)
			throw new AlgoException("TODO");
		this.iter = iter;
	}
	
	@Override
	protected boolean _hasNext() {
		return iter.hasNext();
	}

	@Override
	protected Row _next() {
		return iter.next();
	}
	
	public void close() {
		
	}



}
