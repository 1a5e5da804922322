/*
 * Collects per-record results filled in by VariantCalculator: the genotype-positive count and
 * sample lists by zygosity, plus running min and max values for each FORMAT field position and for
 * AD. Min and max slots start at opposite extreme sentinels, and the update methods only ever
 * widen them. The getters throw while a slot still holds its sentinel, which they take to mean
 * that no value was recorded.
 */
package edu.fenmeno.genomicutils.vcf.calc;

import com.google.gson.JsonArray;

import java.util.Arrays;

/*
 * Holds extra values and calculations computed based on a VCF record.
 */

public class VariantCalculations {
	/**
	 * Incremented together with GenotypePositiveSamples, so it equals that array's size.
	 */
	public int GenotypePostitiveCount = 0;
	public JsonArray GenotypePositiveSamples = new JsonArray();
	public JsonArray hetrozygus = new JsonArray();
	public JsonArray homozygus = new JsonArray();
	public JsonArray wildtype = new JsonArray();

	private int[] integerMax;
	private int[] integerMin;
	private double[] doubleMax;
	private double[] doubleMin;
	public Totals totalAD;
	private Double configurableDoubleMin;
	private Double configurableDoubleMax;

	public VariantCalculations(int numFormatFields, Double configurableDoubleMin, Double configurableDoubleMax) {
		this.configurableDoubleMin = configurableDoubleMin;
		this.configurableDoubleMax = configurableDoubleMax;

		totalAD = new Totals(configurableDoubleMin, configurableDoubleMax);
		integerMin = new int[numFormatFields];
		Arrays.fill(integerMin, Integer.MAX_VALUE);
		integerMax = new int[numFormatFields];
		Arrays.fill(integerMax, Integer.MIN_VALUE);
		doubleMin = new double[numFormatFields];
		// Double minima start at the configured maximum and maxima at the configured minimum; both
		// bounds must be non-null because they are unboxed here.
		Arrays.fill(doubleMin, this.configurableDoubleMax);
		doubleMax = new double[numFormatFields];
		Arrays.fill(doubleMax, this.configurableDoubleMin);
	}

	public void updateIntegerMinMax(int formatFieldIdx, int intValue) {
		integerMin[formatFieldIdx] = intValue < integerMin[formatFieldIdx] ? intValue : integerMin[formatFieldIdx];
		integerMax[formatFieldIdx] = intValue > integerMax[formatFieldIdx] ? intValue : integerMax[formatFieldIdx];
	}

	public void updateDoubleMinMax(int formatFieldIdx, double doubleValue) {
		doubleMin[formatFieldIdx] = doubleValue < doubleMin[formatFieldIdx] ? doubleValue : doubleMin[formatFieldIdx];
		doubleMax[formatFieldIdx] = doubleValue > doubleMax[formatFieldIdx] ? doubleValue : doubleMax[formatFieldIdx];
	}

	public int getIntegerMin(int formatFieldIdx) throws Exception {
		int value = integerMin[formatFieldIdx];
		if (value == Integer.MAX_VALUE)
			throw new Exception("No integer min");
		return value;
	}

	public int getIntegerMax(int formatFieldIdx) throws Exception {
		int value = integerMax[formatFieldIdx];
		if (value == Integer.MIN_VALUE)
			throw new Exception("No integer max");
		return value;
	}

	public double getDoubleMin(int formatFieldIdx) throws Exception {
		double value = doubleMin[formatFieldIdx];
		// Example with bounds -1000 and 1000: if every recorded value exceeds 1000, the minimum
		// stays at 1000 and this throws as if nothing had been recorded.
		if (value == this.configurableDoubleMax)
			throw new Exception("No double min");
		return value;
	}

	public double getDoubleMax(int formatFieldIdx) throws Exception {
		double value = doubleMax[formatFieldIdx];
		if (value == this.configurableDoubleMin)
			throw new Exception("No double max");
		return value;
	}

	/**
	 * Min and max of the AD values across all samples of a record, with the same sentinel start;
	 * the fields are public and the calculator widens them directly.
	 */
	public class Totals {
		public double min;
		public double max;

		public Totals(Double configurableDoubleMin, Double configurableDoubleMax) {
			this.min = configurableDoubleMax;
			this.max = configurableDoubleMin;
		}
	}
}
