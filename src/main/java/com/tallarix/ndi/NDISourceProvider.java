/*
 * Declares one lookup returning NDI sources found within a time limit in milliseconds.
 */
package com.tallarix.ndi;

import java.util.List;

public interface NDISourceProvider
{
	public List<NDISource> findSources(int timeMS);
}
