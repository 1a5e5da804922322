/*
 * Checks wildcard expansion of field patterns with and without case sensitivity, and the
 * conversion of string lists to integers, floats and characters.
 */
package edu.fenmeno.genomicutils.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Covers both string helpers of this package: StringUtil.expand and the CollectionsUtil converters.
 */
public class StringUtilTest {

	@Test
	public void expandsWildcardsAgainstAvailableValues() {
		List<String> available = Arrays.asList("AF_1", "DP", "AF_2", "dp");
		List<String> patterns = Arrays.asList("af_*", "D?", "NOPE*");
		// Case-insensitive: af_* matches AF_1 and AF_2 in their order of availability, D? matches
		// DP and dp, and NOPE* matches nothing so it stays as written.
		assertEquals(Arrays.asList("AF_1", "AF_2", "DP", "dp", "NOPE*"), StringUtil.expand(patterns, available, false));
		// Case-sensitive: af_* matches nothing and stays as is, and D? matches only DP.
		assertEquals(Arrays.asList("af_*", "DP", "NOPE*"), StringUtil.expand(patterns, available, true));
	}

	@Test
	public void convertsStringLists() {
		assertEquals(Arrays.asList(1, -2), CollectionsUtil.toIntegerList(Arrays.asList("1", "-2")));
		assertEquals(Arrays.asList(1.5f, 0.25f), CollectionsUtil.toFloatList(Arrays.asList("1.5", "0.25")));
		// Each string becomes its first character, so "ab" gives 'a'.
		assertEquals(Arrays.asList('a', 'c'), CollectionsUtil.toCharacterList(Arrays.asList("ab", "c")));
		// One unparseable entry makes the whole conversion throw.
		assertThrows(NumberFormatException.class, () -> CollectionsUtil.toIntegerList(Arrays.asList("1", "x")));
		assertThrows(NumberFormatException.class, () -> CollectionsUtil.toFloatList(Arrays.asList("1.5", "y")));
	}
}
