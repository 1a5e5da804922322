/*
 * Keeps HGNC catalog entries in memory, indexed by Ensembl gene ID, and returns every entry that
 * shares a given ID. The constructor adds the index and then loads the whole block-compressed,
 * tab-separated file, reading four identifiers from the JSON in each line's fourth column through
 * caller-supplied JsonPaths. Lookups are exact string matches, and an ID with no entry raises
 * HgncEntryNotFoundException rather than returning an empty list.
 */
package edu.fenmeno.genomicutils.vcf.compoundhet;

import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.index.navigable.NavigableIndex;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.googlecode.cqengine.resultset.ResultSet;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonOrgJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;

import htsjdk.samtools.util.BlockCompressedInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryHgncDataSourceImpl implements HgncDataSource
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryHgncDataSourceImpl.class);

    private static final String TAB = "\t";

    /**
     * Extracts the Ensembl gene ID for the index; it is the only indexed attribute, so entries can
     * be found by nothing else.
     */
    private static final Attribute<HgncEntry, String> ATTR_ENSEMBL_GENE_ID = new SimpleAttribute<HgncEntry, String>()
    {
        @Override
        public String getValue(HgncEntry entry, QueryOptions queryOptions)
        {
            return entry.ensemblGeneID;
        }
    };

    private IndexedCollection<HgncEntry> hgncEntries = new ConcurrentIndexedCollection<>();

    private JsonProvider jsonProvider = new JsonOrgJsonProvider();
    /**
     * Used for all four path reads in load, with the JSON text parsed by the org.json provider.
     */
    private Configuration config = Configuration.builder().options(Option.SUPPRESS_EXCEPTIONS).jsonProvider(jsonProvider).build();

    public InMemoryHgncDataSourceImpl(File catalogDataFile,
        JsonPath approvedSymbolPath,
        JsonPath ensemblGeneIdPath,
        JsonPath ncbiGeneIdPath,
        JsonPath hgncGeneIdPath) throws IOException
    {
        // This index serves the equality query in findByEnsemblGeneID.
        hgncEntries.addIndex(NavigableIndex.onAttribute(ATTR_ENSEMBL_GENE_ID));

        load(catalogDataFile, approvedSymbolPath, ensemblGeneIdPath, ncbiGeneIdPath, hgncGeneIdPath);
    }

    private void load(File catalogDataFile,
        JsonPath approvedSymbolPath,
        JsonPath ensemblGeneIdPath,
        JsonPath ncbiGeneIdPath,
        JsonPath hgncGeneIdPath) throws IOException
    {
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new BlockCompressedInputStream(catalogDataFile))))
        {
            String line;
            while((line = br.readLine()) != null)
            {
                HgncEntry entry = new HgncEntry();

                // Columns 0 to 2 are ignored, but each line must still have at least four
                // tab-separated columns, or the read of cols[3] throws and construction fails.
                String[] cols = line.split(TAB, -1);
                String json = cols[3];

                // Each path must resolve to a string or the assignment throws. A missing value comes
                // back as null through SUPPRESS_EXCEPTIONS and is stored as ".".
                String approvedSymbolValue = approvedSymbolPath.read(json, config);
                entry.approvedSymbol = approvedSymbolValue == null ? "." : approvedSymbolValue;

                String ensemblGeneIdValue = ensemblGeneIdPath.read(json, config);
                // Entries without an Ensembl ID all share ".", so a lookup for "." returns every
                // one of them.
                entry.ensemblGeneID = ensemblGeneIdValue == null ? "." : ensemblGeneIdValue;

                String ncbiGeneIdValue = ncbiGeneIdPath.read(json, config);
                entry.ncbiGeneID = ncbiGeneIdValue == null ? "." : ncbiGeneIdValue;

                String hgncGeneIdValue = hgncGeneIdPath.read(json, config);
                entry.hgncId = hgncGeneIdValue == null ? "." : hgncGeneIdValue;

                // Entries with the same Ensembl ID are kept separately, and findByEnsemblGeneID
                // returns them all.
                hgncEntries.add(entry);
            }
        }
        LOGGER.info(String.format("Loaded %s rows from %s", hgncEntries.size(), catalogDataFile.getAbsolutePath()));
    }

    @Override
    public List<HgncEntry> findByEnsemblGeneID(String ensemblGeneID) throws HgncEntryNotFoundException
    {
        Query<HgncEntry> ensemblGeneIdQuery = QueryFactory.equal(ATTR_ENSEMBL_GENE_ID, ensemblGeneID);
        // If two loaded entries carry ID X and one carries Y, a lookup for X returns a two-element
        // list.
        ResultSet<HgncEntry> resultSet = hgncEntries.retrieve(ensemblGeneIdQuery);

        List<HgncEntry> entries = new ArrayList<>();
        for(HgncEntry entry : resultSet)
            entries.add(entry);

        // This check means a list that is returned is never empty.
        if(entries.size() == 0)
            throw new HgncEntryNotFoundException(String.format("No HGNC entry found for Ensembl gene ID %s", ensemblGeneID));

        return entries;
    }
}
