/*
 * Static helpers that check split VCF rows for INFO and sample columns, and parse INFO values and
 * INFO metadata rows.
 */
package edu.fenmeno.genomicutils.vcf.modify;

import java.util.HashMap;
import java.util.Map;

public class VCFParseUtils {

    public static boolean hasInfoColumn(String[] cols) {
        // A row has INFO only with at least 8 columns and a first column not starting with '#'.
        return (cols.length == 0 || cols[0].startsWith("#") || cols.length < 8) ? false : true;
    }

    /**
     * Needs at least ten columns: the eight fixed ones, FORMAT, and at least one sample. A row
     * whose first column starts with "#" is never counted.
     */
    public static boolean hasSamples(String[] cols) {
        return (cols.length == 0 || cols[0].startsWith("#") || cols.length <= 9) ? false : true;
    }

    /**
     * Splits on ';' and keeps only parts containing '=', splitting each at the first '='. Flags
     * without a value are dropped, and a repeated key keeps its last value. Example:
     * "DP=10;DB;AF=0.5=x" gives {DP=10, AF=0.5=x}.
     */
    public static Map<String, String> parseInfoField(String infoField) {
        Map<String, String> m = new HashMap<String, String>();
        for (String pairing : infoField.split(";")) {
            if (pairing.contains("=")) {
                int eqIdx = pairing.indexOf('=');
                String id = pairing.substring(0, eqIdx);
                String value = pairing.substring(eqIdx + 1, pairing.length());
                m.put(id, value);
            }
        }
        return m;
    }

    /**
     * Reads the text between the first '<' and the last '>' as comma-separated name=value pairs.
     * Names match without regard to case, unknown names are ignored, and fields not found stay
     * null.
     */
    public static InfoFieldMetadata parseInfoMetadata(String infoFieldMetadata) {
        InfoFieldMetadata metadata = new InfoFieldMetadata();
        int lessThanIdx = infoFieldMetadata.indexOf('<');
        int greaterThanIdx = infoFieldMetadata.lastIndexOf('>');
        if (lessThanIdx != -1 && greaterThanIdx != -1) {
            String metadataFieldsStr = infoFieldMetadata.substring(lessThanIdx+1, greaterThanIdx);
            int lastIdx = 0;
            int commaIdx = metadataFieldsStr.indexOf(",");
            while (commaIdx != -1) {
                String field = metadataFieldsStr.substring(lastIdx, commaIdx).trim();
                int equalsIdx = field.indexOf("=");
                if (equalsIdx != -1) {
                    String name = field.substring(0, equalsIdx).trim();
                    String value = field.substring(equalsIdx + 1, field.length()).trim();
                    if (name.equalsIgnoreCase("ID")) {
                        metadata.id = value;
                    } else if (name.equalsIgnoreCase("Number")) {
                        metadata.number = value;
                    } else if (name.equalsIgnoreCase("Type")) {
                        metadata.type = value;
                    } else if (name.equalsIgnoreCase("Description")) {
                        // Drops the first and last characters, which removes the quotes in a value
                        // like "Read depth".
                        StringBuffer sb = new StringBuffer(value);
                        sb.deleteCharAt(0);
                        sb.deleteCharAt(sb.length() - 1);
                        metadata.description = sb.toString();
                    }
                }
                lastIdx = commaIdx+1;
                commaIdx = metadataFieldsStr.indexOf(',', lastIdx);
                // When no comma follows, the end of the string acts as the final comma so the last
                // pair is still read. Example: "ID=DP,Number=1" reads "ID=DP" at comma 5, then
                // "Number=1" ending at 14, then stops because 15 is not below 14.
                if (commaIdx == -1 && lastIdx < metadataFieldsStr.length()) {
                    commaIdx = metadataFieldsStr.length();
                }
            }
        }
        return metadata;
    }

}
