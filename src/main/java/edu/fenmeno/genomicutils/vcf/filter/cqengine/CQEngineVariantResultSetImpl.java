/*
 * Adapts a CQEngine result set to VariantResultSet, returning the raw line that each matched row
 * map stores under vcfRowKey.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine;

import com.googlecode.cqengine.resultset.ResultSet;

import edu.fenmeno.genomicutils.vcf.filter.VariantResultSet;

import java.util.Iterator;
import java.util.Map;

public class CQEngineVariantResultSetImpl implements VariantResultSet {

	private Iterator<Map> itr;
	private Map nextObject;
	private String vcfRowKey;
	
	public CQEngineVariantResultSetImpl(ResultSet<Map> results, String vcfRowKey) {
		
		this.itr = results.iterator();
		this.vcfRowKey = vcfRowKey;
		
	}

	/**
	 * Once the results are exhausted, nextObject stays on the last row.
	 */
	@Override
	public boolean next() {
		
		boolean hasNext = itr.hasNext();
		if(hasNext)
			nextObject = itr.next();
		return hasNext;
		
	}

	/**
	 * Returns null until next has returned true once.
	 */
	@Override
	public String getVCFDataLine() {
		return nextObject != null ? (String) nextObject.get(vcfRowKey) : null;
	}

}
