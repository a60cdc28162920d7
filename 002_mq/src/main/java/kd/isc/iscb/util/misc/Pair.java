/*
 * Immutable holder of two values, either of which may be null.
 */
package kd.isc.iscb.util.misc;

/**
 * 两个值的组合。
 */
public class Pair<A, B> {
	private final A a;
	private final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}
}
