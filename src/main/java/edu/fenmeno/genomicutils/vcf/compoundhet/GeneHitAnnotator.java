package edu.fenmeno.genomicutils.vcf.compoundhet;

import edu.fenmeno.genomicutils.vcf.VCFConst;
import edu.fenmeno.genomicutils.vcf.VCFUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneHitAnnotator
{
    private static Logger LOGGER = LoggerFactory.getLogger(GeneHitAnnotator.class);

    private static final String INFO_FIELD_ID_ENSG_ID = "ENSEMBL_GENE_ID"; // Ensembl gene ID
    private static final String INFO_FIELD_ID_HGNC_SYMBOL = "HGNC_APPROVED_SYMBOL"; // Approved HGNC gene symbol
    private static final String INFO_FIELD_ID_COUNT = "VARIANTS_IN_GENE"; // Total number of variants in this gene (calculated as total number of times the gene is "hit" by a variant)

    private static final String TAB = "\t";

    private GeneDataSource geneDataSource;
    private HgncDataSource hgncDataSource;
    /**
     * Keyed by gene id. The first pass fills it completely so that every row in the second pass
     * sees final totals.
     */
    private Map<String, Integer> ensemblGeneHitCounts = new HashMap<>();

    public GeneHitAnnotator(GeneDataSource geneDataSource, HgncDataSource hgncDataSource)
    {
        this.geneDataSource = geneDataSource;
        this.hgncDataSource = hgncDataSource;
    }

    // Two passes over the VCF: first count variants per gene, then write the annotated rows
    public void annotateVCF(File vcf, BufferedWriter outputWriter) throws IOException
    {
        // Must run first. addAnnotation reads each gene's total for every row, including rows that
        // come before that gene's later hits.
        updateVariantCounts(vcf);
        addAnnotation(vcf, outputWriter);
    }

    /**
     * A variant that overlaps two genes adds one to each. Header lines are not counted.
     */
    private void updateVariantCounts(File vcf) throws IOException
    {
        try(BufferedReader inputReader = VCFUtils.open(vcf))
        {
            String line;
            while((line = inputReader.readLine()) != null)
            {
                if(!line.startsWith("#"))
                {
                    String[] vcfRow = line.split(TAB, -1);

                    for(Gene gene : findGenes(vcfRow))
                    {
                        Integer count = ensemblGeneHitCounts.get(gene.id);
                        count = count == null ? 1 : count + 1;
                        ensemblGeneHitCounts.put(gene.id, count);
                    }
                }
            }
        }
    }

    private void addAnnotation(File vcf, BufferedWriter outputWriter) throws IOException
    {
        try(BufferedReader inputReader = VCFUtils.open(vcf))
        {
            String line;
            while((line = inputReader.readLine()) != null)
            {
                if(line.startsWith("#"))
                {
                    // Only single-# lines (the column header) trigger this, so the three INFO
                    // definitions are written after the ## meta lines and just before the header.
                    if(!line.startsWith("##"))
                    {
                        outputWriter.write(String.format("##INFO=<ID=%s,Number=1,Type=String,Description=\"HGNC approved symbol of gene that overlaps with this variant\">", INFO_FIELD_ID_HGNC_SYMBOL));
                        outputWriter.newLine();
                        outputWriter.write(String.format("##INFO=<ID=%s,Number=1,Type=String,Description=\"Ensembl gene ID of gene that overlaps with this variant\">", INFO_FIELD_ID_ENSG_ID));
                        outputWriter.newLine();
                        outputWriter.write(String.format("##INFO=<ID=%s,Number=1,Type=Integer,Description=\"Total number of variants in the gene specified by %s\">", 
                            INFO_FIELD_ID_COUNT, INFO_FIELD_ID_HGNC_SYMBOL));
                        outputWriter.newLine();
                    }

                    outputWriter.write(line);
                    outputWriter.newLine();
                }
                else
                {
                    // The -1 keeps trailing empty columns, so the row is written back with the same
                    // column count.
                    String[] vcfRow = line.split(TAB, -1);
                    // INFO is the eighth column, so a data row with fewer than eight columns throws
                    // here.
                    String originalINFO = vcfRow[VCFConst.COL_INFO];

                    List<Gene> genes = findGenes(vcfRow);

                    // One output row is written per (gene, HGNC entry) pair. A variant can therefore
                    // appear several times, or not at all if no overlapping gene has an HGNC entry.
                    for(Gene gene : genes)
                    {
                        try
                        {
                            // FIXME Possible optimization here if it turns out that this is often called with the same ENSG ID.
                            List<HgncEntry> hgncEntries = hgncDataSource.findByEnsemblGeneID(gene.id);
                            for(HgncEntry hgncEntry : hgncEntries)
                            {
                                // Each row starts from the original INFO so annotations from the
                                // previous entry do not stack. Example: "DP=5" becomes
                                // "DP=5;HGNC_APPROVED_SYMBOL=S;ENSEMBL_GENE_ID=G;VARIANTS_IN_GENE=3".
                                String newINFO = originalINFO;
                                // An empty INFO gets no leading separator.
                                if(newINFO.length() > 0)
                                {
                                    newINFO += ";";
                                }
                                newINFO += INFO_FIELD_ID_HGNC_SYMBOL+"="+hgncEntry.approvedSymbol+";";
                                newINFO += INFO_FIELD_ID_ENSG_ID+"="+gene.id+";";
                                // This is the first-pass total for the gene, not a count of output
                                // rows.
                                newINFO += INFO_FIELD_ID_COUNT+"="+ensemblGeneHitCounts.get(gene.id);

                                // FIXME Having to set this regardless of whether the attribute actually changed isn't ideal.  But it'll work for now.
                                vcfRow[VCFConst.COL_INFO] = newINFO;

                                writeTSVRow(outputWriter, vcfRow);
                            }
                        }
                        catch(HgncEntryNotFoundException e)
                        {
                            // This gene is skipped. The variant is still written for other genes that
                            // do have entries.
                            LOGGER.warn(String.format("%s Ensembl gene id not found in HGNC", gene.id));
                        }
                    }

                    // There may or may not be a HGNC Ensembel gene ID in the INFO, but this one could still in theory belong
                    // to a gene that overlaps
                    if(genes.size() == 0)
                    {
                        writeTSVRow(outputWriter, vcfRow);
                    }
                }
            }
        }
    }

    private List<Gene> findGenes(String[] vcfRow)
    {
        String chrom = vcfRow[VCFConst.COL_CHROM];
        // POS must parse as an integer, or NumberFormatException stops the whole pass.
        int minBP = Integer.parseInt(vcfRow[VCFConst.COL_POS]);
        // FIXME This is an oversimplification of a variant span.  Good enough for now but can change later, if necessary.
        int maxBP = minBP + (vcfRow[VCFConst.COL_REF].length()-1);
        return geneDataSource.findGenes(chrom, minBP, maxBP);
    }

    /**
     * Joins the columns with tabs, with no trailing tab, and ends with a newline.
     */
    private void writeTSVRow(BufferedWriter outputWriter, String[] rowData) throws IOException
    {
        for(int i=0; i< rowData.length; i++)
        {
            outputWriter.write(rowData[i]);
            if(i < rowData.length-1)
            {
                outputWriter.write(TAB);
            }
        }
        outputWriter.newLine();
    }
}
