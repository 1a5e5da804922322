/*
 * Declares attribute names that can be queried but never receive values. setFields registers each
 * given name as a string array, getFields returns that same map, and getObject always returns an
 * empty object, ignoring the header.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin;

import edu.fenmeno.genomicutils.vcf.filter.cqengine.AttributeType;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.IndexableObject;

import htsjdk.variant.vcf.VCFHeader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Description: Plugin for explicitly set fields that never receive values.
 */
public class MissingVCFTransformPluginImpl implements VCFTransformPlugin {

	private Map<String, AttributeType> attrs = new HashMap<>();

	@Override
	public void init(VCFHeader header) {
	}

	@Override
	public Map<String, AttributeType> getFields() {
		return attrs;
	}

	@Override
	public IndexableObject getObject(String[] vcfRow, Set<String> attrNamesInQuery) {
		return new IndexableObject();
	}

	/**
	 * Names add up across calls; a name given again is only re-put with the same type.
	 */
	public void setFields(Set<String> fieldNames) {
		for (String name:fieldNames) {
			attrs.put(name, AttributeType.STRING_ARRAY);
		}
	}
}
