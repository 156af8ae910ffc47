package com.jalriro.util;

/**
 * Holds one value, which may be null, so that "set to null" can be told apart from "not set".
 */
public class UnaryTuple<A> {
	private final A a;

	public UnaryTuple(A a) {
		this.a = a;
	}

	public A get() {
		return this.a;
	}
}
