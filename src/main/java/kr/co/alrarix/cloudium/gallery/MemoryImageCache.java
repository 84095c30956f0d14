package kr.co.alrarix.cloudium.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

/**
 * Keys map to decoded bitmaps; least recently used entries are dropped once the limit is reached.
 */
public class MemoryImageCache implements ImageCache {
	private LruCache<String, Bitmap> lruCache;
	
	/**
	 * 캐시 사이즈를 전달받아서 MemoryImageCache 생성한다.
	 * 캐시 사이즈는 캐시에 담을 수 있는 최대 Bitmap 개수이다.
	 * @param maxCount 캐시 사이즈.
	 */
	public MemoryImageCache(int maxCount) {
		lruCache = new LruCache<String, Bitmap>(maxCount);
	}
	
	@Override
	public void addBitmap(String key, Bitmap bitmap) {
		// LruCache does not accept null values, so null bitmaps are skipped.
		if (null == bitmap) {
			return;
		}
		
		lruCache.put(key, bitmap);
	}
	
	@Override
	public void addBitmap(String key, File bitmapFile) {
		if (null == bitmapFile) {
			return;
		}
		
		// Missing files are ignored and leave the cache unchanged.
		if (false == bitmapFile.exists()) {
			return;
		}
		
		Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
		
		// A file that does not decode gives null, which addBitmap skips.
		addBitmap(key, bitmap);
	}
	
	@Override
	public Bitmap getBitmap(String key) {
		return lruCache.get(key);
	}
	
	@Override
	public void clear() {
		lruCache.evictAll();
	}
}
