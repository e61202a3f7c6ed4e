/*
 * Drives Symbol with a small lambda Scanner over "12+305" and checks how a symbol built from other
 * symbols takes its span and value.
 */
package kd.bos.cup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SymbolTest {

	private static final int EOF = 0, NUMBER = 1, PLUS = 2, EXPR = 3, EMPTY = 4;

	/** Scans digits and '+' of the text, giving each symbol its position. */
	private static Scanner scanner(String text) {
		// A one-element array lets the lambda advance the position, since a captured local must be
		// effectively final.
		int[] pos = { 0 };
		return () -> {
			int start = pos[0];
			if (start >= text.length()) {
				// At the end of the text it returns EOF with an empty span on every call.
				return new Symbol(EOF, start, start, null);
			}
			char c = text.charAt(pos[0]++);
			if (c == '+') {
				return new Symbol(PLUS, start, pos[0], null);
			}
			while (pos[0] < text.length() && Character.isDigit(text.charAt(pos[0]))) {
				pos[0]++;
			}
			return new Symbol(NUMBER, start, pos[0], Integer.valueOf(text.substring(start, pos[0])));
		};
	}

	@Test
	void productionSpansItsBody() throws Exception {
		Scanner scanner = scanner("12+305");
		Symbol left = scanner.next_token();
		Symbol plus = scanner.next_token();
		Symbol right = scanner.next_token();
		assertEquals(PLUS, plus.sym);
		assertEquals(EOF, scanner.next_token().sym);

		// The span runs from left.left 0 to right.right 6, and the value is 12 + 305 = 317.
		Symbol expr = new Symbol(EXPR, left, right, (Integer) left.value + (Integer) right.value);
		assertEquals(0, expr.left);
		assertEquals(6, expr.right);
		assertEquals(317, expr.value);
		// an empty production sits where the symbol before it ends
		Symbol empty = new Symbol(EMPTY, plus, (Object) null);
		// plus spans 2 to 3, so the empty symbol takes 3 for both its left and right.
		assertEquals(3, empty.left);
		assertEquals(3, empty.right);
	}
}
