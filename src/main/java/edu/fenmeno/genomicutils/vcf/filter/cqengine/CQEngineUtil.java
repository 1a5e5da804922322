/*
 * Helpers that link SQL filter text to CQEngine. parseAttributeNames lists the attributes a query
 * mentions through an ANTLR walk. buildQuery turns the text into a Query over row maps using a
 * name-to-attribute map. getAllSimpleQueries and getAttributeNamesInQuery read names back from a
 * built query. getAttributeName and getOriginalName add and remove the quotes that dotted names
 * need, and getOptimalIndex chooses an index per attribute.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine;

import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.index.Index;
import com.googlecode.cqengine.index.hash.HashIndex;
import com.googlecode.cqengine.index.navigable.NavigableIndex;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.logical.LogicalQuery;
import com.googlecode.cqengine.query.parser.common.InvalidQueryException;
import com.googlecode.cqengine.query.parser.common.ParseResult;
import com.googlecode.cqengine.query.parser.sql.SQLParser;
import com.googlecode.cqengine.query.parser.sql.grammar.SQLGrammarLexer;
import com.googlecode.cqengine.query.parser.sql.grammar.SQLGrammarParser;
import com.googlecode.cqengine.query.simple.SimpleQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

public class CQEngineUtil {
	
	/**
	 * Upper-cases with the JVM default locale, so "pass" becomes "PASS".
	 */
	public static String getCaseInsensitiveValue(String s) {
		return s.toUpperCase();
	}
    	
	// numeric attributes get a navigable index, all others a hash index
	static Index<Map> getOptimalIndex(Attribute attr) {
		if(attr.getAttributeType().equals(Integer.class)  || attr.getAttributeType().equals(Float.class)) {
			return NavigableIndex.onAttribute(attr);
		} else {
			return HashIndex.onAttribute(attr);
		}
	}
	
	/**
	 * Flattens depth-first, so and(A, or(B, C)) yields [A, B, C]. A query that is neither simple
	 * nor logical contributes nothing.
	 */
	static List<SimpleQuery> getAllSimpleQueries(Query q) {
		
		List<SimpleQuery> list = new ArrayList<>();
		
		if(q instanceof SimpleQuery) {
			list.add((SimpleQuery) q);
		} else if(q instanceof LogicalQuery) {
			LogicalQuery logicalQuery = ((LogicalQuery) q);			
			Collection<Query> children = logicalQuery.getChildQueries();
			for(Query child : children)
				list.addAll(getAllSimpleQueries(child));
		}
		
		return list;
		
	}
	
	/**
	 * Duplicates collapse, so A = 1 OR A = 2 gives the single name A.
	 */
	static Set<String> getAttributeNamesInQuery(Query<Map> query) { 

		Set<String> attrNamesInQuery = new HashSet<>();
		for(SimpleQuery sq : getAllSimpleQueries(query)) 
			attrNamesInQuery.add(sq.getAttributeName());
		
		return attrNamesInQuery;
		
	}
	
	// names containing dots are quoted
	public static String getAttributeName(String originalName) {
		// For example, INFO.DP becomes "INFO.DP", while DP is returned unchanged.
		if (originalName.contains(".")) {
			return "\"" + originalName + "\"";
		} else {
			return originalName;
		}
	}

	// strips surrounding quotes
	public static String getOriginalName(String attributeName) {
		// Inverse of getAttributeName, so "INFO.DP" becomes INFO.DP. A lone quote character passes
		// both checks and makes substring(1, 0) throw.
		if (attributeName.startsWith("\"") && attributeName.endsWith("\"")) {
			return attributeName.substring(1, attributeName.length() - 1);
		} else {
			return attributeName;
		}
	}

	public static Set<String> parseAttributeNames(String sql) throws InvalidQueryException {

		try {
			
			SQLGrammarLexer lexer =  new SQLGrammarLexer(new ANTLRInputStream(sql));
			// With the error listeners removed from lexer and parser, syntax errors are neither
			// printed nor thrown. ANTLR recovers, and the walk still returns whatever names it
			// reached.
			lexer.removeErrorListeners();
			CommonTokenStream tokens = new CommonTokenStream(lexer);
            
			SQLGrammarParser parser = new SQLGrammarParser(tokens);
			parser.removeErrorListeners();
            
			SQLGrammarParser.StartContext queryContext = parser.start();
			ParseTreeWalker walker = new ParseTreeWalker();
			
			AttributeSQLAntlrListener listener = new AttributeSQLAntlrListener();
			walker.walk(listener, queryContext);
			
			return listener.getAttributeNames();
			
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is turned into InvalidQueryException; other runtime
            // failures propagate unchanged.
            throw new InvalidQueryException("Failed to parse query", e);
        }
		
    }
	
	public static Query<Map> buildQuery(String sqlQuery, Map<String, Attribute<Map,?>> nameToAttributeMap, boolean valuesCaseSensitive) {

		SQLParser<Map> parser = SQLParser.forPojoWithAttributes(Map.class, nameToAttributeMap);
		// For case-insensitive matching, string literals in the query go through
		// CaseInsensitiveStringValueParser instead of the default string parser.
		if(!valuesCaseSensitive)
			parser.registerValueParser(String.class, new CaseInsensitiveStringValueParser());
		
		ParseResult<Map> parseResult;
        try {
        	parseResult = parser.parse(sqlQuery);
        } catch (InvalidQueryException iqe) {
            Throwable cause = iqe.getCause();
            // A failure for an unregistered attribute is rethrown with only the cause's message,
            // so callers see that text directly instead of the generic parse wrapper.
            if (cause != null && cause.getMessage().startsWith("No such attribute has been registered with the parser")) {
                throw new InvalidQueryException(cause.getMessage());
            } else {
                throw iqe;
            }
        }
        return parseResult.getQuery();
	}
	
}
