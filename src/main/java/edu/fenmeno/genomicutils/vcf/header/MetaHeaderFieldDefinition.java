/*
 * Adds the parsed Values list of a META line, typed by T.
 */
package edu.fenmeno.genomicutils.vcf.header;

import java.util.ArrayList;
import java.util.List;

public class MetaHeaderFieldDefinition<T> extends HeaderFieldDefinition {
    public List<T> values = new ArrayList<>();
}
