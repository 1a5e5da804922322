/*
 * Mutable holder pairing an assembly name with its catalog file path.
 */
package edu.fenmeno.genomicutils.refassembly;

public class RefAssembly {

    public String name;
    public String fullPath;

    public RefAssembly(String aName, String theFullPath) {
        this.name = aName;
        this.fullPath = theFullPath;
    }

}
