/*
 * Holds one parsed header field definition (ID, value type, value count, description and the
 * header kind it came from), whose public fields the parser fills in directly.
 */
package edu.fenmeno.genomicutils.vcf.header;

public class HeaderFieldDefinition {
    public enum ValueType { 
        Integer, Float, Flag, Character, String;
        public static ValueType fromString(String s) throws Exception {
            if (s.equals(Integer.toString())) return Integer;
            if (s.equals(Float.toString())) return Float;
            if (s.equals(Flag.toString())) return Flag;
            if (s.equals(Character.toString())) return Character;
            if (s.equals(String.toString())) return String;
            throw new Exception("Invalid VCF type: " + s);
        }
    }
    
    public String id;
    public ValueType type;
    public Integer number;
    public String desc;
    public String fieldType;
    
    public boolean isArray() {
        // A null number means a variable count, so only Number=0 or Number=1 counts as a single
        // value.
        if (number == null || number > 1) return true;
        return false;
    }
}
