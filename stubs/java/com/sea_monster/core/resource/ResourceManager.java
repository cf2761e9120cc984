/*
 * Stand-in for the sea_monster resource manager used by the Rong IM kit: an in-memory bitmap
 * cache keyed by resource uri, holding up to an eighth of the heap.
 */
package com.sea_monster.core.resource;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.sea_monster.core.resource.model.Resource;

public class ResourceManager {

	private static ResourceManager instance;

	private final LruCache<Resource, Bitmap> cache;

	private ResourceManager() {
		int max = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<Resource, Bitmap>(max) {
			@Override
			protected int sizeOf(Resource key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static synchronized ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		return instance;
	}

	public void put(Resource resource, Bitmap bitmap) {
		if (resource != null && bitmap != null) {
			cache.put(resource, bitmap);
		}
	}

	/** The cached bitmap, or null. */
	public Bitmap get(Resource resource) {
		return resource == null ? null : cache.get(resource);
	}
}
