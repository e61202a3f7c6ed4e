/*
 * Contract for writing a whole dataset to a channel: open with the row meta first, then write,
 * then close.
 */
package kd.bos.algox.datachannel;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

/**
 * Writes a whole dataset into a channel: open, write, close.
 */
public interface ChannelDataSetOutput {

    String getId();

    void open(RowMeta rowMeta);

    void write(DataSet dataSet);

    void close();
}
