/*
 * Reads the ## meta-information lines of a VCF header and turns fileformat, INFO, FORMAT, META and
 * SAMPLE lines into definition objects kept in ID-keyed maps. parse clears the definition maps,
 * then dispatches each line by the word between ## and the first =, running a regex for that kind.
 * A line that fails to parse is reported through the warning callback and skipped, so one bad line
 * does not stop the rest. Later lines depend on earlier ones: the file format version decides
 * whether INFO Source and Version are kept, and SAMPLE keys are checked against META lines already
 * read, so headers must list those first.
 */
package edu.fenmeno.genomicutils.vcf.header;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCFHeaderParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(VCFHeaderParser.class);
    
    //##fileformat=VCFv<version>
    final private String fileFormatRegexStr = "##fileformat=VCFv(.+)";
    /**
     * Group 1 is everything after VCFv, for example 4.1 in ##fileformat=VCFv4.1.
     */
    private final static int FILE_FORMAT_REGEX_GRP_VERSION = 1;
    private Pattern fileFormatRegexPattern = Pattern.compile(fileFormatRegexStr);
    /**
     * -1 marks that no valid fileformat line has been seen; getFileFormat reports it as null.
     */
    private final static float FILE_FORMAT_UNKNOWN = -1;
    private float fileFormat = FILE_FORMAT_UNKNOWN;

    //##INFO=<ID=<USER-DEFINED-ID>,Number=<NUMBER>,Type=<DATA-TYPE>,Description="<DESCRIPTION>">
    final private String infoRegexStrLegacy = "##INFO=<ID=(.+),Number=(.+),Type=(.+),Description=\"(.*)\">";
    /**
     * The newer INFO form adds Source and Version after Description; the legacy pattern also
     * matches such a line, its greedy Description group taking in those fields, so the parser
     * prefers this pattern when both match.
     */
    final private String infoRegexStr = "##INFO=<ID=(.+),Number=(.+),Type=(.+),Description=\"(.*)\",Source=\"(.*)\",Version=\"(.*)\">";
    /**
     * Group numbers shared by both INFO patterns; groups 5 and 6 exist only in the newer one.
     */
    private final static int INFO_REGEX_GRP_ID = 1;
    private final static int INFO_REGEX_GRP_NUM = 2;
    private final static int INFO_REGEX_GRP_TYPE = 3;
    private final static int INFO_REGEX_DESCRIPTION = 4;
    private final static int INFO_REGEX_SOURCE = 5;
    private final static int INFO_REGEX_VERSION = 6;
    private Pattern infoRegexPatternLegacy = Pattern.compile(infoRegexStrLegacy);
    private Pattern infoRegexPattern = Pattern.compile(infoRegexStr);
    
    //##FORMAT=<ID=<USER-DEFINED-ID>,Number=<NUMBER>,Type=<DATA-TYPE>,Description="<DESCRIPTION>">
    final private String formatRegexStr = "##FORMAT=<ID=(.+),Number=(.+),Type=(.+),Description=\"(.*)\">";
    private final static int FORMAT_REGEX_GRP_ID = 1;
    private final static int FORMAT_REGEX_GRP_NUM = 2;
    private final static int FORMAT_REGEX_GRP_TYPE = 3;
    private final static int FORMAT_REGEX_DESCRIPTION = 4;
    private Pattern formatRegexPattern = Pattern.compile(formatRegexStr);

    //##META=<ID=<USER-DEFINED-ID>,Number=<NUMBER>,Type=<DATA-TYPE>,Values=[<LIST-OF-VALUES>],Description="<DESCRIPTION>">
    final private String metaRegexStr = "##META=<ID=(.+),Number=(.+),Type=(.+),Values=\\[(.*)\\],Description=\"(.*)\">";
    private final static int META_REGEX_GRP_ID = 1;
    private final static int META_REGEX_GRP_NUM = 2;
    private final static int META_REGEX_GRP_TYPE = 3;
    private final static int META_REGEX_GRP_VALUES = 4;
    private final static int META_REGEX_DESCRIPTION = 5;
    private Pattern metaRegexPattern = Pattern.compile(metaRegexStr);
    
    /**
     * Definitions by ID, one map per header kind; a second line with the same ID is rejected and
     * the first one kept.
     */
    private Map<String,InfoHeaderFieldDefinition> infoDefs = new HashMap<>();
    private Map<String,HeaderFieldDefinition> formatDefs = new HashMap<>();
    private Map<String,MetaHeaderFieldDefinition> metaDefs = new HashMap<>();
    
    //##SAMPLE=<ID=S_ID1;Assay=PCR;Quality=high;TotalReads=12345;TitvRatio=3.33>
    final private String sampleRegexStr = "##SAMPLE=<ID=([^;]+)(.+)?>";
    /**
     * Group 1 is the ID up to the first ";"; group 2 is the rest including that leading ";", or
     * null when the ID is the only entry, as in ##SAMPLE=<ID=S1>.
     */
    private final static int SAMPLE_REGEX_GRP_ID = 1;
    private final static int SAMPLE_REGEX_GRP_KEY_VALS = 2;
    private Pattern sampleRegexPattern = Pattern.compile(sampleRegexStr);
    
    private Map<String,SampleDefinition> sampleDefs = new HashMap<>();
    
    /**
     * Receives one message for each header line that fails to parse; the default implementation
     * logs it at warn level through SLF4J.
     */
    public interface WarningCallback {
        void warning(String message);
    }
    
    private WarningCallback warningCallback = new WarningCallback() {
        @Override
        public void warning(String message) {
            LOGGER.warn(message);
        }
    };
    
    public VCFHeaderParser() {
        
    }
    
    /**
     * Replaces the default logging callback; every warning is then delivered to the given callback
     * instead.
     */
    public VCFHeaderParser(WarningCallback callback) {
        warningCallback = callback;
    }
    
    /**
     * Signals a single malformed line; parse catches it per line and turns it into a warning.
     */
    private class VCFParseException extends Exception {
        public VCFParseException(String message) {
            super(message);
        }
    }
    
    /**
     * Parses the lines in order, replacing the definitions from any earlier call; lines whose kind
     * is not one of the five handled, or that lack ## or =, are skipped without a warning.
     */
    public void parse(List<String> headerLines) {
        reset();
        for (String line : headerLines) {
            // For ##INFO=<ID=DP,...> this yields INFO.
            String fieldType = getFieldType(line);
            try {
                if (fieldType.equals("fileformat")) {
                    parseFileFormat(line);
                } else if (fieldType.equals("INFO")) {
                    parseInfoLine(line);
                } else if (fieldType.equals("FORMAT")) {
                    parseFormatLine(line);
                } else if (fieldType.equals("META")) {
                    parseMetaLine(line);
                } else if (fieldType.equals("SAMPLE")) {
                    parseSampleLine(line);
                }
            } catch (VCFParseException e) {
                // The failing line stores nothing; later lines still parse, though any that depend
                // on it, such as SAMPLE keys naming a rejected META, may then fail too.
                warningCallback.warning(String.format("WARNING: The following header line appears to have a problem: %s\n%s", line, e.getMessage()));
            }
        }
    }
    
    /**
     * Empties the four definition maps before a new parse.
     */
    private void reset() {
        infoDefs.clear();
        formatDefs.clear();
        metaDefs.clear();
        sampleDefs.clear();
    }

    //##fileformat=VCFv4.1
    private void parseFileFormat(String line) throws VCFParseException {
        // find accepts the pattern anywhere in the line, and the version group runs to the end of
        // it.
        Matcher m = fileFormatRegexPattern.matcher(line);
        if (!m.find()) throw new VCFParseException("Line is malformed.  Valid syntax is: ##fileformat=VCFv<some number>");
        
        String versionStr = m.group(FILE_FORMAT_REGEX_GRP_VERSION); // 4.1 (e.g., major.minor)
        try {
            // 4.1 parses to 4.1f; a non-numeric version such as 4.x leaves the previous value in
            // place and produces a warning.
            fileFormat = Float.parseFloat(versionStr);
        } catch (NumberFormatException nfe) {
            throw new VCFParseException(String.format("Invalid decimal value for the file format version: %s", versionStr));
        }
    }
    
    public Float getFileFormat() {
        // Null means no valid fileformat line was parsed.
        if (fileFormat == FILE_FORMAT_UNKNOWN) return null;
        return fileFormat;
    }

    //##INFO=<ID=GNO,Number=1,Type=Character,Description="Genotype">
    //##INFO=<ID=GNO,Number=1,Type=Character,Description="Genotype",Source="samtools",Version="2.1.0">
    private void parseInfoLine(String line) throws VCFParseException {
    	// Both patterns are tried on every INFO line, and the result of each find is kept because
    	// the newer match takes priority below.
    	Matcher m;
        Matcher mLegacy = infoRegexPatternLegacy.matcher(line);
        Matcher mCurrent = infoRegexPattern.matcher(line);

        boolean mLegacyMatch = mLegacy.find();
        boolean mCurrentMatch = mCurrent.find();
        
        if (!mLegacyMatch && !mCurrentMatch) {
        	// The error text shows the syntax for the declared version: with Source and Version
        	// for later formats, without them otherwise.
        	if (fileFormat > 4.2) {
        		throw new VCFParseException("Line is malformed.  Valid syntax is: ##INFO=<ID=ID,Number=number,Type=type,Description=\"description\",Source=\"source\",Version=\"version\">");
        	} else { 
        		throw new VCFParseException("Line is malformed.  Valid syntax is: ##INFO=<ID=ID,Number=number,Type=type,Description=\"description\">");        		
        	}
        }
        
        if (mCurrentMatch) {
        	m = mCurrent;
        } else {
        	m = mLegacy;
        }        

        InfoHeaderFieldDefinition def = new InfoHeaderFieldDefinition();
        def.fieldType = "INFO";
        def.id = m.group(INFO_REGEX_GRP_ID);
        def.type = parseType(m.group(INFO_REGEX_GRP_TYPE));
        // The type is parsed first because parseNumber needs it to require Number=0 for a Flag.
        def.number = parseNumber(m.group(INFO_REGEX_GRP_NUM),def.type);
        def.desc = unescapeDoubleQuotedStrings(m.group(INFO_REGEX_DESCRIPTION));
        // Source and Version are kept only when the newer pattern matched and a fileformat line of
        // 4.2 or higher came earlier; otherwise they stay null even if the line has them.
        if(fileFormat >= 4.2f && mCurrentMatch && m.groupCount() == 6){
        		def.source = unescapeDoubleQuotedStrings(m.group(INFO_REGEX_SOURCE));
        		def.version = unescapeDoubleQuotedStrings(m.group(INFO_REGEX_VERSION));
        }
        
        // The duplicate check runs after the whole line has parsed, so a duplicate line with a bad
        // Type reports the type error instead.
        if (infoDefs.containsKey(def.id)) {
            throw new VCFParseException(String.format("Invalid value for ID=%s.  Value already exists.", def.id));
        }

        infoDefs.put(def.id,def);
    }
    
    //##FORMAT=<ID=<USER-DEFINED-ID>,Number=<NUMBER>,Type=<DATA-TYPE>,Description="<DESCRIPTION>">
    private void parseFormatLine(String line) throws VCFParseException {
        Matcher m = formatRegexPattern.matcher(line);
        if (!m.find()) throw new VCFParseException("Line is malformed.  Valid syntax is: ##FORMAT=<ID=ID,Number=number,Type=type,Description=\"description\">");
        
        // FORMAT definitions are stored as plain HeaderFieldDefinition objects, with no Source or
        // Version.
        HeaderFieldDefinition def = new HeaderFieldDefinition();
        def.fieldType = "FORMAT";
        def.id = m.group(FORMAT_REGEX_GRP_ID);
        def.type = parseType(m.group(FORMAT_REGEX_GRP_TYPE));
        def.number = parseNumber(m.group(FORMAT_REGEX_GRP_NUM),def.type);
        def.desc = unescapeDoubleQuotedStrings(m.group(FORMAT_REGEX_DESCRIPTION));
        
        if (formatDefs.containsKey(def.id)) {
            throw new VCFParseException(String.format("Invalid value for ID=%s.  Value already exists.", def.id));
        }

        formatDefs.put(def.id,def);
    }
    
    //##META=<ID=<USER-DEFINED-ID>,Number=<NUMBER>,Type=<DATA-TYPE>,Values=[<LIST-OF-VALUES>],Description="<DESCRIPTION>">
    private void parseMetaLine(String line) throws VCFParseException {
        // Values=[...] sits between Type and Description; its contents become the definition's
        // values list.
        Matcher m = metaRegexPattern.matcher(line);
        if (!m.find()) throw new VCFParseException("Line is malformed.  Valid syntax is: ##META=<ID=ID,Number=number,Type=type,Values=[v1,v2,v3],Description=\"description\">");

        HeaderFieldDefinition.ValueType type =  parseType(m.group(META_REGEX_GRP_TYPE)); 
        MetaHeaderFieldDefinition def = null;
        // The generic argument only documents the element type; at run time every branch builds
        // the same class, and getMetaValue decides which objects go into values.
        switch (type) {
        case Character:
            def = new MetaHeaderFieldDefinition<Character>();
            break;
        case Flag:
            def = new MetaHeaderFieldDefinition<Boolean>();
            break;
        case Float:
            def = new MetaHeaderFieldDefinition<Float>();
            break;
        case Integer:
            def = new MetaHeaderFieldDefinition<Integer>();
            break;
        case String:
            def = new MetaHeaderFieldDefinition<String>();
            break;
        }
        
        def.fieldType = "META";
        def.id = m.group(META_REGEX_GRP_ID);
        def.type = type;
        def.number = parseNumber(m.group(META_REGEX_GRP_NUM),def.type);
        def.desc = unescapeDoubleQuotedStrings(m.group(META_REGEX_DESCRIPTION));
        String valuesStr = m.group(META_REGEX_GRP_VALUES);
        // A blank Values=[] leaves the list empty; otherwise each comma-separated item is
        // converted by type, so Type=Integer with Values=[1,2] stores 1 and 2, and one bad item
        // rejects the whole line.
        if (valuesStr.trim().length() > 0) {
            for (String value : valuesStr.split(",")) {
                def.values.add(getMetaValue(type, value));
            }
        }
        
        if (metaDefs.containsKey(def.id)) {
            throw new VCFParseException(String.format("Invalid value for ID=%s.  Value already exists.", def.id));
        }

        metaDefs.put(def.id,def);
    }
    
    /**
     * Converts one raw value to the Java object for the META type: a one-character text to
     * Character, Float and Integer through their string constructors, and String by URL-decoding
     * as UTF-8; Flag has no case and gets null.
     */
    private Object getMetaValue(HeaderFieldDefinition.ValueType type, String value) throws VCFParseException {
        switch (type) {
            case Character:
                if (value.length()!=1) {
                    throw new VCFParseException(String.format("The value %s is not a character.", value));
                }
                return value.charAt(0);
            case Float:
                try {
                    return new Float(value);
                } catch (NumberFormatException nfe) {
                    throw new VCFParseException(String.format("The value %s is not a float.", value));
                }
            case Integer:
                try {
                    return new Integer(value);
                } catch (NumberFormatException nfe) {
                    throw new VCFParseException(String.format("The value %s is not an integer.", value));
                }
            // Decoding undoes the escaping from SampleDefinition.fixString2URL, so %2C becomes a
            // comma; a malformed escape such as %ZZ makes URLDecoder throw
            // IllegalArgumentException, which is reported as a parse error.
            case String:  // URL-encoded UTF-8
                try {
                    return URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    throw new VCFParseException(String.format("The value %s is not UTF-8 encoded.", value));
                }
        }
        return null;
    }
    
    /**
     * Type names must equal a ValueType constant name exactly, so Type=integer is rejected.
     */
    private HeaderFieldDefinition.ValueType parseType(String typeStr) throws VCFParseException {
        try {
            return HeaderFieldDefinition.ValueType.fromString(typeStr);
        } catch (Exception e) {
            throw new VCFParseException(String.format("Invalid value for Type=%s",typeStr));
        }
    }
    
    /**
     * Returns the fixed count, or null for a variable count, which isArray treats as an array:
     * Number=2 gives 2, Number=A gives null, and Number=1 with Type=Flag is rejected.
     */
    private Integer parseNumber(String numberStr, HeaderFieldDefinition.ValueType type) throws VCFParseException {
        // '.', 'A' and 'G' stand for a variable number of values, so no fixed count is returned
        if (numberStr.equalsIgnoreCase(".") 
                || numberStr.equalsIgnoreCase("A") 
                || numberStr.equalsIgnoreCase("G")) {
            return null;
        } else {
            try {
                Integer number = Integer.parseInt(numberStr);
                if (type.equals(HeaderFieldDefinition.ValueType.Flag) && !number.equals(0)) {
                    throw new VCFParseException(String.format("Invalid value for Number=%s.  Should be Number=0 if Type=Flag.", number));
                }
                return number;
            } catch (NumberFormatException nfe) {
                throw new VCFParseException(String.format("Invalid value for Number=%s",numberStr));
            }
        }
    }

    //##SAMPLE=<ID=S_ID1;Assay=PCR;Quality=high;TotalReads=12345;TitvRatio=3.33>
    private void parseSampleLine(String line) throws VCFParseException {
        Matcher m = sampleRegexPattern.matcher(line);
        if (!m.find()) throw new VCFParseException("Line is malformed.  Valid syntax is: ##SAMPLE=<ID=sampleID;key[=data[,data]];...>");
        String name = m.group(SAMPLE_REGEX_GRP_ID);
        SampleDefinition sampleDef = new SampleDefinition(name);
        // Keys are first split out and checked against the META definitions; values are converted
        // only in the second loop, once every key is known to be defined and unique.
        if (m.group(SAMPLE_REGEX_GRP_KEY_VALS) != null) {
            String keyVals = m.group(SAMPLE_REGEX_GRP_KEY_VALS);
            Map<String,String> nonBooleanMetas = new HashMap<>();
            List<String> booleanMetas = new ArrayList<>();
            // keyVals starts with the ";" after the ID, so the first piece is empty and skipped,
            // as are empty pieces from ";;"; ";Assay=PCR;Tumor" gives Assay -> PCR and the bare
            // key Tumor.
            for (String kv : keyVals.split(";")) {
                if (kv.trim().length()==0) continue;
                String key;
                String value;
                if (kv.contains("=")) {
                    // Only the first two "=" parts are used. Text after a second "=" is dropped.
                    // The -1 keeps an empty value, so "key=" gives the value "".
                    String[] pair = kv.split("=", -1);
                    key = pair[0];
                    value = pair[1];                    
                } else {
                    key = kv;
                    value = null;
                }
                // Every key must name a META already parsed from an earlier line.
                if (!metaDefs.containsKey(key)) {
                    throw new VCFParseException(String.format("%s does not reference a ##META", key));
                }
                if (nonBooleanMetas.containsKey(key) || booleanMetas.contains(key)) {
                    throw new VCFParseException(String.format("Duplicate ##META ID referenced: %s", key));
                }
                // A key with no "=" is taken as a flag; whether its META really has Type=Flag is
                // checked in the next loop.
                if (value == null) {
                    booleanMetas.add(key);
                } else {
                    nonBooleanMetas.put(key,value);
                }
            }
            
            // Now check each of the defined metas above...
            for (MetaHeaderFieldDefinition fieldDef : metaDefs.values()) {
                if (fieldDef.type.equals(HeaderFieldDefinition.ValueType.Flag)) {
                    // A value such as Tumor=yes on a Flag META is rejected.
                    if (nonBooleanMetas.containsKey(fieldDef.id)) {
                        throw new VCFParseException(String.format("%s is of Type=flag and cannot have any values assigned.", fieldDef.id));
                    }
                    if (booleanMetas.contains(fieldDef.id)) {
                        sampleDef.setBoolean(fieldDef.id, true);
                    } else {
                        sampleDef.setBoolean(fieldDef.id, false);
                    }
                } else {
                    // A bare key naming a non-flag META only passed the first loop and is not
                    // recorded here.
                    if (!nonBooleanMetas.containsKey(fieldDef.id)) continue;
                    String valueStr = nonBooleanMetas.get(fieldDef.id);
                    List<String> values = new ArrayList<>();
                    // Trailing empty pieces are dropped by split, but an empty value from "Assay="
                    // still yields one empty piece, which a String META stores as "" and numeric
                    // types reject.
                    Collections.addAll(values, valueStr.split(","));
                    // The count is enforced only for a fixed Number: with Number=2, TotalReads=1
                    // fails while 1,2 passes; the Integer is unboxed, so this compares values.
                    if (fieldDef.number != null && fieldDef.number != values.size()) {
                        throw new VCFParseException(String.format("Found %s value(s) for %s where there should be exactly %s.", values.size(), fieldDef.id, fieldDef.number));
                    }
                    for (String v : values) {
                        Object metaValue = getMetaValue(fieldDef.type,v);
                        // Each cast matches the object getMetaValue built for that same type; Flag
                        // never reaches this switch.
                        switch (fieldDef.type) {
                            case Character:
                                sampleDef.addCharacter(fieldDef.id, (Character)metaValue);
                                break;
                            case Float:
                                sampleDef.addFloat(fieldDef.id, (Float)metaValue);
                                break;
                            case Integer:
                                sampleDef.addInteger(fieldDef.id, (Integer)metaValue);
                                break;
                            case String:
                                sampleDef.addString(fieldDef.id, (String)metaValue);
                                break;
                        }
                    }
                }
            }
        }
        
        // The ID is checked only after all annotations parse, and the first sample with a given ID
        // is the one kept.
        if (sampleDefs.containsKey(sampleDef.getName())) {
            throw new VCFParseException(String.format("Invalid value for ID=%s.  Value already exists.", sampleDef.getName()));
        }

        sampleDefs.put(sampleDef.getName(),sampleDef);
    }
    
    // TODO: This will need to be improved.  Things like tab and newline characters and non-UTF-8 chars need to be handled more gracefully.
    private String unescapeDoubleQuotedStrings(String dblQuotedStr) {
        // Turns \" back into " and then \\ into a single backslash, so a\"b becomes a"b in the
        // description, source and version text.
        return dblQuotedStr.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * The collection getters return the maps' live value views, which the next parse call clears.
     */
    public Collection<InfoHeaderFieldDefinition> getInfoDefinitions() {
        return infoDefs.values();
    }
    
    /**
     * Single lookups return null for an unknown ID.
     */
    public InfoHeaderFieldDefinition getInfoDefinition(String id) {
        return infoDefs.get(id);
    }
    public Collection<HeaderFieldDefinition> getFormatDefinitions() {
        return formatDefs.values();
    }
    
    public HeaderFieldDefinition getFormatDefinition(String id) {
        return formatDefs.get(id);
    }
    
    public Collection<MetaHeaderFieldDefinition> getMetaDefinitions() {
        return metaDefs.values();
    }
    
    public MetaHeaderFieldDefinition getMetaDefinition(String id) {
        return metaDefs.get(id);
    }
    
    public Collection<SampleDefinition> getSampleDefinitions() {
        return sampleDefs.values();
    }
    
    public SampleDefinition getSampleDefinition(String id) {
        return sampleDefs.get(id);
    }
    
    /**
     * Returns the text between the leading ## and the first "=", or "" when the line lacks either,
     * which parse then ignores.
     */
    private String getFieldType(String line) {
        if (!line.startsWith("##")) return "";
        if (line.contains("=")) {
            String[] split = line.split("=");
            return split[0].substring(2);
        }
        return "";
    }
}
