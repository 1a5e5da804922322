/*
 * Zero-based indexes of the fixed columns in a tab-split VCF data line; sample columns follow
 * FORMAT, from index 9.
 */
package edu.fenmeno.genomicutils.vcf;

public class VCFConst {
	public static final int COL_CHROM = 0;
	public static final int COL_POS = 1;
	public static final int COL_ID = 2;
	public static final int COL_REF = 3;
	public static final int COL_ALT = 4;
	public static final int COL_QUAL = 5;
	public static final int COL_FILTER = 6;
	public static final int COL_INFO = 7;
	public static final int COL_FORMAT = 8;
}
