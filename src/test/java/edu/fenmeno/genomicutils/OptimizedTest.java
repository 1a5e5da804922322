/*
 * Checks Optimized's number parsers and its splitter. Signed, fractional and zero-padded text must
 * parse to the expected value. Malformed or empty text must raise NumberFormatException. Splitting
 * must keep inner empty pieces and drop a trailing one.
 */
package edu.fenmeno.genomicutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class OptimizedTest {

    @Test
    public void parsesSignedFractionalAndZeroFilledNumbers() {
        assertEquals(-305, Optimized.parseInt("-305"));
        // Leading zeros are accepted, so "007" gives 7.
        assertEquals(7, Optimized.parseInt("007"));
        assertEquals(12.5f, Optimized.parseFloat("12.5"));
        assertEquals(-0.25f, Optimized.parseFloat("-0.25"));
        assertEquals(-12.125, Optimized.parseDouble("-12.125"));
        // The 1e-15 delta allows the parsed double to differ from the literal 0.001 by rounding.
        assertEquals(0.001, Optimized.parseDouble("0.001"), 1e-15);
        assertEquals(100.0, Optimized.parseDouble("100"));
    }

    @Test
    public void rejectsMalformedNumbers() {
        assertThrows(NumberFormatException.class, () -> Optimized.parseInt("1a"));
        // A minus sign counts only in front; trailing the digit it makes the text malformed.
        assertThrows(NumberFormatException.class, () -> Optimized.parseInt("1-"));
        assertThrows(NumberFormatException.class, () -> Optimized.parseFloat("1.2.3"));
        assertThrows(NumberFormatException.class, () -> Optimized.parseDouble("1.2.3"));
        assertThrows(NumberFormatException.class, () -> Optimized.parseInt(""));
        assertThrows(NumberFormatException.class, () -> Optimized.parseFloat(""));
        assertThrows(NumberFormatException.class, () -> Optimized.parseDouble(""));
    }

    @Test
    public void splitsKeepingInnerEmptyPiecesAndDroppingTrailingOne() {
        // "a,,b," has four pieces a, "", b, ""; only the last, trailing empty one is dropped,
        // leaving three.
        assertArrayEquals(new String[] { "a", "", "b" }, Optimized.split("a,,b,", ','));
        assertArrayEquals(new String[] { "", "a" }, Optimized.split(",a", ','));
        // Empty input gives no pieces at all, not a single empty string.
        assertArrayEquals(new String[0], Optimized.split("", ','));
    }
}
