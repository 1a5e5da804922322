/*
 * Cursor over filtered rows: call next before each data-line read.
 */
package edu.fenmeno.genomicutils.vcf.filter;

public interface VariantResultSet {
	
	public boolean next();

	public String getVCFDataLine();
	
}
