/*
 * Contract for finding genes on a chromosome that match a base-pair span.
 */
package edu.fenmeno.genomicutils.vcf.compoundhet;

import java.util.List;

public interface GeneDataSource
{
    List<Gene> findGenes(String chrm, int minBP, int maxBP);
}
