/*
 * Annotates a small VCF with gene hits and compares the whole output. The gene and HGNC inputs are
 * block-compressed files in a temp directory. Gene rows hold chromosome, start, end and a JSON
 * record, and the HGNC row links a gene id to its symbol. A variant overlapping a gene that has an
 * HGNC entry gains three INFO fields, one of which counts the variants in that gene. Other
 * variants are written unchanged.
 */
package edu.fenmeno.genomicutils.vcf.compoundhet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jayway.jsonpath.JsonPath;

import htsjdk.samtools.util.BlockCompressedOutputStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GeneHitAnnotatorTest
{
    @TempDir
    Path dir;

    /**
     * Writes the lines, joined by newlines and ending with one, as a single BGZF file for the data
     * sources to read.
     */
    private File bgzip(String name, String... lines) throws Exception
    {
        File f = dir.resolve(name).toFile();
        try(OutputStream out = new BlockCompressedOutputStream(f))
        {
            out.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void annotatesVariantsWithContainingGenes() throws Exception
    {
        // On chromosome 1, ENSG01 spans 150 to 200 and ENSG02 spans 500 to 600.
        File genes = bgzip("genes.tsv.bgz",
            "1\t150\t200\t{\"gene_id\":\"ENSG01\"}",
            "1\t500\t600\t{\"gene_id\":\"ENSG02\"}");
        // The first three columns hold placeholders; the JSON record links symbol GENEA to ENSG01.
        File hgnc = bgzip("hgnc.tsv.bgz",
            "x\tx\tx\t{\"symbol\":\"GENEA\",\"ensembl\":\"ENSG01\",\"ncbi\":\"11\",\"hgnc\":\"HGNC:1\"}");
        File vcf = dir.resolve("in.vcf").toFile();
        // The variant at 150 starts on the gene's first base and the 199 deletion ends at 200, so
        // both hit ENSG01. The variant at 300 lies between the genes. The 199 row has an empty
        // INFO column.
        Files.writeString(vcf.toPath(), String.join("\n",
            "##fileformat=VCFv4.2",
            "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
            "1\t150\t.\tAC\tA\t.\tPASS\tDP=5",
            "1\t199\t.\tAC\tA\t.\tPASS\t",
            "1\t300\t.\tA\tG\t.\tPASS\tDP=7",
            "1\t550\t.\tA\tG\t.\tPASS\tDP=8") + "\n");

        // Each compiled JsonPath picks one field from a JSON column: the gene id from gene rows,
        // and the symbol, Ensembl id, NCBI id and HGNC id from HGNC rows.
        GeneHitAnnotator annotator = new GeneHitAnnotator(
            new InMemoryGeneDataSourceImpl(genes, JsonPath.compile("$.gene_id")),
            new InMemoryHgncDataSourceImpl(hgnc, JsonPath.compile("$.symbol"), JsonPath.compile("$.ensembl"),
                JsonPath.compile("$.ncbi"), JsonPath.compile("$.hgnc")));
        StringWriter out = new StringWriter();
        // Closing the writer flushes its buffer before out is read.
        try(BufferedWriter writer = new BufferedWriter(out))
        {
            annotator.annotateVCF(vcf, writer);
        }

        // 550 lies in ENSG02, which has no HGNC entry, so its row is skipped
        String expected = String.join(System.lineSeparator(),
            "##fileformat=VCFv4.2",
            "##INFO=<ID=HGNC_APPROVED_SYMBOL,Number=1,Type=String,Description=\"HGNC approved symbol of gene that overlaps with this variant\">",
            "##INFO=<ID=ENSEMBL_GENE_ID,Number=1,Type=String,Description=\"Ensembl gene ID of gene that overlaps with this variant\">",
            "##INFO=<ID=VARIANTS_IN_GENE,Number=1,Type=Integer,Description=\"Total number of variants in the gene specified by HGNC_APPROVED_SYMBOL\">",
            "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
            "1\t150\t.\tAC\tA\t.\tPASS\tDP=5;HGNC_APPROVED_SYMBOL=GENEA;ENSEMBL_GENE_ID=ENSG01;VARIANTS_IN_GENE=2",
            "1\t199\t.\tAC\tA\t.\tPASS\tHGNC_APPROVED_SYMBOL=GENEA;ENSEMBL_GENE_ID=ENSG01;VARIANTS_IN_GENE=2",
            "1\t300\t.\tA\tG\t.\tPASS\tDP=7") + System.lineSeparator();
        // The three INFO definitions are inserted before #CHROM. The empty INFO of the 199 row
        // gets the new fields with no leading semicolon. VARIANTS_IN_GENE is 2 because two
        // variants hit ENSG01.
        assertEquals(expected, out.toString());
    }
}
