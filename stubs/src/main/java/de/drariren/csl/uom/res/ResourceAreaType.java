/*
 * Stand-in for the maker's signature library (csl): where a resource (key, timestamp service)
 * lives.
 */
package de.drariren.csl.uom.res;

/**
 * Location of a library resource.
 */
public enum ResourceAreaType {
	LOCAL,
	REMOTE
}
