/*
 * Writes selected columns from a VCF as a delimited table. Htsjdk parses the header and records
 * for INFO values, while a second plain-text reader walks the same file so fixed fields keep their
 * original text. The requested fields are expanded against the fixed and INFO names, and unknown
 * fields are logged. For each requested field a "##" description line is written, then a "#"
 * column line, then one row per record. Unknown fields become empty columns. Multi-value INFO
 * attributes are joined with the value delimiter.
 */
package edu.fenmeno.genomicutils.vcf.extract;

import edu.fenmeno.genomicutils.util.StringUtil;
import edu.fenmeno.genomicutils.vcf.VCFUtils;

import htsjdk.samtools.util.CloseableIterator;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFileReader;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFInfoHeaderLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DedicatedColumnVCFExtractorImpl implements VCFExtractor {
    private final static Logger LOGGER = LoggerFactory.getLogger(DedicatedColumnVCFExtractorImpl.class);
    private static final String TAB = "\t";
    /**
     * Membership is case-sensitive, so only upper-case names count as fixed fields.
     */
    private static final Set<String> FIXED_FIELDS = new HashSet<>(Arrays.asList("CHROM", "POS", "ID", "REF", "ALT", "QUAL", "FILTER"));
    /**
     * These indices match the first seven tab-separated columns of a VCF data line, in order.
     */
    private static final int COLUMN_FIXED_FIELD_CHROM = 0;
    private static final int COLUMN_FIXED_FIELD_POS = 1;
    private static final int COLUMN_FIXED_FIELD_ID = 2;
    private static final int COLUMN_FIXED_FIELD_REF = 3;
    private static final int COLUMN_FIXED_FIELD_ALT = 4;
    private static final int COLUMN_FIXED_FIELD_QUAL = 5;
    private static final int COLUMN_FIXED_FIELD_FILTER = 6;

    /**
     * During extract this is overwritten with the expanded list, so it holds that expanded list
     * for any later call on the same instance.
     */
    private List<String> fields;
    private char colDelimiter;
    private char valueDelimiter;

    public DedicatedColumnVCFExtractorImpl(List<String> fields, char colDelimiter, char valueDelimiter) throws Exception {

        this.fields = fields;
        this.colDelimiter = colDelimiter;
        this.valueDelimiter = valueDelimiter;

        // Fields are assigned before this check, but an empty list still aborts construction.
        if (fields.size() == 0) {
            throw new Exception("At least 1 field is required.");
        }
    }

    public void extract(File vcf, Writer outWriter) throws Exception {
        PrintWriter pWtr = new PrintWriter(outWriter);

        BufferedReader br = VCFUtils.open(vcf);
        // False lets the reader open a VCF that has no index file alongside it.
        boolean requireIndex = false;
        VCFFileReader vcfFileReader = null;
        try {
            vcfFileReader = new VCFFileReader(vcf, requireIndex);
            VCFHeader vcfHeader = vcfFileReader.getFileHeader();
            List<String> infoFields = new ArrayList<>();
            for (VCFInfoHeaderLine infoLine : vcfHeader.getInfoHeaderLines()) {
                infoFields.add(infoLine.getID());
            }

            List<String> allFields = new ArrayList<>();
            allFields.addAll(FIXED_FIELDS);
            allFields.addAll(infoFields);
            // From here on, every step uses the expanded list: validation, the header lines and
            // each row.
            fields = StringUtil.expand(fields, allFields, false);

            List<String> invalidFields = validateFields(vcf, infoFields);

            writeHeader(vcfHeader, pWtr, invalidFields);

            // This leaves the reader on the first data line, so the raw line and the iterator's
            // first record describe the same variant.
            String line = skipPastHeader(br);

            // raw data lines are read in step with the parsed records so fixed fields keep their original text
            CloseableIterator<VariantContext> iterator = vcfFileReader.iterator();
            // The raw reader advances one line per parsed record, which keeps the two in step only
            // while each record occupies exactly one text line.
            while (iterator.hasNext()) {
                VariantContext variant = iterator.next();
                extractVariant(parseFixedFields(line), variant, pWtr, invalidFields);
                line = br.readLine();
            }

        } finally {
            // Buffered output is flushed before the close calls. Closing the PrintWriter also
            // closes the caller's Writer.
            pWtr.flush();

            IOUtils.closeQuietly(br);
            IOUtils.closeQuietly(vcfFileReader);
            IOUtils.closeQuietly(pWtr);
        }
    }

    private String skipPastHeader(BufferedReader br) throws IOException {
        String line = br.readLine();
        while (line != null && line.startsWith("#")) {
            line = br.readLine();
        }

        return line;
    }

    /**
     * The -1 limit keeps trailing empty columns. A line with fewer than seven columns makes
     * arraycopy throw IndexOutOfBoundsException.
     */
    private String[] parseFixedFields(String line) {
        String[] fixedFields = new String[7];
        String[] fields = line.split(TAB, -1);
        System.arraycopy(fields, 0, fixedFields, 0, fixedFields.length);
        return fixedFields;
    }

    private List<String> validateFields(File vcf, List<String> infoFields) {
        List<String> invalidFields = new ArrayList<>();
        for (String field : this.fields) {
            if (!FIXED_FIELDS.contains(field) && !infoFields.contains(field)) {
                LOGGER.warn(String.format("Invalid field %s.  Not a fixed or info field in file %s", field, vcf.getAbsolutePath()));
                invalidFields.add(field);
            }
        }

        return invalidFields;
    }

    /**
     * Example: fields [CHROM, DP] with ',' give "## CHROM: A VCF fixed field.", then "## DP: "
     * followed by DP's header description, then "#CHROM,DP".
     */
    private void writeHeader(VCFHeader vcfHeader, PrintWriter wtr, List<String> invalidFields) {
        StringBuilder colHeaderLine = new StringBuilder();
        colHeaderLine.append('#');
        for (String field : this.fields) {
            colHeaderLine.append(field);
            colHeaderLine.append(this.colDelimiter);

            if (FIXED_FIELDS.contains(field)) {
                wtr.print(String.format("## %s: A VCF fixed field.", field));
            } else if (invalidFields.contains(field)) {
                wtr.print(String.format("## %s: WARNING - field not found", field));
            } else {
                VCFInfoHeaderLine infoLine = vcfHeader.getInfoHeaderLine(field);
                wtr.print(String.format("## %s: %s", field, infoLine.getDescription()));
            }

            wtr.println();
        }

        // Drops the delimiter appended after the last field name.
        colHeaderLine.deleteCharAt(colHeaderLine.length() - 1);
        wtr.println(colHeaderLine.toString());
    }

    /**
     * An invalid field prints nothing but still gets its delimiter, so row columns stay aligned
     * with the header.
     */
    private void extractVariant(String[] fixedFields, VariantContext variant, PrintWriter wtr, List<String> invalidFields) {

        int fieldCount = 0;
        for (String field : fields) {
            fieldCount++;

            if (FIXED_FIELDS.contains(field)) {
                wtr.print(getFixedFieldValue(field, fixedFields));
            } else if (!invalidFields.contains(field)) {
                wtr.print(getInfoFieldValue(field, variant, valueDelimiter));
            }

            // A delimiter goes between columns only; none is written after the last.
            if (fieldCount != fields.size()) {
                wtr.print(this.colDelimiter);
            }
        }

        wtr.println();
    }

    private String getFixedFieldValue(String field, String[] fixedFields) {
        if (field.equalsIgnoreCase("CHROM")) {
            return fixedFields[COLUMN_FIXED_FIELD_CHROM];
        } else if (field.equalsIgnoreCase("POS")) {
            return fixedFields[COLUMN_FIXED_FIELD_POS];
        } else if (field.equalsIgnoreCase("ID")) {
            return fixedFields[COLUMN_FIXED_FIELD_ID];
        } else if (field.equalsIgnoreCase("REF")) {
            return fixedFields[COLUMN_FIXED_FIELD_REF];
        } else if (field.equalsIgnoreCase("ALT")) {
            return fixedFields[COLUMN_FIXED_FIELD_ALT];
        } else if (field.equalsIgnoreCase("QUAL")) {
            return fixedFields[COLUMN_FIXED_FIELD_QUAL];
        } else if (field.equalsIgnoreCase("FILTER")) {
            return fixedFields[COLUMN_FIXED_FIELD_FILTER];
        } else {
            throw new RuntimeException(String.format("Unsupported CORE field: %s", field));
        }
    }

    /**
     * The value is empty when the record lacks the attribute. A list such as [1, 2] with ';'
     * becomes "1;2" before decoding, with the trailing delimiter removed.
     */
    private String getInfoFieldValue(String field, VariantContext variant, char valDelimiter) {
        if (variant.hasAttribute(field)) {
            Object attr = variant.getAttribute(field);
            if (attr instanceof List) {
                StringBuilder sb = new StringBuilder();
                for (Object val : (List) attr) {
                    sb.append(val);
                    sb.append(valDelimiter);
                }
                sb.deleteCharAt(sb.length() - 1);
                return VCFUtils.decodeInfoFieldValues(sb.toString());
            } else {
                return VCFUtils.decodeInfoFieldValues(String.valueOf(attr));
            }
        } else {
            return "";
        }
    }
}
