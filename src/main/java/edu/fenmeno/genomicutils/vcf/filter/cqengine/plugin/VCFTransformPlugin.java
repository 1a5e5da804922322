package edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin;

import edu.fenmeno.genomicutils.vcf.filter.cqengine.AttributeType;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.IndexableObject;

import htsjdk.variant.vcf.VCFHeader;

import java.util.Map;
import java.util.Set;

/**
 * Description: VCFTransformPlugin describes properties of VCF fields that are indexed in the CQEngine.
 */
public interface VCFTransformPlugin {

	/**
	 * Implementations expect init with the header before getFields or getObject.
	 */
	public void init(VCFHeader header);
	public Map<String, AttributeType> getFields();
	public IndexableObject getObject(String[] vcfRow, Set<String> attrNamesInQuery);
}
