package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * Stand-in for the reentrant read/write lock that the project's patched backport-util-concurrent build
 * added: backport's ReentrantReadWriteLock under the name the code uses.
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
