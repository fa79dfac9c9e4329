/*
 * onFile receives each File visited, one call per entry.
 */
package com.lanteza.util;

import java.io.File;

/**
 * Called for each file and folder that FileUtils.traverseDirectory walks through.
 */
public interface IFileProcess
{
	public abstract void onFile(File file);
}
