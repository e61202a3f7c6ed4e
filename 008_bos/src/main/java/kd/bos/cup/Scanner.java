/*
 * Contract for a lexer that supplies the next Symbol on each next_token call.
 */
package kd.bos.cup;

// 词扫描器接口
public interface Scanner {

    Symbol next_token() throws Exception;
}
