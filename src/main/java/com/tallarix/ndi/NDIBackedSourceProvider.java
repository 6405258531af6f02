/*
 * Turns the shared NDI instance's source search into a list, giving an immutable empty list when
 * nothing is found.
 */
package com.tallarix.ndi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Default provider that uses the process-wide NDI discovery.
 */
public final class NDIBackedSourceProvider implements NDISourceProvider {

	@Override
	public List<NDISource> findSources(int timeoutMillis) {
		NDISource[] sources = NDI.getNDI().findNDISources(timeoutMillis);
		if (sources == null || sources.length == 0) {
			return Collections.emptyList();
		}
		// A fixed-size list view over the returned array.
		return Arrays.asList(sources);
	}
}
