package edu.fenmeno.genomicutils.vcf.modify;

import edu.fenmeno.genomicutils.vcf.VCFConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class adds the genotype of for a given sample into the info field of the VCF allowing users to filter
 * samples quickly without needing a custom genotype filter.  This attribute is called <sample-name>_GT
 */
public class GenotypeModifyRowPluginImpl extends BaseModifyRowPluginImpl implements ModifyRowPlugin {

    private static final String COLON = ":";
    private boolean hasSamples = false;
    private List<String> sampleNames = new ArrayList<String>();

    /**
     * Stores sample names and records whether samples are present in the VCF file.
     *
     * @param colNames - column headers.
     * @return String[]
     */
    @Override
    public String[] modifyColumnHeaderRow(String[] colNames) {
        // Indexes 0-8 are the fixed VCF columns up to FORMAT, so only later columns are sample
        // names.
        if (colNames.length > 9) {
            this.hasSamples = true;
            // Appends to the list, so a second header row would add the same names again.
            this.sampleNames.addAll(Arrays.asList(colNames).subList(9, colNames.length));
        }
        return colNames;
    }

    /**
     * Returns a metadata row for each sample referencing the additional info field.
     *
     * @return List<String> - new metadata rows.
     */
    @Override
    public List<String> getNewMetadataRows() {
        List<String> newRows = new ArrayList<String>();
        for (String sampleName : this.sampleNames) {
            String gtField = getGenotypeFieldName(sampleName);
            newRows.add(String.format("##INFO=<ID=%s,Number=1,Type=String,Description=\"Genotype for sample %s\">", gtField, sampleName));
        }
        return newRows;
    }

    private String getGenotypeFieldName(String sampleName) {
        return sampleName + "_GT";
    }

    /**
     * Modifies a given data Row.
     *
     * @param cols - data row.
     * @return String[] - potentially modified data row.
     */
    @Override
    public String[] modifyDataRow(String[] cols) {
        if (!hasSamples || !VCFParseUtils.hasSamples(cols)) {
            return  cols;
        }
        // The GT position is read from each row's FORMAT column, since FORMAT may differ from row
        // to row.
        Integer gtFieldPosition = locateGT(cols[VCFConst.COL_FORMAT]);
        if (gtFieldPosition != null) {
            StringBuilder infoField = new StringBuilder(cols[VCFConst.COL_INFO]);
            int sampleOrdinal = 0;
            for (String sampleName : this.sampleNames) {
                sampleOrdinal++;  // sample columns start at 9.
                // A limit of -1 keeps trailing empty fields, so positions line up with FORMAT. For
                // example, FORMAT "GT:DP" with sample "0/1:12" gives "0/1".
                String gt = cols[VCFConst.COL_FORMAT + sampleOrdinal].split(":", -1)[gtFieldPosition];
                infoField.append(";").append(getGenotypeFieldName(sampleName)).append("=").append(gt);
            }
            // Copies the row so the caller's array is left unchanged.
            String[] modified = new String[cols.length];
            System.arraycopy(cols, 0, modified, 0, cols.length);
            modified[VCFConst.COL_INFO] = infoField.toString();
            return modified;
        }
        return cols;
    }


    /**
     * Returns the zero-based index of GT in FORMAT, ignoring case, or null if it is absent. For
     * example, "GT:AD:DP" gives 0.
     */
    private Integer locateGT(String formatCol) {
        String[] arr = formatCol.split(COLON, -1);
        for (int pos = 0; pos < arr.length; pos++) {
            if (arr[pos].equalsIgnoreCase("GT")) {
                return pos;
            }
        }
        return null;

    }
}
