/*
 * Adapts a ChannelInput into an algo data set that has no parent data sets. The row layout comes
 * from the input, iteration wraps the input itself, and closing the data set closes the input.
 */
package kd.bos.algox.datachannel;

import java.util.Collections;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;

public class ChannelInputDataSet extends AbstractDataSet {
    private ChannelInput input;

    public ChannelInputDataSet(Algo algo, ChannelInput input) {
        // The Algo is cast to Environment because the base constructor takes one.
        super("ChannelInput", (Environment)algo, Collections.<AbstractDataSet> emptyList());
        this.input = input;
    }

    @Override
    public RowMeta createTargetRowMeta() {
        return input.getRowMeta();
    }

    @Override
    public InnerRowIterator createIterator() {
        checkClosed();
        return InnerRowIterator.wrapper(input);
    }

    @Override
    public void realClose() {
        input.close();
    }
}
