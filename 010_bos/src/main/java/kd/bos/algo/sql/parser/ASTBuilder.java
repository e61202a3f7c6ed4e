/*
 * Turns an ANTLR parse tree from GParser into the query tree of kd.bos.algo.sql.tree: queries,
 * select specifications, relations and joins, and expressions. Each visit method builds one node
 * from its context and reaches child contexts through visit, expression or accept. The class's own
 * visitChildren returns only the first child's result, so grammar rules that just wrap one
 * alternative pass that child's node straight up. Node locations are offsets into the source text
 * given to the constructor. A single counter numbers '?' parameters in the order they are visited,
 * so it keeps counting if one instance visits more than one tree.
 */
package kd.bos.algo.sql.parser;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.g.GBaseVisitor;
import kd.bos.algo.sql.g.GParser;
import kd.bos.algo.sql.tree.Add;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.AliasedRelation;
import kd.bos.algo.sql.tree.AllColumns;
import kd.bos.algo.sql.tree.And;
import kd.bos.algo.sql.tree.CaseWhenClause;
import kd.bos.algo.sql.tree.CaseWhenSearch;
import kd.bos.algo.sql.tree.CaseWhenSimple;
import kd.bos.algo.sql.tree.Cast;
import kd.bos.algo.sql.tree.Divide;
import kd.bos.algo.sql.tree.Equal;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.algo.sql.tree.GT;
import kd.bos.algo.sql.tree.GTE;
import kd.bos.algo.sql.tree.GroupBy;
import kd.bos.algo.sql.tree.GroupingElement;
import kd.bos.algo.sql.tree.In;
import kd.bos.algo.sql.tree.IsNotNull;
import kd.bos.algo.sql.tree.IsNull;
import kd.bos.algo.sql.tree.Join;
import kd.bos.algo.sql.tree.JoinCriteria;
import kd.bos.algo.sql.tree.JoinOn;
import kd.bos.algo.sql.tree.LT;
import kd.bos.algo.sql.tree.LTE;
import kd.bos.algo.sql.tree.Like;
import kd.bos.algo.sql.tree.Limit;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.Multiply;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.Not;
import kd.bos.algo.sql.tree.NotEqual;
import kd.bos.algo.sql.tree.Or;
import kd.bos.algo.sql.tree.OrderBy;
import kd.bos.algo.sql.tree.Parameter;
import kd.bos.algo.sql.tree.QualifiedName;
import kd.bos.algo.sql.tree.Query;
import kd.bos.algo.sql.tree.QueryBody;
import kd.bos.algo.sql.tree.QuerySpecification;
import kd.bos.algo.sql.tree.Relation;
import kd.bos.algo.sql.tree.Remainder;
import kd.bos.algo.sql.tree.Select;
import kd.bos.algo.sql.tree.SelectItem;
import kd.bos.algo.sql.tree.SimpleGroupBy;
import kd.bos.algo.sql.tree.SingleColumn;
import kd.bos.algo.sql.tree.SortDirect;
import kd.bos.algo.sql.tree.SortItem;
import kd.bos.algo.sql.tree.SortOrder;
import kd.bos.algo.sql.tree.StringAdd;
import kd.bos.algo.sql.tree.Substract;
import kd.bos.algo.sql.tree.Table;
import kd.bos.algo.sql.tree.UnaryMinus;
import kd.bos.algo.sql.tree.Union;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedExtractValue;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.algo.sql.tree.UnresolvedStar;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;
import org.antlr.v4.runtime.tree.TerminalNode;

public class ASTBuilder extends GBaseVisitor<Object> {

    /**
     * Full source text that rule-context locations index into; each location's offset and length
     * come from the token indexes of the rule's first and last tokens.
     */
    private String originText;

    /**
     * Next index handed to a '?' Parameter; it starts at 0, is only incremented and is never
     * reset.
     */
    private int parameterPosition;

    public ASTBuilder(String originText) {
        this.originText = originText;
    }

    /**
     * Terminal locations carry only the token text, with no offset into originText; this form is
     * used for the SELECT and UNION keywords.
     */
    private Optional<NodeLocation> getLocation(TerminalNode terminalNode) {
        Objects.requireNonNull(terminalNode, "terminalNode is null");
        String text = terminalNode.getText();
        NodeLocation location = new NodeLocation(text);
        return Optional.of(location);
    }

    private Optional<NodeLocation> getLocation(ParserRuleContext parserRuleContext) {
        Objects.requireNonNull(parserRuleContext, "parserRuleContext is null");
        // Offset is the first token's start index, and the length runs through the last token's
        // stop index inclusive, hence the +1. For a rule covering characters 7 to 11, such as "a +
        // b", the location is offset 7 with length 5.
        NodeLocation location = new NodeLocation(originText, parserRuleContext.getStart()
                .getStartIndex(), parserRuleContext.getStop()
                        .getStopIndex() + 1 - parserRuleContext.getStart()
                                .getStartIndex());
        return Optional.of(location);
    }

