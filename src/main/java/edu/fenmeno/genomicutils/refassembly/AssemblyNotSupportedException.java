/*
 * Checked exception for when no usable reference assembly catalog is found; each constructor
 * appends either the missing path or the base directory and assembly name to one fixed message.
 */
package edu.fenmeno.genomicutils.refassembly;

public class AssemblyNotSupportedException extends Exception {

	private static final long serialVersionUID = -5659192434154675660L;
    private static final String msg = "Assembly not supported.  ";
    
    public AssemblyNotSupportedException(String refAssemblyFullPath) {
        super(msg + "Path = " + refAssemblyFullPath);
    }
    
    public AssemblyNotSupportedException(String baseDir, String assemblyShortName) {
        super(msg + "Base directory = " + baseDir + 
                ";  Assembly name = " + assemblyShortName);
    }

}
