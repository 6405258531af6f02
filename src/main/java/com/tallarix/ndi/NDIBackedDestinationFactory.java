package com.tallarix.ndi;

/**
 * Default destination factory backed by the global NDI instance.
 */
public final class NDIBackedDestinationFactory implements NDIDestinationFactory {

	@Override
	public NDIDestination find(String name, String group) {
		// Passes create=false, so this never allocates a native destination.
		return NDI.getNDI().getDestination(name, group, false);
	}

	@Override
	public NDIDestination getOrCreate(String name, String group) {
		return NDI.getNDI().getDestination(name, group, true);
	}
}
