/*
 * Base for every expression node in the SQL tree. A node holds its children and a parallel array
 * of input types, and derives its own result type once through createDataType, caching it. It
 * compiles to a Calc by compiling its children. Children are checked against input types once, the
 * first time compileChild is used, or on demand through checkInputTypes. Equality and hashing go
 * by the printed SQL text. Static helpers build the children and input type arrays that subclasses
 * pass to the constructor.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.Interpret;
import kd.bos.algo.sql.resolve.Resolver;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompileable;
import kd.bos.algo.sql.tree.calc.CompileContext;

public abstract class Expr extends Node implements Interpret, CalcCompileable { 
	/**
	 * Parallel to children: inputTypes[i] is the type that children[i] must be accepted by.
	 */
	protected DataType[] inputTypes;
	protected Expr[] children;
	private DataType dataType;
	
	public Expr(Optional<NodeLocation> location, Expr child, DataType inputType) {
		this(location, new Expr[] {child}, new DataType[] {inputType});
	}
	
	
	public Expr(Optional<NodeLocation> location, Expr[] children, DataType[] inputTypes) {
		super(location);
		this.children = children;
		this.inputTypes = inputTypes;
	}
	@Override
	public List<Expr> getChildren() {
		// Returns an immutable copy, so edits to the list do not reach the node; use replaceChild
		// instead.
		if (children != null)
			return ImmutableList.copyOf(children);
		return ImmutableList.of();
	}
	public int getChildrenCount() {
		if (children == null) {
			return getChildren().size();
		}
		return children.length;
	}
	public Expr getChild(int index) {
		if (children != null)
			return children[index];
		return getChildren().get(index);
	}
	/**
	 * Only the slot is replaced; inputTypes and any data type already cached by getDataType stay
	 * as they were.
	 */
	public void replaceChild(int index, Expr expr) {
		if (children == null)
			throw new AlgoException("children is null.");
		if (index >= children.length || index < 0) {
			throw new AlgoException(String.format("Index %d out of children bound [%d:%d]",
					                             index, 0, children.length));
		}
		children[index] = expr;
	}
	public DataType getDataType() {
		// Computed on the first call and reused afterwards; createDataType is not called again.
		if (dataType == null) {
			dataType = createDataType();
		}
		return dataType;
	}
	
	protected abstract DataType createDataType();
	/**
	 * Walks children and input types side by side and throws on a length mismatch; a null child
	 * passes only if its input type accepts NullType.
	 */
	public void checkInputTypes() {
		DataType[] inputTypes = getInputTypes();
		if (children != null) {
			if (inputTypes == null) {
				throw new AlgoException("inputTypes can't be null.");
			}
			if (inputTypes.length != children.length) {
				throw AlgoException.create(this.toString() + "inputTypes length should equals to children length, but %d<>%d",
						                   inputTypes.length, children.length);
			}
			for (int i = 0; i < inputTypes.length; i++) {
				if (children[i] != null) {
					if (! inputTypes[i].acceptsType(children[i].getDataType())) {
						throw AlgoException.create(this.toString() + " DataType not compatible, %s should be %s, but %s found.",
								children[i].toString(), inputTypes[i].getName(), children[i].getDataType());
					}
				} else {
					if (! inputTypes[i].acceptsType(DataType.NullType)) {
						throw AlgoException.create(this.toString() + " %dth argument can't be null, but null found.", i);
					}
				}
			}
		}
	}
	public DataType[] getInputTypes() {
		return inputTypes;
	}
	
	/**
	 * A null child leaves null in the matching slot of the result.
	 */
	protected Calc[] compileChildren(CompileContext context) {
		if (children != null) {
			Calc[] result = new Calc[children.length];
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) {
					result[i] = children[i].compile(context);
				}
			}
			return result;
		} else return null;
	}
	
	public abstract String sql();
	@Override
	public String toString() {
		// Prefers the source text from the parser location over regenerated SQL.
		if(location.isPresent()) {
			return location.get().getText();
		} else {
			return this.sql();
		}
	}
	@Override
	public boolean equals(Object x) {
		// Two nodes with the same SQL text are equal even if their classes differ, and hashCode
		// agrees since both use sql().
		if (x instanceof Expr) {
			return Objects.equals(this.sql(), ((Expr)x).sql());
		}
		return false;
	}
	@Override
	public int hashCode() {
		return Objects.hashCode(sql());
	}
	public String joinChildrenSql(Expr[] children) {
		return joinChildrenSql(children, ",");
	}
	
	public String joinChildrenSql(Expr[] children, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < children.length; i++) {
			if (i > 0)
				sb.append(delimiter);
			sb.append(children[i].sql());
		}
		return sb.toString();
	}
	
	protected Calc compileChild(CompileContext ctx, int index) {
		return compileChild(ctx, children[index], inputTypes[index]);
	}
	
	/**
	 * Per-instance flag, so the check over all children runs once however many times compileChild
	 * is called.
	 */
	private boolean hasCheckAcceptsTypes = false;
	private void checkAcceptsTypes() {
		if (hasCheckAcceptsTypes)
			return;
		for (int i = 0; i < children.length; i++) {
			checkAcceptsType(children[i], inputTypes[i]);
		}
		hasCheckAcceptsTypes = true;
	}
	private void checkAcceptsType(Expr child, DataType inputType) {
		if (!inputType.acceptsType(child.getDataType())) {
			throw AlgoException.create("expr %s should be %s, but %s found.", 
					child.toString(), inputType.getName(), child.getDataType().getName());
		}
	}
	/**
	 * inputType is not used here; checkAcceptsTypes covers every child at once.
	 */
	private Calc compileChild(CompileContext ctx, Expr child, DataType inputType) {
		checkAcceptsTypes();
		return child.compile(ctx);
	}
	
	/**
	 * e.g. (v, [c1, c2]) gives [v, c1, c2].
	 */
	public static Expr[] concatExprs(Expr expr0, Expr[] exprs) {
		Expr[] results = new Expr[exprs.length + 1];
		results[0] = expr0;
		System.arraycopy(exprs, 0, results, 1, exprs.length);
		
		return results;
	}
	/**
	 * e.g. (v, [c1, c2], e) gives [v, c1, c2, e], the layout CaseWhenSimple uses with an ELSE.
	 */
	public static Expr[] concatExprs(Expr expr0, Expr[] exprs, Expr expr2) {
		Expr[] results = new Expr[exprs.length + 2];
		results[0] = expr0;
		System.arraycopy(exprs, 0, results, 1, exprs.length);
		results[results.length - 1] = expr2;
		
		return results;
	}
	
	public static Expr[] concatExprs(Expr[] exprs, Expr expr2) {
		Expr[] results = new Expr[exprs.length + 1];
		System.arraycopy(exprs, 0, results, 0, exprs.length);
		results[results.length - 1] = expr2;
		
		return results;
	}
	
	public static DataType[] concatDataTypes(DataType dataType0, DataType[] dataTypes) {
		DataType[] results = new DataType[dataTypes.length + 1];
		results[0] = dataType0;
		System.arraycopy(dataTypes, 0, results, 1, dataTypes.length);
		
		return results;
	}

	public static DataType[] repeatDataTypes(DataType dataType, int n) {
		// Returns null, not an empty array, when n is 0.
		if (n == 0) return null;
		DataType[] inputTypes = new DataType[n];
		for (int i = 0; i < inputTypes.length; i++) {
			inputTypes[i] = dataType;
		}
		return inputTypes;
	}
	/* Applies each resolver in turn, starting from this expr, and returns the result
	 */
	public Expr resolve(Resolver...resolvers) {
		Expr expr = this;
		for (Resolver resolver : resolvers) {
			expr = resolver.resolve(expr);
		}
		return expr;
	}
	
	@Override
	public Optional<NodeLocation> getLocation() {
		return super.getLocation();
	}
}
