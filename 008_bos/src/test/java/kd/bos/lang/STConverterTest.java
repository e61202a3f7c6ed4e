/*
 * Checks STConverter's simplified-to-traditional conversion and its reverse with the bundled
 * dictionary. It also checks how the CHAR and WORD levels decide whether word entries override
 * per-character ones.
 */
package kd.bos.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class STConverterTest {

	@Test
	void convertsBothWaysWithTheBundledDictionary() {
		assertEquals("頭髮很簡單", STConverter.sc2tc("头发很简单"));
		assertEquals("头发很简单", STConverter.tc2sc("頭髮很簡單"));
	}

	@Test
	void levelsDecideWhetherWordsWin() {
		// per character 发 becomes 發; the word 头发 becomes 頭髮
		assertEquals("頭發", STConverter.sc2tc("头发", STConverter.CHAR));
		assertEquals("頭髮", STConverter.sc2tc("头发", STConverter.WORD));
		// At WORD level the word entry is not applied inside "头发很", while the default level in the
		// test above does apply it inside "头发很简单".
		assertEquals("頭發很", STConverter.sc2tc("头发很", STConverter.WORD));
		// the word 皇后 keeps 后, which on its own becomes 後
		assertEquals("皇后與後來", STConverter.sc2tc("皇后与后来"));
		// Latin letters, digits and spaces pass through unchanged.
		assertEquals("abc 1", STConverter.sc2tc("abc 1"));
	}
}
