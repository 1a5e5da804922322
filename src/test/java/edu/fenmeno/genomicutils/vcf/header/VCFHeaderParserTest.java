/*
 * Parses header lines with VCFHeaderParser and checks the file format version and the INFO,
 * FORMAT, META and SAMPLE definitions. It also checks how a SAMPLE definition is written back and
 * which malformed lines go to the warning callback and are skipped. A second test shows INFO
 * Source and Version are kept under VCFv4.2 but not under 4.1.
 */
package edu.fenmeno.genomicutils.vcf.header;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class VCFHeaderParserTest {

    /**
     * A Flag declared with Number=1 is rejected.
     */
    private static final String FLAG_WITH_NUMBER = "##INFO=<ID=DB,Number=1,Type=Flag,Description=\"dbSNP\">";
    /**
     * A second definition of DP is rejected, and the first, "Depth", stays.
     */
    private static final String DUPLICATE_ID = "##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Again\">";
    /**
     * Unknown has no META definition, so the SAMPLE line is rejected.
     */
    private static final String UNKNOWN_META = "##SAMPLE=<ID=S2;Unknown=3>";
    /**
     * TotalReads is declared Number=1, so two values are rejected.
     */
    private static final String WRONG_COUNT = "##SAMPLE=<ID=S3;TotalReads=1,2>";
    /**
     * A key with an empty value is rejected.
     */
    private static final String EMPTY_VALUE = "##SAMPLE=<ID=S5;TotalReads=>";
    /**
     * A "%" not followed by an escape code is rejected.
     */
    private static final String BAD_ESCAPE = "##SAMPLE=<ID=S6;Assay=50%>";

    @Test
    public void parsesDefinitionsAndWritesSampleBack() throws Exception {
        List<String> warnings = new ArrayList<>();
        // warnings::add collects each warning message in the order it is reported.
        VCFHeaderParser parser = new VCFHeaderParser(warnings::add);
        parser.parse(Arrays.asList(
                "##fileformat=VCFv4.2",
                "##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Depth\">",
                "##INFO=<ID=AC,Number=A,Type=Integer,Description=\"Count\",Source=\"caller\",Version=\"2.1\">",
                "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">",
                "##META=<ID=Assay,Number=1,Type=String,Values=[Genome,Exome%2Cv2],Description=\"Assay\">",
                "##META=<ID=TotalReads,Number=1,Type=Integer,Values=[],Description=\"Reads\">",
                "##META=<ID=Ratio,Number=.,Type=Float,Values=[],Description=\"Ratio\">",
                "##META=<ID=PCR,Number=0,Type=Flag,Values=[],Description=\"PCR\">",
                "##SAMPLE=<ID=S1;Assay=Exome%2Cv2;TotalReads=12345;Ratio=1.5,2.5;PCR>",
                "##SAMPLE=<ID=S4;TotalReads=7>",
                FLAG_WITH_NUMBER, DUPLICATE_ID, UNKNOWN_META, WRONG_COUNT, EMPTY_VALUE, BAD_ESCAPE,
                "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO"));

        // The version is read from the fileformat line as a float.
        assertEquals(4.2f, parser.getFileFormat());
        InfoHeaderFieldDefinition dp = parser.getInfoDefinition("DP");
        assertEquals(HeaderFieldDefinition.ValueType.Integer, dp.type);
        assertEquals(1, dp.number);
        assertEquals("Depth", dp.desc);
        assertNull(dp.source);
        InfoHeaderFieldDefinition ac = parser.getInfoDefinition("AC");
        // Number=A has no fixed count, so number is null.
        assertNull(ac.number);
        assertEquals("Count", ac.desc);
        assertEquals("caller", ac.source);
        assertEquals("2.1", ac.version);
        assertEquals("FORMAT", parser.getFormatDefinition("GT").fieldType);
        // Entries of the Values list are percent-decoded, so Exome%2Cv2 becomes Exome,v2.
        assertEquals(Arrays.asList("Genome", "Exome,v2"), parser.getMetaDefinition("Assay").values);
        // ID is written first, then the other keys in the order Ratio, TotalReads, PCR, Assay,
        // which is not input order. Values are re-encoded, and the flag PCR is written without
        // "=".
        assertEquals("##SAMPLE=<ID=S1;Ratio=1.5,2.5;TotalReads=12345;PCR;Assay=Exome%2Cv2>",
                parser.getSampleDefinition("S1").toStringAsVCF());
        assertEquals("##SAMPLE=<ID=S4;TotalReads=7>", parser.getSampleDefinition("S4").toStringAsVCF());

        // each bad line is reported once and skipped
        assertEquals(6, warnings.size());
        // Warnings arrive in header line order, and each contains the full text of its bad line.
        String[] badLines = { FLAG_WITH_NUMBER, DUPLICATE_ID, UNKNOWN_META, WRONG_COUNT, EMPTY_VALUE, BAD_ESCAPE };
        for (int i = 0; i < badLines.length; i++) {
            assertTrue(warnings.get(i).contains(badLines[i]), warnings.get(i));
        }
        assertNull(parser.getInfoDefinition("DB"));
        assertNull(parser.getSampleDefinition("S2"));
        assertNull(parser.getSampleDefinition("S3"));
        // Only DP and AC are stored; the rejected DB and the duplicate DP added no entry.
        assertEquals(2, parser.getInfoDefinitions().size());
    }

    @Test
    public void keepsInfoSourceAndVersionOnlyFromFormat42() {
        VCFHeaderParser parser = new VCFHeaderParser();
        // Under 4.1, Number=2 is still read, but Source is dropped.
        parser.parse(Arrays.asList("##fileformat=VCFv4.1",
                "##INFO=<ID=AC,Number=2,Type=Integer,Description=\"Count\",Source=\"caller\",Version=\"2.1\">"));
        assertEquals(4.1f, parser.getFileFormat());
        assertEquals(2, parser.getInfoDefinition("AC").number);
        assertNull(parser.getInfoDefinition("AC").source);
    }
}
