/*
 * Turns the seven fixed leading columns of a VCF data row into query attributes. getFields
 * declares each column's attribute name and type, and getObject reads those columns from a split
 * row and stores only the ones the query names. POS is parsed to an integer and QUAL to a float so
 * they compare as numbers. ID, ALT, QUAL and FILTER are left out when they hold the VCF missing
 * marker ".". init does nothing because none of these fields depend on the header.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin;

import edu.fenmeno.genomicutils.vcf.VCFConst;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.AttributeType;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.IndexableObject;

import htsjdk.variant.vcf.VCFHeader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Description: Fixed VCF fields plugin implementation.
 */
public class FixedVCFTransformPluginImpl implements VCFTransformPlugin {

	/**
	 * These names are the keys in both getFields and each IndexableObject, so the two must stay in
	 * step.
	 */
	static final String ATTR_CHROM = "CHROM";
	static final String ATTR_POS = "POS";
	static final String ATTR_ID = "ID";
	static final String ATTR_REF = "REF";
	static final String ATTR_ALT = "ALT";
	static final String ATTR_QUAL = "QUAL";
	static final String ATTR_FILTER = "FILTER";

	@Override
	public void init(VCFHeader header) {
	}

	@Override
	public Map<String, AttributeType> getFields() {
		// A new map is built on every call, so a caller can change it without affecting later
		// calls.
		final Map<String, AttributeType> m = new HashMap<>();
		m.put(ATTR_CHROM, AttributeType.STRING);
		m.put(ATTR_POS, AttributeType.INTEGER);
		m.put(ATTR_ID, AttributeType.STRING);
		m.put(ATTR_REF, AttributeType.STRING);
		m.put(ATTR_ALT, AttributeType.STRING);
		m.put(ATTR_QUAL, AttributeType.FLOAT);
		m.put(ATTR_FILTER, AttributeType.STRING);
		return m;
	}

	@Override
	public IndexableObject getObject(String[] vcfRow, Set<String> attrNamesInQuery) {

		IndexableObject o = new IndexableObject();
		// All seven columns are read before any query check, so a row too short to reach the
		// FILTER column throws ArrayIndexOutOfBoundsException even when the query names none of
		// them.
		String chrom = vcfRow[VCFConst.COL_CHROM];
		String pos = vcfRow[VCFConst.COL_POS];
		String id = vcfRow[VCFConst.COL_ID];
		String ref = vcfRow[VCFConst.COL_REF];
		String alt = vcfRow[VCFConst.COL_ALT];
		String qual = vcfRow[VCFConst.COL_QUAL];
		String filter = vcfRow[VCFConst.COL_FILTER];

		if (attrNamesInQuery.contains(ATTR_CHROM)) {
			o.put(ATTR_CHROM, chrom);
		}
		if (attrNamesInQuery.contains(ATTR_POS)) {
			// CHROM, POS and REF get no "." check; a non-numeric POS makes parseInt throw
			// NumberFormatException.
			o.put(ATTR_POS, Integer.parseInt(pos));
		}
		if (attrNamesInQuery.contains(ATTR_ID) && !isNull(id)) {
			o.put(ATTR_ID, id);
		}
		if (attrNamesInQuery.contains(ATTR_REF)) {
			o.put(ATTR_REF, ref);
		}
		if (attrNamesInQuery.contains(ATTR_ALT) && !isNull(alt)) {
			o.put(ATTR_ALT, alt);
		}
		if (attrNamesInQuery.contains(ATTR_QUAL) && !isNull(qual)) {
			// For example "50.5" is stored as 50.5f; a "." QUAL is stopped by the check above and
			// never parsed.
			o.put(ATTR_QUAL, Float.parseFloat(qual));
		}
		if (attrNamesInQuery.contains(ATTR_FILTER) && !isNull(filter)) {
			o.put(ATTR_FILTER, filter);
		}

		return o;
	}

	/**
	 * Only a value that is "." after trimming counts as missing: " . " does, while "" does not.
	 */
	private boolean isNull(String s) {
		return s.trim().equals(".");
	}
}
