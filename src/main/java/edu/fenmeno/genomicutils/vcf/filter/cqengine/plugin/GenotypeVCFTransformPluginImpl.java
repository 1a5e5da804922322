/*
 * Derives genotype summaries for each row: how many samples are genotype positive, and which
 * samples are positive, heterozygous, homozygous or wildtype. init builds a VariantCalculator from
 * the header's sample names, so init must be called before getObject. getObject hands the whole
 * split row to that calculator and copies only the requested results into the IndexableObject,
 * turning the JSON arrays of sample names into List<String>. A row with no sample columns gives an
 * empty object.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import edu.fenmeno.genomicutils.vcf.calc.VariantCalculations;
import edu.fenmeno.genomicutils.vcf.calc.VariantCalculator;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.AttributeType;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.IndexableObject;
import edu.fenmeno.genomicutils.vcf.header.HeaderFieldDefinition;

import htsjdk.variant.vcf.VCFHeader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: Genotype-derived fields (positive count, positive, heterozygous, homozygous and wildtype samples) plugin implementation.
 */
public class GenotypeVCFTransformPluginImpl implements VCFTransformPlugin {

	private static final Logger LOGGER = LoggerFactory.getLogger(GenotypeVCFTransformPluginImpl.class);
	public static final String ATTR_GT_POS_CNT = "GenotypePositiveCount";
	public static final String ATTR_GT_POS = "GenotypePositiveSamples";
	public static final String ATTR_GT_HET = "HeterozygousSamples";
	public static final String ATTR_GT_HOM = "HomozygousSamples";
	public static final String ATTR_GT_WT = "WildtypeSamples";

	/**
	 * Built in init and reused for every row; it is null until init runs.
	 */
	private VariantCalculator variantCalculator;

	@Override
	public void init(VCFHeader header) {
		String[] sampleNames = getSampleNames(header);
		// The calculator gets no header field definitions, and Double.MIN_VALUE and
		// Double.MAX_VALUE as its two numeric arguments.
		final Collection<HeaderFieldDefinition> noDefs = new ArrayList<>();
		variantCalculator = new VariantCalculator(sampleNames, noDefs, Double.MIN_VALUE, Double.MAX_VALUE);
	}

	@Override
	public Map<String, AttributeType> getFields() {
		final Map<String, AttributeType> m = new HashMap<>();
		m.put(ATTR_GT_POS_CNT, AttributeType.INTEGER);
		m.put(ATTR_GT_POS, AttributeType.STRING_ARRAY);
		m.put(ATTR_GT_HET, AttributeType.STRING_ARRAY);
		m.put(ATTR_GT_HOM, AttributeType.STRING_ARRAY);
		m.put(ATTR_GT_WT, AttributeType.STRING_ARRAY);
		return m;
	}

	@Override
	public IndexableObject getObject(String[] vcfRow, Set<String> attrNamesInQuery) {

		IndexableObject indexableObj = new IndexableObject();

		// Columns 0 to 8 are the eight fixed fields plus FORMAT, so sample data starts at index 9;
		// a row of length 9 or less has none.
		if (vcfRow.length <= 9) {
			return indexableObj; // Don't create genotypes if no sample names
		}

		VariantCalculations calculations;
		// A ParseException is logged with the full row and rethrown unchecked, so a malformed row
		// reaches the caller instead of being skipped.
		try {
			calculations = variantCalculator.calculate(vcfRow);
		} catch (ParseException e) {
			LOGGER.error(String.format("Error processing VCF row: %s", ArrayUtils.toString(vcfRow)));
			LOGGER.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}

		// All five results come from the single calculate call above, so the row is parsed once
		// however many attributes are asked for, and the calculation still runs when none are.
		if (attrNamesInQuery.contains(ATTR_GT_POS_CNT)) {
			indexableObj.put(ATTR_GT_POS_CNT, calculations.GenotypePostitiveCount);
		}
		if (attrNamesInQuery.contains(ATTR_GT_POS)) {
			indexableObj.put(ATTR_GT_POS, toList(calculations.GenotypePositiveSamples));
		}
		if (attrNamesInQuery.contains(ATTR_GT_HET)) {
			indexableObj.put(ATTR_GT_HET, toList(calculations.hetrozygus));
		}
		if (attrNamesInQuery.contains(ATTR_GT_HOM)) {
			indexableObj.put(ATTR_GT_HOM, toList(calculations.homozygus));
		}
		if (attrNamesInQuery.contains(ATTR_GT_WT)) {
			indexableObj.put(ATTR_GT_WT, toList(calculations.wildtype));
		}

		return indexableObj;
	}

	/**
	 * Each element is read with getAsString; an empty array gives an empty list, which is still
	 * stored.
	 */
	private List<String> toList(JsonArray array) {
		List<String> list = new ArrayList<>();
		Iterator<JsonElement> itr = array.iterator();
		while (itr.hasNext()) {
			list.add(itr.next().getAsString());
		}
		return list;
	}

	/**
	 * Copies the header's genotype sample names into an array, keeping the header's order.
	 */
	private String[] getSampleNames(VCFHeader vcfHeader) {
		List<String> sampleNames = vcfHeader.getGenotypeSamples();
		return sampleNames.toArray(new String[sampleNames.size()]);
	}
}
