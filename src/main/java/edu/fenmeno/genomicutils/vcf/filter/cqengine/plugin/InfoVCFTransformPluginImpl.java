/*
 * Exposes every INFO field declared in the header as a queryable attribute and pulls its values
 * out of each row. init stores the header, which getFields and getObject both read, so init must
 * come first. getFields maps a Flag to a 0/1 integer and every other INFO type to a list type.
 * getObject parses the row's INFO column, converts each requested field to that shape and leaves
 * out fields whose result is an empty list. CQEngineUtil converts attribute names to INFO IDs and
 * back.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin;

import edu.fenmeno.genomicutils.util.CollectionsUtil;
import edu.fenmeno.genomicutils.vcf.VCFConst;
import edu.fenmeno.genomicutils.vcf.VCFUtils;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.AttributeType;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.CQEngineUtil;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.IndexableObject;

import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Description: INFO fields plugin implementation.
 */
public class InfoVCFTransformPluginImpl implements VCFTransformPlugin {

	// We transform Flag types to integers so that we can query on them
	static final int BOOLEAN_FALSE = 0;
	/**
	 * A Flag present in the row's INFO column gives 1 and an absent one gives 0; either value is
	 * stored.
	 */
	static final int BOOLEAN_TRUE = 1;

	/**
	 * Set by init; getFields and getObject throw NullPointerException if they are called before
	 * init.
	 */
	private VCFHeader vcfHeader;

	@Override
	public void init(VCFHeader header) {
		this.vcfHeader = header;
	}

	@Override
	public Map<String, AttributeType> getFields() {
		final Map<String, AttributeType> m = new HashMap<>();

		for (VCFInfoHeaderLine infoLine : vcfHeader.getInfoHeaderLines()) {
			// getObject reverses this with getOriginalName, so the two conversions must stay
			// inverses of each other.
			String attrName = CQEngineUtil.getAttributeName(infoLine.getID());
			// Only Flag becomes a scalar. Integer, Float, Character and String always become list
			// types, whatever Number the header declares, because a row may carry one value or
			// several.
			switch (infoLine.getType()) {
				case Flag:
					m.put(attrName, AttributeType.INTEGER);
					break;
				case Integer:
					m.put(attrName, AttributeType.INTEGER_ARRAY);
					break;
				case Float:
					m.put(attrName, AttributeType.FLOAT_ARRAY);
					break;
				case Character:
					m.put(attrName, AttributeType.CHARACTER_ARRAY);
					break;
				case String:
					m.put(attrName, AttributeType.STRING_ARRAY);
					break;
				// One unsupported header type makes the whole field listing fail instead of
				// skipping that field.
				default:
					throw new RuntimeException(String.format("Unsupported type: %s", infoLine.getType().toString()));
			}
		}
		return m;
	}

	@Override
	public IndexableObject getObject(String[] vcfRow, Set<String> attrNamesInQuery) {
		return toIndexableObject(vcfHeader, vcfRow, attrNamesInQuery);
	}

	private IndexableObject toIndexableObject(VCFHeader header, String[] vcfRow, Set<String> attrNamesInQuery) {

		IndexableObject indexableObj = new IndexableObject();

		// Only the names in the query are looked at; a name with no matching INFO header line is
		// skipped below.
		for (String attrName : attrNamesInQuery) {
			String infoFieldID = CQEngineUtil.getOriginalName(attrName);
			// parseInfo returns a single value or an ArrayList for a key with several values, and
			// the switch below handles the two cases separately.
			Map<String, Object> infoMap = VCFUtils.parseInfo(header, vcfRow[VCFConst.COL_INFO]);
			VCFInfoHeaderLine infoLine = header.getInfoHeaderLine(infoFieldID);

			if (infoLine==null) {
				continue; // skip if info field no longer exists
			}

			Object infoFieldVal = infoMap.get(infoFieldID);
			boolean isNull = infoFieldVal==null;
			Object attrVal;
			switch (infoLine.getType()) {
				case Flag:
					// Only presence counts: for the INFO text "DB;DP=10", DB gives 1.
					attrVal = infoFieldVal==null ? BOOLEAN_FALSE : BOOLEAN_TRUE;
					break;
				case Integer:
					// For example DP=10 arrives as "10" and becomes [10], "1,2" arrives as a list
					// and becomes [1, 2], and an absent key becomes the empty list.
					attrVal = infoFieldVal instanceof ArrayList ? CollectionsUtil.toIntegerList((List<String>) infoFieldVal)
						: isNull ? Collections.EMPTY_LIST : CollectionsUtil.toIntegerList(Collections.singletonList((String) infoFieldVal));
					break;
				case Float:
					attrVal = infoFieldVal instanceof ArrayList ? CollectionsUtil.toFloatList((List) infoFieldVal)
						: isNull ? Collections.EMPTY_LIST : CollectionsUtil.toFloatList(Collections.singletonList((String) infoFieldVal));
					break;
				case Character:
					attrVal = infoFieldVal instanceof ArrayList ? CollectionsUtil.toCharacterList((List) infoFieldVal)
						: isNull ? Collections.EMPTY_LIST : CollectionsUtil.toCharacterList(Collections.singletonList((String) infoFieldVal));
					break;
				case String:
					// Decodes each string of a multi-valued field in place, inside the list that
					// parseInfo returned.
					if (infoFieldVal instanceof ArrayList) {
						for (int i = 0; i < ((ArrayList<String>) infoFieldVal).size(); i++) {
							((ArrayList<String>) infoFieldVal).set(i, VCFUtils.decodeInfoFieldValues(((ArrayList<String>) infoFieldVal).get(i)));
						}
					}
					// A single string is decoded and wrapped in a one-element list.
					attrVal = infoFieldVal instanceof ArrayList ? infoFieldVal
						: isNull ? Collections.EMPTY_LIST : Collections.singletonList(VCFUtils.decodeInfoFieldValues(infoFieldVal.toString()));
					break;
				default:
					throw new RuntimeException(String.format("Unsupported type: %s", infoLine.getType().toString()));
			}
			// List equality means any empty list is left out, including one for an absent field; a
			// Flag's Integer never equals a list, so it is always stored.
			if (!attrVal.equals(Collections.EMPTY_LIST)) {
				indexableObj.put(attrName, attrVal);
			}
		}
		return indexableObj;
	}
}
