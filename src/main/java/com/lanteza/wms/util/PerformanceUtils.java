/*
 * Cannot be created: its only constructor is private and it declares no other members.
 */
package com.lanteza.wms.util;

/**
 * Names the log category under which the debugger's configuration errors are written.
 */
public class PerformanceUtils
{
	private PerformanceUtils()
	{
	}
}
