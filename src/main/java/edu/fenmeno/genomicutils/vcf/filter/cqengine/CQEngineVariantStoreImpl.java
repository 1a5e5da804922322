/*
 * Filters VCF data lines with a SQL-like query over a CQEngine in-memory indexed collection of
 * maps. The constructor only keeps the query text and a copy of the plugin list. init must run
 * next: each plugin registers its typed fields with the inner helper, query columns that no plugin
 * supplies can be covered by one extra plugin, and then the query and one index per query column
 * are built. loadVariants splits each line on tabs, merges every plugin's output into one map
 * keyed by column name, stores the raw line under a fixed key and adds the map to the collection.
 * filterVariants runs the query over everything loaded so far.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine;

import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.index.Index;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.DeduplicationOption;
import com.googlecode.cqengine.query.option.DeduplicationStrategy;
import com.googlecode.cqengine.resultset.ResultSet;

import edu.fenmeno.genomicutils.vcf.filter.VariantResultSet;
import edu.fenmeno.genomicutils.vcf.filter.VariantStore;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.MissingVCFTransformPluginImpl;
import edu.fenmeno.genomicutils.vcf.filter.cqengine.plugin.VCFTransformPlugin;

import htsjdk.variant.vcf.VCFHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CQEngineVariantStoreImpl implements VariantStore {
	private static final Logger LOGGER = LoggerFactory.getLogger(CQEngineVariantStoreImpl.class);
	private static final String TAB_REGEX = "\\t";
	/**
	 * The raw line is stored in every row under this key, and the result set is given the same key
	 * so it can return the original text.
	 */
	private static final String VCF_LINE_KEY = "vcf_line_key";
	private List<VCFTransformPlugin> plugins;
	private IndexedCollection<Map> indexedCollection = new ConcurrentIndexedCollection<>();
	/**
	 * Set only by init, so it is null until init has run.
	 */
	private Query<Map> query;
	private VariantTableHelper variantTableHelper;

	/**
	 * Constructor. Invokes the other constructor with
	 * <code>valuesCaseSensitive</code> set to <code>true</code>.
	 * 
	 * @param sqlQuery
	 *            the query
	 * @param plugins
	 *            a list
	 * @throws IllegalArgumentException
	 *             if the query is null or empty
	 */
	public CQEngineVariantStoreImpl(String sqlQuery, List<VCFTransformPlugin> plugins) throws IllegalArgumentException {
		this(sqlQuery, plugins, true);
	}

	/**
	 * Constructor
	 *
	 * @param sqlQuery
	 *            the query
	 * @param plugins
	 *            a list of {@link VCFTransformPlugin}s.
	 * @param valuesCaseSensitive
	 *            an optional parameter, that by default is set to
	 *            <code>true</code>. If set to <code>false</code>, string
	 *            values are matched case-insensitively.
	 * @throws IllegalArgumentException
	 *             if the query is null or empty
	 */
	public CQEngineVariantStoreImpl(String sqlQuery, List<VCFTransformPlugin> plugins, boolean valuesCaseSensitive)
			throws IllegalArgumentException {
		if (sqlQuery == null || sqlQuery.isEmpty()) {
			throw new IllegalArgumentException("Query was null or empty");
		}
		// A copy, because init may append a plugin and that must not change the caller's list.
		this.plugins = new ArrayList<VCFTransformPlugin>(plugins);
		variantTableHelper = new VariantTableHelper(sqlQuery, valuesCaseSensitive);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void init(VCFHeader header, boolean ignoreMissingAttributes) {
		// Each plugin is initialised before its fields are read; a field name supplied by two
		// plugins makes addTableColumn throw, which aborts init.
		for (VCFTransformPlugin plugin : plugins) {
			plugin.init(header);
			Map<String, AttributeType> fieldMetadata = plugin.getFields();
			loadFieldMetadata(variantTableHelper, fieldMetadata);
		}
		// Optionally account for any possible missing attributes.
		// If the variantTableHelper (now loaded with all of the necessary
		// plugin metadata)
		// is missing any attributes specified in the query,
		// add a plugin to this list that includes a mapping to all of the
		// missing attributes.
		if (ignoreMissingAttributes) {
			// These are the query's column names after wildcard expansion against the columns
			// registered so far; the missing ones are by definition not yet in the map, so
			// registering them below cannot clash.
			Set<String> missingAttributes = variantTableHelper.getMissingColumns();
			if (!missingAttributes.isEmpty()) {
				MissingVCFTransformPluginImpl missingPlugin = new MissingVCFTransformPluginImpl();
				missingPlugin.setFields(missingAttributes);
				plugins.add(missingPlugin);
				LOGGER.info(String.format("Added %s to list of transform plugins",
						MissingVCFTransformPluginImpl.class.getName()));
				Map<String, AttributeType> fieldMetadata = missingPlugin.getFields();
				loadFieldMetadata(variantTableHelper, fieldMetadata);
			}
		}

		// Must come after all field metadata is loaded, because wildcard expansion and query
		// building read the full column map, and a column registered later would not be resolvable
		// in the query.
		query = variantTableHelper.getQuery();
		// Only columns the query refers to are indexed; the index kind is chosen from each
		// attribute.
		addIndexes(variantTableHelper.getQueryColumnNames(), variantTableHelper.getTableColumnNameToAttributeMap());
	}

	@SuppressWarnings("unchecked")
	private void loadFieldMetadata(VariantTableHelper variantTableHelper, Map<String, AttributeType> fieldMetadata) {
		// Tell the variantTableHelper about all of the available fields
		// Iterate through the key value pair, add each of them into
		// variantTableHelper
		for (String attributeName : fieldMetadata.keySet()) {
			AttributeType attributeType = fieldMetadata.get(attributeName);
			variantTableHelper.addTableColumn(attributeName, attributeType);
		}
	}

	private void addIndexes(Collection<String> attributesToIndex,
			Map<String, Attribute<Map, ?>> nameToAttributeMap) {
		for (String attrName : attributesToIndex) {
			Attribute attr = nameToAttributeMap.get(attrName);
			Index<Map> index = CQEngineUtil.getOptimalIndex(attr);
			indexedCollection.addIndex(index);
			LOGGER.info(String.format("Added %s index to %s", index.getClass(), attrName));
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void loadVariants(Iterator<String> vcfDataLines) {
		while (vcfDataLines.hasNext()) {
			String vcfDataLine = vcfDataLines.next();
			IndexableObject entireRow = transform(vcfDataLine);
			// Put after the plugin values are merged, so it overwrites any plugin field that has
			// the same name.
			entireRow.put(VCF_LINE_KEY, vcfDataLine);
			indexedCollection.add(QueryFactory.mapEntity(entireRow));
		}
	}

	private IndexableObject transform(String vcfDataLine) {
		IndexableObject mergedObject = new IndexableObject();
		// The limit of -1 keeps trailing empty columns so positions stay fixed: "a\tb\t\t" gives 4
		// elements rather than 2.
		String[] vcfColumns = vcfDataLine.split(TAB_REGEX, -1);

		// Values are merged in plugin order, so a later plugin overwrites an earlier one's value
		// for the same key; the missing-columns plugin, appended last, fills only names that no
		// other plugin registered.
		for (VCFTransformPlugin plugin : plugins) {
			IndexableObject indexableObject = plugin.getObject(vcfColumns,
					variantTableHelper.getQueryColumnNames());
			IndexableObject caseCorrectedObject = variantTableHelper.caseCorrectObject(indexableObject);

			Set<String> attributeNames = caseCorrectedObject.keySet();
			for (String attributeName : attributeNames) {
				mergedObject.put(attributeName, caseCorrectedObject.get(attributeName));
			}
		}
		return mergedObject;
	}

	@Override
	public void clearVariants() {
		this.indexedCollection.clear();
	}

	@Override
	@SuppressWarnings("unchecked")
	public VariantResultSet filterVariants() {
		// MATERIALIZE deduplication makes each stored row appear at most once, even when several
		// parts of an OR query match it through different indexes.
		DeduplicationOption deduplication = QueryFactory
				.deduplicate(DeduplicationStrategy.MATERIALIZE);

		ResultSet<Map> results = indexedCollection.retrieve(query,
				QueryFactory.queryOptions(deduplication));
		return new CQEngineVariantResultSetImpl(results, VCF_LINE_KEY);
	}

	class VariantTableHelper {
		private Map<String, Attribute<Map, ?>> tableColumnNameToAttributeMap = new HashMap<String, Attribute<Map, ?>>();
		private boolean valuesCaseSensitive;
		private String sqlQuery;

		VariantTableHelper(String sqlQuery, boolean valuesCaseSensitive) {
			this.sqlQuery = sqlQuery;
			this.valuesCaseSensitive = valuesCaseSensitive;
		}

		/**
		 * Each column name may be registered only once; a second registration throws instead of
		 * replacing the first attribute.
		 */
		void addTableColumn(String originalColumnName, AttributeType type) {
			@SuppressWarnings("unchecked")
			Attribute attr = AttributeFactory.buildAttribute(originalColumnName, type);
			if (tableColumnNameToAttributeMap.containsKey(originalColumnName)) {
				String mesg = String.format("Found 2 columns with the same name: %s", originalColumnName);
				throw new RuntimeException(mesg);
			}
			tableColumnNameToAttributeMap.put(originalColumnName, attr);
		}

		Set<String> getMissingColumns() {
			Set<String> missingColumns = new HashSet<String>();
			for (String caseCorrectedQueryColumnName : getQueryColumnNames()) {
				if (!tableColumnNameToAttributeMap.containsKey(caseCorrectedQueryColumnName)) {
					LOGGER.warn(String.format("Missing column %s", caseCorrectedQueryColumnName));
					missingColumns.add(caseCorrectedQueryColumnName);
				}
			}
			return missingColumns;
		}

		Map<String, Attribute<Map, ?>> getTableColumnNameToAttributeMap() {
			return this.tableColumnNameToAttributeMap;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		Query getQuery() {
			// Recomputed on every call from the current column set, so the result depends on how
			// many columns have been registered when it is called.
			String sql = SqlPreProcessor.wildcardExpansion(sqlQuery, tableColumnNameToAttributeMap.keySet());
			return CQEngineUtil.buildQuery(sql, tableColumnNameToAttributeMap, valuesCaseSensitive);
		}

		Set<String> getQueryColumnNames() {
			String sql = SqlPreProcessor.wildcardExpansion(sqlQuery, tableColumnNameToAttributeMap.keySet());
			return CQEngineUtil.parseAttributeNames(sql);
		}

		@SuppressWarnings({ "unchecked" })
		IndexableObject caseCorrectObject(IndexableObject indexableObject) {
			// In case-sensitive mode the same object is returned untouched and no attribute lookup
			// happens.
			if (valuesCaseSensitive) {
				return indexableObject;
			}

			IndexableObject transformedObject = new IndexableObject();
			Set<String> objAttrNames = indexableObject.keySet();
			for (String objAttrName : objAttrNames) {
				// Each key the plugin returns must be a registered column, since the attribute's
				// type decides whether the value is converted.
				Attribute attr = tableColumnNameToAttributeMap.get(objAttrName);
				Object value = indexableObject.get(objAttrName);
				Object finalValue = value;
				if (attr.getAttributeType().equals(String.class)) {
					if (!valuesCaseSensitive) {
						if (value instanceof String) {
							finalValue = CQEngineUtil.getCaseInsensitiveValue((String) value);
						} else { // Assume a List<String>
							List<String> list = (List<String>) value;
							List<String> caseInsensitiveList = new ArrayList<String>();
							for (String s : list) {
								caseInsensitiveList.add(CQEngineUtil.getCaseInsensitiveValue(s));
							}
							finalValue = caseInsensitiveList;
						}
					}
				}
				// Values of non-String attributes are copied unchanged.
				transformedObject.put(objAttrName, finalValue);
			}
			return transformedObject;
		}

	}
}
