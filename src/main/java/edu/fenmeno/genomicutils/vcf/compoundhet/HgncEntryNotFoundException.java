/*
 * Checked exception raised when a lookup finds no HGNC entry.
 */
package edu.fenmeno.genomicutils.vcf.compoundhet;

public class HgncEntryNotFoundException extends Exception
{
    public HgncEntryNotFoundException(String mesg)
    {
        super(mesg);
    }
}
