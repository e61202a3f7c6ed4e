/*
 * Visitor over expression nodes in which each visit method defaults to the visit method of a more
 * general node kind, ending at visitExpr, which returns null. An implementation therefore
 * overrides only the levels it cares about. Overriding visitBinaryComparison, for example, also
 * handles Equal, GT, LT, Like and the other comparisons unless they are overridden individually.
 * Nodes pick their specific method in accept, as Add calls visitAdd.
 */
package kd.bos.algo.sql.tree;

import kd.bos.algo.sql.tree.agg.AggExpr;
import kd.bos.algo.sql.tree.agg.AggWithPropertyExpr;
import kd.bos.algo.sql.tree.agg.AvgExpr;
import kd.bos.algo.sql.tree.agg.CountDistinctExpr;
import kd.bos.algo.sql.tree.agg.CountExpr;
import kd.bos.algo.sql.tree.agg.MaxExpr;
import kd.bos.algo.sql.tree.agg.MaxPExpr;
import kd.bos.algo.sql.tree.agg.MinExpr;
import kd.bos.algo.sql.tree.agg.MinPExpr;
import kd.bos.algo.sql.tree.agg.SumExpr;
import kd.bos.algo.sql.tree.bind.BindRef;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.bind.RelationRef;
import kd.bos.algo.sql.tree.star.RelationAllColumn;

public interface AstExprVisitor<R, C> {

    /**
     * Root of every delegation chain; an unhandled node yields null.
     */
    default R visitExpr(Expr node, C context) {
        return null;
    }

    /**
     * Column and relation references both land here before falling to the leaf level.
     */
    default R visitBindRef(BindRef<?> node, C context) {
        return visitLeafExpr(node, context);
    }

    default R visitColumnRef(ColumnRef node, C context) {
        return visitBindRef(node, context);
    }

    default R visitRelationRef(RelationRef node, C context) {
        return visitBindRef(node, context);
    }

    default R visitAdd(Add node, C context) {
        return visitBinaryArithmetic(node, context);
    }

    default R visitAlias(Alias node, C context) {
        return visitUnaryExpr(node, context);
    }

    /**
     * And skips the intermediate levels and goes straight to visitExpr. Or, In, ExprList,
     * UnresolvedFuncall, RelationAllColumn and the searched and simple CASE nodes do the same.
     */
    default R visitAnd(And node, C context) {
        return visitExpr(node, context);
    }

    default R visitAttribute(Attribute node, C context) {
        return visitLeafExpr(node, context);
    }

    /**
     * Arithmetic chain: visitAdd comes here, then goes to visitBinaryOperator, visitBinaryExpr and
     * finally visitExpr.
     */
    default R visitBinaryArithmetic(BinaryArithmetic node, C context) {
        return visitBinaryOperator(node, context);
    }

    default R visitBinaryComparison(BinaryComparison node, C context) {
        return visitBinaryOperator(node, context);
    }

    default R visitBinaryExpr(BinaryExpr node, C context) {
        return visitExpr(node, context);
    }

    default R visitBinaryOperator(BinaryOperator node, C context) {
        return visitBinaryExpr(node, context);
    }

    default R visitCast(Cast node, C context) {
        return visitUnaryExpr(node, context);
    }

    default R visitDivide(Divide node, C context) {
        return visitBinaryArithmetic(node, context);
    }

    default R visitEqual(Equal node, C context) {
        return visitBinaryComparison(node, context);
    }

    default R visitExprList(ExprList node, C context) {
        return visitExpr(node, context);
    }

    default R visitGT(GT node, C context) {
        return visitBinaryComparison(node, context);
    }

    default R visitGTE(GTE node, C context) {
        return visitBinaryComparison(node, context);
    }

    default R visitIn(In node, C context) {
        return visitExpr(node, context);
    }

    default R visitIsNotNull(IsNotNull node, C context) {
        return visitUnaryExpr(node, context);
    }

    default R visitIsNull(IsNull node, C context) {
        return visitUnaryExpr(node, context);
    }

    default R visitLeafExpr(LeafExpr node, C context) {
        return visitExpr(node, context);
    }

    /**
     * Like reaches visitBinaryComparison through visitStringComparison, so a comparison handler
     * also receives Like unless visitStringComparison is overridden.
     */
    default R visitLike(Like node, C context) {
        return visitStringComparison(node, context);
    }

