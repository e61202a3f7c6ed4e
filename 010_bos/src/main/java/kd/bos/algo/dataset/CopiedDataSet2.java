/*
 * Dataset that replays another dataset's rows. It takes the input's row meta, fetches the input's
 * copy store lazily on the first createIterator and then iterates through the inherited inner
 * iterator. Its realClose does nothing, and it reports that the child should not be closed.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class CopiedDataSet2 extends AbstractDataSet {

    private AbstractDataSet input;

    public CopiedDataSet2(AbstractDataSet input) {
        super("Copy", input);
        this.input = input;
        this.rowMeta = input.getRowMeta();
    }

    @Override
    public RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    public InnerRowIterator createIterator() {
        checkClosed();
        if (store == null) {
            store = input.getCopyStore();
        }
        return super.innerIterator();
    }

    @Override
    protected boolean shouldCloseChild() {
        return false;
    }

    @Override
    public void realClose() {
    }


}
