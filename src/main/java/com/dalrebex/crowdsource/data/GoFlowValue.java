package com.dalrebex.crowdsource.data;

/**
 * The value of a datum. An application's value class has a public no-argument constructor and a
 * public static Integer CLASS_VERSION, not final: Gson sets it when it reads an answer.
 */
public interface GoFlowValue extends CrowdSourcedValue {
}
