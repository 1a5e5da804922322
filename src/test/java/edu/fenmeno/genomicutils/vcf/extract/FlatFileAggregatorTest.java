/*
 * Checks that FlatFileAggregator concatenates flat files under one shared header and prefixes each
 * row with a column naming its source. It also checks how RegexStrategyImpl derives that name from
 * a file.
 */
package edu.fenmeno.genomicutils.vcf.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FlatFileAggregatorTest {

    @TempDir
    Path dir;

    private File flatFile(String name, String... rows) throws Exception {
        File f = dir.resolve(name).toFile();
        // Every file carries the same "##" descriptions and "#POS\tDP" row, like extractor output.
        Files.writeString(f.toPath(), "## POS: A VCF fixed field.\n## DP: Depth\n#POS\tDP\n" + String.join("\n", rows) + "\n");
        return f;
    }

    @Test
    public void joinsFilesUnderOneHeaderNamedByFile() throws Exception {
        File a = flatFile("sampleA.tsv", "100\t5", "200\t6");
        File b = flatFile("sampleB.tsv", "300\t7");
        StringWriter out = new StringWriter();
        // SOURCE becomes the first column name, and FilenameStrategyImpl fills that column with
        // each file's name.
        new FlatFileAggregator("SOURCE", new FilenameStrategyImpl(), "\t").aggregate(out, Arrays.asList(a, b));

        // The header lines appear once, with SOURCE prepended to the "#" row, and the rows keep
        // file order and in-file order.
        String expected = String.join(System.lineSeparator(),
                "## POS: A VCF fixed field.",
                "## DP: Depth",
                "#SOURCE\tPOS\tDP",
                "sampleA.tsv\t100\t5",
                "sampleA.tsv\t200\t6",
                "sampleB.tsv\t300\t7") + System.lineSeparator();
        assertEquals(expected, out.toString());
    }

    @Test
    public void namesRowsByRegex() throws Exception {
        File f = flatFile("sampleA.tsv", "100\t5");
        // With a capture group, the name is the group's text. Without one, it is the whole match,
        // and a pattern that doesn't match gives NO_MATCH.
        assertEquals("A", new RegexStrategyImpl(Pattern.compile("sample(\\w)\\.tsv")).getName(f));
        assertEquals("sampleA", new RegexStrategyImpl(Pattern.compile("sample\\w")).getName(f));
        assertEquals("NO_MATCH", new RegexStrategyImpl(Pattern.compile("nomatch")).getName(f));
    }
}
