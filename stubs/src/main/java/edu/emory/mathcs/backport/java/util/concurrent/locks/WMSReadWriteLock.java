package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * Stand-in for the read/write lock type that the project's patched backport-util-concurrent build added:
 * a backport ReadWriteLock under the name the code uses.
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
