/*
 * Drives the armor Circuitbreaker, chosen through ExtensionFactory by circuitbreaker.type, against
 * flow and degrade rules loaded into armor's rule managers. A breaker is named with withName,
 * optionally given params, entered with begin, used through call and left with end or close; begin
 * throws ArmorException when a rule blocks. One test uses a thread-count flow rule of 1, the other
 * an exception-count degrade rule that opens after one error.
 */
package kd.bos.mservice.circuitbreaker.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.RuleConstant;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRuleManager;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;
import kd.bos.armor.core.slots.clusterbuilder.ClusterBuilderSlot;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.mservice.rpc.dubbo.rpc.ResultWrapper;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.response.ResponseHeader;
import kd.bos.util.JSONUtils;

class ArmorCircuitbreakerTest {

    /** The breaker the program picks by circuitbreaker.type (default armor), a new one per call. */
    private static Circuitbreaker breaker() {
        return ExtensionFactory.getExtensionFacotry(Circuitbreaker.class)
                .getExtension(System.getProperty("circuitbreaker.type", "armor"), false);
    }

    @Test
    void callsPassUntilTheFlowRuleLimitThenAreBlocked() throws Exception {
        FlowRule rule = new FlowRule("armor.job");
        // Thread grade with count 1 lets one entry into armor.job at a time, so a second begin
        // while the first is still open is blocked.
        rule.setGrade(RuleConstant.FLOW_GRADE_THREAD);
        rule.setCount(1);
        FlowRuleManager.loadRules(Collections.singletonList(rule));

        Circuitbreaker first = breaker().withName("armor.job").withParams("a", "b").begin();
        assertEquals("ok", first.call(() -> "ok"));
        ArmorException blocked = assertThrows(ArmorException.class, () -> breaker().withName("armor.job").begin());
        assertSame(FlowRule.class, blocked.getRule().getClass());
        // the message carries the rule as JSON between "::" and ":ArmorEnd", as the action filter reads it
        String msg = blocked.getMessage();
        // Splitting on "::" puts the JSON at index 1. The count set as 1 reads back as 1.0, since
        // getCount is compared as a double.
        String json = msg.substring(msg.indexOf("ArmorStart:"), msg.indexOf(":ArmorEnd")).split("::")[1];
        assertEquals(1.0, JSONUtils.cast(json, FlowRule.class).getCount());

        // Ending the first entry frees the single slot, so the next begin passes, and
        // try-with-resources ends that one through close.
        first.end();
        try (Circuitbreaker again = breaker().withName("armor.job").begin()) {
            assertEquals("ok", again.call(() -> "ok"));
        }
        // each call counts one success, whatever the number of its parameters
        assertEquals(2, ClusterBuilderSlot.getClusterNode("armor.job").totalSuccess());
    }

    @Test
    void failedCallsAndErrorStatusResultsCountTowardTheDegradeRule() {
        DegradeRule rule = new DegradeRule("armor.errors");
        // Exception-count grade with count 1, a minimum of 1 request, a 60-second stat interval
        // and a 60-second time window. One counted error within the minute opens the breaker, and
        // it stays open for the rest of the test.
        rule.setGrade(RuleConstant.DEGRADE_GRADE_EXCEPTION_COUNT);
        rule.setCount(1);
        rule.setMinRequestAmount(1);
        rule.setStatIntervalMs(60_000);
        rule.setTimeWindow(60);
        DegradeRuleManager.loadRules(Collections.singletonList(rule));

        try (Circuitbreaker cb = breaker().withName("armor.errors").begin()) {
            // call unwraps InvocationTargetException: the RuntimeException it throws has the
            // target IllegalStateException as its cause.
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> cb.call(() -> { throw new InvocationTargetException(new IllegalStateException("down")); }));
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        ResponseHeader header = new ResponseHeader();
        // A response header with Cosmic-Status "0" is attached to the wrapper's invoke context;
        // call hands that wrapper back as it is, without throwing.
        header.getHeaders().put("Cosmic-Status", "0");
        KDInvokeContext ctx = new KDInvokeContext();
        ctx.setResHeader(header);
        ResultWrapper failed = new ResultWrapper("answer", ctx);
        try (Circuitbreaker cb = breaker().withName("armor.errors").begin()) {
            assertSame(failed, cb.call(() -> failed));
        }

        // After the recorded failure, begin on armor.errors is refused and the message names
        // DegradeException.
        ArmorException blocked = assertThrows(ArmorException.class, () -> breaker().withName("armor.errors").begin());
        assertTrue(blocked.getMessage().contains("DegradeException"), blocked.getMessage());
    }
}
