package com.dalrebex.crowdsource.core;

/**
 * A folder where a push task may cache its data.
 */
public interface CacheFolderInterface {
}
