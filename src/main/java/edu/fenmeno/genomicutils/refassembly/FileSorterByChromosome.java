/*
 * Orders files by the chromosome their names denote: 1 through 22 first, then X (23), Y (24), XY
 * (25), M (26), and any other name last (30). Before ranking, compare strips from both names
 * either a fixed prefix given at construction or, failing that, the leading characters the two
 * names share up to the first digit or M, X or Y. getChromRank then ranks each remainder, and
 * equal ranks fall back to a case-insensitive name order.
 */
package edu.fenmeno.genomicutils.refassembly;

import java.io.File;
import java.util.Comparator;

public class FileSorterByChromosome implements Comparator<File> {

    /**
     * An empty value selects the shared-prefix stripping in compare instead of removing a fixed
     * prefix.
     */
    private String mFilePrefixToDisregard = "";
    
    public FileSorterByChromosome() {
    }
    
    public FileSorterByChromosome(String filePrefixToDisregard) {
        mFilePrefixToDisregard = filePrefixToDisregard;
    }
    
    @Override
    public int compare(File file1, File file2) {
        StringBuilder filename1 = new StringBuilder(file1.getName());
        StringBuilder filename2 = new StringBuilder(file2.getName());
        
        if (mFilePrefixToDisregard.length() > 0) {
            // The prefix is used as a regular expression anchored with ^, so only a match at the
            // very start is removed, and any regex metacharacters in the prefix are interpreted,
            // not taken literally.
            filename1 = new StringBuilder(filename1.toString().replaceAll("^" + mFilePrefixToDisregard, ""));
            filename2 = new StringBuilder(filename2.toString().replaceAll("^" + mFilePrefixToDisregard, ""));
        } else {
            // disregard the common prefix up to the chromosome part
            while (filename1.length() > 0 && filename2.length() > 0
                    && filename1.charAt(0) == filename2.charAt(0) && isNumOrMXY(filename2.charAt(0)) == false) {
                // remove from front
                filename1.deleteCharAt(0);
                // Stopping at a shared digit matters: for chr1.txt and chr12.txt the loop stops
                // after chr, leaving 1.txt and 12.txt, ranked 1 and 12; stripping the shared 1 too
                // would rank .txt (30) against 2.txt (2).
                filename2.deleteCharAt(0);
            }
        }
        Integer rank1 = getChromRank(filename1.toString());
        Integer rank2 = getChromRank(filename2.toString());
        
        // Equal ranks, such as two unrecognised names both at 30, are ordered by the stripped
        // names ignoring case.
        if (rank1.compareTo(rank2) == 0) {
            return filename1.toString().compareToIgnoreCase(filename2.toString());
        } else {
            return rank1.compareTo(rank2);
        }
    }

    private boolean isNumOrMXY(char chr) {
        return Character.isDigit(chr) || chr == 'M' || chr == 'X' || chr == 'Y';
    }
    
    /**
     * Longer codes are tested first, XY before Y and X and two-digit numbers before their leading
     * digit, so 12abc ranks 12, not 1; matching is case-sensitive, so lowercase x or m falls
     * through to 30.
     */
    public int getChromRank(String filename) {
        int chrOrder;
        if (filename.startsWith("M")|| filename.startsWith("26")) {
            chrOrder = 26;
        } else if (filename.startsWith("XY") || filename.startsWith("25")) {
            chrOrder = 25;
        } else if (filename.startsWith("Y") || filename.startsWith("24")) {
            chrOrder = 24;
        } else if (filename.startsWith("X") || filename.startsWith("23")) {
            chrOrder = 23;
        } else if (filename.startsWith("22")) {
            chrOrder = 22;
        } else if (filename.startsWith("21")) {
            chrOrder = 21;
        } else if (filename.startsWith("20")) {
            chrOrder = 20;
        } else if (filename.startsWith("19")) {
            chrOrder = 19;
        } else if (filename.startsWith("18")) {
            chrOrder = 18;
        } else if (filename.startsWith("17")) {
            chrOrder = 17;
        } else if (filename.startsWith("16")) {
            chrOrder = 16;
        } else if (filename.startsWith("15")) {
            chrOrder = 15;
        } else if (filename.startsWith("14")) {
            chrOrder = 14;
        } else if (filename.startsWith("13")) {
            chrOrder = 13;
        } else if (filename.startsWith("12")) {
            chrOrder = 12;
        } else if (filename.startsWith("11")) {
            chrOrder = 11;
        } else if (filename.startsWith("10")) {
            chrOrder = 10;
        } else if (filename.startsWith("9")) {
            chrOrder = 9;
        } else if (filename.startsWith("8")) {
            chrOrder = 8;
        } else if (filename.startsWith("7")) {
            chrOrder = 7;
        } else if (filename.startsWith("6")) {
            chrOrder = 6;
        } else if (filename.startsWith("5")) {
            chrOrder = 5;
        } else if (filename.startsWith("4")) {
            chrOrder = 4;
        } else if (filename.startsWith("3")) {
            chrOrder = 3;
        } else if (filename.startsWith("2")) {
            chrOrder = 2;
        } else if (filename.startsWith("1")) {
            chrOrder = 1;
        } else {
            // Empty names and names starting with anything else sort after every chromosome.
            chrOrder = 30;
        }
        return chrOrder;
    }

}