    @Override
    public Expr visitNamedExpression(GParser.NamedExpressionContext ctx) {
        // An identifier alias is checked before a qualified-name alias. With neither, the bare
        // expression is returned, and visitSelect then turns it into an unnamed column.
        Expr e =  (Expr) visitExpression(ctx.expression());
        if(ctx.identifier()!=null) {
            return new Alias(getLocation(ctx), e, ctx.identifier().getText());
        }
        if(ctx.qualifiedName()!=null) {
            return new Alias(getLocation(ctx), e, ctx.qualifiedName().getText());
        }
        return e;
    }

    @Override
    public Object visitQuery(GParser.QueryContext ctx) {
        // Only queryNoWith is visited and wrapped in a Query.
        QueryBody body = (QueryBody)visit(ctx.queryNoWith());
        return new Query(getLocation(ctx), body);
    }

    private static Optional<String> getTextIfPresent(Token token) {
        // A null token gives an empty Optional instead of a NullPointerException.
        return Optional.ofNullable(token)
            .map(Token::getText);
    }

    private <T> Optional<T> visitIfPresent(ParserRuleContext ctx, Class<T> clazz) {
        // A null context gives an empty Optional without visiting, and a null visit result also
        // ends up empty. A result of the wrong type makes clazz.cast throw ClassCastException.
        return Optional.ofNullable(ctx)
            .map(this::visit)
            .map(clazz::cast);
    }

    private <T> List<T> visit(List<? extends ParserRuleContext> contexts, Class<T> clazz) {
        // Visits and casts each context in list order, producing a new list of the same size; an
        // empty input gives an empty list.
        return contexts.stream()
            .map(this::visit)
            .map(clazz::cast)
            .collect(Collectors.toList());
    }

    @Override
    public Object visitSingleInsertQuery(GParser.SingleInsertQueryContext ctx) {
        // The query term is built first, with empty ORDER BY and LIMIT; those parts are read here
        // from queryOrganization and attached afterwards.
        QueryBody queryBody = (QueryBody) visit(ctx.queryTerm());
        Optional<OrderBy> orderBy = Optional.empty();
        if(!ctx.queryOrganization().order.isEmpty()) {
            // Sort items go through visitSortItem2, giving SortItem values with an Ordering rather
            // than the SortOrder expressions that visitSortItem builds.
            List<SortItem> sortList = ctx.queryOrganization().order.stream().map(this::visitSortItem2).collect(Collectors.toList());
            orderBy = Optional.of(new OrderBy(getLocation(ctx.queryOrganization()), sortList));
        }
        Optional<Limit> limit = Optional.empty();
        if(ctx.queryOrganization().limit!=null) {
            // One integer token gives Limit(first) and two give Limit(first, second), in token
            // order. A value beyond the int range makes Integer.parseInt throw
            // NumberFormatException. If the limit token is set but no integer tokens exist, no
            // Limit is created.
            List<TerminalNode> integerValues = ctx.queryOrganization().INTEGER_VALUE();
            if(integerValues!=null && integerValues.size() > 0) {
                int firstValue = Integer.parseInt(integerValues.get(0).getText());
                if(integerValues.size() > 1) {
                    int secondValue = Integer.parseInt(integerValues.get(1).getText());
                    limit = Optional.of(new Limit(firstValue, secondValue));
                } else {
                    limit = Optional.of(new Limit(firstValue));
                }
            }
        }

        // Only a QuerySpecification is rebuilt with the order and limit read above. Any other
        // body, such as a Union, is returned exactly as visited.
        if(queryBody instanceof QuerySpecification) {
            QuerySpecification spec = (QuerySpecification)queryBody;
            return new QuerySpecification(spec.getLocation(), spec.getSelect(), spec.getFrom(), spec.getWhere(), spec.getGroupBy(), spec.getHaving(), orderBy, limit);
        }
        return queryBody;
    }

    @Override
    public Object visitQueryOrganization(GParser.QueryOrganizationContext ctx) {
        // Returns null because visitSingleInsertQuery reads the ORDER BY and LIMIT parts straight
        // from this context rather than through this visit.
        return null;
    }

    @Override
    public Object visitQueryTermDefault(GParser.QueryTermDefaultContext ctx) {
        return super.visitQueryTermDefault(ctx);
    }

    @Override
    public Object visitSetOperation(GParser.SetOperationContext ctx) {
        // Each side must visit to a QueryBody, otherwise the cast throws ClassCastException.
        Relation left = (QueryBody) visit(ctx.left);
        Relation right = (QueryBody) visit(ctx.right);
        boolean distinct;
        // DISTINCT is set only when a quantifier is present and that quantifier is DISTINCT. An
        // ALL quantifier or no quantifier gives false.
        distinct = ((ctx.setQuantifier() != null) && ctx.setQuantifier().DISTINCT() != null);
        // UNION is the only set operator that builds a node; any other operator token is rejected
        // with IllegalArgumentException.
        switch (ctx.operator.getType()) {

            case GParser.UNION:
                return new Union(getLocation(ctx.UNION()), ImmutableList.of(left, right), distinct);
            default:
                throw new IllegalArgumentException("Unsupported set operation: " + ctx.operator.getText());
        }
    }

