/*
 * Runs VariantCalculator over one site with four samples. It checks the genotype tallies, the
 * minimum and maximum of FORMAT values by field index, and the AD summary. It also checks that
 * surplus sample values raise ParseException and that extremes with no values throw.
 */
package edu.fenmeno.genomicutils.vcf.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import edu.fenmeno.genomicutils.vcf.header.HeaderFieldDefinition;

import java.text.ParseException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

public class VariantCalculatorTest {

	/**
	 * The sample names label the sample columns in order, so the first sample column is S1.
	 */
	private static VariantCalculator calculator() {
		return new VariantCalculator(new String[] { "S1", "S2", "S3", "S4" },
				Collections.<HeaderFieldDefinition>emptyList(), -1000.0, 1000.0);
	}

	private static String[] row(String... samples) {
		// Nine fixed columns with two ALT alleles and FORMAT GT:DP:AD:GL; the sample columns are
		// appended after them.
		String[] fixed = { "1", "100", ".", "A", "G,T", ".", "PASS", ".", "GT:DP:AD:GL" };
		String[] row = new String[fixed.length + samples.length];
		System.arraycopy(fixed, 0, row, 0, fixed.length);
		System.arraycopy(samples, 0, row, fixed.length, samples.length);
		return row;
	}

	@Test
	public void talliesGenotypesAndFindsExtremes() throws Exception {
		// S1 is 0/1, S2 is 1|2, S3 is 0/0 and S4 is ./. with no other values.
		VariantCalculations calc = calculator().calculate(row(
				"0/1:10:5,3:-1.5,-0.5", "1|2:20:2,9,4:-3.0,-0.25", "0/0:7:80,1:.", "./.:."));

		// S1 and S2 carry a non-reference allele. S2's 1|2 is grouped as homozygus even though its
		// two alleles differ. S3's 0/0 is wildtype, and S4's no-call falls in no group.
		assertEquals(2, calc.GenotypePostitiveCount);
		assertEquals("[\"S1\",\"S2\"]", calc.GenotypePositiveSamples.toString());
		assertEquals("[\"S1\"]", calc.hetrozygus.toString());
		assertEquals("[\"S2\"]", calc.homozygus.toString());
		assertEquals("[\"S3\"]", calc.wildtype.toString());
		// DP is the second FORMAT field, GL the fourth
		assertEquals(7, calc.getIntegerMin(1));
		assertEquals(20, calc.getIntegerMax(1));
		assertEquals(-3.0, calc.getDoubleMin(3));
		assertEquals(-0.25, calc.getDoubleMax(3));
		// AD extremes leave out each sample's first, reference, depth
		assertEquals(1.0, calc.totalAD.min);
		assertEquals(9.0, calc.totalAD.max);
	}

	@Test
	public void rejectsExtraSampleValuesAndReportsMissingExtremes() throws Exception {
		// Five values against the four FORMAT fields is rejected.
		assertThrows(ParseException.class, () -> calculator().calculate(row("0/1:1:1,1:1.0:extra")));

		// S1 gives DP as "." and S2 gives only GT, so no DP or GL value exists and each extreme
		// getter throws.
		VariantCalculations calc = calculator().calculate(row("0/0:.", "0/1"));
		assertThrows(Exception.class, () -> calc.getIntegerMin(1));
		assertThrows(Exception.class, () -> calc.getIntegerMax(1));
		assertThrows(Exception.class, () -> calc.getDoubleMin(3));
		assertThrows(Exception.class, () -> calc.getDoubleMax(3));
	}
}
