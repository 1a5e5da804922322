/*
 * Runs VCFFilterEngine end to end over a three-variant VCF held in memory, filtering with CQEngine
 * SQL queries. The queried columns come from four plugins: fixed fields, INFO, genotype groupings
 * and header metadata. The tests check which POS values survive, that the header is copied whole,
 * that batches don't change the output, value case handling, wildcard column names and rejected
 * queries. Most tests go through kept(), which reduces the output to a set of POS values.
 */
package edu.fenmeno.genomicutils.vcf.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.fenmeno.genomicutils.vcf.filter.cqengine.CQEngineVariantStoreImpl;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.FixedVCFTransformPluginImpl;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.GenotypeVCFTransformPluginImpl;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.InfoVCFTransformPluginImpl;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.MetadataVCFTransformPluginImpl;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.VCFTransformPlugin;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

public class VCFFilterEngineTest {

	/**
	 * DB is a flag and AF has one value per ALT allele. ClinVar.ID contains a dot, so queries must
	 * quote it.
	 */
	private static final String HEADER = String.join("\n",
			"##fileformat=VCFv4.2",
			"##source=caller1",
			"##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Depth\">",
			"##INFO=<ID=EXAC_AF_NFE,Number=1,Type=Float,Description=\"ExAC frequency\">",
			"##INFO=<ID=AF,Number=A,Type=Float,Description=\"Allele frequency\">",
			"##INFO=<ID=DB,Number=0,Type=Flag,Description=\"In dbSNP\">",
			"##INFO=<ID=GENE_SYMBOL,Number=1,Type=String,Description=\"Gene\">",
			"##INFO=<ID=ClinVar.ID,Number=1,Type=String,Description=\"ClinVar\">",
			"##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">",
			"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2") + "\n";
	/**
	 * Row 100 has DP 25, EXAC_AF_NFE 0.02, AF 0.1 and 0.6, DB set and gene Brca2. S1 is 0/1 and S2
	 * is 1/1.
	 */
	private static final String ROW_100 = "1\t100\trs1\tA\tG,T\t50\tPASS\tDP=25;EXAC_AF_NFE=0.02;AF=0.1,0.6;DB;GENE_SYMBOL=Brca2;ClinVar.ID=RCV1\tGT\t0/1\t1/1\n";
	/**
	 * Row 200 is LowQual with DP 4, no DB and gene TP53. S2 is 0/1.
	 */
	private static final String ROW_200 = "1\t200\t.\tC\tT\t12\tLowQual\tDP=4;AF=0.2;GENE_SYMBOL=TP53\tGT\t0/0\t0/1\n";
	/**
	 * Row 300 is on chromosome 2 with DP 40, EXAC_AF_NFE 0.005, DB set and no gene. S2 is phased
	 * 0|1.
	 */
	private static final String ROW_300 = "2\t300\trs3\tG\tA\t99\tPASS\tDP=40;EXAC_AF_NFE=0.005;AF=0.3;DB;ClinVar.ID=RCV3\tGT\t0/0\t0|1\n";
	private static final String VCF = HEADER + ROW_100 + ROW_200 + ROW_300;

	/**
	 * Builds a store for the query with all four plugins, runs the engine over VCF with the given
	 * batch size and returns everything written.
	 */
	private static String filter(String query, boolean valuesCaseSensitive, int batchSize) throws IOException {
		List<VCFTransformPlugin> plugins = Arrays.asList(new FixedVCFTransformPluginImpl(),
				new InfoVCFTransformPluginImpl(), new GenotypeVCFTransformPluginImpl(),
				new MetadataVCFTransformPluginImpl());
		VariantStore store = new CQEngineVariantStoreImpl(query, plugins, valuesCaseSensitive);
		StringWriter out = new StringWriter();
		new VCFFilterEngine(new StringReader(VCF), out, store, new Settings.SettingsBuilder(batchSize).build()).execute();
		return out.toString();
	}

	/** The POS of each data line kept. */
	private static Set<String> kept(String query, boolean valuesCaseSensitive) throws IOException {
		Set<String> positions = new TreeSet<>();
		// Header lines are skipped, and the second tab field of a data line is its POS.
		for (String line : filter(query, valuesCaseSensitive, 10).split("\n")) {
			if (!line.startsWith("#")) {
				positions.add(line.split("\t")[1]);
			}
		}
		return positions;
	}

