/*
 * Keeps a gene catalog in memory and answers span lookups against it. The constructor builds three
 * navigable indexes and then loads the whole block-compressed, tab-separated file, so loading is
 * finished before any query. Each line gives chromosome, start and end in its first three columns
 * and a JSON object in the fourth, from which the supplied JsonPath takes the gene id. findGenes
 * joins an equality match on chromosome with range matches on start and end.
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

public class InMemoryGeneDataSourceImpl implements GeneDataSource
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryGeneDataSourceImpl.class);

    private static final String TAB = "\t";

    /**
     * These extractors let CQEngine read chromosome, start and end from each Gene for indexing and
     * querying, returning the fields unchanged.
     */
    private static final Attribute<Gene, String> ATTR_CHR = new SimpleAttribute<Gene, String>()
    {
        @Override
        public String getValue(Gene gene, QueryOptions queryOptions)
        {
            return gene.chrom;
        }
    };
    private static final Attribute<Gene, Integer> ATTR_MINBP = new SimpleAttribute<Gene, Integer>()
    {
        @Override
        public Integer getValue(Gene gene, QueryOptions queryOptions)
        {
            return gene.minBP;
        }
    };
    private static final Attribute<Gene, Integer> ATTR_MAXBP = new SimpleAttribute<Gene, Integer>()
    {
        @Override
        public Integer getValue(Gene gene, QueryOptions queryOptions)
        {
            return gene.maxBP;
        }
    };

    private IndexedCollection<Gene> genes = new ConcurrentIndexedCollection<>();

    private JsonProvider jsonProvider = new JsonOrgJsonProvider();
    /**
     * With SUPPRESS_EXCEPTIONS, a path absent from the JSON reads as null instead of throwing.
     */
    private Configuration config = Configuration.builder().options(Option.SUPPRESS_EXCEPTIONS).jsonProvider(jsonProvider).build();

    public InMemoryGeneDataSourceImpl(File catalogDataFile, JsonPath geneIdPath) throws IOException
    {
        // Navigable indexes serve both the equality test on chromosome and the range tests on
        // start and end in findGenes.
        genes.addIndex(NavigableIndex.onAttribute(ATTR_CHR));
        genes.addIndex(NavigableIndex.onAttribute(ATTR_MINBP));
        genes.addIndex(NavigableIndex.onAttribute(ATTR_MAXBP));

        loadGenes(catalogDataFile, geneIdPath);
    }

    private void loadGenes(File catalogDataFile, JsonPath geneIdPath) throws IOException
    {
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new BlockCompressedInputStream(catalogDataFile))))
        {
            String line;
            while((line = br.readLine()) != null)
            {
                Gene gene = new Gene();
                // Every line is read as data, so a line with fewer than four columns, or with a
                // non-integer start or end, throws and aborts construction; the -1 limit keeps an
                // empty fourth column.
                String[] cols = line.split(TAB, -1);
                gene.chrom = cols[0];
                gene.minBP = Integer.parseInt(cols[1]);
                gene.maxBP = Integer.parseInt(cols[2]);

                String json = cols[3];
                // The result is cast to String below, so a path that resolves to a number or an
                // object throws ClassCastException.
                Object value = geneIdPath.read(json, config);

                // Genes without an id all share ".", so the annotator counts them under one key.
                gene.id = value == null ? "." : (String)value;
                genes.add(gene);
            }
        }

        LOGGER.info(String.format("Loaded %s genes from %s", genes.size(), catalogDataFile.getAbsolutePath()));
    }

    /**
     * Bounds are inclusive: a gene on chr1 from 100 to 200 matches spans 150–150 and 100–200, but
     * not 190–210, because its end 200 is below 210.
     */
    @Override
    public List<Gene> findGenes(String chr, int minBP, int maxBP)
    {
        // Genes on the same chromosome that fully contain the given span
        Query<Gene> overlapQuery = QueryFactory.and(
          QueryFactory.equal(ATTR_CHR, chr),
          QueryFactory.lessThanOrEqualTo(ATTR_MINBP, minBP),
          QueryFactory.greaterThanOrEqualTo(ATTR_MAXBP, maxBP)
        );

        // The result set is copied into a new list that the caller can keep after the query.
        List<Gene> hits = new ArrayList<>();
        for(Gene gene : genes.retrieve(overlapQuery))
            hits.add(gene);
        return hits;
    }
}
