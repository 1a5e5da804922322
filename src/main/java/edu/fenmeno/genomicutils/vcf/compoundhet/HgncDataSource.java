/*
 * Contract for finding HGNC entries by Ensembl gene ID, with a checked exception when none is
 * found.
 */
package edu.fenmeno.genomicutils.vcf.compoundhet;

import java.util.List;

public interface HgncDataSource
{
    List<HgncEntry> findByEnsemblGeneID(String ensemblGeneID) throws HgncEntryNotFoundException;
}
