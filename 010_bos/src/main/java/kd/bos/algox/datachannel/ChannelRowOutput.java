/*
 * Contract for streaming rows to a channel: open with the row meta, write each row, then close.
 */
package kd.bos.algox.datachannel;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Writes rows into a channel one by one: open, write, close.
 */
public interface ChannelRowOutput {

    String getId();

    void open(RowMeta rowMeta);

    void write(Row row);

    void close();
}