	private static Set<String> kept(String query) throws IOException {
		return kept(query, true);
	}

	private static Set<String> set(String... positions) {
		return new TreeSet<>(Arrays.asList(positions));
	}

	@Test
	public void copiesHeaderAndKeepsMatchingLinesInBatches() throws IOException {
		String nl = System.lineSeparator();
		// The engine ends lines with the platform separator, so the expected text converts its
		// newlines to match.
		String expected = (HEADER + ROW_100 + ROW_300).replace("\n", nl);
		// A batch size smaller than the row count must not change which rows are kept or their
		// order.
		assertEquals(expected, filter("SELECT * FROM variants WHERE DP >= 10", true, 2));
		// When no row matches, the header is still written in full.
		assertEquals(HEADER.replace("\n", nl), filter("SELECT * FROM variants WHERE POS > 1000", true, 2));
	}

	@Test
	public void queriesFixedInfoGenotypeAndMetadataColumns() throws IOException {
		assertEquals(set("200", "300"), kept("SELECT * FROM variants WHERE POS > 150"));
		assertEquals(set("100", "300"), kept("SELECT * FROM variants WHERE DP >= 10"));
		// AF has several values, and row 100 matches because its 0.6 exceeds 0.5 even though 0.1
		// does not.
		assertEquals(set("100"), kept("SELECT * FROM variants WHERE AF > 0.5"));
		// The flag is queried as 1 when present, and rows without DB don't match.
		assertEquals(set("100", "300"), kept("SELECT * FROM variants WHERE DB = 1"));
		// Rows 200 and 300 have S2 heterozygous, as 0/1 and phased 0|1, so both forms count.
		assertEquals(set("200", "300"), kept("SELECT * FROM variants WHERE HeterozygousSamples = 'S2'"));
		// source comes from the ##source header line, so it holds for every row.
		assertEquals(set("100", "200", "300"), kept("SELECT * FROM variants WHERE source = 'caller1'"));
	}

	@Test
	public void combinesConditionsAndResolvesColumnNames() throws IOException {
		assertEquals(set("100"), kept("SELECT * FROM variants WHERE (FILTER = 'PASS' AND DP < 30)"));
		// Double quotes are needed around ClinVar.ID because of its dot.
		assertEquals(set("200", "300"), kept("SELECT * FROM variants WHERE (POS = 200 OR \"ClinVar.ID\" = 'RCV3')"));
		// GENE* resolves to GENE_SYMBOL, and only row 200 has TP53.
		assertEquals(set("200"), kept("SELECT * FROM variants WHERE GENE* = 'TP53'"));
		// AF* lies inside EXAC_AF*, and each still expands to its own column
		assertEquals(set("100"), kept("SELECT * FROM variants WHERE (AF* > 0.5 AND EXAC_AF* > 0.01)"));
		// no plugin supplies NOPE: the store adds the Missing plugin and the query still runs
		assertEquals(set("100"), kept("SELECT * FROM variants WHERE (NOPE = 'x' OR POS = 100)"));
	}

	@Test
	public void matchesValuesCaseInsensitivelyOnlyWhenAsked() throws IOException {
		// With case-insensitive values, 'brca2' matches Brca2 in row 100.
		assertEquals(set("100"), kept("SELECT * FROM variants WHERE GENE_SYMBOL = 'brca2'", false));
		// With case-sensitive values, the same query keeps no rows.
		assertEquals(set(), kept("SELECT * FROM variants WHERE GENE_SYMBOL = 'brca2'", true));
	}

	@Test
	public void rejectsEmptyQueryAndAmbiguousWildcard() {
		// An empty query is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> filter("", true, 10));
		// GEN* matches more than one column, and the error message has to say so.
		RuntimeException e = assertThrows(RuntimeException.class, () -> filter("SELECT * FROM variants WHERE GEN* = 'x'", true, 10));
		assertTrue(e.getMessage().contains("expands to multiple columns"), e.getMessage());
	}
}
