/*
 * Adds the optional Source and Version attributes of INFO header lines.
 */
package edu.fenmeno.genomicutils.vcf.header;

public class InfoHeaderFieldDefinition extends HeaderFieldDefinition {
    public String source;
    public String version;
}
