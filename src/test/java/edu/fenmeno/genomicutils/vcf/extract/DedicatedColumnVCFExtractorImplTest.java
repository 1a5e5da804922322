/*
 * Extracts chosen fields of a VCF into separated columns and compares the full output for plain
 * and gzip input. It also checks that an empty field list is refused. The output starts with one
 * "## name: description" line per column, then a "#" row of column names, then one row per
 * variant.
 */
package edu.fenmeno.genomicutils.vcf.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DedicatedColumnVCFExtractorImplTest {

    /**
     * The first variant has two ALT alleles, a QUAL and all three INFO fields. The second has only
     * AF, with "." for QUAL and FILTER.
     */
    private static final String VCF = String.join("\n",
            "##fileformat=VCFv4.2",
            "##INFO=<ID=AF,Number=A,Type=Float,Description=\"Allele frequency\">",
            "##INFO=<ID=DB,Number=0,Type=Flag,Description=\"In dbSNP\">",
            "##INFO=<ID=GENE_SYMBOL,Number=1,Type=String,Description=\"Gene symbol\">",
            "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
            "chr1\t100\trs1\tA\tG,T\t50.0\tPASS\tAF=0.1,0.6;DB;GENE_SYMBOL=BRCA2",
            "chr1\t200\t.\tC\tT\t.\t.\tAF=0.2") + "\n";

    /**
     * GENE* becomes the GENE_SYMBOL column. NOPE gets a warning description and empty cells. Fixed
     * fields share a generic description. The flag DB prints true when present and nothing when
     * absent. AF's two values are joined with a comma.
     */
    private static final String EXPECTED = String.join(System.lineSeparator(),
            "## POS: A VCF fixed field.",
            "## AF: Allele frequency",
            "## DB: In dbSNP",
            "## GENE_SYMBOL: Gene symbol",
            "## NOPE: WARNING - field not found",
            "## QUAL: A VCF fixed field.",
            "#POS\tAF\tDB\tGENE_SYMBOL\tNOPE\tQUAL",
            "100\t0.1,0.6\ttrue\tBRCA2\t\t50.0",
            "200\t0.2\t\t\t\t.") + System.lineSeparator();

    @TempDir
    Path dir;

    private String extract(File vcf) throws Exception {
        VCFExtractor extractor = new DedicatedColumnVCFExtractorImpl(
                Arrays.asList("POS", "AF", "DB", "GENE*", "NOPE", "QUAL"), '\t', ',');
        StringWriter out = new StringWriter();
        extractor.extract(vcf, out);
        return out.toString();
    }

    @Test
    public void extractsFixedInfoWildcardAndUnknownFields() throws Exception {
        File vcf = dir.resolve("in.vcf").toFile();
        Files.writeString(vcf.toPath(), VCF);
        assertEquals(EXPECTED, extract(vcf));
    }

    @Test
    public void readsGzippedVcf() throws Exception {
        File vcf = dir.resolve("in.vcf.gz").toFile();
        try (OutputStream gz = new GZIPOutputStream(new FileOutputStream(vcf))) {
            gz.write(VCF.getBytes(StandardCharsets.UTF_8));
        }
        // The same EXPECTED text must come out, so the gzip input has to be detected and
        // decompressed.
        assertEquals(EXPECTED, extract(vcf));
    }

    @Test
    public void requiresAField() {
        // Construction with no fields fails before any file is read.
        assertThrows(Exception.class, () -> new DedicatedColumnVCFExtractorImpl(Collections.emptyList(), '\t', ','));
    }
}
