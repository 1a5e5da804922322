package edu.fenmeno.genomicutils.refassembly;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RefAssemblyFinder {

    /**
     * Shared by all instances. When set, it takes precedence over every other source in
     * getBaseDirForRefAssemblyCatalogs.
     */
    private static String REF_ASSEMBLY_BASE_DIR = null;
    
    /**
     * Possible location where reference base-pair data base can live.<br><br>
     * 
     * STATIC_VAR - Static variable <br>
     * SYSTEM_VAR - System variable <br>
     * BIOR_LITE_HOME_CONFIG - bior_lite home config <br>
     * CUSTOM_CONFIG_FILE - Custom config file <br>
     *
     */
    public enum Location {
        STATIC_VAR, SYSTEM_VAR, BIOR_LITE_HOME_CONFIG, CUSTOM_CONFIG_FILE;
    }
    
    /**
     * Names in one list are interchangeable when matching. Comparison ignores case and any patch
     * suffix.
     */
    private static List<String> COMPATIBLE_ASSEMBLIES_38 = Arrays.asList(
            "GRCh38", "hg38");
    private static List<String> COMPATIBLE_ASSEMBLIES_37 = Arrays.asList(
            "GRCh37", "hg19");
    protected final String REF_ASSEMBLY_BASE_DIR_PROPKEY = "refAssemblyBaseDir";
    /**
     * @see Location
     */
    private Location locationOfAssemblyCatalogPath;

    /**
     * Properties file within which is the key to describe the reference assembly file location.
     */
    private String mRefAssemblyPropsPath = "/refAssembly.properties";

    public RefAssemblyFinder() {
    }

    public static void setRefAssemblyBaseDirStatic(String refAssemblyBaseDir) {
        REF_ASSEMBLY_BASE_DIR = refAssemblyBaseDir;
    }

    public static String getRefAssemblyBaseDirStatic() {
        return REF_ASSEMBLY_BASE_DIR;
    }

    public Location getLocationOfAssemblyCatalogPath() {
        return locationOfAssemblyCatalogPath;
    }

    public List<RefAssembly> listReferenceAssemblyCatalogs(String baseDir) throws IOException {
        File baseDirFile = new File(baseDir);
        // listFiles returns null when baseDir is not a readable directory, and that yields an
        // empty list rather than an error.
        File[] filesInDir = baseDirFile.listFiles();

        List<RefAssembly> refAssemblyCatalogs = new ArrayList<RefAssembly>();
        if (filesInDir == null) {
            return refAssemblyCatalogs;
        }

        for (File file : filesInDir) {
            // Subdirectories are searched recursively. Each level sorts its own results, and the
            // outer sort merges them.
            if (file.isDirectory()) {
                // recurse on this directory
                refAssemblyCatalogs.addAll(listReferenceAssemblyCatalogs(file.getAbsolutePath()));
            } else if (file.getName().endsWith(".tsv.bgz")) {
                // A .tsv.bgz file is kept only if some enclosing directory is named hg* or grch*.
                String assemblyShortName = getAssemblyNameFromPath(file);
                if (assemblyShortName != null) {
                    refAssemblyCatalogs.add(new RefAssembly(assemblyShortName,
                            file.getAbsolutePath()));
                }
            }
        }
        // Collections.sort is stable, so catalogs with equal names keep the listFiles order, which
        // the File API does not fix. getFullPathToRefAssemblyCatalog returns the first match in
        // this order.
        Collections.sort(refAssemblyCatalogs, getRefAssemblyComparator());
        return refAssemblyCatalogs;
    }

    private Comparator<RefAssembly> getRefAssemblyComparator() {
        return new Comparator<RefAssembly>() {
            @Override
            public int compare(RefAssembly ref1, RefAssembly ref2) {
                return ref1.name.compareToIgnoreCase(ref2.name);
            }
        };
    }

    /**
     * Walks up from the file to the root and returns the nearest directory whose name starts with
     * hg or grch in any case, keeping its original case. Returns null if there is none.
     */
    private String getAssemblyNameFromPath(File file) {
        do {
            String filename = file.getName().toLowerCase();
            if (file.isDirectory() && (filename.startsWith("hg") || filename.startsWith("grch"))) {
                return file.getName();
            }
            file = file.getParentFile();
        } while (file != null);
        return null;
    }

    /**
     * Get the full path to the reference assembly catalog under the base directory that matches
     * the given assembly name or one compatible with it.
     * 
     * @return string representation of the full path to the reference assembly catalog file.
     * @throws AssemblyNotSupportedException if no matching catalog is found
     * @throws IOException
     */
    public String getFullPathToRefAssemblyCatalog(String baseDir, String refAssemblyName)
            throws AssemblyNotSupportedException, IOException {
        // Example: asking for "hg19" gives the candidates GRCh37 and hg19, so a catalog under a
        // directory named "GRCh37.p13" matches once both sides drop the patch suffix.
        List<RefAssembly> refAssemblyList = listReferenceAssemblyCatalogs(baseDir);
        List<String> compatibleAssemblies = getCompatibleAssemblies(refAssemblyName);
        for (RefAssembly refAssemblyObj : refAssemblyList) {
            String refAssemblyNoPatch = getAssemblyNoPatch(refAssemblyObj.name);
            for (String compatibleRef : compatibleAssemblies) {
                String compatibleRefNoPatch = getAssemblyNoPatch(compatibleRef);
                if (refAssemblyNoPatch.equalsIgnoreCase(compatibleRefNoPatch)) {
                    return refAssemblyObj.fullPath;
                }
            }
        }
        throw new AssemblyNotSupportedException(baseDir, refAssemblyName);
    }

    /**
     * Cuts at the first ".p", so "GRCh38.p12" becomes "GRCh38". Names without ".p" are returned
     * unchanged.
     */
    private String getAssemblyNoPatch(String assembly) {
        if (!assembly.contains(".p")) {
            return assembly;
        } else {
            return assembly.substring(0, assembly.indexOf(".p"));
        }
    }

    /**
     * Returns the compatibility list that contains the name, or a one-element list holding the
     * name as given when it is in neither list.
     */
    private List<String> getCompatibleAssemblies(String refAssemblyName) {
        String refAssemblyNameNoPatch = getAssemblyNoPatch(refAssemblyName);
        for (List<String> list : Arrays.asList(COMPATIBLE_ASSEMBLIES_37, COMPATIBLE_ASSEMBLIES_38)) {
            for (String item : list) {
                if (item.equalsIgnoreCase(refAssemblyNameNoPatch)) {
                    return list;
                }
            }
        }

        // just return the one assembly we were passed in, we have no compatible assemblies for this
        // one
        return Arrays.asList(refAssemblyName);
    }

    /**
     * The base directory contains a set of reference assemblies. <br>
     * <br>
     * The method checks these places in order:<br>
     * - The static variable set by setRefAssemblyBaseDirStatic() <br>
     * - The system property or environment variable named refAssemblyBaseDir <br>
     * - bior.properties under BIOR_LITE_HOME <br>
     * - refAssembly.properties on the classpath
     * 
     * @return the base directory, or null if none was found
     * @throws IOException
     */
    public String getBaseDirForRefAssemblyCatalogs() throws IOException {
        // locationOfAssemblyCatalogPath is set before each lookup, so after a hit it names the
        // source that supplied the value. It is reset to null when every source fails.
        String refAssemblyBaseDir = getBaseDirFromStaticVar();
        locationOfAssemblyCatalogPath = Location.STATIC_VAR;

        if (refAssemblyBaseDir == null) {
            refAssemblyBaseDir = getBaseDirFromSystemVar();
            locationOfAssemblyCatalogPath = Location.SYSTEM_VAR;
        }

        if (refAssemblyBaseDir == null) {
            refAssemblyBaseDir = getBaseDirFromBiorConfig();
            locationOfAssemblyCatalogPath = Location.BIOR_LITE_HOME_CONFIG;
        }

        if (refAssemblyBaseDir == null) {
            refAssemblyBaseDir = getBaseDirFromProjectPropsFile();
            locationOfAssemblyCatalogPath = Location.CUSTOM_CONFIG_FILE;
        }

        if (refAssemblyBaseDir == null) {
            locationOfAssemblyCatalogPath = null;
        }
        return refAssemblyBaseDir;
    }

    /**
     * Get the base directory of the reference assembly catalog from the static variable set by
     * setRefAssemblyBaseDirStatic().
     * 
     * @return
     */
    protected String getBaseDirFromStaticVar() {
        return REF_ASSEMBLY_BASE_DIR;
    }

    /**
     * Get the base directory from the system property or environment variable refAssemblyBaseDir.
     * 
     * @return
     */
    protected String getBaseDirFromSystemVar() {
        return getSysVar(REF_ASSEMBLY_BASE_DIR_PROPKEY);
    }

    /**
     * @param key
     *            the name of the system property or environment variable to look up.
     * @return
     */
    protected String getSysVar(String key) {
        // A Java system property wins over an environment variable of the same name.
        String value = System.getProperty(key);
        if (value == null) {
            Map<String, String> envVars = System.getenv();
            value = envVars.get(key);
        }
        return value;
    }

    protected String getBaseDirFromBiorConfig() throws IOException {
        String biorHome = getSysVar("BIOR_LITE_HOME");

        // An empty BIOR_LITE_HOME is treated the same as an unset one.
        if (biorHome == null || biorHome.length() == 0) {
            return null;
        }

        File biorConfigFile = new File(biorHome + "/conf/bior.properties");
        if (biorConfigFile.exists() == false) {
            // no bior.properties file
            return null;
        }

        Properties props = loadProps(biorConfigFile);
        return props.getProperty(REF_ASSEMBLY_BASE_DIR_PROPKEY);
    }

    protected void setRefAssemblyPropsFilePath(String refAssemblyPropsFilePath) {
        this.mRefAssemblyPropsPath = refAssemblyPropsFilePath;
    }

    /**
     * Look up the key "refAssemblyBaseDir" in the refAssembly.properties resource.
     * 
     * @return
     * @throws IOException
     */
    protected String getBaseDirFromProjectPropsFile() throws IOException {
        // The leading slash makes getResource resolve from the classpath root rather than this
        // class's package. The resource is read through its URL, so it may also lie inside a jar.
        URL url = this.getClass().getResource(mRefAssemblyPropsPath);
        if (url == null) {
            return null;
        }

        // load the project properties, which should
        // have the key needed to get the base directory
        Properties projectProps = new Properties();
        try (InputStream in = url.openStream()) {
            projectProps.load(in);
        }

        // get the base directory
        return projectProps.getProperty(REF_ASSEMBLY_BASE_DIR_PROPKEY);
    }

    protected Properties loadProps(File biorSysPropsFile) throws IOException {
        Properties props = new Properties();

        FileInputStream in = null;

        // Any failure opening or reading the file is caught, so a missing or unreadable file
        // yields empty or partial Properties. Only close() can throw IOException.
        try {
            in = new FileInputStream(biorSysPropsFile);
            props.load(in);
        } catch (Exception e) {
        } finally {
            if (in != null)
                in.close();
        }
        return props;
    }

}
