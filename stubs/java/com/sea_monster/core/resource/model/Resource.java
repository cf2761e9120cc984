/*
 * Stand-in for the sea_monster resource key used by the Rong IM kit: a resource named by its uri.
 */
package com.sea_monster.core.resource.model;

import android.net.Uri;

public class Resource {

	private final Uri uri;

	public Resource(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Resource && (uri == null ? ((Resource) o).uri == null : uri.equals(((Resource) o).uri));
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}
}