    @Override
    public Object visitQueryPrimaryDefault(GParser.QueryPrimaryDefaultContext ctx) {
        return super.visitQueryPrimaryDefault(ctx);
    }

    @Override
    public Object visitSortItem(GParser.SortItemContext ctx) {
        // The direction is DESC only when a DESC token is present. Otherwise, with an explicit ASC
        // or with no keyword, it is ASC. The returned SortOrder is what visitSortSet receives
        // through expression().
        SortDirect direct = ctx.DESC() != null ? SortDirect.DESC : SortDirect.ASC;
        return new SortOrder(getLocation(ctx), expression(ctx.expression()), direct);
    }

    private SortItem visitSortItem2(GParser.SortItemContext ctx)
    {
        // Reads the same context as visitSortItem but yields a SortItem for OrderBy. A missing
        // ordering token defaults to ASCENDING.
        return new SortItem(
                getLocation(ctx),
                (Expr) visit(ctx.expression()),
                Optional.ofNullable(ctx.ordering)
                        .map(ASTBuilder::getOrderingType)
                        .orElse(SortItem.Ordering.ASCENDING));
    }

    private static SortItem.Ordering getOrderingType(Token token)
    {
        // Called only with a non-null ordering token; any token type other than ASC or DESC throws
        // IllegalArgumentException.
        switch (token.getType()) {
            case GParser.ASC:
                return SortItem.Ordering.ASCENDING;
            case GParser.DESC:
                return SortItem.Ordering.DESCENDING;
            default:
                throw new IllegalArgumentException("Unsupported ordering: " + token.getText());
        }
    }

    private static boolean isDistinct(GParser.SetQuantifierContext setQuantifier) {
        return setQuantifier != null && setQuantifier.DISTINCT() != null;
    }

    @Override
    public Object visitQuerySpecification(GParser.QuerySpecificationContext ctx) {
        Optional<Relation> from = Optional.empty();
        // Select items are built through visitSelect rather than visitNamedExpressionSeq, so star
        // and alias forms become AllColumns and SingleColumn items.
        List<SelectItem> selectItems = visitSelect(ctx.namedExpressionSeq());

        if (ctx.fromClause() != null) {
            // FROM relations are folded left into implicit joins: relations a, b, c become
            // Join(Join(a, b), c). Each join gets the whole specification's location and no
            // criteria, and a single relation is used as is.
            List<Relation> relations = (List<Relation>) visitFromClause(ctx.fromClause());
            if(!relations.isEmpty()) {
                Iterator<Relation> iterator = relations.iterator();
                Relation relation = iterator.next();
                while(iterator.hasNext()) {
                    relation = new Join(getLocation(ctx), Join.Type.IMPLICIT, relation, iterator.next(), Optional.empty());
                }
                from = Optional.of(relation);
            }
        }
        // ORDER BY and LIMIT stay empty here because visitSingleInsertQuery supplies them. WHERE,
        // GROUP BY and HAVING are visited only when present.
        return new QuerySpecification(
                getLocation(ctx),
                new Select(
                        getLocation(ctx.SELECT()),
                        isDistinct(ctx.setQuantifier()),
                        selectItems),
                from,
                visitIfPresent(ctx.where, Expr.class),
                visitIfPresent(ctx.aggregation(), GroupBy.class),
                visitIfPresent(ctx.having, Expr.class),
                Optional.empty(),
                Optional.empty());
    }

    @Override
    public Object visitFromClause(GParser.FromClauseContext ctx) {
        // Visits every relation in order; each result must be a Relation or the cast throws
        // ClassCastException.
        return ctx.relation().stream().map(this::visit).map(Relation.class::cast).collect(Collectors.toList());
    }

    @Override
    public Object visitAggregation(GParser.AggregationContext ctx) {
        // All grouping expressions, kept in source order, go into one SimpleGroupBy, which is the
        // GroupBy's only grouping element.
        SimpleGroupBy groupingElements = new SimpleGroupBy(getLocation(ctx), ctx.groupingExpressions.stream().map(this::expression).collect(Collectors.toList()));
        return new GroupBy(getLocation(ctx), false, Lists.newArrayList(new GroupingElement[]{groupingElements}));
    }

    @Override
    public Object visitSetQuantifier(GParser.SetQuantifierContext ctx) {
        return super.visitSetQuantifier(ctx);
    }

