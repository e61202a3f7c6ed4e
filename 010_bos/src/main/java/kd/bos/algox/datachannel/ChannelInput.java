/*
 * Iterator over a channel's rows, used between open and close, that also exposes the rows' meta.
 */
package kd.bos.algox.datachannel;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Reads the rows of a channel: open, iterate, close.
 */
public interface ChannelInput extends Iterator<Row> {

    String getId();

    void open();

    void close();

    RowMeta getRowMeta();
}
