/*
 * Reads VCF text: opens plain or compressed files, builds an htsjdk header from collected header
 * lines, turns an INFO column into a key-to-value map guided by that header, and undoes
 * percent-escapes in INFO values. parseInfo relies on isSingleValued to decide whether a value
 * stays a list.
 */
package edu.fenmeno.genomicutils.vcf;

import htsjdk.samtools.util.BlockCompressedInputStream;
import htsjdk.tribble.readers.LineIterator;
import htsjdk.tribble.readers.LineIteratorImpl;
import htsjdk.tribble.readers.LineReader;
import htsjdk.tribble.util.ParsingUtils;
import htsjdk.variant.vcf.VCFCodec;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLineCount;
import htsjdk.variant.vcf.VCFHeaderLineType;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class VCFUtils {
	/**
	 * Chooses the decoder by file suffix alone: .gz goes through GZIPInputStream, .bgz through
	 * htsjdk's block-compressed stream, and anything else is read as plain text in the platform
	 * default charset; the caller must close the returned reader.
	 */
	static public BufferedReader open(File vcf) throws IOException {
		BufferedReader br = null;
		if (vcf.getName().endsWith(".gz")) { // ungz first
			GZIPInputStream gzipStream = new GZIPInputStream(new FileInputStream(vcf));
			br = new BufferedReader(new InputStreamReader(gzipStream));
		} else if (vcf.getName().endsWith(".bgz")) {
			br = new BufferedReader(new InputStreamReader(new BlockCompressedInputStream(vcf)));
		} else {
			br = new BufferedReader(new FileReader(vcf));
		}
		return br;
	}

	/*
	 * returns true only when a field is defined by <ID=foo,Number=1,...>
	 */
	public static boolean isSingleValued(VCFInfoHeaderLine infoLine) {
		// Count types A, R, G and the unbounded '.' all count as multi-valued here, as does any
		// integer count other than 1.
		return (infoLine.getCountType().equals(VCFHeaderLineCount.INTEGER) && infoLine.getCount() == 1);
	}

	public static VCFHeader parseHeader(List<String> headerLines) {
		final Iterator<String> headerLineItr = headerLines.iterator();
		// Adapts the list to htsjdk's reader interface: lines are handed out in list order, and
		// null after the last one marks the end of input; close has nothing to release.
		LineReader lineReader = new LineReader() {
			@Override
			public String readLine() throws IOException {
				return headerLineItr.hasNext() ? headerLineItr.next() : null;
			}

			@Override
			public void close() {
			}
		};
		VCFCodec vcfCodec = new VCFCodec();
		LineIterator lineIterator = new LineIteratorImpl(lineReader);
		return (VCFHeader) vcfCodec.readActualHeader(lineIterator);
	}

	/**
	 * @param header
	 *            VCF header
	 * @param infoCol
	 *            INFO column string
	 * @return datapoint attributes
	 */
	public static Map<String, Object> parseInfo(VCFHeader header, String infoCol) {
		// Example, with DP declared Number=1, AF Number=A and DB a Flag: DP=10;AF=0.1,0.2;DB maps
		// DP to 10, AF to [0.1, 0.2] and DB to true, with the values kept as strings.
		Map<String, Object> attributes = new HashMap<String, Object>();
		List<String> infoFields = ParsingUtils.split(infoCol, ';');
		for (String infoField : infoFields) {
			String key;
			Object value;

			int equalsIndex = infoField.indexOf("=");
			if (equalsIndex != -1) {
				key = infoField.substring(0, equalsIndex);
				String valueString = infoField.substring(equalsIndex + 1);
				VCFInfoHeaderLine headerLine = header.getInfoHeaderLine(key);
				// A key=value entry with no INFO header line is left out of the map.
				if (headerLine == null) {
					continue;
				}
				boolean isArray = !isSingleValued(headerLine);
				List<String> infoValueSplit = ParsingUtils.split(valueString, ',');
				if (isArray) {
					value = infoValueSplit;
				} else {
					value = infoValueSplit.get(0);
				}
			} else {
				key = infoField;
				VCFInfoHeaderLine headerLine = header.getInfoHeaderLine(key);
				// A bare key is true when it is undeclared or declared as Flag, and false when it
				// is declared with any other type.
				value = headerLine == null || headerLine.getType() == VCFHeaderLineType.Flag ? true : false;
			}
			// Only an empty single value such as DP= becomes '.'; a list value never equals a
			// string.
			if ("".equals(value)) {
				value = ".";
			}
			attributes.put(key, value);
		}
		return attributes;
	}

	public static String decodeInfoFieldValues(String infoFieldValues) {
		// %25 comes last, so a decoded '%' is not read again as the start of another escape.
		String[] specialValues = { "%3A", "%3B", "%3D", "%2C", "%0D", "%0A", "%09", "%25" };
		// Only upper-case escapes match, so %3a is left as is, and none of the patterns holds a
		// regex metacharacter, so replaceAll matches them literally. Example: %253B becomes %3B,
		// not ;.
		for (String s : specialValues) {
			if (s.equals("%3A"))
				infoFieldValues = infoFieldValues.replaceAll(s, ":");
			else if (s.equals("%3B"))
				infoFieldValues = infoFieldValues.replaceAll(s, ";");
			else if (s.equals("%3D"))
				infoFieldValues = infoFieldValues.replaceAll(s, "=");
			else if (s.equals("%25"))
				infoFieldValues = infoFieldValues.replaceAll(s, "%");
			else if (s.equals("%2C"))
				infoFieldValues = infoFieldValues.replaceAll(s, ",");
			else if (s.equals("%0D"))
				infoFieldValues = infoFieldValues.replaceAll(s, "\r");
			else if (s.equals("%0A"))
				infoFieldValues = infoFieldValues.replaceAll(s, "\n");
			else if (s.equals("%09"))
				infoFieldValues = infoFieldValues.replaceAll(s, "\t");
		}
		return infoFieldValues;
	}
}
