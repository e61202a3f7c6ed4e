/*
 * Holds a function call by name until resolution turns it into a concrete expression. resolve
 * first asks the schema's function factory, then checks a fixed set of built-in names, matched
 * ignoring case, which take precedence over the factory's result. Built-ins check their argument
 * count and throw when it is wrong. An unknown name with no factory match throws, and compiling
 * the unresolved call is not supported.
 */
package kd.bos.algo.sql.tree;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.FuncFactory;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;
import kd.bos.algo.sql.tree.func.FuncDef;

public class UnresolvedFuncall extends Expr implements Unresolved {
    private String name;
    private boolean distinct;

    public UnresolvedFuncall(Optional<NodeLocation> location, String name, boolean distinct, Expr[] exprs) {
        // Each argument starts with UnknownType as its expected type; a null argument array gives
        // zero types.
        super(location, exprs, repeatDataTypes(DataType.UnknownType, exprs == null ? 0 : exprs.length));
        this.name = name;
        this.distinct = distinct;
    }

    public String getName() {
        return name;
    }

    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public String sql() {
        // The distinct keyword is placed inside the parentheses, as in count(distinct x).
        return name + "(" + (distinct ? "distinct " : "") + joinChildrenSql(children) + ")";
    }

    @Override
    public DataType createDataType() {
        return DataType.UnknownType;
    }

    @Override
    public Expr resolve(Schema schema) {
        // Holds the factory's expression, if any; it is only returned when no built-in name below
        // matches.
        Expr result = null;
        FuncFactory factory = schema.getFuncFactory();
        if (factory != null) {
            // The factory chooses a definition from the name together with the argument
            // expressions, so overloads may depend on the arguments.
            FuncDef funcDef = factory.lookupFunc(name, children);
            if (funcDef != null) {
                result = funcDef.createExpr(children);
            }
        }

        // Concat takes its children as they are with no argument count check.
        if ("Concat".equalsIgnoreCase(name)) {
            return new Concat(location, children);
        }

        if ("Contains".equalsIgnoreCase(name)) {
            // A wrong argument count throws IllegalArgumentException with this message, before any
            // node is built.
            Preconditions.checkArgument(children.length == 2, "Contains() needs two argments.");
            return new Contains(location, children[0], children[1]);
        }
        if ("StartsWith".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 2, "StartsWith() needs two argments.");
            return new StartsWith(location, children[0], children[1]);
        }
        if ("EndsWith".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 2, "EndsWith() needs two argments.");
            return new EndsWith(location, children[0], children[1]);
        }
        if ("Lower".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 1, "Lower() needs one argments.");
            return new Lower(location, children[0]);
        }
        if ("Upper".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 1, "Upper() needs one argments.");
            return new Upper(location, children[0]);
        }
        if ("Abs".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 1, "Abs() needs one argments.");
            return new Abs(location, children[0]);
        }
        if ("Round".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 2, "Round() needs two argments.");
            return new Round(location, children[0], children[1]);
        }
        // Int and Integer are two spellings of the same conversion; the name is passed on so
        // ConstantTypeFun knows which type was asked for.
        if ("Int".equalsIgnoreCase(name) || "Integer".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 1, name + " needs one argments.");
            return new ConstantTypeFun(name, location, children[0]);
        }
        // Each type-conversion name below takes exactly one argument and hands the original name
        // to ConstantTypeFun.
        if ("String".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 1, name + " needs one argments.");
            return new ConstantTypeFun(name, location, children[0]);
        }

        if ("Decimal".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 1, name + " needs one argments.");
            return new ConstantTypeFun(name, location, children[0]);
        }

        if ("Long".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 1, name + " needs one argments.");
            return new ConstantTypeFun(name, location, children[0]);
        }

        // Both Boolean and bool are accepted.
        if ("Boolean".equalsIgnoreCase(name) || "bool".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 1, name + " needs one argments.");
            return new ConstantTypeFun(name, location, children[0]);
        }

        if ("bigdecimal".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 1, name + " needs one argments.");
            return new ConstantTypeFun(name, location, children[0]);
        }

        if ("NullToZero".equalsIgnoreCase(name)) {
            Preconditions.checkArgument(children.length == 1, "NullToZero needs one argments.");
            return new NullToZero(location, children[0]);
        }

        // Reached only when no built-in matched; a missing factory or a null lookup ends here as a
        // function-not-found error.
        if (result == null) {
            throw AlgoException.create("Function %s not found.", name);
        }
        return result;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitUnresolvedFuncall(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        // Compiling the unresolved call gives a NotSupportCalc naming this class, so callers must
        // resolve it first.
        return new NotSupportCalc(this, getClass().getName());
    }

    /**
     * Returns one string per argument made with toString, in argument order; when the children
     * array is null it reads the list from getChildren instead.
     */
    public String[] getArguments() {
        String[] fields = null;
        if(children != null){
            fields = new String[children.length];
            for(int i=0;i<children.length;i++){
                fields[i] = children[i].toString();
            }
        } else {
            List<Expr> children = getChildren();
            fields = new String[children.size()];
            for(int i=0;i<children.size();i++){
                fields[i] = children.get(i).toString();
            }
        }
        return fields;
    }
}
