/*
 * Expands wildcard patterns against a list of known values using Commons IO wildcard matching with
 * * and ?, under the chosen case sensitivity. Each pattern is replaced by every value it matches,
 * in the order of availableValues, and a pattern that matches nothing is kept as written.
 */
package edu.fenmeno.genomicutils.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(StringUtil.class);

	public static List<String> expand(List<String> expandableValues, List<String> availableValues, boolean isCaseSensitive) {
		IOCase caseSensitivity = isCaseSensitive ? IOCase.SENSITIVE : IOCase.INSENSITIVE;
		
		// The list dump is built only when debug logging is on, since it walks every available
		// value.
		if (LOGGER.isDebugEnabled()) {
			StringWriter sWtr = new StringWriter();
			PrintWriter pWtr = new PrintWriter(sWtr);
			pWtr.println(String.format("%s values are available for wildcard expansion:", availableValues.size()));
			for (String availableValue: availableValues) {
				pWtr.println(availableValue);
			}
			LOGGER.debug(sWtr.toString());
		}
		
		List<String> expandedValues = new ArrayList<String>();
		// Example: available [DP, DP4, GQ] with patterns [DP*, XX] gives [DP, DP4, XX]; a value
		// matched by two patterns appears twice.
		for (String expandableValue: expandableValues) {
			List<String> expansions = new ArrayList<String>();
			for (String availableValue: availableValues) {
				if (FilenameUtils.wildcardMatch(availableValue, expandableValue, caseSensitivity)) {
					LOGGER.info(String.format("Wildcard expression %s expanded to %s", expandableValue, availableValue));
					expansions.add(availableValue);
				}
			}
			if (expansions.size() > 0) {
				expandedValues.addAll(expansions);
			} else {
				// no match: keep the value unchanged
				LOGGER.warn(String.format("Wildcard expression %s could not be expanded", expandableValue));
				expandedValues.add(expandableValue);
			}
		}
		return expandedValues;
	}
}
