/*
 * Channel factory of type "algox.cache" that mints random ids, reads through CacheAdapaterInput,
 * and writes both rows and whole datasets through CacheAdapterOutput, which therefore serves both
 * output contracts.
 */
package kd.bos.algox.datachannel.cacheadapter;

import java.util.UUID;

import kd.bos.algox.datachannel.AbstractChannelFactory;
import kd.bos.algox.datachannel.ChannelDataSetOutput;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.ChannelRowOutput;

/**
 * Channels kept in the dataset cache. Their ids carry no type, so they are the cache ids
 * themselves.
 */
public class CacheAdapterChannelFactory extends AbstractChannelFactory {

    public CacheAdapterChannelFactory() {
        super("algox.cache");
    }

    @Override
    public String createChannelId() {
        // A random UUID without dashes is 32 hex characters with no ':', so getInnerId returns it
        // unchanged and decodeType gives null.
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public ChannelInput openChannelInput(String channelId) {
        return new CacheAdapaterInput(channelId);
    }

    @Override
    public ChannelRowOutput createChannelRowOutput(String channelId) {
        return new CacheAdapterOutput(channelId);
    }

    @Override
    public ChannelDataSetOutput createChannelDataSetOutput(String channelId) {
        return new CacheAdapterOutput(channelId);
    }
}
