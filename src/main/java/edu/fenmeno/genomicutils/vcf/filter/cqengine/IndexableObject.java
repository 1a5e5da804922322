package edu.fenmeno.genomicutils.vcf.filter.cqengine;

import java.util.HashMap;
import java.util.Map;

/**
 * An instance of this object represents a row of VCF data, appropriately
 * structured to be handled by CQEngine.
 *
 * @param <O>
 *            type of object
 */
public class IndexableObject<O> extends HashMap<String, O> implements Map<String, O> {
}
