/*
 * Unit tests that pin how KDExceptionKit wraps throwables, formats error-code messages and lists a
 * class's public static codes in code order, and how KDException takes its message and cause from
 * constructor arguments.
 */
package kd.bos.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KDExceptionKitTest {

    @Test
    void wrapRuntimeExceptionKeepsRuntimeAndWrapsChecked() {
        IllegalStateException runtime = new IllegalStateException("x");
        // A runtime exception comes back as the same object. A checked one comes back wrapped,
        // with its message copied and the original as the cause.
        assertSame(runtime, KDExceptionKit.wrapRuntimeException(runtime));

        IOException checked = new IOException("disk");
        RuntimeException wrapped = KDExceptionKit.wrapRuntimeException(checked);
        assertSame(checked, wrapped.getCause());
        assertEquals("disk", wrapped.getMessage());

        // Null input still yields an exception rather than null, and its message starts with the
        // text asserted below.
        RuntimeException none = KDExceptionKit.wrapRuntimeException(null);
        assertTrue(none.getMessage().startsWith("WrapRuntimeException fail,src is null"));
    }

    @Test
    void formatErrorMessageFormatsOnlyWithArgs() {
        // With an argument, the code's "%s。" pattern is filled, giving the argument followed by
        // the full stop.
        assertEquals("分片键为空。", KDExceptionKit.formatErrorMessage(XDBErrorCode.xdbShardingCommon, "分片键为空"));
        // With no arguments the message text is returned untouched, so a literal percent sign
        // survives instead of being read as a format token.
        assertEquals("100%", KDExceptionKit.formatErrorMessage(new ErrorCode("c", "100%")));
    }

    @Test
    void getErrorCodesReadsPublicStaticCodesSortedByCode() {
        Map<String, String> codes = KDExceptionKit.getErrorCodes(XDBErrorCode.class);
        // XDBErrorCode yields seven entries keyed by full code. The checks at positions 0 and 6
        // show that iteration follows ascending code order.
        assertEquals(7, codes.size());
        assertEquals("不允许更新分片属性。", codes.get("xdb.xdbUpdateShardingColumn"));
        assertEquals("%s。", codes.get("xdb.xdbShardingCommon"));
        ArrayList<String> keys = new ArrayList<>(codes.keySet());
        assertEquals("xdb.exceedShardingTableQueryLimit", keys.get(0));
        assertEquals("xdb.xdbUpdateShardingColumn", keys.get(6));
        // A null class array gives an empty map, not an exception.
        assertTrue(KDExceptionKit.getErrorCodes((Class<?>[]) null).isEmpty());
    }

    @Test
    void kdExceptionMessageFormatsCodeWithArgsAndTrailingThrowableIsCause() {
        IOException io = new IOException("io");
        // A trailing Throwable argument becomes the cause. The message asserted is the remaining
        // string argument.
        KDException e = new KDException(BosErrorCode.dlock, "lock failed", io);
        assertSame(io, e.getCause());
        assertEquals("lock failed", e.getMessage());
        assertEquals("bos.dlock", e.getErrorCode().getCode());

        // With no trailing Throwable, the argument fills the %s, so 30 gives "timeout after 30
        // ms", and no cause is set.
        KDException plain = new KDException(new ErrorCode("c", "timeout after %s ms"), 30);
        assertNull(plain.getCause());
        assertEquals("timeout after 30 ms", plain.getMessage());
    }
}
