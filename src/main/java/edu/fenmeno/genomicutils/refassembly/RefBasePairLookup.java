package edu.fenmeno.genomicutils.refassembly;

import htsjdk.tribble.readers.TabixReader;

import java.io.File;
import java.io.IOException;

public class RefBasePairLookup {

    private String mReferenceAssemblyCatalogPath;
    private TabixReader mTabixReader;
    
    
    public RefBasePairLookup(String refAssemblyPath) throws AssemblyNotSupportedException, IOException {
        mReferenceAssemblyCatalogPath = refAssemblyPath;
        // The path is checked first, so a missing catalog reports AssemblyNotSupportedException
        // rather than an error from TabixReader.
        if (!new File(mReferenceAssemblyCatalogPath).exists()) {
            throw new AssemblyNotSupportedException(mReferenceAssemblyCatalogPath);
        } else {
            mTabixReader = new TabixReader(mReferenceAssemblyCatalogPath);
        }
    }
    
    /**
     * Construct a BasePairLookup object using the name of a reference assembly (e.g. GRCh37, hg19, etc) and the
     * assembly directory path
     * 
     * @param refAssemblyBaseDir    Directory path of the folder containing the assembly
     * @param refAssemblyName   Name of the assembly (e.g. GRCh37, hg19, etc)
     * @throws IOException 
     * @throws AssemblyNotSupportedException 
     */
    public RefBasePairLookup(String refAssemblyBaseDir, String refAssemblyName) throws
                AssemblyNotSupportedException, IOException {
        this(new RefAssemblyFinder().getFullPathToRefAssemblyCatalog(refAssemblyBaseDir, refAssemblyName));
    }
    
    
    /**
     * Get the reference nucleotide base(s) in the 1-based start and end coordinate 
     * range specified.
     * 
     * @param landmark  The chromosome number/letter (e.g. 15, X, M, etc.)
     * @param minBP     The 1-based start base position
     * @param maxBP     The 1-based end base position
     * @return  A string containing the nucleotide(s). If no base pair is found, then
     *          '.' is returned.
     * @throws IOException
     */
    public String getBasePairAtPosition(String landmark, String minBP, String maxBP) throws IOException  {
        // Builds a region query such as "15:100-102". minBP and maxBP must be decimal integers, or
        // parseInt throws after the query has run.
        String tabixQuery = landmark + ":" + minBP + "-" + maxBP;
        TabixReader.Iterator records = mTabixReader.query(tabixQuery);
        return getBasePair(records, Integer.parseInt(minBP), Integer.parseInt(maxBP));
    }

    private String getBasePair(TabixReader.Iterator records, int minBP, int maxBP) throws IOException {
        StringBuilder subsequence = new StringBuilder();
        if (records == null) {
            return ".";
        }
        String rec = null;
        boolean isFirst = true;
        int seqEndPos = 0;
        boolean isAtLeastOneRecord = false;
        while ((rec = records.next()) != null) {
            isAtLeastOneRecord = true;
            String[] split = rec.split("\t");
            // Column 1 is the record start, column 2 its end and column 3 its bases. Index 0 of
            // the bases is the start position.
            String seq = split[3];
            
            // Only the first record is trimmed at the front. Example: a record spanning 91-190
            // with minBP 100 drops 9 bases.
            if (isFirst) {
                // get the number of bases to trim off the front
                int numToTrimOffFront = minBP - Integer.parseInt(split[1]);
                // get this substring for the first record
                seq = seq.substring(numToTrimOffFront);
                
                isFirst = false;
            }
            
            // Records are appended with no gap check, so the result assumes they follow one
            // another without gaps, in order.
            subsequence.append(seq);    
            seqEndPos = Integer.parseInt(split[2]);
        }
            
        if (!isAtLeastOneRecord) {
            // no records were found, so return "."
            return ".";
        }
        
        // Continuing the example, maxBP 102 gives 190 - 102 = 88 bases to cut, keeping the 3 bases
        // for positions 100-102.
        int numToTrimOffEnd = seqEndPos - maxBP;
        return subsequence.substring(0, subsequence.length() - numToTrimOffEnd);
    }
}