    @Override
    public Object visitJoinRelation(GParser.JoinRelationContext ctx) {
        Relation left = (Relation) visit(ctx.left);
        // A CROSS join takes no criteria and skips the join-type checks.
        if (ctx.CROSS() != null) {
            Relation right = (Relation) visit(ctx.right);
            return new Join(getLocation(ctx), Join.Type.CROSS, left, right, Optional.empty());
        }

        Relation right;

        right = (Relation) visit(ctx.right);
        JoinCriteria criteria = null;
        Join.Type joinType;
        // Only ON criteria are supported. Without ON, the method throws IllegalArgumentException
        // after both sides have already been visited.
        if (ctx.joinCriteria().ON() != null) {
            criteria = new JoinOn((Expr) visit(ctx.joinCriteria().booleanExpression()));
            // LEFT, RIGHT and FULL are tested in that order; if no keyword matches, the join is
            // INNER.
            if (ctx.joinType().LEFT() != null) {
                joinType= Join.Type.LEFT;
            }
            else if (ctx.joinType().RIGHT() != null) {
                joinType = Join.Type.RIGHT;
            }
            else if (ctx.joinType().FULL() != null) {
                joinType = Join.Type.FULL;
            }
            else {
                joinType = Join.Type.INNER;
            }
            return new Join(getLocation(ctx), joinType, left, right, Optional.of(criteria));
        } else {
            throw new IllegalArgumentException("Unsupported join criteria");
        }
    }

    @Override
    public Object visitRelationDefault(GParser.RelationDefaultContext ctx) {
        return super.visitRelationDefault(ctx);
    }

    @Override
    public Object visitJoinType(GParser.JoinTypeContext ctx) {
        return super.visitJoinType(ctx);
    }

    @Override
    public Object visitJoinCriteria(GParser.JoinCriteriaContext ctx) {
        return super.visitJoinCriteria(ctx);
    }

    @Override
    public Object visitTableName(GParser.TableNameContext ctx) {
        // The table name visits to a QualifiedName through visitTableIdentifier.
        Relation child = new Table(getLocation(ctx), (QualifiedName)visit(ctx.tableIdentifier()));
        if(ctx.strictIdentifier() == null) {
            return child;
        } else {
            // An alias wraps the table in an AliasedRelation with an empty column-alias list.
            return new AliasedRelation(getLocation(ctx), child, ctx.strictIdentifier().getText(), Collections.emptyList());
        }
    }

    @Override
    public Object visitTableIdentifier(GParser.TableIdentifierContext ctx) {
        // db.table becomes a two-part name, and a bare table becomes a one-part name.
        if(ctx.db != null) {
            return QualifiedName.of(ctx.db.getText(), ctx.table.getText());
        } else {
            return QualifiedName.of(ctx.table.getText());
        }
    }

    @Override
    public Object visitNamedExpressionSeq(GParser.NamedExpressionSeqContext ctx) {
        // Lists.transform returns a lazy view, and toArray below evaluates each element once. Each
        // named expression is visited, so aliased ones arrive as Alias nodes.
        List<Expr> result = Lists.transform(
            ctx.namedExpression(), new Function<GParser.NamedExpressionContext, Expr>() {

                @Override
                public Expr apply(GParser.NamedExpressionContext e) {
                    return expression(e);
                }

        });
        return new ExprList(getLocation(ctx), result.toArray(new Expr[result.size()]));
    }

    /**
     * Maps each named expression to a select item. An unaliased star becomes AllColumns, carrying
     * its prefix as a one-part qualified name when it has one. An Alias becomes a SingleColumn
     * with its child and name, and anything else becomes an unnamed SingleColumn. An aliased star
     * takes the Alias branch, because visitNamedExpression wraps it first.
     */
    private List<SelectItem> visitSelect(GParser.NamedExpressionSeqContext ctx) {
        boolean distinct = false;
        List<SelectItem> list = ctx.namedExpression().stream()
            .map(this :: visitNamedExpression)
            .map(expr -> {
                if (expr instanceof UnresolvedStar) {
                    String prefix = ((UnresolvedStar) expr).getPrefix();
                    if(prefix != null) {
                        QualifiedName q = QualifiedName.of(prefix);
                        return new AllColumns(((UnresolvedStar) expr).getLocation(), q);
                    } else {
                        return new AllColumns(expr.getLocation().get());
                    }
                } else if(expr instanceof Alias) {
                    return new SingleColumn(expr.getLocation(), ((Alias) expr).getChild(), Optional.of(((Alias) expr).getAlias()));
                } else {
                    return new SingleColumn(expr.getLocation(), expr, Optional.empty());
                }
            })
            .collect(Collectors.toList());
        return list;
    }

    @Override
    public Object visitExpression(GParser.ExpressionContext ctx) {
        // Passes to visitChildren, which in this class returns only the first child's node. The
        // other overrides here that just call super behave the same way.
        return super.visitExpression(ctx);
    }

    @Override
    public Object visitLogicalBinary(GParser.LogicalBinaryContext ctx) {
        int operatorType = ctx.operator.getType();
        Expr left = expression(ctx.left);
        Expr right = expression(ctx.right);
        // Only OR and AND build nodes; any other operator token makes this visit return null.
        switch(operatorType) {
            case GParser.OR:
                return Or.create(getLocation(ctx), left, right);
            case GParser.AND:
                return And.create(getLocation(ctx), left, right);
            default:
                return null;
        }
    }

