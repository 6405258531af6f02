package com.tallarix.ndi;

/**
 * Factory for producing NDI destinations.
 * <p>
 * Implementations may use the global {@link NDI#getNDI()} helper or can supply
 * custom pooling/caching strategies.
 */
public interface NDIDestinationFactory {

	/**
	 * Returns an existing destination with the given name/groups when present,
	 * otherwise null.
	 */
	NDIDestination find(String name, String groups);

	/**
	 * Returns an existing destination or creates a new one if supported by the
	 * implementation.
	 */
	NDIDestination getOrCreate(String name, String groups);
}
