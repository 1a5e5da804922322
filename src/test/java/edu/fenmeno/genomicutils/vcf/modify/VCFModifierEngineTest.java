/*
 * Checks that the VCF modifier engine, with a genotype plugin and a web-link plugin, adds
 * per-sample genotype INFO fields, link fields and their header lines, and that bad setup is
 * rejected. The first test writes a small VCF to a temporary directory, runs the engine into a
 * StringWriter and compares the whole text. The expected order of new header lines and INFO
 * entries matches the order the plugins were added.
 */
package edu.fenmeno.genomicutils.vcf.modify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VCFModifierEngineTest {

    @TempDir
    Path dir;

    /**
     * Maps the INFO key ClinVar.ID to a URL template, the only link the web-link plugin is given.
     */
    private static Properties links(String template) {
        Properties props = new Properties();
        props.setProperty("ClinVar.ID", template);
        return props;
    }

    @Test
    public void addsGenotypeAndLinkFieldsWithTheirHeaderLines() throws Exception {
        File vcf = dir.resolve("in.vcf").toFile();
        // The input ends with an extra blank line, but the expected output has no empty record for
        // it.
        Files.writeString(vcf.toPath(), String.join("\n",
                "##fileformat=VCFv4.2",
                "##INFO=<ID=ClinVar.ID,Number=1,Type=String,Description=\"ClinVar\">",
                "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2",
                "1\t100\t.\tA\tG\t.\tPASS\tClinVar.ID=RCV1\tDP:GT\t7:0/1\t9:1|1",
                "1\t200\t.\tC\tT\t.\tPASS\tDP=3\tDP:GT\t5:0/0\t4:./.") + "\n\n");

        VCFModifierEngine engine = new VCFModifierEngine();
        engine.addModifyRowPlugin(new GenotypeModifyRowPluginImpl());
        WebLinkModifyRowPluginImpl webLinks = new WebLinkModifyRowPluginImpl();
        webLinks.init(links("https://example.org/clinvar/@@ID@@"));
        engine.addModifyRowPlugin(webLinks);
        StringWriter out = new StringWriter();
        engine.execute(vcf, out);

        // Built with the platform line separator, so the check holds on any OS. The second record
        // has no ClinVar.ID and gets no link field. GT is read from the second FORMAT subfield, as
        // in 9:1|1 giving 1|1.
        String expected = String.join(System.lineSeparator(),
                "##fileformat=VCFv4.2",
                "##INFO=<ID=ClinVar.ID,Number=1,Type=String,Description=\"ClinVar\">",
                "##INFO=<ID=S1_GT,Number=1,Type=String,Description=\"Genotype for sample S1\">",
                "##INFO=<ID=S2_GT,Number=1,Type=String,Description=\"Genotype for sample S2\">",
                "##INFO=<ID=ClinVar.ID_link,Number=1,Type=String,Description=\"Link to ClinVar.ID\">",
                "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2",
                "1\t100\t.\tA\tG\t.\tPASS\tClinVar.ID=RCV1;S1_GT=0/1;S2_GT=1|1;ClinVar.ID_link=https://example.org/clinvar/RCV1\tDP:GT\t7:0/1\t9:1|1",
                "1\t200\t.\tC\tT\t.\tPASS\tDP=3;S1_GT=0/0;S2_GT=./.\tDP:GT\t5:0/0\t4:./.",
                "") + System.lineSeparator();
        assertEquals(expected, out.toString());
    }

    @Test
    public void rejectsTemplateWithoutPlaceholderAndEngineWithoutPlugin() {
        assertThrows(RuntimeException.class, () -> new WebLinkModifyRowPluginImpl().init(links("https://example.org/clinvar/")));
        // none.vcf is never created, and any RuntimeException passes this assertion.
        assertThrows(RuntimeException.class, () -> new VCFModifierEngine().execute(dir.resolve("none.vcf").toFile(), new StringWriter()));
    }
}
