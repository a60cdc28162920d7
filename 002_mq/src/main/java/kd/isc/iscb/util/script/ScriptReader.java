package kd.isc.iscb.util.script;

/**
 * 脚本的源文本，按行读。
 */
public class ScriptReader {
	private final String[] lines;

	ScriptReader(String source) {
		lines = source.split("\r\n|\r|\n", -1);
	}

	public int lineCount() {
		return lines.length;
	}

	/** The text of a line, counted from 1. */
	public String line(int n) {
		return lines[n - 1];
	}
}
