/*
 * Checks the from lookups of two archive enums: a known key gives its constant, whose getValue is
 * the display label, while an unknown key or a constant's own name gives null rather than an
 * exception.
 */
package kd.bos.archive.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ArchiveEnumsTest {

    @Test
    void fromMatchesOnlyTheExactKeyAndGivesTheLabel() {
        ArchiveTaskStatusEnum status = ArchiveTaskStatusEnum.from("2");
        assertSame(ArchiveTaskStatusEnum.SUCCESS, status);
        assertEquals("成功", status.getValue());
        assertNull(ArchiveTaskStatusEnum.from("8"));
        assertSame(ArchiveConfigConnectionTypeEnum.ELASTICSEARCH, ArchiveConfigConnectionTypeEnum.from("es"));
        assertNull(ArchiveConfigConnectionTypeEnum.from("ELASTICSEARCH"), "constant name is not a key");
    }
}