    @Override
    public Object visitBooleanDefault(GParser.BooleanDefaultContext ctx) {
        return super.visitBooleanDefault(ctx);
    }

    @Override
    public Object visitLogicalNot(GParser.LogicalNotContext ctx) {
        Expr e = expression(ctx.booleanExpression());
        return new Not(getLocation(ctx), e);
    }

    @Override
    public Object visitPredicated(GParser.PredicatedContext ctx) {
        Expr expr = expression(ctx.valueExpression());
        // Without a predicate, the value expression is returned unwrapped.
        if(ctx.predicate() != null) {
            return withPredicate(getLocation(ctx), expr, ctx.predicate());
        } else {
            return expr;
        }
    }

    private Object withPredicate(Optional<NodeLocation> location, Expr expr, GParser.PredicateContext ctx) {
        // NULL tests are decided first, so IS NULL and IS NOT NULL never read the predicate kind.
        boolean not = ctx.NOT()!=null;
        boolean isNull = ctx.NULL()!=null;
        if(isNull) {
            return not ? new IsNotNull(location, expr) : new IsNull(location, expr);
        }
        Expr result;
        // IN takes every listed expression in order, and LIKE takes the pattern expression. Any
        // other kind throws AlgoException.
        switch(ctx.kind.getType()) {
            case GParser.IN:
                result = new In(location, expr, expressions(ctx.expression().toArray(new ParserRuleContext[ctx.expression().size()])));
                break;
            case GParser.LIKE:
                result = new Like(location, expr, expression(ctx.pattern));
                break;
            default:
                throw new AlgoException("Not support type: " + ctx.getText());
        }
        // A NOT is applied by wrapping the result, so x NOT IN (1, 2) becomes Not(In(x, [1, 2])).
        return not ? new Not(location, result) : result;
    }

    @Override
    public Object visitValueExpressionDefault(GParser.ValueExpressionDefaultContext ctx) {
        return super.visitValueExpressionDefault(ctx);
    }

    @Override
    public Object visitArithmeticBinary(GParser.ArithmeticBinaryContext ctx) {
        Expr leftExpr = expression(ctx.left);
        Expr rightExpr = expression(ctx.right);
        // Each operator token maps to one node class, and operand order is kept, so a - b becomes
        // Substract(a, b). Unknown operators throw AlgoException.
        switch(ctx.operator.getType()) {
            case GParser.PLUS:
                return new Add(getLocation(ctx), leftExpr, rightExpr);
            case GParser.MINUS:
                return new Substract(getLocation(ctx), leftExpr, rightExpr);
            case GParser.ASTERISK:
                return new Multiply(getLocation(ctx), leftExpr, rightExpr);
            case GParser.SLASH:
                return new Divide(getLocation(ctx), leftExpr, rightExpr);
            case GParser.PERCENT:
                return new Remainder(getLocation(ctx), leftExpr, rightExpr);
            default:
                throw new AlgoException("Not support type: " + ctx.getText());
        }
    }

    @Override
    public Object visitStringAdd(GParser.StringAddContext ctx) {
        Expr leftExpr = expression(ctx.left);
        Expr rightExpr = expression(ctx.right);
        // String concatenation is its own rule, separate from arithmetic +, and the node is given
        // "||" as its operator text.
        return new StringAdd(getLocation(ctx), leftExpr, rightExpr, "||");
    }

    /**
     * accept dispatches to the visit method for the context's concrete type. A result that is not
     * an Expr throws ClassCastException, while a null result passes through as null.
     */
    private Expr expression(ParserRuleContext ctx) {
        return (Expr)ctx.accept(this);
    }

    /**
     * Works like expression for each element, keeping order and length; an empty array gives an
     * empty result.
     */
    private Expr[] expressions(ParserRuleContext[] expressions) {
        Expr[] result = new Expr[expressions.length];
        for(int i = 0; i < result.length; i++) {
            result[i] = (Expr)expressions[i].accept(this);
        }
        return result;
    }



    @Override
    public Object visitArithmeticUnary(GParser.ArithmeticUnaryContext ctx) {
        Expr value = (Expr)ctx.valueExpression().accept(this);
        switch(ctx.operator.getType()) {
            case GParser.PLUS:
                // Unary plus adds no node; the operand is returned as is.
                return value;
            case GParser.MINUS:
                return new UnaryMinus(getLocation(ctx), value);
            default:
                throw new AlgoException("Not support type: " + ctx.getText());
        }
    }

