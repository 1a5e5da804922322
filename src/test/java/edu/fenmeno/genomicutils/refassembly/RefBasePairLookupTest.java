/*
 * Looks up reference bases in a small block-compressed catalog on the test class path. The catalog
 * is reached once by its file path and once by assembly name under a base directory.
 */
package edu.fenmeno.genomicutils.refassembly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

public class RefBasePairLookupTest {

    // GRCh37/ref.tsv.bgz holds 1:1-10 ACGTACGTAC, 1:11-20 GGGGCCCCTT and 2:1-5 TTTTT
    private static File baseDir() throws Exception {
        // Going through a URI turns the class-path resource into a File for the directory.
        return new File(RefBasePairLookupTest.class.getResource("/refassembly").toURI());
    }

    @Test
    public void looksUpBasesByCatalogPathAndByAssemblyName() throws Exception {
        RefBasePairLookup byPath = new RefBasePairLookup(new File(baseDir(), "GRCh37/ref.tsv.bgz").getPath());
        // Positions are 1-based and inclusive: bases 3 to 5 of ACGTACGTAC are GTA.
        assertEquals("GTA", byPath.getBasePairAtPosition("1", "3", "5"));
        // Bases 9 to 12 span two catalog rows: AC from the end of the first row and GG from the
        // start of the second.
        assertEquals("ACGG", byPath.getBasePairAtPosition("1", "9", "12"));
        // A range with no bases in the catalog gives ".".
        assertEquals(".", byPath.getBasePairAtPosition("2", "100", "200"));

        // hg19 is matched to the GRCh37 directory under the base dir.
        RefBasePairLookup byName = new RefBasePairLookup(baseDir().getPath(), "hg19");
        assertEquals("TTT", byName.getBasePairAtPosition("2", "2", "4"));
    }

    @Test
    public void rejectsMissingCatalog() throws Exception {
        // The constructor fails as soon as the catalog file is absent.
        assertThrows(AssemblyNotSupportedException.class,
                () -> new RefBasePairLookup(new File(baseDir(), "GRCh37/none.tsv.bgz").getPath()));
    }
}
