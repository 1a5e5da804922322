/*
 * Value kinds that AttributeFactory maps to single- or multi-valued Map attributes.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine;

public enum AttributeType {

    INTEGER,
    FLOAT,
    STRING,
    CHARACTER,
    INTEGER_ARRAY,
    FLOAT_ARRAY,
    STRING_ARRAY,
    CHARACTER_ARRAY;

}
