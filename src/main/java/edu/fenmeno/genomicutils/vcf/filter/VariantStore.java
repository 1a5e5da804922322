/*
 * Store contract driven as init with the parsed header, then, for each batch, clear, load raw data
 * lines and filter.
 */
package edu.fenmeno.genomicutils.vcf.filter;

import htsjdk.variant.vcf.VCFHeader;

import java.util.Iterator;

public interface VariantStore {
	
	public void init(VCFHeader vcfHeader, boolean ignoreMissingAttributes);
	
	public void loadVariants(Iterator<String> dataLines);
	
	public void clearVariants();
	
	public VariantResultSet filterVariants();
	
}
