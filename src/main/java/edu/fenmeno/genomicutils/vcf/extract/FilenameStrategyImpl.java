/*
 * Labels a file by its last path component, without directory.
 */
package edu.fenmeno.genomicutils.vcf.extract;

import java.io.File;

public class FilenameStrategyImpl implements AggregateColumnValueStrategy {

    public String getName(File f) {
        return f.getName();
    }
}
