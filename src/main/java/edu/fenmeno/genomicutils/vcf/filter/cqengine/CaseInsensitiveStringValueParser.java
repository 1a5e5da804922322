package edu.fenmeno.genomicutils.vcf.filter.cqengine;

import com.googlecode.cqengine.query.parser.common.ValueParser;
import com.googlecode.cqengine.query.parser.sql.support.StringParser;

/**
 * Folds quoted literals the same way loaded values are folded, so comparisons match. Unquoted
 * tokens such as column names are left as written.
 */
public class CaseInsensitiveStringValueParser extends ValueParser<String> {
	private StringParser internalParser = new StringParser();

	@Override
	protected String parse(Class<? extends String> valueType, String stringValue) {
		String newValue = isAttributeName(stringValue) ? stringValue : CQEngineUtil
				.getCaseInsensitiveValue(stringValue);
		return internalParser.parse(valueType, newValue);
	}

	/**
	 * Column names are not enclosed in single quotes; string literals are.
	 * 
	 * @param stringValue
	 *            the string
	 * @return <code>true</code> unless the value is enclosed in single quotes
	 */
	private boolean isAttributeName(String stringValue) {
		// A token counts as a literal only if it both starts and ends with a quote. For example,
		// 'abc is treated as a name.
		return !stringValue.startsWith("'") || !stringValue.endsWith("'");
	}

}