    default R visitLiteral(Literal node, C context) {
        return visitLeafExpr(node, context);
    }

    default R visitLT(LT node, C context) {
        return visitBinaryComparison(node, context);
    }

    default R visitLTE(LTE node, C context) {
        return visitBinaryComparison(node, context);
    }

    default R visitMultiply(Multiply node, C context) {
        return visitBinaryArithmetic(node, context);
    }

    default R visitNot(Not node, C context) {
        return visitUnaryExpr(node, context);
    }

    default R visitNotEqual(NotEqual node, C context) {
        return visitBinaryComparison(node, context);
    }

    default R visitOr(Or node, C context) {
        return visitExpr(node, context);
    }

    default R visitRemainder(Remainder node, C context) {
        return visitBinaryArithmetic(node, context);
    }

    default R visitSortOrder(SortOrder node, C context) {
        return visitUnaryExpr(node, context);
    }

    /**
     * StringAdd is a binary operator but not arithmetic, so it bypasses visitBinaryArithmetic. An
     * arithmetic handler therefore does not see the concatenation RuleResolver creates.
     */
    default R visitStringAdd(StringAdd node, C context) {
        return visitBinaryOperator(node, context);
    }

    default R visitStringComparison(StringComparison node, C context) {
        return visitBinaryComparison(node, context);
    }

    default R visitSubstract(Substract node, C context) {
        return visitBinaryArithmetic(node, context);
    }

    default R visitUnaryExpr(UnaryExpr node, C context) {
        return visitExpr(node, context);
    }

    default R visitUnaryMinus(UnaryMinus node, C context) {
        return visitUnaryExpr(node, context);
    }

    /**
     * Both unresolved kinds fall to visitAttribute and then to the leaf level.
     */
    default R visitUnresolvedAttribute(UnresolvedAttribute node, C context) {
        return visitAttribute(node, context);
    }

    default R visitUnresolvedStar(UnresolvedStar node, C context) {
        return visitAttribute(node, context);
    }

    default R visitUnresolvedFuncall(UnresolvedFuncall node, C context) {
        return visitExpr(node, context);
    }

    /**
     * Question placeholders and named parameters are treated as leaves by default.
     */
    default R visitQuestion(Question node, C context) {
        return visitLeafExpr(node, context);
    }

    default R visitParameter(Parameter node, C context) {
        return visitLeafExpr(node, context);
    }

    /**
     * Single-argument aggregates are unary by default, so a visitUnaryExpr override also receives
     * sums, counts, averages and the like.
     */
    default R visitAggExpr(AggExpr node, C context) {
        return visitUnaryExpr(node, context);
    }

    default R visitSumExpr(SumExpr node, C context) {
        return visitAggExpr(node, context);
    }

    default R visitMaxExpr(MaxExpr node, C context) {
        return visitAggExpr(node, context);
    }

    default R visitMinExpr(MinExpr node, C context) {
        return visitAggExpr(node, context);
    }

    default R visitAvgExpr(AvgExpr node, C context) {
        return visitAggExpr(node, context);
    }

    default R visitCountExpr(CountExpr node, C context) {
        return visitAggExpr(node, context);
    }

    default R visitCountDistinctExpr(CountDistinctExpr node, C context) {
        return visitAggExpr(node, context);
    }

    /**
     * A single WHEN branch is treated as binary, unlike the whole CASE nodes, which go straight to
     * visitExpr.
     */
    default R visitCaseWhenClause(CaseWhenClause node, C context) {
        return visitBinaryExpr(node, context);
    }

    default R visitCaseWhenSearch(CaseWhenSearch node, C context) {
        return visitExpr(node, context);
    }

    default R visitCaseWhenSimple(CaseWhenSimple node, C context) {
        return visitExpr(node, context);
    }

    default R visitRelationAllColumn(RelationAllColumn node, C context) {
        return visitExpr(node, context);
    }
    
    /**
     * Aggregates with a property, such as MaxPExpr and MinPExpr, are binary rather than unary, so
     * they never pass through visitAggExpr.
     */
    default R visitAggWithPropertyExpr(AggWithPropertyExpr node, C context) {
        return visitBinaryExpr(node, context);
    }
    
    default R visitMaxPExpr(MaxPExpr node, C context) {
        return visitAggWithPropertyExpr(node, context);
    }
    
    default R visitMinPExpr(MinPExpr node, C context) {
        return visitAggWithPropertyExpr(node, context);
    }
}