    @Override
    public Object visitComparison(GParser.ComparisonContext ctx) {
        Expr left = expression(ctx.left);
        Expr right = expression(ctx.right);


        // The operator is read as the first child of the comparisonOperator rule, which must be a
        // terminal token.
        TerminalNode operator = (TerminalNode) ctx.comparisonOperator().getChild(0);
        switch(operator.getSymbol().getType()){
            case GParser.EQ:
                return new Equal(this.getLocation(ctx), left, right);
            // NEQ and NEQJ both build NotEqual.
            case GParser.NEQ:
                return (new NotEqual(this.getLocation(ctx), left, right));
            case GParser.NEQJ:
                return new NotEqual(this.getLocation(ctx), left, right);
            case GParser.LT:
                return new LT(this.getLocation(ctx), left, right);
            case GParser.LTE:
                return new LTE(this.getLocation(ctx), left, right);
            case GParser.GT:
                return new GT(this.getLocation(ctx), left, right);
            case GParser.GTE:
                return new GTE(this.getLocation(ctx), left, right);
            default:
                throw new AlgoException("Not support operator: " + operator.getText());
        }
    }

    @Override
    public Object visitSearchedCase(GParser.SearchedCaseContext ctx) {
        // Builds one clause per WHEN, in source order. Each clause gets the location of the whole
        // CASE and is tagged AnyType.BooleanType, whereas visitSimpleCase uses AnyType.instance.
        CaseWhenClause[] clauses = new CaseWhenClause[ctx.whenClause().size()];
        for(int i = 0; i < clauses.length; i++) {
            GParser.WhenClauseContext w = ctx.whenClause(i);
            Expr conditionExpr = expression(w.condition);
            Expr resultExpr = expression(w.result);
            clauses[i] = new CaseWhenClause(this.getLocation(ctx), conditionExpr, resultExpr, AnyType.BooleanType);
        }
        // Without ELSE, the constructor that takes no else expression is used.
        if(ctx.elseExpression != null) {
            Expr elseExpr = expression(ctx.elseExpression);
            return new CaseWhenSearch(getLocation(ctx), clauses, elseExpr);
        } else {
            return new CaseWhenSearch(getLocation(ctx), clauses);
        }
    }

    @Override
    public Object visitFunctionCall(GParser.FunctionCallContext ctx) {
        // The function name is the raw qualified-name text, so a.b stays "a.b".
        String name = ctx.qualifiedName().getText();
        boolean distinct = false;
        if(ctx.setQuantifier() != null && ctx.setQuantifier().DISTINCT() != null) {
            distinct = true;
        }
        Expr[] exprs = new Expr[ctx.expression().size()];
        for(int i = 0; i < exprs.length; i++) {
            // Each argument goes through visitExpression, which yields the node of the expression
            // context's first child.
            exprs[i] = (Expr)visitExpression(ctx.expression(i));
        }
        return new UnresolvedFuncall(getLocation(ctx), name, distinct, exprs);
    }

    @Override
    public Object visitColumnReference(GParser.ColumnReferenceContext ctx) {
        // The name is the context's full text, as ctx.getText() joins its tokens without
        // whitespace.
        return new UnresolvedAttribute(getLocation(ctx), ctx.getText());
    }

    @Override
    public Object visitCast(GParser.CastContext ctx) {
        // The data type is built first by visiting the type rule, which for a primitive type is
        // visitPrimitiveDataType; the operand is visited after it.
        DataType dataType = (DataType)visit(ctx.dataType());
        Expr expr = (Expr)visit(ctx.expression());
        return new Cast(getLocation(ctx), expr, dataType);
    }

    @Override
    public Object visitConstantDefault(GParser.ConstantDefaultContext ctx) {
        return super.visitConstantDefault(ctx);
    }

    @Override
    public Object visitStar(GParser.StarContext ctx) {
        GParser.QualifiedNameContext q = ctx.qualifiedName();
        // A star with no qualifier gets a null prefix, which visitSelect turns into an unqualified
        // AllColumns.
        return new UnresolvedStar(getLocation(ctx), q == null ? null : q.getText());
    }

    @Override
    public Object visitDereference(GParser.DereferenceContext ctx) {
        String attr = ctx.fieldName.getText();
        Expr base = expression(ctx.base);
        // A field access on a plain attribute is handled by that attribute's derive with the field
        // name. Any other base becomes an UnresolvedExtractValue with the field name as a string
        // Literal.
        if (base instanceof UnresolvedAttribute) {
            return ((UnresolvedAttribute)base).derive(getLocation(ctx), attr);
        }
        return new UnresolvedExtractValue(getLocation(ctx), base, new Literal(getLocation(ctx), attr));
    }

    @Override
    public Object visitParenthesizedExpression(GParser.ParenthesizedExpressionContext ctx) {
        // Parentheses add no node; the tree shape already fixes the grouping.
        return expression(ctx.expression());
    }

