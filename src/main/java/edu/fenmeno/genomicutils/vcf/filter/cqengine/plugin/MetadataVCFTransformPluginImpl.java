/*
 * Makes the header's plain key=value metadata lines queryable as attributes that are the same for
 * every row. getFields and toIndexableObject walk the header lines in input order with the same
 * filter, and keep only the first line for each key. A value wrapped in square brackets becomes a
 * string list, and any other value becomes a single string. getObject builds the object once and
 * then returns that same instance for every row, ignoring both the row and the query names.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin;

import edu.fenmeno.genomicutils.vcf.filter.cqengine.AttributeType;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.CQEngineUtil;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.IndexableObject;

import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: Header metadata fields plugin implementation.
 */
public class MetadataVCFTransformPluginImpl implements VCFTransformPlugin {

	private static final Logger LOGGER = LoggerFactory.getLogger(MetadataVCFTransformPluginImpl.class);

	private VCFHeader vcfHeader;
	/**
	 * Because one instance is shared, anything a caller adds to it is seen by every later row.
	 */
	private IndexableObject indexableObj; // cache the object. OK since header is shared among all VCF records.

	@Override
	public void init(VCFHeader header) {
		this.vcfHeader = header;
	}

	@Override
	public Map<String, AttributeType> getFields() {
		final Map<String, AttributeType> m = new HashMap<>();
		Set<String> headerLineKeys = new HashSet<>();
		for (VCFHeaderLine headerLine : vcfHeader.getMetaDataInInputOrder()) {
			if (isMetadataLine(headerLine)) {
				// A repeated key keeps the type of its first line and only logs a warning;
				// toIndexableObject uses the same first-wins rule, so names and values agree.
				if (!headerLineKeys.contains(headerLine.getKey())) {
					headerLineKeys.add(headerLine.getKey());
					String attrName = CQEngineUtil.getAttributeName(headerLine.getKey());
					AttributeType attributeType;
					if (isArray(headerLine)) {
						attributeType = AttributeType.STRING_ARRAY;
					}
					else {
						attributeType = AttributeType.STRING;
					}
					m.put(attrName, attributeType);
				}
				else {
					LOGGER.warn(String.format("Duplicate header key %s in line: %s", headerLine.getKey(), headerLine.toString()));
				}
			}
		}
		return m;
	}

	@Override
	public IndexableObject getObject(String[] vcfRow, Set<String> attrNamesInQuery) {

		// Built lazily on the first call, which reads the header, so init must have been called
		// first.
		if (indexableObj ==null) {
			indexableObj = toIndexableObject(vcfHeader);
		}
		return indexableObj;
	}

	private IndexableObject toIndexableObject(VCFHeader vcfHeader) {

		IndexableObject indexableObj = new IndexableObject();

		Set<String> headerLineKeys = new HashSet<>();
		for (VCFHeaderLine headerLine : vcfHeader.getMetaDataInInputOrder()) {
			// If the header has two "source=" lines, only the first one's value is stored.
			if (isMetadataLine(headerLine) && !headerLineKeys.contains(headerLine.getKey())) {
				headerLineKeys.add(headerLine.getKey());
				String attrName = CQEngineUtil.getAttributeName(headerLine.getKey());
				if(isArray(headerLine)){
					indexableObj.put(attrName, getArrayValues(headerLine));
				}
				else {
					indexableObj.put(attrName, headerLine.getValue());
				}
			}
		}
		return indexableObj;
	}

	private boolean isMetadataLine(VCFHeaderLine line) {
		// The exact class match rejects every subclass of VCFHeaderLine, such as the INFO and
		// FORMAT lines.
		return line.getClass().equals(VCFHeaderLine.class) && !line.getValue().trim().startsWith("<"); // skip structured lines such as <ID=...>
	}

	/**
	 * Both brackets are required after trimming: "[a, b]" is an array, while "[a, b" stays a plain
	 * string.
	 */
	static boolean isArray(VCFHeaderLine line) {
		String trimmedValue = line.getValue().trim();
		return trimmedValue.startsWith("[") && trimmedValue.endsWith("]");
	}

	/**
	 * isArray has already ensured a length of at least 2, so the substring range is valid. Entries
	 * are trimmed and empty ones dropped: "[ a, , b ]" gives [a, b], and "[]" gives an empty list.
	 */
	static List<String> getArrayValues(VCFHeaderLine line) {
		List<String> list = new ArrayList<>();
		String trimmedValue = line.getValue().trim();
		String valuesStr = trimmedValue.substring(1, trimmedValue.length()-1); // trim [ and ]
		for (String value : valuesStr.split(",")) {
			String trimmed = value.trim();
			if (trimmed.length()>0) {
				list.add(trimmed);
			}
		}
		return list;
	}
}
