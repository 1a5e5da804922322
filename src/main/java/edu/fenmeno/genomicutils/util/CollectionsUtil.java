/*
 * Converts a list of strings into Float, Character or Integer values, one per input and in the
 * same order. A string the JDK parser rejects throws NumberFormatException, and toCharacterList
 * keeps only each string's first character, so an empty string throws.
 */
package edu.fenmeno.genomicutils.util;

import java.util.ArrayList;
import java.util.List;

public class CollectionsUtil {
	public static List<Float> toFloatList(List<String> strings) {
		List<Float> floats = new ArrayList<Float>();
		for (String s: strings) {
			floats.add(Float.parseFloat(s));
		}
		return floats;
	}
	public static List<Character> toCharacterList(List<String> strings) {
		List<Character> characters = new ArrayList<Character>();
		for (String s: strings) {
			characters.add(s.charAt(0));
		}
		return characters;
	}
	public static List<Integer> toIntegerList(List<String> strings) {
		List<Integer> integers = new ArrayList<Integer>();
		for (String s: strings) {
			integers.add(Integer.parseInt(s));
		}
		return integers;
	}
}