    @Override
    public Object visitSimpleCase(GParser.SimpleCaseContext ctx) {
        Expr valueExpr = expression(ctx.valueExpression());
        CaseWhenClause[] clauses = new CaseWhenClause[ctx.whenClause().size()];
        for(int i = 0; i < clauses.length; i++) {
            GParser.WhenClauseContext w = ctx.whenClause(i);
            Expr conditionExpr = expression(w.condition);
            Expr resultExpr = expression(w.result);
            // In a simple CASE each WHEN is a value compared against valueExpr rather than a
            // condition, and each clause is tagged AnyType.instance.
            clauses[i] = new CaseWhenClause(this.getLocation(ctx), conditionExpr, resultExpr, AnyType.instance);
        }
        if(ctx.elseExpression != null) {
            Expr elseExpr = expression(ctx.elseExpression);
            return new CaseWhenSimple(getLocation(ctx), valueExpr, clauses, elseExpr);
        } else {
            return new CaseWhenSimple(getLocation(ctx), valueExpr, clauses);
        }
    }

    @Override
    public Object visitNullLiteral(GParser.NullLiteralContext ctx) {
        // The null value is paired with DataType.NullType explicitly.
        return new Literal(getLocation(ctx), null, DataType.NullType);
    }

    @Override
    public Object visitTypeConstructor(GParser.TypeConstructorContext ctx) {
        return super.visitTypeConstructor(ctx);
    }

    @Override
    public Object visitNumericLiteral(GParser.NumericLiteralContext ctx) {
        return super.visitNumericLiteral(ctx);
    }

    @Override
    public Object visitBooleanLiteral(GParser.BooleanLiteralContext ctx) {
        String text = ctx.getText();
        // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
        // false.
        Boolean b = Boolean.valueOf(text);
        return new Literal(getLocation(ctx), b);
    }

    @Override
    public Object visitStringLiteral(GParser.StringLiteralContext ctx) {
        String text = ctx.getText();
        // Drops the first and last character, the enclosing quotes, so 'abc' gives abc. Escape
        // sequences inside the literal are not processed.
        return new Literal(getLocation(ctx), text.substring(1, text.length() - 1));
    }

    @Override
    public Object visitComparisonOperator(GParser.ComparisonOperatorContext ctx) {
        return super.visitComparisonOperator(ctx);
    }

    @Override
    public Object visitBooleanValue(GParser.BooleanValueContext ctx) {
        return super.visitBooleanValue(ctx);
    }

    @Override
    public Object visitPrimitiveDataType(GParser.PrimitiveDataTypeContext ctx) {
        String text = ctx.identifier().getText();
        int precision = -1;
        int scale = -1;
        List<TerminalNode> integerValues = ctx.INTEGER_VALUE();
        // Up to two integer arguments are read, the first as precision and the second as scale,
        // with -1 marking one as absent. They are used only for decimal types and ignored for all
        // others.
        if(integerValues != null && integerValues.size() > 0) {
            precision = Integer.parseInt(integerValues.get(0).getText());
            if(integerValues.size() > 1) {
                scale = Integer.parseInt(integerValues.get(1).getText());
            }
        }
        // Type names match case-insensitively, so INTEGER and integer give the same type.
        if("boolean".equalsIgnoreCase(text)) {
            return DataType.BooleanType;
        } else if("integer".equalsIgnoreCase(text)) {
            return DataType.IntegerType;
        } else if("long".equalsIgnoreCase(text)) {
            return DataType.LongType;
        } else if("double".equalsIgnoreCase(text)) {
            return DataType.DoubleType;
        } else if("string".equalsIgnoreCase(text)) {
            return DataType.StringType;
        } else if("date".equalsIgnoreCase(text)) {
            return DataType.DateType;
        } else if("timestamp".equalsIgnoreCase(text)) {
            return DataType.TimestampType;
        } else if("decimal".equalsIgnoreCase(text) || "bigdecimal".equalsIgnoreCase(text)) {
            // DECIMAL(18, 4) gives createBigDecimalType(18, 4), DECIMAL(18) gives
            // createBigDecimalType(18), and a bare DECIMAL gives the shared BigDecimalType.
            // BIGDECIMAL is accepted as the same type name.
            if(integerValues != null && !integerValues.isEmpty()) {
                if(scale > -1) {
                    return DataType.createBigDecimalType(precision, scale);
                } else {
                    return DataType.createBigDecimalType(precision);
                }
            } else {
                return DataType.BigDecimalType;
            }
        } else {
            // Any other type name throws AlgoException.
            throw new AlgoException("Unsupported datatype: " + text);
        }
    }

    @Override
    public Object visitWhenClause(GParser.WhenClauseContext ctx) {
        return super.visitWhenClause(ctx);
    }

    @Override
    public Object visitQualifiedName(GParser.QualifiedNameContext ctx) {
        return super.visitQualifiedName(ctx);
    }

    @Override
    public Object visitIdentifier(GParser.IdentifierContext ctx) {
        return super.visitIdentifier(ctx);
    }

    @Override
    public Object visitUnquotedIdentifier(GParser.UnquotedIdentifierContext ctx) {
        return super.visitUnquotedIdentifier(ctx);
    }

