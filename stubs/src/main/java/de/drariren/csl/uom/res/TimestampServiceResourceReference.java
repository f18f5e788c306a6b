/*
 * Stand-in for the maker's signature library (csl): names a timestamp service resource.
 */
package de.drariren.csl.uom.res;

/**
 * Name, area and type of a timestamp service resource.
 */
public class TimestampServiceResourceReference {

	private final String name;
	private final ResourceAreaType areaType;
	private final Class<?> resourceClass;

	public TimestampServiceResourceReference(String name, ResourceAreaType areaType, Class<?> resourceClass) {
		this.name = name;
		this.areaType = areaType;
		this.resourceClass = resourceClass;
	}

	@Override
	public String toString() {
		return name + " (" + areaType + ", " + resourceClass.getSimpleName() + ")";
	}
}
