/*
 * Adds an INFO entry holding a web link for configured INFO fields, made by putting the field's
 * value into a template at the @@ID@@ placeholder. init stores and checks the templates, and
 * modifyMetadataRow records each existing INFO ID. getNewMetadataRows declares an <id>_link field
 * for matching IDs, and modifyDataRow appends <id>_link=link pairs to each data row's INFO column.
 * Property names are passed to StringUtil.expand together with the recorded IDs, so this plugin
 * must see the metadata rows before the header.
 */
package edu.fenmeno.genomicutils.vcf.modify;

import edu.fenmeno.genomicutils.util.StringUtil;
import edu.fenmeno.genomicutils.vcf.VCFConst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class generates URLs based on a templates and the values specified for a given info field.  For example,
 * if you wished to generate a url for xref.ID, you would do the following:
 *
 * # e.g. http://www.ncbi.nlm.nih.gov/clinvar/RCV000198038
 * xref=http://www.ncbi.nlm.nih.gov/clinvar/@@ID@@
 *
 */
public class WebLinkModifyRowPluginImpl extends BaseModifyRowPluginImpl implements ModifyRowPlugin {

    /**
     * Property names select INFO fields; property values are link templates.
     */
    private Properties props;
    /**
     * IDs from ##INFO rows, gathered during the metadata pass; the list is complete only once the
     * header row arrives.
     */
    private List<String> existingInfoFields = new ArrayList<String>();
    private final String PLACEHOLDER = "@@ID@@";

    /**
     * Throws a RuntimeException for the whole configuration if any single template lacks the
     * placeholder.
     */
    @Override
    public void init(Properties props) {
        this.props = props;
        for (String name : props.stringPropertyNames()) {
            String value = props.getProperty(name);
            if (!value.contains(PLACEHOLDER)) {
                String mesg = String.format("The template [%s] does not contain the required placeholder %s", value, PLACEHOLDER);
                throw new RuntimeException(mesg);
            }
        }
    }

    /**
     * Only records the INFO ID; the row is returned unchanged.
     */
    @Override
    public String modifyMetadataRow(String metadata) {
        if (metadata.startsWith("##INFO")) {
            InfoFieldMetadata infoFieldMetadata = VCFParseUtils.parseInfoMetadata(metadata);
            this.existingInfoFields.add(infoFieldMetadata.id);
        }
        return metadata;
    }

    @Override
    public List<String> getNewMetadataRows() {
        List<String> newRows = new ArrayList<String>();
        for (String propertyName : this.props.stringPropertyNames()) {
            List<String> expandedValues = StringUtil.expand(Collections.singletonList(propertyName), this.existingInfoFields, false);
            for (String infoFieldID : expandedValues) {
                // Only IDs found among the recorded INFO rows get a declaration, so a property
                // naming a field absent from the header adds no row.
                if (this.existingInfoFields.contains(infoFieldID)) {
                    String newInfoFieldID = getLinkFieldName(infoFieldID);
                    newRows.add(String.format("##INFO=<ID=%s,Number=1,Type=String,Description=\"Link to %s\">", newInfoFieldID, infoFieldID));
                }
            }
        }
        return newRows;
    }

    private String getLinkFieldName(String existingFieldName) {
        return existingFieldName + "_link";
    }

    /**
     * Rows without an INFO column, such as header rows or rows under eight columns, are returned
     * as they are. Otherwise a copy is returned, even when nothing was appended.
     */
    @Override
    public String[] modifyDataRow(String[] cols) {
        if (!VCFParseUtils.hasInfoColumn(cols)) {
            return cols;
        }
        StringBuilder infoField = new StringBuilder(cols[VCFConst.COL_INFO]);
        Map<String, String> m = VCFParseUtils.parseInfoField(infoField.toString());
        for (String propertyName : this.props.stringPropertyNames()) {
            String template = this.props.getProperty(propertyName);
            List<String> expandedValues = StringUtil.expand(Collections.singletonList(propertyName), this.existingInfoFields, false);
            for (String infoFieldID : expandedValues) {
                // Checks this row's parsed INFO, so a link is added only where the row carries a
                // value. Example: with xref=RCV1 and the template "base/@@ID@@", the row gets
                // xref_link=base/RCV1.
                if (m.containsKey(infoFieldID)) {  // check whether info field exists.
                    String idValue = m.get(infoFieldID);
                    // String.replace substitutes every occurrence of the placeholder, not just the
                    // first.
                    String link = template.replace(PLACEHOLDER, idValue);
                    infoField.append(";").append(getLinkFieldName(infoFieldID)).append("=").append(link);
                }
            }
        }
        String[] modified = new String[cols.length];
        System.arraycopy(cols, 0, modified, 0, cols.length);
        modified[VCFConst.COL_INFO] = infoField.toString();
        return modified;
    }


}
