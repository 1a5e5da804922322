/*
 * Concatenates several flat files into one table, prefixing each data row with a per-file label
 * from the strategy. All headers are read in a first pass. Then the merged header is written, then
 * each file's data rows in list order. The output is flushed after each file, and the caller's
 * writer is left open.
 */
package edu.fenmeno.genomicutils.vcf.extract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlatFileAggregator {
    private String colName;
    private AggregateColumnValueStrategy strategy;
    private String delimiter;

    public FlatFileAggregator(String colName, AggregateColumnValueStrategy valueStrategy, String delimiter) {
        this.colName = colName;
        this.strategy = valueStrategy;
        this.delimiter = delimiter;
    }

    public void aggregate(Writer writer, List<File> flatFiles) throws IOException {
        PrintWriter printWtr = new PrintWriter(writer);
        Map<File, FlatFileHeader> fileToHeaderMap = getHeaders(flatFiles);
        writeFileHeaderContents(printWtr, flatFiles, fileToHeaderMap);

        for (File f : flatFiles) {
            writeFileDataContents(printWtr, strategy.getName(f), f);
            printWtr.flush();
        }
    }

    /**
     * Each file is opened once here for its header and again later for its data.
     */
    private Map<File, FlatFileHeader> getHeaders(List<File> flatFiles) throws IOException {
        Map<File, FlatFileHeader> m = new HashMap<>();

        for (File flatFile : flatFiles) {
            List<String> allHeaderLines = FlatFileUtil.grabHeaderLines(flatFile);
            m.put(flatFile, FlatFileUtil.toFlatFileHeader(allHeaderLines));
        }

        return m;
    }

    private void writeFileHeaderContents(PrintWriter wtr, List<File> flatFiles, Map<File, FlatFileHeader> fileToHeaderMap) throws IOException {

        // Lines seen in several files are written once, in first-seen order across the files.
        List<String> miscHeaderLinesUnion = new ArrayList<>();
        for (File flatFile : flatFiles) {
            FlatFileHeader h = fileToHeaderMap.get(flatFile);
            for (String miscHeaderLine : h.miscHeaderLines) {
                if (!miscHeaderLinesUnion.contains(miscHeaderLine)) {
                    miscHeaderLinesUnion.add(miscHeaderLine);
                }
            }
        }

        for (String miscHeaderLine : miscHeaderLinesUnion) {
            wtr.println(miscHeaderLine);
        }

        // The column header comes from the map's first key. Its leading '#' is replaced so the
        // name column comes first: "#CHROM\tPOS" with name "sample" and a tab delimiter becomes
        // "#sample\tCHROM\tPOS".
        if (fileToHeaderMap.size() > 0) {
            FlatFileHeader h = fileToHeaderMap.get(fileToHeaderMap.keySet().iterator().next());
            if (h.columnHeader != null && h.columnHeader.length() > 0) {
                wtr.print('#');
                wtr.print(colName);
                wtr.print(delimiter);

                if (h.columnHeader.length() > 0) {
                    wtr.print(h.columnHeader.substring(1));
                }

                wtr.println();
            }
        }

        wtr.flush();
    }

    /**
     * Header detection stops at the first line that does not start with '#'. Any later '#' lines
     * are emitted as data. Each output row is name, delimiter, original line.
     */
    private void writeFileDataContents(PrintWriter wtr, String name, File flatFile) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(flatFile))) {
            String line;
            boolean pastHeader = false;
            while ((line = br.readLine()) != null) {
                if (!pastHeader) {
                    pastHeader = !FlatFileUtil.isHeaderLine(line);
                }

                if (pastHeader) {
                    wtr.print(name);
                    wtr.print(delimiter);
                    wtr.print(line);
                    wtr.println();
                }
            }
        }
    }
}
