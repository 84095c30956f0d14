package kr.co.alrarix.cloudium.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Makes the named image caches. A two-level cache keeps up to maxCount bitmaps in memory over the
 * file cache of the same name, which FileCacheFactory must have made first.
 */
public class ImageCacheFactory {
	private static final ImageCacheFactory instance = new ImageCacheFactory();

	private final HashMap<String, ImageCache> cacheMap = new HashMap<String, ImageCache>();

	public static ImageCacheFactory getInstance() {
		return instance;
	}

	/**
	 * A name that exists keeps its cache.
	 */
	public synchronized ImageCache createTwoLevelCache(String cacheName, int imageMaxCounts) {
		ImageCache cache = cacheMap.get(cacheName);
		if (cache == null) {
			cache = new TwoLevelImageCache(new MemoryImageCache(imageMaxCounts),
					FileCacheFactory.getInstance().get(cacheName));
			cacheMap.put(cacheName, cache);
		}
		return cache;
	}

	public synchronized ImageCache get(String cacheName) {
		return cacheMap.get(cacheName);
	}

	private static class TwoLevelImageCache implements ImageCache {
		private final MemoryImageCache memoryCache;
		private final FileCache fileCache;

		TwoLevelImageCache(MemoryImageCache memoryCache, FileCache fileCache) {
			this.memoryCache = memoryCache;
			this.fileCache = fileCache;
		}

		@Override
		public void addBitmap(String key, Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			memoryCache.addBitmap(key, bitmap);
			try {
				fileCache.put(key, bitmap);
			} catch (IOException e) {
				Log.e("ImageCache", "Bitmap is not cached to file", e);
			}
		}

		@Override
		public void addBitmap(String key, File bitmapFile) {
			if (bitmapFile == null || !bitmapFile.exists()) {
				return;
			}
			memoryCache.addBitmap(key, bitmapFile);
			try {
				fileCache.put(key, bitmapFile);
			} catch (IOException e) {
				Log.e("ImageCache", "File is not cached", e);
			}
		}

		/**
		 * Falls back to the file level, and puts what it finds there back into memory.
		 */
		@Override
		public Bitmap getBitmap(String key) {
			Bitmap bitmap = memoryCache.getBitmap(key);
			if (bitmap == null) {
				File file = fileCache.get(key);
				if (file != null) {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					memoryCache.addBitmap(key, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		public void clear() {
			memoryCache.clear();
			fileCache.clear();
		}
	}
}
