/*
 * Evaluates an AND or OR node of a condition tree by combining its two child evaluators' results,
 * turning an AND node into an OR when the executor reports antiNoEffective.
 */
package kd.bos.xdb.sharding.sql.condition.eval;

public class BinaryEvalor implements Evalor {
	private Evalor left;
	private boolean and;
	private Evalor right;
	
	BinaryEvalor(Evalor left, boolean and, Evalor right){
		this.left = left;
		this.and = and;
		this.right = right;
	}
	
	@Override
	public boolean eval(PrimaryExecutor pe) {
		// && and || short-circuit, so the right child is skipped once the left decides the result.
		if(and && !pe.antiNoEffective()) {
			return left.eval(pe) && right.eval(pe);
		} else {
			return left.eval(pe) || right.eval(pe);
		}
	}
	
	public String toString(){
		return left + (and ? " AND " : " OR ") + right;
	}

}
