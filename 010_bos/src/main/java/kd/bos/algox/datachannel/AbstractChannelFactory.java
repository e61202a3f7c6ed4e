/*
 * Base for channel factories: the type is fixed when built, and getInnerId keeps what follows the
 * first ':', so "t:abc" gives "abc" and "abc" stays whole.
 */
package kd.bos.algox.datachannel;

/**
 * A channel factory of a fixed type. By default a channel id is "type:innerId".
 */
public abstract class AbstractChannelFactory implements ChannelFactory {

    protected final String type;

    protected AbstractChannelFactory(String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getInnerId(String channelId) {
        return TypedIdSerde.decodeId(channelId);
    }
}
