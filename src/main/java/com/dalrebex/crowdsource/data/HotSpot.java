/*
 * Declares an empty interface with no methods for hot spots.
 */
package com.dalrebex.crowdsource.data;

public interface HotSpot {
}
