/*
 * Hooks that rewrite a VCF. The engine calls them in order: metadata rows, then the column header,
 * then data rows.
 */
package edu.fenmeno.genomicutils.vcf.modify;

import java.util.List;
import java.util.Properties;

public interface ModifyRowPlugin {

    void init(Properties props);

    String modifyMetadataRow(String metadata);

    List<String> getNewMetadataRows();

    String[] modifyColumnHeaderRow(String[] colNames);

    String[] modifyDataRow(String[] cols);

}
