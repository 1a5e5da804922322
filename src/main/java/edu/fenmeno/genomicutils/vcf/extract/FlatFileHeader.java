/*
 * Holds a file's leading '#' lines: the last as columnHeader, the earlier ones as misc lines.
 */
package edu.fenmeno.genomicutils.vcf.extract;

import java.util.ArrayList;
import java.util.List;

public class FlatFileHeader {
    public List<String> miscHeaderLines = new ArrayList<>();
    public String columnHeader = null;

    public FlatFileHeader() {
    }
}
