package kd.bos.util.hint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SQLHintUtilsTest {

	@Test
	void nestedContextsGiveAllHintsUntilClosed() {
		assertEquals("", SQLHintUtils.getSQLHints());
		try (SQLHintContext qing = SQLHintContext.createQingHint()) {
			try (SQLHintContext analyzer = SQLHintContext.createQueryAnalyzerHint();
					SQLHintContext again = SQLHintContext.createQingHint()) {
				String hints = SQLHintUtils.getSQLHints();
				// The length equals one qing plus one query_analyzer, so the second qing context
				// adds no copy.
				assertEquals("/*qing*/".length() + "/*query_analyzer*/".length(), hints.length());
				assertTrue(hints.contains("/*qing*/") && hints.contains("/*query_analyzer*/"));
				String wrapped = SQLHintUtils.getWrapSQLHints();
				assertTrue(wrapped.contains("/*+qing*/") && wrapped.contains("/*+query_analyzer*/"));
			}
			assertEquals("/*+qing*/", SQLHintUtils.getWrapSQLHints());
		}
		// Once the outer context closes, no context is current and the hints are empty.
		assertNull(SQLHintContext.get());
		assertEquals("", SQLHintUtils.getWrapSQLHints());
	}
}
