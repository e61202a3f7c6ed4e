/*
 * Factory contract for the Symbol objects a parser builds: terminals with or without a value, and
 * productions that span left and right symbols.
 */
package kd.bos.cup;

/**
 * 自定义的接口，定义符号生成逻辑
 *
 *
 */
public interface SymbolFactory {

	/**
	 * Production factory method that also carries a value: the new symbol spans from the left
	 * symbol to the right symbol.
	 */
	Symbol newSymbol(String name, int id, Symbol left, Symbol right, Object value);
	
	/** Production CFG body factory method. 
	 * @param name the name for the terminal or non terminal 
	 * @param id the id for this symbol
	 * @param left the left position
	 * @param right the right position
	 */
	Symbol newSymbol(String name, int id, Symbol left, Symbol right);
	
	/** Terminal factory method with a value.
	 * @param name the name for the terminal or non terminal 
	 * @param id the id for this symbol
	 * @param left the left position
	 * @param value the value for the terminal
	 */
	Symbol newSymbol(String name, int id, Symbol left, Object value);
	
	/** Terminal factory method with a value without left and right position information.
	 * @param name the name for the terminal or non terminal 
	 * @param id the id for this symbol
	 * @param value the value for the terminal
	 */
	Symbol newSymbol(String name, int id, Object value);

	/** Terminal factory method, with no value, without left and right position information.
	 * @param name the name for the terminal or non terminal 
	 * @param id the id for this symbol
	 */
	Symbol newSymbol(String name, int id);

	/** Start production factory method.
	 * @param name the name for the terminal or non terminal 
	 * @param id the id for this symbol
	 */
	Symbol startSymbol(String name, int id, int n);
}
