/*
 * Labels a file by a regex searched in its absolute path. With "sample_(\d+)" on
 * "/data/sample_12.tsv" it returns "12".
 */
package edu.fenmeno.genomicutils.vcf.extract;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexStrategyImpl implements AggregateColumnValueStrategy {

    private Pattern pattern;

    public RegexStrategyImpl(Pattern regex) {
        this.pattern = regex;
    }

    public String getName(File f) {
        String absolutePath = f.getAbsolutePath();
        Matcher m = pattern.matcher(absolutePath);
        boolean foundMatch = m.find();
        // With capturing groups, group 1 is returned, or null if it did not participate. Otherwise
        // the whole matched text is returned, and "NO_MATCH" is returned when nothing is found.
        boolean hasGroup = m.groupCount() > 0;
        if (foundMatch) {
            if (hasGroup) {
                return m.group(1);
            }

            return absolutePath.substring(m.start(), m.end());
        }

        return "NO_MATCH";
    }
}
