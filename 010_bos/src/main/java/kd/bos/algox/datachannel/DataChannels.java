/*
 * Routes channel operations to a factory chosen by the type carried in a channel id. Two factories
 * are registered at class load: the cache-adapter one, which is also the default, and the memory
 * one. New ids come from the default or the memory factory, and later calls decode the type from
 * the id to pick the factory. The write helpers run open, write and close in that order.
 */
package kd.bos.algox.datachannel;

import java.util.HashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algox.datachannel.cacheadapter.CacheAdapterChannelFactory;
import kd.bos.algox.datachannel.mem.MemChannelFactory;

public class DataChannels {
    /**
     * Factories keyed by their type string; only the static blocks below fill this map.
     */
    private static HashMap<String, ChannelFactory> factors = new HashMap<>();

    private static void registerChannelFactory(AbstractChannelFactory factory) {
        factors.put(factory.getType(), factory);
    }

    /**
     * Static initializers run in textual order, so this field must stay above the block that
     * registers it, or null would be registered.
     */
    private static AbstractChannelFactory defaultChannelFactory = new CacheAdapterChannelFactory();

    static {
        registerChannelFactory(defaultChannelFactory);
    }

    private static MemChannelFactory memChannelFactory = new MemChannelFactory();
    
    static {
        registerChannelFactory(memChannelFactory);
    }

    private static ChannelFactory getChannelFactory() {
        return defaultChannelFactory;
    }

    private static ChannelFactory getChannelFactory(String type) {
        // A null decoded type falls back to the default factory, while a type with no registered
        // factory throws.
        if (type == null)
            return defaultChannelFactory;
        ChannelFactory factory = factors.get(type);
        if (factory == null) {
            throw new AlgoException("Unknow channel factory type:" + type);
        }
        return factory;
    }

    public static ChannelFactory getMemChannelFactory() {
        return memChannelFactory;
    }

    public static String createMemChannelId() {
        return memChannelFactory.createChannelId();
    }

    public static String createChannelId() {
        return getChannelFactory().createChannelId();
    }

    public static ChannelDataSetOutput createChannelDataSetOutput(String channelId) {
        String type = TypedIdSerde.decodeType(channelId);
        return getChannelFactory(type).createChannelDataSetOutput(channelId);
    }

    public static ChannelRowOutput createChannelRowOutput(String channelId) {
        String type = TypedIdSerde.decodeType(channelId);
        return getChannelFactory(type).createChannelRowOutput(channelId);
    }

    public static ChannelInput openChannelInput(String channelId) {
        String type = TypedIdSerde.decodeType(channelId);
        return getChannelFactory(type).openChannelInput(channelId);
    }

    public static String writeDataSet(DataSet dataSet) {
        String channelId = createChannelId();
        ChannelDataSetOutput output = createChannelDataSetOutput(channelId);
        // open has to come before write because the cache-adapter output rejects writes made
        // before it has a builder. The returned id is the one created here, not one read back from
        // the output.
        output.open(dataSet.getRowMeta());
        output.write(dataSet);
        output.close();
        return channelId;
    }

    public static String writeDataSetToMem(DataSet dataSet) {
        String channelId = createMemChannelId();
        ChannelDataSetOutput output = memChannelFactory.createChannelDataSetOutput(channelId);
        output.open(dataSet.getRowMeta());
        output.write(dataSet);
        output.close();
        return channelId;
    }

    public static String writeDataSet(String channelId, DataSet dataSet) {
        ChannelDataSetOutput output = createChannelDataSetOutput(channelId);
        output.open(dataSet.getRowMeta());
        output.write(dataSet);
        output.close();
        return channelId;
    }

    public static DataSet readDataSet(String algoKey, String channelId) {
        ChannelInput input = openChannelInput(channelId);
        // The input is opened here so the returned data set can iterate at once, bound to an Algo
        // created from algoKey.
        input.open();
        return new ChannelInputDataSet(Algo.create(algoKey), input);
    }

    public static String toDataSetCacheId(String channelId) {
        String type = TypedIdSerde.decodeType(channelId);
        return getChannelFactory(type).getInnerId(channelId);
    }
}
