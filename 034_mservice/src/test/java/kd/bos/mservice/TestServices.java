/*
 * Supplies one service for each definition style: a plain interface and implementation, a
 * @KService-annotated implementation, a JAX-RS resource and a Spring controller. It also holds an
 * MServiceRegister that appends every registration it receives to a static list, which the test
 * then inspects.
 */
package kd.bos.mservice;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import kd.bos.mservice.annotation.KService;
import kd.bos.mservice.annotation.KServiceMethod;
import kd.bos.mservice.spi.rpc.MServiceRegister;

/**
 * Services of each definition type, listed in the test's META-INF/kd/kservices files, and the
 * RPC register that records what ServiceRegister hands it.
 */
public class TestServices {

    /**
     * Carries no annotation; the test still expects it as fi.Voucher with app id gl, so its define
     * is declared outside this class.
     */
    public interface VoucherService {
        String save(String number);
    }

    public static class VoucherServiceImpl implements VoucherService {
        @Override
        public String save(String number) {
            return number;
        }
    }

    public interface OrderService {
        String save(String number, int count);
    }

    @KService(group = "scm", name = "Order", appIds = {"*"}, dataCodec = {"javaobj"})
    public static class OrderServiceImpl implements OrderService {
        @Override
        @KServiceMethod(name = "save", description = "save an order")
        public String save(String number, int count) {
            return number + count;
        }
    }

    @Path("/stock")
    public static class StockResource {
        @Path("/query")
        public String query(@QueryParam("material") String material) {
            return material;
        }
    }

    @RestController
    public static class PriceController {
        /**
         * This path becomes the method's serviceMethodPath, /price/get.
         */
        @RequestMapping("/price/get")
        public String get(@RequestParam("material") String material) {
            return material;
        }
    }

    public static class RecordingRegister implements MServiceRegister {
        /**
         * Static and never cleared, so it collects calls from every register instance and from
         * every test in the JVM.
         */
        public static final List<String> calls = new ArrayList<>();

        @Override
        public synchronized void registerConsumer(String consumer, String endpoint) {
            calls.add("consumer " + consumer + " " + endpoint);
        }

        @Override
        public synchronized void registerService(String serviceName, String endpoint) {
            calls.add("service " + serviceName + " " + endpoint);
        }
    }
}
