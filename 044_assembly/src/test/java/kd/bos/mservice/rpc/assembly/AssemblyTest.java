/*
 * Sets the rpc type to assembly and checks which of two recording types each registration, lookup
 * and start reaches, and in what order. Both types write to one shared list of calls. Dubbo and
 * Feign differ only in the name put before each record.
 */
package kd.bos.mservice.rpc.assembly;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.mservice.spi.rpc.MServiceRegister;
import kd.bos.mservice.spi.rpc.MServiceStarter;
import kd.bos.service.register.ServiceRegister;

/**
 * The node's rpc type "assembly" (034's ServiceRegister) routes rpc services to the inside type and
 * http services to the outside type of assemble.rpc.types; the two types here record their calls.
 */
class AssemblyTest {

    /**
     * Static and shared by both types, so one list shows the order across them; it is cleared
     * before each test.
     */
    static final List<String> calls = new ArrayList<>();

    @BeforeAll
    static void rpcType() {
        // Set once before the tests, ahead of any call to ServiceRegister.
        System.setProperty("mservice.rpc.type", "assembly");
    }

    @BeforeEach
    void clear() {
        calls.clear();
    }

    @Test
    void registersByTransportProtocol() {
        // Endpoint text is newline-separated key=value lines. By the expected calls,
        // transProtocolType=http sends OrderService to feign, and StockService with no type goes
        // to dubbo.
        ServiceRegister.registerService("OrderService", "interface=a.Order\ntransProtocolType=http");
        ServiceRegister.registerService("StockService", "interface=a.Stock");
        // A consumer with transProtocolType grpc is expected on both types, dubbo first.
        ServiceRegister.registerConsumer("PriceService", "transProtocolType=grpc");
        assertEquals(List.of("feign service OrderService", "dubbo service StockService",
                "dubbo consumer PriceService", "feign consumer PriceService"), calls);
    }

    @Test
    void looksUpAndStartsThroughTheTypes() {
        MServiceLookup lookup = ExtensionFactory.getExtensionFacotry(MServiceLookup.class).getExtension("assembly");
        // lookupEndpoint is expected on dubbo and lookupHttp on feign; the nulls they return are
        // not used.
        lookup.lookupEndpoint(Runnable.class, "10.0.0.1:9090");
        lookup.lookupHttp(Runnable.class, "http://127.0.0.1/ierp", "1.0");
        MServiceStarter starter = ExtensionFactory.getExtensionFacotry(MServiceStarter.class).getExtension("assembly");
        // start is expected to reach both types, dubbo then feign; endStart is not called here.
        starter.start(1000);
        assertEquals(List.of("dubbo endpoint 10.0.0.1:9090", "feign http http://127.0.0.1/ierp",
                "dubbo start", "feign start"), calls);
    }

    /**
     * Implements all three SPIs so one class records registrations, lookups and starts; its
     * lookups return null.
     */
    public static class Dubbo implements MServiceRegister, MServiceLookup, MServiceStarter {
        String name() {
            return "dubbo";
        }

        @Override
        public void registerConsumer(String consumer, String endpoint) {
            calls.add(name() + " consumer " + consumer);
        }

        @Override
        public void registerService(String serviceName, String endpoint) {
            calls.add(name() + " service " + serviceName);
        }

        @Override
        public <T> T lookup(Class<T> cls, String serviceName) {
            calls.add(name() + " lookup " + serviceName);
            return null;
        }

        @Override
        public <T> T lookupHttp(Class<T> cls, String serviceName, String dataCodecType) {
            calls.add(name() + " http " + serviceName);
            return null;
        }

        @Override
        public <T> T lookupEndpoint(Class<T> cls, String endpoint) {
            calls.add(name() + " endpoint " + endpoint);
            return null;
        }

        @Override
        public void start(long timeout) {
            calls.add(name() + " start");
        }

        @Override
        public void endStart() {
        }
    }

    /**
     * Inherits every recorder and changes only the name, so its entries begin with feign.
     */
    public static class Feign extends Dubbo {
        @Override
        String name() {
            return "feign";
        }
    }
}
