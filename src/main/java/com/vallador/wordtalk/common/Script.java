/*
 * Plain record of an expression and its meaning, keyed by id; the constructor leaves date null.
 */
package com.vallador.wordtalk.common;

public class Script {
	public int id;
	public String expression, mean, date;

	public Script() {

	}
	public Script(int id, String expression, String mean ) {
		this.id = id;
		this.expression = expression;
		this.mean = mean;

	}
}
