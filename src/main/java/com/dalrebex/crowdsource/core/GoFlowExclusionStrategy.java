package com.dalrebex.crowdsource.core;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.reflect.Modifier;

/**
 * The tasks' Gson excludes only transient fields, so static ones would travel too: this keeps
 * every static field out but CLASS_VERSION, which tells the receiver the version of the classes.
 */
public class GoFlowExclusionStrategy implements ExclusionStrategy {

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		return f.hasModifier(Modifier.STATIC) && !f.getName().equals("CLASS_VERSION");
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
}
