/*
 * Turns one tab-split VCF data row into a VariantCalculations summary. calculate reads the FORMAT
 * column, finds the GT and AD positions, and adds default definitions for FORMAT keys lacking a
 * header line to a map kept across rows. It then hands one shared VariantCalculations to
 * processSample for each sample column. processSample sorts the sample into genotype lists by its
 * GT value and widens the per-field integer or float ranges and the AD totals.
 */
package edu.fenmeno.genomicutils.vcf.calc;

import com.google.gson.JsonPrimitive;

import edu.fenmeno.genomicutils.Optimized;
import edu.fenmeno.genomicutils.vcf.header.HeaderFieldDefinition;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariantCalculator {
	private static final Logger LOGGER = LoggerFactory.getLogger(VariantCalculator.class);
	/**
	 * Same index as VCFConst.COL_FORMAT; the sample columns begin right after it.
	 */
	private static final int VCF_COLUMN_FORMAT = 8;
	private Double configurableDoubleMin;
	private Double configurableDoubleMax;

	/**
	 * Names already warned about, so a field without a header definition is logged at most once
	 * per calculator.
	 */
	private Set<String> undefinedFormatFields = new HashSet<String>();
	private String[] sampleNames;
	private Map<String, HeaderFieldDefinition> formatMetaData = new HashMap<String, HeaderFieldDefinition>();

	public VariantCalculator(String[] sampleNames, Collection<HeaderFieldDefinition> formatDefs, Double configurableDoubleMin,
			Double configurableDoubleMax) {
		this.sampleNames = sampleNames;
		this.configurableDoubleMin = configurableDoubleMin;
		this.configurableDoubleMax = configurableDoubleMax;

		// A later definition with the same id replaces an earlier one.
		for (HeaderFieldDefinition formatDef : formatDefs) {
			formatMetaData.put(formatDef.id, formatDef);
		}
	}

	/**
	 * Returns a new VariantCalculations for each row; vcfRow must be the tab-split data line with
	 * FORMAT at index 8, and a ParseException from any sample stops the whole row.
	 */
	public VariantCalculations calculate(String[] vcfRow) throws ParseException {
		String formatColumn = vcfRow[VCF_COLUMN_FORMAT];
		String[] formatFields = Optimized.split(formatColumn, ':');
		int GTPosition = findGT(formatFields);
		int ADPosition = findAD(formatFields);

		// Must finish before processSample, which reads metadata.type for every field without a
		// null check.
		for (String formatField : formatFields) {
			// fill in default metadata for format fields without a header definition
			HeaderFieldDefinition metadata = formatMetaData.get(formatField);
			if (metadata == null) {
				metadata = getDefaultFormatMetadata(formatField);
				formatMetaData.put(formatField, metadata);
			}
		}

		// Sized to the number of FORMAT keys, so each slot index equals that key's position in
		// FORMAT.
		VariantCalculations calculations = new VariantCalculations(formatFields.length, this.configurableDoubleMin,
				this.configurableDoubleMax);

		for (int i = 9; i < vcfRow.length; i++) {
			// Column 9 maps to sampleNames[0] and column 10 to sampleNames[1], so sampleNames must
			// list the samples in column order.
			String sampleName = sampleNames[i - VCF_COLUMN_FORMAT - 1];
			String sampleValue = vcfRow[i];
			processSample(sampleName, sampleValue, formatFields, formatMetaData, GTPosition, ADPosition, calculations);
		}

		return calculations;
	}

	private void processSample(String sampleName, String sampleValue, String[] formatFields,
			Map<String, HeaderFieldDefinition> formatMetaData, int GTPosition, int ADPosition, VariantCalculations calculations)
			throws ParseException {
		String[] fieldValues = Optimized.split(sampleValue, ':');
		// A sample with fewer values than keys is accepted and its trailing keys are simply not
		// read; only extra values are rejected.
		if (fieldValues.length > formatFields.length) {
			String message = "WARNING: VCF2VariantPipe.parseSample: the number of tokens in the format field ("
					+ formatFields.length + ") and the number of tokens in the sample (" + fieldValues.length + ") do not agree. \n"
					+ "FORMAT:" + Arrays.toString(formatFields) + "\n" + "SAMPLE: " + sampleName + "\n";
			LOGGER.warn(message);
			throw new ParseException(message, 0);
		}

		/** Genotype */
		if (GTPosition > -1) {
			// treat phased genotypes like unphased ones
			String gtValue = fieldValues[GTPosition];
			gtValue = gtValue.replace('|', '/');
			String[] tokens = Optimized.split(gtValue, '/');
			Zygocity zygocity = calculateZygosity(tokens);
			// Examples: 0/1 is positive and heterozygous, 1/1 positive and homozygous, 0/0 wild
			// type, and ./. NoCall in no list. Only tokens 1 or 2 make a sample positive, so 0/3
			// is Heterozygous yet goes into none of the lists.
			if (sampleHasVariant(tokens)) {
				calculations.GenotypePostitiveCount++;
				calculations.GenotypePositiveSamples.add(new JsonPrimitive(sampleName));
				if (zygocity == Zygocity.Heterozygous) {
					calculations.hetrozygus.add(new JsonPrimitive(sampleName));
				} else if (zygocity == Zygocity.Homozygous) {
					calculations.homozygus.add(new JsonPrimitive(sampleName));
				}
			} else if (zygocity == Zygocity.WildType) {
				calculations.wildtype.add(new JsonPrimitive(sampleName));
			}
		}

		// Index i ties each value to its FORMAT key and to its slot in calculations.
		for (int i = 0; i < fieldValues.length; i++) {
			String fieldName = formatFields[i];
			String fieldValue = fieldValues[i];
			HeaderFieldDefinition metadata = formatMetaData.get(fieldName);

			// Only Integer and Float fields get ranges; String and other types are skipped.
			if (metadata.type.equals(HeaderFieldDefinition.ValueType.Integer)) {
				if (metadata.isArray()) {
					// Each non-missing element widens the same slot, so PL 0,30,300 gives min 0
					// and max 300.
					for (String arrayValue : Optimized.split(fieldValue, ',')) {
						if (!isMissingValue(arrayValue)) {
							try {
								// A value that fails to parse is dropped by the empty catch and
								// leaves the range unchanged.
								int intValue = parseInt(arrayValue);
								calculations.updateIntegerMinMax(i, intValue);
							} catch (NumberFormatException e) {
							}

						}
					}
				} else if (!isMissingValue(fieldValue)) {
					try {
						int intValue = parseInt(fieldValue);
						calculations.updateIntegerMinMax(i, intValue);
					} catch (NumberFormatException e) {
					}

				}
			} else if (metadata.type.equals(HeaderFieldDefinition.ValueType.Float)) {
				if (metadata.isArray()) {
					for (String arrayValue : Optimized.split(fieldValue, ',')) {
						if (!isMissingValue(arrayValue)) {
							try {
								double doubleValue = parseDouble(arrayValue);
								calculations.updateDoubleMinMax(i, doubleValue);
							} catch (NumberFormatException e) {
							}

						}
					}
				} else if (!isMissingValue(fieldValue)) {
					try {
						double doubleValue = parseDouble(fieldValue);
						calculations.updateDoubleMinMax(i, doubleValue);
					} catch (NumberFormatException e) {
					}

				}
			}

			// AD is handled after the type branch, so it can update both its own slot and totalAD.
			if (ADPosition > -1) {
				if (ADPosition == i) {// process the AD field
					String[] arrayValues = Optimized.split(fieldValue, ',');
					List<Double> doubles = new ArrayList<Double>();
					// A single unparseable AD entry skips this sample's AD totals entirely, since
					// the exception is thrown before addMinMaxAD runs.
					try {

						for (String value : arrayValues) {
							if (!isMissingValue(value)) {
								doubles.add(parseDouble(value));
							}
						}
						addMinMaxAD(calculations.totalAD, doubles);
					} catch (NumberFormatException e) {
					}
				}
			}
		}
	}

	/**
	 * Builds a definition for a FORMAT key that had no header line: known keys get fixed types,
	 * with number 1 for single values and null for lists, and any other key becomes a String with
	 * a null number.
	 */
	private HeaderFieldDefinition getDefaultFormatMetadata(String formatField) {
		HeaderFieldDefinition metadata = new HeaderFieldDefinition();
		metadata.id = formatField;
		metadata.fieldType = "FORMAT";
		if (formatField.equals("GT")) {
			metadata.desc = "Genotype";
			metadata.number = 1;
			metadata.type = HeaderFieldDefinition.ValueType.String;
		} else if (formatField.equals("DP")) {
			metadata.desc = "Read Depth";
			metadata.number = 1;
			metadata.type = HeaderFieldDefinition.ValueType.Integer;
		} else if (formatField.equals("FT")) {
			metadata.desc = "sample genotype filter indicating if this genotype was called";
			metadata.number = 1;
			metadata.type = HeaderFieldDefinition.ValueType.String;
		} else if (formatField.equals("GL")) {
			metadata.desc = "genotype likelihoods";
			metadata.number = null;
			metadata.type = HeaderFieldDefinition.ValueType.Float;
		} else if (formatField.equals("GLE")) {
			metadata.desc = "genotype likelihoods of heterogeneous ploidy, used in presence of uncertain copy number";
			metadata.number = null;
			metadata.type = HeaderFieldDefinition.ValueType.String;
		} else if (formatField.equals("PL")) {
			metadata.desc = "the phred-scaled genotype likelihoods rounded to the closest integer";
			metadata.number = null;
			metadata.type = HeaderFieldDefinition.ValueType.Integer;
		} else if (formatField.equals("GP")) {
			metadata.desc = "the phred-scaled genotype posterior probabilities;intended to store imputed genotype probabilities";
			metadata.number = null;
			metadata.type = HeaderFieldDefinition.ValueType.Float;
		} else if (formatField.equals("GQ")) {
			metadata.desc = "conditional genotype quality, encoded as a phred quality";
			metadata.number = 1;
			metadata.type = HeaderFieldDefinition.ValueType.Integer;
		} else if (formatField.equals("HQ")) {
			metadata.desc = "haplotype qualities, two comma separated phred qualities";
			metadata.number = null;
			metadata.type = HeaderFieldDefinition.ValueType.Integer;
		} else if (formatField.equals("PS")) {
			metadata.desc = "phase set. A phase set is defined as a set of phased genotypes to which this genotype belongs.";
			metadata.number = 1;
			metadata.type = HeaderFieldDefinition.ValueType.Integer;
		} else if (formatField.equals("PQ")) {
			metadata.desc = "phasing quality, the phred-scaled probability that alleles are ordered incorrectly in a heterozygote (against all other members in the phase set).";
			metadata.number = 1;
			metadata.type = HeaderFieldDefinition.ValueType.Integer;
		} else if (formatField.equals("EC")) {
			metadata.desc = "comma separated list of expected alternate allele counts for each alternate allele in the same order as listed in the ALT field (typically used in association analyses)";
			metadata.number = null;
			metadata.type = HeaderFieldDefinition.ValueType.Integer;
		} else if (formatField.equals("MQ")) {
			metadata.desc = "RMS mapping quality, similar to the version in the INFO field.";
			metadata.number = 1;
			metadata.type = HeaderFieldDefinition.ValueType.Integer;
		}

		else {
			metadata.desc = "not defined";
			metadata.number = null;
			metadata.type = HeaderFieldDefinition.ValueType.String;
			if (!undefinedFormatFields.contains(formatField)) {
				LOGGER.warn(String
						.format("WARNING: A ##FORMAT header line was not found for %s.  By default, this field will use ##FORMAT=<ID=%s,Number=.,Type=String,Description=\"unknown\">",
								formatField, formatField));
				undefinedFormatFields.add(formatField);
			}
		}
		return metadata;
	}

	/**
	 * Missing entries are removed before this runs, so index 0 is the first non-missing entry: AD
	 * .,5,7 becomes [5, 7] and only 7 is compared, while 10,5,7 compares 5 and 7.
	 */
	private void addMinMaxAD(VariantCalculations.Totals totalAD, List<Double> adValues) {
		// the first value is skipped
		for (int i = 1; i < adValues.size(); i++) {
			double d = adValues.get(i);
			if (d > totalAD.max) {
				totalAD.max = d;
			}
			if (d < totalAD.min) {
				totalAD.min = d;
			}
		}
	}

	private int findGT(String[] formatFields) {
		return findField(formatFields, "GT");
	}

	private int findAD(String[] formatFields) {
		return findField(formatFields, "AD");
	}

	/**
	 * The match ignores case and the first one wins; -1 when absent, which processSample treats as
	 * no GT or no AD.
	 */
	private int findField(String[] formatFields, String fieldName) {
		for (int i = 0; i < formatFields.length; i++) {
			if (formatFields[i].equalsIgnoreCase(fieldName))
				return i;
		}
		return -1;
	}

	/**
	 * Matches whole tokens 1 or 2 only, without trimming.
	 */
	protected static boolean sampleHasVariant(String[] tokens) {
		for (String token : tokens) {
			if (token.equals("1") || token.equals("2"))
				return true;
		}
		return false;
	}

	/**
	 * Only '.' after trimming counts as missing; an empty string does not.
	 */
	private boolean isMissingValue(String value) {
		String trimVal = value.trim();
		return trimVal.equals(".");
	}

	/**
	 * Infinity, nan and -nan in any case become the configured maximum. Otherwise
	 * Optimized.parseDouble is tried first and, if it throws NumberFormatException,
	 * Double.parseDouble, whose own exception reaches the caller, which skips the value.
	 */
	private double parseDouble(String s) {
		// if any of these are present in the vcf, then we replace them with the
		// configured maximum
		if (s.equalsIgnoreCase("Infinity") || s.equalsIgnoreCase("nan") || s.equalsIgnoreCase("-nan")) {
			return this.configurableDoubleMax;
		}

		try {
			return Optimized.parseDouble(s);
		} catch (NumberFormatException nfe) {
			return Double.parseDouble(s);
		}
	}

	/**
	 * The same three spellings become Integer.MAX_VALUE; everything else goes to
	 * Optimized.parseInt.
	 */
	private int parseInt(String s) {
		// if any of these are present in the vcf, then we replace them with
		// Integer.MAX_VALUE
		if (s.equalsIgnoreCase("Infinity") || s.equalsIgnoreCase("nan") || s.equalsIgnoreCase("-nan")) {
			return Integer.MAX_VALUE;
		}

		return Optimized.parseInt(s);
	}

	public enum Zygocity {
		WildType, Heterozygous, Homozygous, NoCall
	};

	/**
	 * Counts tokens by their first character: 0 adds to zerocount, any other digit to count, and
	 * anything else such as '.' is ignored. Examples: 0/2 gives Heterozygous, 1/1 Homozygous, 0/0
	 * WildType, while a lone 0 or ./. gives NoCall.
	 */
	public static Zygocity calculateZygosity(String[] tokens) {
		int zerocount = 0;
		int count = 0;
		for (String token : tokens) {
			token = token.trim();
			if (token.length() == 0) {
				// ignore empty strings
			} else {
				// use isDigit to correctly handle triallelic and more
				char c = token.charAt(0);
				// Only the first character is read, so 10 counts as a non-reference allele.
				if (c == '0') {
					zerocount++;
				} else if (Character.isDigit(c)) {
					count++;
				}
			}
		}
		if (count == 1)
			return Zygocity.Heterozygous;
		if (count > 1)
			return Zygocity.Homozygous;
		if (zerocount > 1)
			return Zygocity.WildType;
		return Zygocity.NoCall;
	}

}
