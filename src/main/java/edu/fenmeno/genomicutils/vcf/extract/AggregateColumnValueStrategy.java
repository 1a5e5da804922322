/*
 * Maps a file to the label written before each aggregated row.
 */
package edu.fenmeno.genomicutils.vcf.extract;

import java.io.File;

public interface AggregateColumnValueStrategy {
    public String getName(File f);
}
