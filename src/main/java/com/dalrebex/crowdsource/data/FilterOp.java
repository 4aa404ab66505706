package com.dalrebex.crowdsource.data;

/**
 * One condition on the data of a dump: the server keeps the data whose property compares to the
 * value as the operator says. The property is a dotted path in the data's JSON, such as
 * "crowdSourcedValue.level"; the operator one of = != < <= > >=; numbers compare as numbers.
 */
public class FilterOp {

	String property, operator, value;

	public FilterOp(String property, String operator, String value) {
		this.property = property;
		this.operator = operator;
		this.value = value;
	}
}
