/*
 * Wraps one native NDI routing instance, created in the constructor from a name and optional
 * groups, that redirects its receivers to a chosen source. After close, every method returns early
 * or gives a neutral value (null or 0), and close destroys the native instance only once.
 */
package com.tallarix.ndi;

import com.tallarix.ndi.internal.wrapper.NDIFactory;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_routing_create_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_source_t;
import com.sun.jna.Pointer;

public class NDIDestination {

	private String name;
	private String groups;
	private Pointer instance;
	private boolean closed;

	public NDIDestination(String name) {
		this(name, null);
	}

	public NDIDestination(String name, String groups) {
		this.name = name;
		this.groups = groups;
		init();
	}

	private void init() {
		NDIlib_routing_create_t create = new NDIlib_routing_create_t();
		create.p_ndi_name = this.getName();
		create.p_groups = this.getGroups();
		instance = NDIFactory.getNDI().NDIlib_routing_create(create);
	}

	public String getName() {
		return name;
	}

	public String getGroups() {
		return groups;
	}

	public void setSource(String name) {
		// A name that lookupSource cannot match yields null, which clears the route.
		setSource(NDI.getNDI().lookupSource(name));
	}

	public void setSource(NDISource source) {
		if (closed) {
			return;
		}
		if (source == null) {
			clear();
		} else {
			NDIFactory.getNDI().NDIlib_routing_change(instance,
					source.toNative());
		}
	}

	public NDISource getSource() {
		if (closed) {
			return null;
		}
		NDIlib_source_t src = NDIFactory.getNDI().NDIlib_routing_get_source_name(
				instance);
		return new NDISource(src);
	}

	public int getNumConnections() {
		if (closed) {
			return 0;
		}
		// Passes a 1000 ms timeout to the native connection-count query.
		return NDIFactory.getNDI().NDIlib_routing_get_no_connections(instance, 1000);
	}

	public void clear() {
		if (closed) {
			return;
		}
		NDIFactory.getNDI().NDIlib_routing_clear(instance);
	}

	public void close() {
		if (closed) {
			return;
		}
		// The flag is set before destroying, so a repeated close does nothing.
		closed = true;
		NDIFactory.getNDI().NDIlib_routing_destroy(instance);
	}

}
