/*
 * Collects the attribute names a CQEngine SQL query refers to, while an ANTLR parse-tree walk
 * exits each comparison node and the ORDER BY clause. Each callback adds the attribute name's text
 * as written in the query. The set keeps one entry per name however often it appears.
 * CQEngineUtil.parseAttributeNames runs the walk and reads the result.
 */
package edu.fenmeno.genomicutils.vcf.filter.cqengine;

import com.googlecode.cqengine.query.parser.sql.grammar.SQLGrammarBaseListener;
import com.googlecode.cqengine.query.parser.sql.grammar.SQLGrammarParser;

import java.util.HashSet;
import java.util.Set;

public class AttributeSQLAntlrListener extends SQLGrammarBaseListener {

    /**
     * Filled only during a walk. The getter hands out this same mutable set, not a copy.
     */
    private Set<String> attributeNames = new HashSet<String>();

    public Set<String> getAttributeNames() {
        return attributeNames;
    }

    /**
     * Fires once per equality node after its children are visited. The other comparison callbacks
     * below work the same way for their operators.
     */
    public void exitEqualQuery(SQLGrammarParser.EqualQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitNotEqualQuery(SQLGrammarParser.NotEqualQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitLessThanOrEqualToQuery(SQLGrammarParser.LessThanOrEqualToQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitLessThanQuery(SQLGrammarParser.LessThanQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitGreaterThanOrEqualToQuery(SQLGrammarParser.GreaterThanOrEqualToQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitGreaterThanQuery(SQLGrammarParser.GreaterThanQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitBetweenQuery(SQLGrammarParser.BetweenQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitNotBetweenQuery(SQLGrammarParser.NotBetweenQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    /**
     * For IN conditions only the attribute name is recorded, not the listed values.
     */
    public void exitInQuery(SQLGrammarParser.InQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitNotInQuery(SQLGrammarParser.NotInQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitStartsWithQuery(SQLGrammarParser.StartsWithQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitEndsWithQuery(SQLGrammarParser.EndsWithQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitContainsQuery(SQLGrammarParser.ContainsQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitHasQuery(SQLGrammarParser.HasQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    public void exitNotHasQuery(SQLGrammarParser.NotHasQueryContext ctx) {
        attributeNames.add(ctx.attributeName().getText());
    }

    /**
     * An ORDER BY may name several attributes, so all are taken. For example, ORDER BY A ASC, B
     * DESC adds both A and B, and sorting fields count even when no condition uses them.
     */
    public void exitOrderByClause(SQLGrammarParser.OrderByClauseContext ctx) {
        for (SQLGrammarParser.AttributeOrderContext orderContext : ctx.attributeOrder()) {
            attributeNames.add(orderContext.attributeName().getText());
        }
    }

}
