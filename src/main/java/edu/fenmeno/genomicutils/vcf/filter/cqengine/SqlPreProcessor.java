/*
 * Rewrites wildcard column references in a query's WHERE part into concrete column names.
 * wildcardExpansion removes block comments, finds the first WHERE, and collects each distinct
 * token around an asterisk through getExpansionTokens and grabSurroundingCharacters. expandTokens
 * then maps each token to exactly one column with case-insensitive wildcard matching; a token that
 * matches several columns throws, and a token that matches none gets a numbered NON_EXPANDABLE
 * name. The tokens are then replaced in the original SQL text, longest first.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SqlPreProcessor {
	private static final Logger LOGGER = LoggerFactory.getLogger(SqlPreProcessor.class);
	private static final char ASTERISK = '*';

	static String wildcardExpansion(String sql, Collection<String> columnNames) {
		LOGGER.info("Wildcard expansion using columns {} on SQL {}", columnNames.toString(), sql);

		// Comments are removed so that an asterisk inside a comment is not taken as a wildcard;
		// the replacement below still works on the original text.
		String sqlWithoutComments = Pattern.compile("[/][*].*?[*][/]", Pattern.DOTALL).matcher(sql).replaceAll("");
		// Case-insensitive search for the first WHERE; without one the SQL is returned unchanged.
		int whereIdx = sqlWithoutComments.toUpperCase().indexOf("WHERE");
		if (whereIdx == -1) {
			return sql;
		}
		String whereClause = sqlWithoutComments.substring(whereIdx);
		List<String> expansionTokens = getExpansionTokens(whereClause, ASTERISK);
		Map<String, String> expansionTokenToColumnName = expandTokens(expansionTokens, columnNames);
		// Longer tokens are replaced first, so a token inside a longer one, such as AF* inside
		// EXAC_AF*, does not alter the longer one.
		List<String> orderedTokens = new ArrayList<String>(expansionTokenToColumnName.keySet());
		orderedTokens.sort(Comparator.comparingInt(String::length).reversed());
		for (String expansionToken : orderedTokens) {
			String columnName = expansionTokenToColumnName.get(expansionToken);
			// String.replace changes every literal occurrence anywhere in the SQL, not only in the
			// WHERE part.
			sql = sql.replace(expansionToken, columnName);
			LOGGER.info("Expanding {} to be column {}", expansionToken, columnName);
		}
		return sql;
	}

	static List<String> getExpansionTokens(String s, char expansionChar) {
		List<String> expansionTokens = new ArrayList<String>();
		int idx = s.indexOf(expansionChar);
		while (idx != -1) {
			String expansionToken = grabSurroundingCharacters(s, idx);
			// A bare asterisk with no name characters around it, as in "WHERE * = 1", cannot be
			// expanded and throws.
			if (expansionToken.length() == 1 && expansionToken.charAt(0) == ASTERISK) {
				throw new RuntimeException(
						"At least one alphanumeric character is required next to a wildcard at SQL position: " + idx);
			}
			if (!expansionTokens.contains(expansionToken)) {
				expansionTokens.add(expansionToken);
			}
			// The search resumes after the current asterisk, so a token holding two asterisks,
			// such as "A*B*", is found twice and kept once by the contains check.
			idx = s.indexOf(expansionChar, idx + 1);
		}
		return expansionTokens;
	}

	static Map<String, String> expandTokens(List<String> expansionTokens, Collection<String> columnNames) {
		Map<String, String> expansionTokenToColumnName = new HashMap<String, String>();
		for (String columnName : columnNames) {
			for (String expansionToken : expansionTokens) {
				// Both sides are upper-cased, so token "exac_af*" matches column "ExAC_AF_ALL";
				// the asterisk matches any run of characters.
				if (FilenameUtils.wildcardMatch(columnName.toUpperCase(), expansionToken.toUpperCase())) {
					if (expansionTokenToColumnName.containsKey(expansionToken)) {
						throw new RuntimeException(String.format(
								"Expansion token %s expands to multiple columns: %s %s",
								expansionToken,
								expansionTokenToColumnName.get(expansionToken),
								columnName));
					}
					expansionTokenToColumnName.put(expansionToken, columnName);
				}
			}
		}
		List<String> nonExpandableTokens = new ArrayList<String>(expansionTokens);
		nonExpandableTokens.removeAll(expansionTokenToColumnName.keySet());
		// Sorting makes the numbering stable: if "Z*" and "B*" match nothing, "B*" becomes
		// NON_EXPANDABLE1 and "Z*" becomes NON_EXPANDABLE2.
		Collections.sort(nonExpandableTokens);
		int count = 0;
		for (String nonExpandableToken : nonExpandableTokens) {
			count++;
			String replacement = "NON_EXPANDABLE" + count;
			expansionTokenToColumnName.put(nonExpandableToken, replacement);
			LOGGER.warn("The token {} could not be expanded to any of the available columns.  It is being replaced with {}.",
					nonExpandableToken,
					replacement);
		}
		return expansionTokenToColumnName;
	}

	/**
	 * Widens the asterisk at idx to the run of letters, digits, '.', '-', '_' and '"' on both
	 * sides: in "WHERE INFO.AF* > 1" it yields "INFO.AF*", stopping at the spaces.
	 */
	static String grabSurroundingCharacters(String s, int idx) {
		int leftIdx = idx;
		if (idx > 0) {
			for (int i = idx - 1; i >= 0; i--) {
				char c = s.charAt(i);
				if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' || c == '\"') {
					leftIdx = i;
				} else {
					break;
				}
			}
		}

		int rightIdx = idx;
		if (idx < s.length() - 1) {
			for (int i = idx + 1; i < s.length(); i++) {
				char c = s.charAt(i);
				if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' || c == '\"') {
					rightIdx = i;
				} else {
					break;
				}
			}
		}

		return s.substring(leftIdx, rightIdx + 1);
	}
}
