/*
 * Collects the typed annotations of one ##SAMPLE header line and writes them back in that syntax.
 * The parser creates one per sample. It then calls the add and set methods once per value, after
 * converting the value to the type its META definition declares. Each type has its own map.
 * toStringAsVCF walks these maps in a fixed type order, with keys sorted inside each group. It
 * percent-escapes the line's delimiter characters in string values.
 */
package edu.fenmeno.genomicutils.vcf.header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SampleDefinition {
    private String name;
    /**
     * Per-type stores keyed by META ID; each list keeps values in the order they were added,
     * repeats included.
     */
    private Map<String,List<Integer>> integerVals = new HashMap<>();
    private Map<String,List<Float>> floatVals = new HashMap<>();
    private Map<String,List<String>> stringVals = new HashMap<>();
    private Map<String,List<Character>> characterVals = new HashMap<>();
    /**
     * Flags hold a single true/false per key rather than a list.
     */
    private Map<String,Boolean> booleanVals = new HashMap<>();

    public SampleDefinition(String name) {
        this.name = name;
    }
    
    /**
     * Fetches the key's list, creating an empty one on first use, appends the value and puts the
     * list back; the other add methods work the same way, so addInteger("X",1) then
     * addInteger("X",2) gives X -> [1, 2].
     */
    public void addInteger(String key, Integer value) {
        List<Integer> l = integerVals.get(key);
        if (l == null) l = new ArrayList<>();
        l.add(value);
        integerVals.put(key, l);
    }
    
    public void addFloat(String key, Float value) {
        List<Float> l = floatVals.get(key);
        if (l == null) l = new ArrayList<>();
        l.add(value);
        floatVals.put(key, l);
    }
    
    public void addString(String key, String value) {
        List<String> l = stringVals.get(key);
        if (l == null) l = new ArrayList<>();
        l.add(value);
        stringVals.put(key, l);
    }
    
    public void addCharacter(String key, Character value) {
        List<Character> l = characterVals.get(key);
        if (l == null) l = new ArrayList<>();
        l.add(value);
        characterVals.put(key, l);
    }
    
    /**
     * Overwrites any earlier value for the key; the parser passes false for a Flag META that the
     * sample line does not name.
     */
    public void setBoolean(String key, Boolean value) {
        booleanVals.put(key, value);
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Returns the map's own key view, not a copy.
     */
    public Set<String> getIntegerKeys() {
        return integerVals.keySet();
    }
    
    /**
     * Copies the keys into a new list and sorts them in natural String order, which is
     * case-sensitive, so "Zeta" sorts before "alpha"; the other getSorted methods do the same for
     * their maps.
     */
    public List<String> getSortedIntegerKeys() {
        ArrayList<String> ret = new ArrayList<String>();
        for (String key : getIntegerKeys()) {
            ret.add(key);
        }
        Collections.sort(ret);
        return ret;
    }
    
    /**
     * Returns the stored list itself, or null for a key that never had an integer added.
     */
    public List<Integer> getIntegerValues(String key) {
        return integerVals.get(key);
    }
    
    public Set<String> getFloatKeys() {
        return floatVals.keySet();
    }
    
    public List<String> getSortedFloatKeys() {
        ArrayList<String> ret = new ArrayList<String>();
        for (String key : getFloatKeys()) {
            ret.add(key);
        }
        Collections.sort(ret);
        return ret;
    }
    
    public List<Float> getFloatValues(String key) {
        return floatVals.get(key);
    }

    public Set<String> getStringKeys() {
        return stringVals.keySet();
    }
    
    public List<String> getSortedStringKeys() {
        ArrayList<String> ret = new ArrayList<String>();
        for (String key : getStringKeys()) {
            ret.add(key);
        }
        Collections.sort(ret);
        return ret;
    }
    
    public List<String> getStringValues(String key) {
        return stringVals.get(key);
    }

    public Set<String> getCharacterKeys() {
        return characterVals.keySet();
    }
    
    public List<String> getSortedCharacterKeys() {
        ArrayList<String> ret = new ArrayList<String>();
        for (String key : getCharacterKeys()) {
            ret.add(key);
        }
        Collections.sort(ret);
        return ret;
    }
    
    public List<Character> getCharacterValues(String key) {
        return characterVals.get(key);
    }
    
    public Set<String> getBooleanKeys() {
        return booleanVals.keySet();
    }
    
    public List<String> getSortedBooleanKeys() {
        ArrayList<String> ret = new ArrayList<String>();
        for (String key : getBooleanKeys()) {
            ret.add(key);
        }
        Collections.sort(ret);
        return ret;
    }
    
    /**
     * Returns null for a key that was never set, not false.
     */
    public Boolean getBooleanValue(String key) {
        return booleanVals.get(key);
    }
    
    /**
     * Writes ##SAMPLE=<ID=name;...> with floats, integers, flags, strings and characters in that
     * order, keys sorted within each group and several values joined by commas; for example name
     * S1 with Assay=[PCR] and Tumor=true gives ##SAMPLE=<ID=S1;Tumor;Assay=PCR>.
     */
    public String toStringAsVCF() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append("##SAMPLE=<ID=");
        sb.append(this.name);
        // Every entry, the ID included, is followed by ";", and the trailing one is cut off at the
        // end.
        sb.append(";");
        for (String key : getSortedFloatKeys()) {
            sb.append(key);
            sb.append("=");
            List<Float> values = getFloatValues(key);
            int count = 0;
            for (Float value : values) {
                count++;
                sb.append(value);
                // count is the 1-based position, so a comma follows every value but the last:
                // [1.5, 2.0] becomes 1.5,2.0.
                if (count<values.size()) sb.append(",");
            }
            sb.append(";");
        }
        for (String key : getSortedIntegerKeys()) {
            sb.append(key);
            sb.append("=");
            List<Integer> values = getIntegerValues(key);
            int count = 0;
            for (Integer value : values) {
                count++;
                sb.append(value);
                if (count<values.size()) sb.append(",");
            }
            sb.append(";");
        }
        for (String key : getSortedBooleanKeys()) {
            // Only flags set to true are written, as a bare key; false flags are left out
            // entirely.
            if (getBooleanValue(key)) {
                sb.append(key);
                sb.append(";");
            }
        }
        for (String key : getSortedStringKeys()) {
            sb.append(key);
            sb.append("=");
            List<String> values = getStringValues(key);
            int count = 0;
            for (String value : values) {
                count++;
                // Only string values pass through fixString2URL, so a comma, semicolon or equals
                // sign inside them does not split the entry.
                sb.append(fixString2URL(value));
                if (count<values.size()) sb.append(",");
            }
            sb.append(";");
        }
        for (String key : getSortedCharacterKeys()) {
            sb.append(key);
            sb.append("=");
            List<Character> values = getCharacterValues(key);
            int count = 0;
            for (Character value : values) {
                count++;
                sb.append(value);
                if (count<values.size()) sb.append(",");
            }
            sb.append(";");
        }

        // Drops the last ";" before closing; with no annotations "##SAMPLE=<ID=S1;" becomes
        // "##SAMPLE=<ID=S1>".
        return sb.substring(0, sb.length()-1) + ">";
    }
    
    // TODO: This will need to be improved.  Things like tab and newline characters and non-UTF-8 chars need to be handled more gracefully.
    private String escapeDoubleQuotedStrings(String dblQuotedStr) {
        return dblQuotedStr.replace("\"", "\\\"").replace("\\", "\\\\");
    }

	 /**
	  * Percent-encodes just the five characters that structure header lines ([ ] , ; =) and leaves
	  * everything else unchanged; for example a=b;c becomes a%3Db%3Bc.
	  */
	 public String fixString2URL(String in) throws UnsupportedEncodingException{
		 // URLEncoder only supplies the escape text for each single character; the substitutions
		 // themselves are regex replacements below.
		 String leftbracket = URLEncoder.encode("[", "UTF-8");
		 String rightbracket = URLEncoder.encode("]", "UTF-8");
		 String semicolon = URLEncoder.encode(";", "UTF-8");
		 String comma = URLEncoder.encode(",", "UTF-8");
		 String equals = URLEncoder.encode("=", "UTF-8");
		 // Brackets must be regex-escaped for replaceAll; the replacement texts contain no $ or
		 // backslash, so they are inserted literally.
		 String out = in.replaceAll("\\[", leftbracket);
		 out = out.replaceAll("\\]", rightbracket);
		 out = out.replaceAll(",", comma);
		 out = out.replaceAll(";", semicolon);
		 out = out.replaceAll("=", equals);
		 return out;
	 }

}
