/*
 * Tests RefAssemblyFinder against catalog trees built in a temporary directory and against the
 * chain of places it reads its base directory from. The first test checks which .tsv.bgz files are
 * listed and how assembly names of one build map to the same catalog. The second sets every
 * source, then removes the winning one at each step and checks both the value and the reported
 * Location. The finally block resets the static field and system properties so later tests don't
 * inherit them.
 */
package edu.fenmeno.genomicutils.refassembly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RefAssemblyFinderTest {

    @TempDir
    Path base;

    /**
     * Creates an empty file, plus any parent directories, at the path relative to the temp base;
     * listing looks only at paths, not content.
     */
    private File catalog(String relativePath) throws Exception {
        Path p = base.resolve(relativePath);
        Files.createDirectories(p.getParent());
        return Files.createFile(p).toFile();
    }

    @Test
    public void findsCatalogsForCompatibleAssemblyNames() throws Exception {
        File hg38 = catalog("hg38/sub/all.tsv.bgz");
        File grch37 = catalog("GRCh37.p13/all.tsv.bgz");
        // Lies under a directory that is not an assembly name, so it is not listed.
        catalog("other/skipped.tsv.bgz");
        // Not a .tsv.bgz file, so it is not listed either.
        catalog("hg18/notes.txt");
        RefAssemblyFinder finder = new RefAssemblyFinder();

        List<RefAssembly> catalogs = finder.listReferenceAssemblyCatalogs(base.toString());
        // Only the GRCh37.p13 and hg38 catalogs are listed, GRCh37.p13 first. The hg38 catalog is
        // still found inside the nested sub directory.
        assertEquals(2, catalogs.size());
        assertEquals("GRCh37.p13", catalogs.get(0).name);
        assertEquals(grch37.getAbsolutePath(), catalogs.get(0).fullPath);
        assertEquals("hg38", catalogs.get(1).name);

        // hg19 resolves to the GRCh37.p13 catalog and GRCh38.p2 to the hg38 one, so different
        // naming styles of one build find the same file.
        assertEquals(grch37.getAbsolutePath(), finder.getFullPathToRefAssemblyCatalog(base.toString(), "hg19"));
        assertEquals(hg38.getAbsolutePath(), finder.getFullPathToRefAssemblyCatalog(base.toString(), "GRCh38.p2"));
        // No catalog exists for GRCm39, so lookup throws instead of returning a path.
        assertThrows(AssemblyNotSupportedException.class,
                () -> finder.getFullPathToRefAssemblyCatalog(base.toString(), "GRCm39"));
    }

    @Test
    public void takesBaseDirFromItsSourcesInOrder() throws Exception {
        // conf/bior.properties under the directory named by BIOR_LITE_HOME is the third source in
        // the chain.
        Path conf = Files.createDirectories(base.resolve("conf"));
        Files.writeString(conf.resolve("bior.properties"), "refAssemblyBaseDir=/from/bior\n");
        RefAssemblyFinder finder = new RefAssemblyFinder();
        try {
            // With every source set at once, the static value takes precedence.
            RefAssemblyFinder.setRefAssemblyBaseDirStatic("/from/static");
            System.setProperty("refAssemblyBaseDir", "/from/property");
            System.setProperty("BIOR_LITE_HOME", base.toString());
            assertEquals("/from/static", finder.getBaseDirForRefAssemblyCatalogs());
            assertEquals(RefAssemblyFinder.Location.STATIC_VAR, finder.getLocationOfAssemblyCatalogPath());

            // Clearing the static value exposes the refAssemblyBaseDir system property.
            RefAssemblyFinder.setRefAssemblyBaseDirStatic(null);
            assertEquals("/from/property", finder.getBaseDirForRefAssemblyCatalogs());
            assertEquals(RefAssemblyFinder.Location.SYSTEM_VAR, finder.getLocationOfAssemblyCatalogPath());

            System.clearProperty("refAssemblyBaseDir");
            assertEquals("/from/bior", finder.getBaseDirForRefAssemblyCatalogs());
            assertEquals(RefAssemblyFinder.Location.BIOR_LITE_HOME_CONFIG, finder.getLocationOfAssemblyCatalogPath());

            // src/test/resources/refAssembly.properties is on the class path
            System.clearProperty("BIOR_LITE_HOME");
            // With the three higher sources gone, the value comes from the class-path properties
            // file.
            assertEquals("/from/classpath", finder.getBaseDirForRefAssemblyCatalogs());
            assertEquals(RefAssemblyFinder.Location.CUSTOM_CONFIG_FILE, finder.getLocationOfAssemblyCatalogPath());

            // the resource's URL holds the space as %20
            finder.setRefAssemblyPropsFilePath("/ref assembly.properties");
            // The finder reads the file only if it turns the resource URL back into a path that
            // contains a space.
            assertEquals("/from/spaced/classpath", finder.getBaseDirForRefAssemblyCatalogs());
        } finally {
            // Static and system-property state outlive this test, so they are cleared even when an
            // assertion fails.
            RefAssemblyFinder.setRefAssemblyBaseDirStatic(null);
            System.clearProperty("refAssemblyBaseDir");
            System.clearProperty("BIOR_LITE_HOME");
        }
    }
}
