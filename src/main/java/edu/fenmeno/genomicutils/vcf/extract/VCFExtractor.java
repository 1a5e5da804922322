/*
 * Contract for writing content extracted from one VCF file.
 */
package edu.fenmeno.genomicutils.vcf.extract;

import java.io.File;
import java.io.Writer;

public interface VCFExtractor {
	void extract(File f, Writer pw) throws Exception;
}
