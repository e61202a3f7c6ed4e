/*
 * A hint's name plus a mutable argument list. toString rebuilds the text with the arguments joined
 * by spaces: name INDEX with arguments t and idx prints INDEX(t idx), and with no arguments it
 * prints just the name.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * One optimizer hint, written in KSQL as a comment after the leading keyword: SELECT /*+ NAME(args) *&#47;.
 */
public class KHint extends SqlObject {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<String> args = new ArrayList<>();

	public KHint(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<String> getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return args.isEmpty() ? name : name + "(" + String.join(" ", args) + ")";
	}
}
