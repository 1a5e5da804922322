/*
 * Holds the ID, Number, Type and Description parsed from one INFO metadata row.
 */
package edu.fenmeno.genomicutils.vcf.modify;

public class InfoFieldMetadata {

    public String id;
    public String number;
    public String type;
    public String description;
}
