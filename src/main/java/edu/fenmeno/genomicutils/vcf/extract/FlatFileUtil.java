/*
 * Splits a flat file's leading '#' lines into a column header and miscellaneous lines for the
 * aggregator.
 */
package edu.fenmeno.genomicutils.vcf.extract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FlatFileUtil {

    public static boolean isHeaderLine(String line) {
        return line.startsWith("#");
    }

    /**
     * Only the leading run of '#' lines is collected; reading stops at the first other line.
     */
    public static List<String> grabHeaderLines(File f) throws IOException {
        List<String> headerLines = new ArrayList<>();

        BufferedReader br = new BufferedReader(new FileReader(f));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (isHeaderLine(line)) {
                    headerLines.add(line);
                } else {
                    break;
                }
            }
        } finally {
            br.close();
        }

        return headerLines;
    }

    /**
     * ["##a", "##b", "#C\tD"] gives misc ["##a", "##b"] and column "#C\tD". An empty list leaves
     * columnHeader null.
     */
    public static FlatFileHeader toFlatFileHeader(List<String> headerLines) {
        FlatFileHeader header = new FlatFileHeader();

        if (headerLines.size() > 0) {
            header.columnHeader = headerLines.get(headerLines.size() - 1);
            if (headerLines.size() > 1) {
                header.miscHeaderLines.addAll(headerLines.subList(0, headerLines.size() - 1));
            }
        }

        return header;
    }
}
