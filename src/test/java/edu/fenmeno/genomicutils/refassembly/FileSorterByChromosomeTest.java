/*
 * Sorts File objects with FileSorterByChromosome and compares the resulting names with the
 * expected chromosome order.
 */
package edu.fenmeno.genomicutils.refassembly;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

public class FileSorterByChromosomeTest {

    /**
     * Wraps each name in a File, sorts the list with the given comparator and returns the names in
     * sorted order; the files need not exist.
     */
    private static List<String> sorted(FileSorterByChromosome sorter, String... names) {
        List<File> files = new ArrayList<>();
        for (String name : names) {
            files.add(new File(name));
        }
        Collections.sort(files, sorter);
        List<String> result = new ArrayList<>();
        for (File f : files) {
            result.add(f.getName());
        }
        return result;
    }

    @Test
    public void ordersByChromosomeIgnoringSharedPrefix() {
        // Numbered chromosomes sort numerically (2 before 10). X sorts after 23, Y after 24, XY
        // after 25 and M after 26. Un comes last.
        List<String> expected = Arrays.asList("chr1.tsv", "chr2.tsv", "chr3.tsv", "chr10.tsv", "chr12.tsv",
                "chr22.tsv", "chr23.tsv", "chrX.tsv", "chr24.tsv", "chrY.tsv", "chr25.tsv", "chrXY.tsv",
                "chr26.tsv", "chrM.tsv", "chrUn.tsv");
        List<String> shuffled = new ArrayList<>(expected);
        // A fixed seed makes the shuffle, and so any failure, repeatable.
        Collections.shuffle(shuffled, new Random(7));
        assertEquals(expected, sorted(new FileSorterByChromosome(), shuffled.toArray(new String[0])));
    }

    @Test
    public void stripsGivenPrefix() {
        // With the no-argument constructor a_chr10 sorts first. Once the [ab]_chr prefix regex is
        // stripped, 2 sorts before 10 and the order flips.
        assertEquals(Arrays.asList("a_chr10", "b_chr2"), sorted(new FileSorterByChromosome(), "b_chr2", "a_chr10"));
        assertEquals(Arrays.asList("b_chr2", "a_chr10"), sorted(new FileSorterByChromosome("[ab]_chr"), "a_chr10", "b_chr2"));
    }
}