    @Override
    public Object visitQuotedIdentifierAlternative(GParser.QuotedIdentifierAlternativeContext ctx) {
        return super.visitQuotedIdentifierAlternative(ctx);
    }

    @Override
    public Object visitQuotedIdentifier(GParser.QuotedIdentifierContext ctx) {
        return super.visitQuotedIdentifier(ctx);
    }

    @Override
    public Object visitDecimalLiteral(GParser.DecimalLiteralContext ctx) {
        String text = ctx.getText();
        // BigDecimal keeps the literal's exact digits and scale, so 1.50 keeps scale 2.
        BigDecimal bd = new BigDecimal(text);
        return new Literal(getLocation(ctx), bd, DataType.BigDecimalType);
    }

    @Override
    public Object visitIntegerLiteral(GParser.IntegerLiteralContext ctx) {
        String text = ctx.getText();
        // The text is parsed as a long and narrowed to Integer when it fits the int range, so
        // 2147483647 becomes an Integer while 2147483648 stays a Long. Text beyond the long range
        // makes Long.valueOf throw NumberFormatException.
        Long value = Long.valueOf(text);
        if(value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE) {
            return new Literal(getLocation(ctx), Integer.valueOf(value.intValue()));
        } else {
            return new Literal(getLocation(ctx), value);
        }

    }

    @Override
    public Object visitBigIntLiteral(GParser.BigIntLiteralContext ctx) {
        String text = ctx.getText();
        // The final character, the literal's type suffix, is removed before parsing, and the value
        // stays a Long whatever its size.
        Long value = Long.valueOf(text.substring(0, text.length() - 1));
        return new Literal(getLocation(ctx), value);
    }

    @Override
    public Object visitSmallIntLiteral(GParser.SmallIntLiteralContext ctx) {
        return super.visitSmallIntLiteral(ctx);
    }

    @Override
    public Object visitTinyIntLiteral(GParser.TinyIntLiteralContext ctx) {
        return super.visitTinyIntLiteral(ctx);
    }

    @Override
    public Object visitDoubleLiteral(GParser.DoubleLiteralContext ctx) {
        String text = ctx.getText();
        // Uses the same suffix removal as visitBigIntLiteral, and the result is a Double.
        Double value = new Double(text.substring(0, text.length() - 1));
        return new Literal(getLocation(ctx), value);
    }

    @Override
    public Object visitNonReserved(GParser.NonReservedContext ctx) {
        return super.visitNonReserved(ctx);
    }

    @Override
    public Object visit(ParseTree tree) {
        return super.visit(tree);
    }

    @Override
    public Object visitChildren(RuleNode node) {
        // Returns only the first child's result and ignores the rest, unlike the base visitor,
        // which aggregates over all children. This is what lets wrapper rules pass their single
        // alternative up. A node with no children gives null.
        if(node.getChildCount() >= 1) {
            return node.getChild(0).accept(this);
        }
        return null;
    }

    @Override
    public Object visitTerminal(TerminalNode node) {
        return super.visitTerminal(node);
    }

    @Override
    public Object visitErrorNode(ErrorNode node) {
        return super.visitErrorNode(node);
    }

    @Override
    protected Object defaultResult() {
        return super.defaultResult();
    }

    @Override
    protected Object aggregateResult(Object aggregate, Object nextResult) {
        return super.aggregateResult(aggregate, nextResult);
    }

    @Override
    protected boolean shouldVisitNextChild(RuleNode node, Object currentResult) {
        return super.shouldVisitNextChild(node, currentResult);
    }

    @Override
    public Object visitSortSet(GParser.SortSetContext ctx) {
        // Each sort item visits through visitSortItem to a SortOrder, and toArray evaluates the
        // lazy list once.
        List<Expr> result = Lists.transform(
            ctx.order, c -> {
                return expression((GParser.SortItemContext)c);
            });
        return new ExprList(getLocation(ctx), result.toArray(new Expr[result.size()]));
    }

    @Override
    public Object visitTuple(GParser.TupleContext ctx) {
        // Tuple elements keep their source order in the ExprList.
        List<Expr> result = Lists.transform(
            ctx.expression(), new Function<GParser.ExpressionContext, Expr>() {

                @Override
                public Expr apply(GParser.ExpressionContext e) {
                    return expression(e);
                }

        });
        return new ExprList(getLocation(ctx), result.toArray(new Expr[result.size()]));
    }

    @Override
    public Object visitSingleExpression(GParser.SingleExpressionContext ctx) {
        return super.visitSingleExpression(ctx);
    }

    @Override
    public Object visitPredicate(GParser.PredicateContext ctx) {
        return super.visitPredicate(ctx);
    }

    @Override
    public Object visitQuestion(GParser.QuestionContext ctx) {
        // The post-increment gives the first '?' visited index 0 and the next 1, continuing across
        // every tree this instance visits.
        return new Parameter(getLocation(ctx), parameterPosition++);
    }

}
