/*
 * Declares an empty interface with no methods for crowd-sourced values.
 */
package com.dalrebex.crowdsource.data;

public interface CrowdSourcedValue {
}
