/*
 * Creates memory channels of type algox.mem, handing out their ids together with the in-memory
 * input and both outputs.
 */
package kd.bos.algox.datachannel.mem;

import java.util.UUID;

import kd.bos.algox.datachannel.AbstractChannelFactory;
import kd.bos.algox.datachannel.ChannelDataSetOutput;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.ChannelRowOutput;

public class MemChannelFactory extends AbstractChannelFactory {

    public MemChannelFactory() {
        super("algox.mem");
    }

    @Override
    public ChannelInput openChannelInput(String channelId) {
        return new MemChannelInput(channelId);
    }

    @Override
    public String createChannelId() {
        // An id is the type, a colon and a random UUID without dashes, for example algox.mem:
        // followed by 32 hex digits.
        return type + ":" + UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public ChannelRowOutput createChannelRowOutput(String channelId) {
        return new MemChannelRowOutput(channelId);
    }

    @Override
    public ChannelDataSetOutput createChannelDataSetOutput(String channelId) {
        return new MemChannelOutput(channelId);
    }

}
