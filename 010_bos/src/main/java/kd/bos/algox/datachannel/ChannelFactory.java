/*
 * Contract for one channel type: it mints channel ids and, keyed by them, opens a reader, a
 * row-by-row writer or a whole-dataset writer.
 */
package kd.bos.algox.datachannel;

/**
 * Creates channels of one type and their readers and writers.
 */
public interface ChannelFactory {

    String getType();

    String createChannelId();

    ChannelInput openChannelInput(String channelId);

    ChannelRowOutput createChannelRowOutput(String channelId);

    ChannelDataSetOutput createChannelDataSetOutput(String channelId);

    /**
     * The id the channel's storage knows it by.
     */
    String getInnerId(String channelId);
}
