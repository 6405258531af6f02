package com.tallarix.ndi;

import com.tallarix.ndi.internal.wrapper.structs.NDIlib_source_t;

import java.util.Objects;

/**
 * An NDI source by name and url. Sources with equal name and url are equal, so a source found again
 * by a later search is the same key in NDI's receiver pools.
 */
public class NDISource {

	private final String name;
	private final String url;

	public NDISource(String name) {
		this(name, null);
	}

	public NDISource(String name, String url) {
		this.name = name;
		this.url = url;
	}

	// The strings are copied out of the native struct, so the finder that owns it may be destroyed.
	public NDISource(NDIlib_source_t source) {
		this(source.p_ndi_name, source.p_url_address);
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public NDIlib_source_t toNative() {
		NDIlib_source_t source = new NDIlib_source_t();
		source.p_ndi_name = name;
		source.p_url_address = url;
		return source;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NDISource)) {
			return false;
		}
		NDISource other = (NDISource) o;
		return Objects.equals(name, other.name) && Objects.equals(url, other.url);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, url);
	}
}
