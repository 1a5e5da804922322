/*
 * Streams a VCF file line by line through every plugin, in the order they were added, and writes
 * the result to the given writer. Rows starting with "##" go through modifyMetadataRow. The first
 * row starting with "#C" or "#c" is split on tabs, passed through modifyColumnHeaderRow, and
 * written after every plugin's new metadata rows. All other lines are data rows. Plugins see every
 * metadata row before the header, so they can gather state such as INFO IDs before they are asked
 * for new rows.
 */
package edu.fenmeno.genomicutils.vcf.modify;

import edu.fenmeno.genomicutils.vcf.VCFUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class VCFModifierEngine {

    private static final String TAB = "\t";
    private List<ModifyRowPlugin> modifyRowPlugins = new ArrayList<ModifyRowPlugin>();

    public void addModifyRowPlugin(ModifyRowPlugin plugin) {
        this.modifyRowPlugins.add(plugin);
    }

    public void execute(File inputVCF, Writer wtr) throws IOException {
        if (modifyRowPlugins.size() == 0) {
            // Checked before the file is opened, so an empty plugin list fails without reading any
            // input.
            throw new RuntimeException("At least one plugin must be added.");
        }
        PrintWriter pWtr = new PrintWriter(wtr);
        boolean processedMetadataHeader = false;
        boolean processedColumnHeader = false;

        try (BufferedReader br = VCFUtils.open(inputVCF)) {
            String line;
            while((line = br.readLine()) != null) {
                // Once the header or any data row has been seen, both flags are true, so a later
                // "##" or "#C" line is split on tabs and handled as a data row.
                if (!processedMetadataHeader && line.startsWith("##")) {
                    for (ModifyRowPlugin plugin : modifyRowPlugins) {
                        line = plugin.modifyMetadataRow(line);
                    }
                    pWtr.println(line);
                } else if (!processedColumnHeader && (line.startsWith("#C") || line.startsWith("#c"))) {
                    List<String> newMetadataRows = new ArrayList<String>();
                    String[] colNames = line.split(TAB, -1);
                    // Each plugin gets the previous plugin's column names. It is asked for new
                    // metadata rows only after it has seen the header, which lets it build rows
                    // that depend on the header, such as per-sample INFO lines.
                    for (ModifyRowPlugin plugin : modifyRowPlugins) {
                        colNames = plugin.modifyColumnHeaderRow(colNames);
                        newMetadataRows.addAll(plugin.getNewMetadataRows());
                    }
                    // New rows are written after all original metadata rows and just before the
                    // column header.
                    for (String newMetadataRow : newMetadataRows) {
                        pWtr.println(newMetadataRow);
                    }
                    writeLine(colNames, pWtr);
                    processedMetadataHeader = true;
                    processedColumnHeader = true;
                } else {
                    String[] cols = line.split(TAB, -1);
                    for (ModifyRowPlugin plugin : this.modifyRowPlugins) {
                        cols = plugin.modifyDataRow(cols);
                    }
                    writeLine(cols, pWtr);
                    processedMetadataHeader = true;
                    processedColumnHeader = true;
                }
            }
        }
    }

    /**
     * Joins the columns with tabs and ends the line; an empty array prints nothing, not even a
     * newline.
     */
    private void writeLine(String[] cols, PrintWriter pWtr) {
        for (int i = 0; i < cols.length; i++) {
            pWtr.print(cols[i]);
            if (i == cols.length - 1) {
                pWtr.println();
            } else {
                pWtr.print(TAB);
            }
        }
    }


}
