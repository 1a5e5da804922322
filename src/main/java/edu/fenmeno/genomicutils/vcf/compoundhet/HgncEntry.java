/*
 * Holds one HGNC catalog row's identifiers and approved symbol, with package-private fields.
 */
package edu.fenmeno.genomicutils.vcf.compoundhet;

public class HgncEntry
{
    String hgncId;
    String ensemblGeneID;
    String ncbiGeneID;
    String approvedSymbol;
}
