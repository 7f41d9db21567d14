/*
 * Stand-in (stubs/): the server's own read/write lock type, kept in the package its callers import.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReadWriteLock;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
