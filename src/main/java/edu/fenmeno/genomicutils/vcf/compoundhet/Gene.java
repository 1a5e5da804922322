package edu.fenmeno.genomicutils.vcf.compoundhet;

/**
 * Genomic interval for one gene; the in-memory lookup treats minBP and maxBP as inclusive.
 */
public class Gene
{
    public String id; // Could be a variety of IDs from different data sources (e.g. HGNC approved gene symbol, Ensembl ID)
    public String chrom;
    public Integer minBP; // start position
    public Integer maxBP; // end position
}
