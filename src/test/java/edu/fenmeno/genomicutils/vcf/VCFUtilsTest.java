/*
 * Checks VCFUtils in three areas. It opens plain, gzip and BGZF files through one reader call,
 * parses an INFO column against the header definitions, and decodes percent escapes in INFO
 * values.
 */
package edu.fenmeno.genomicutils.vcf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import htsjdk.samtools.util.BlockCompressedOutputStream;
import htsjdk.variant.vcf.VCFHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VCFUtilsTest {

	private static final String TEXT = "##fileformat=VCFv4.2\n#CHROM\tPOS\n";

	@TempDir
	Path dir;

	/**
	 * Reads every line through VCFUtils.open and puts back a newline after each, so the result
	 * equals TEXT only if no line is lost or altered.
	 */
	private String readAll(File f) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = VCFUtils.open(f)) {
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}

	@Test
	public void opensPlainGzipAndBlockCompressedFiles() throws Exception {
		File plain = dir.resolve("a.vcf").toFile();
		File gz = dir.resolve("a.vcf.gz").toFile();
		File bgz = dir.resolve("a.vcf.bgz").toFile();
		// All three files get the same bytes. Try-with-resources closes the streams, which
		// completes the gzip and BGZF output before anything is read.
		try (OutputStream p = new FileOutputStream(plain);
				OutputStream g = new GZIPOutputStream(new FileOutputStream(gz));
				OutputStream b = new BlockCompressedOutputStream(bgz)) {
			for (OutputStream out : Arrays.asList(p, g, b)) {
				out.write(TEXT.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(TEXT, readAll(plain));
		assertEquals(TEXT, readAll(gz));
		assertEquals(TEXT, readAll(bgz));
	}

	@Test
	public void parsesInfoAgainstHeader() {
		VCFHeader header = VCFUtils.parseHeader(Arrays.asList(
				"##fileformat=VCFv4.2",
				"##INFO=<ID=AF,Number=A,Type=Float,Description=\"Allele frequency\">",
				"##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Depth\">",
				"##INFO=<ID=DB,Number=0,Type=Flag,Description=\"In dbSNP\">",
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO"));
		// Number=A means one value per alternate allele, so AF is not single-valued, while the
		// Number=1 DP is.
		assertFalse(VCFUtils.isSingleValued(header.getInfoHeaderLine("AF")));
		assertTrue(VCFUtils.isSingleValued(header.getInfoHeaderLine("DP")));

		// DP is single-valued, so only its first value "10" is kept and the second is dropped. AF
		// keeps both values as a list. The flag DB maps to true. XX has no header line and is left
		// out.
		Map<String, Object> info = VCFUtils.parseInfo(header, "AF=0.5,0.3;DP=10,11;DB;XX=1");
		assertEquals(Arrays.asList("0.5", "0.3"), info.get("AF"));
		assertEquals("10", info.get("DP"));
		assertEquals(true, info.get("DB"));
		assertFalse(info.containsKey("XX"));
		assertEquals(3, info.size());
	}

	@Test
	public void decodesPercentEscapes() {
		// Standard escapes: %3A is colon, %3B semicolon, %3D equals, %25 percent, %2C comma, %0D
		// carriage return, %0A line feed and %09 tab.
		assertEquals("a:b;c=d%e,f\r\n\tg", VCFUtils.decodeInfoFieldValues("a%3Ab%3Bc%3Dd%25e%2Cf%0D%0A%09g"));
	}
}
