package edu.fenmeno.genomicutils.vcf.modify;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Base implementation of the ModifyRowPlugin class.  Contains identity functions so that implementing
 * classes only need to override the methods of interest.
 */
public class BaseModifyRowPluginImpl implements ModifyRowPlugin {

    /**
     * Does nothing by default. Subclasses that need configuration override it.
     */
    public void init(Properties props) {
    }

    /**
     * Identity function for upstream modifier.
     *
     * @return String - metadata row.
     */
    public String modifyMetadataRow(String metadata) {
        return metadata;
    }

    /**
     * Returns an empty list by default.
     *
     * @return List<String> - list of new metadata rows.
     */
    public List<String> getNewMetadataRows() {
        // Returns a new list on each call, so callers can add to it without affecting the plugin.
        return new ArrayList<String>();
    }

    /**
     * Identity method for upstream modifier.
     */
    public String[] modifyColumnHeaderRow(String[] colNames) {
        return colNames;
    }

    /**
     * Identity function for upstream modifier.
     */
    public String[] modifyDataRow(String[] cols) {
        return cols;
    }

}
