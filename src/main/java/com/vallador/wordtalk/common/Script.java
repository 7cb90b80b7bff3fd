package com.vallador.wordtalk.common;

/**
 * date is not set by either constructor and stays null until assigned.
 */
public class Script {
	public int id;
	public String expression, mean, date;

	public Script() {

	}
	public Script(int id, String e, String m ) {
		this.id = id;
		this.expression = e;
		this.mean = m;

	}
}
