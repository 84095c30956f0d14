package kr.co.alrarix.cloudium.gallery;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

/**
 * Makes the named file caches, each a folder under the app's cache dir.
 */
public class FileCacheFactory {
	private static FileCacheFactory instance;

	private final File cacheBaseDir;
	private final HashMap<String, FileCache> cacheMap = new HashMap<String, FileCache>();

	private FileCacheFactory(Context context) {
		cacheBaseDir = context.getCacheDir();
	}

	/**
	 * Only the first call takes effect.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new FileCacheFactory(context.getApplicationContext());
		}
	}

	public static FileCacheFactory getInstance() {
		return instance;
	}

	/**
	 * A name that exists keeps its cache and files.
	 */
	public synchronized FileCache create(String cacheName, int maxBytes) {
		FileCache cache = cacheMap.get(cacheName);
		if (cache == null) {
			cache = new FileCache(new File(cacheBaseDir, cacheName), maxBytes);
			cacheMap.put(cacheName, cache);
		}
		return cache;
	}

	public synchronized FileCache get(String cacheName) {
		return cacheMap.get(cacheName);
	}
}
