/*
 * Thumbnail cache contract keyed by name; callers here use file paths as names.
 */
package kr.co.alrarix.cloudium.gallery;

import android.graphics.Bitmap;

import java.io.File;

public interface ImageCache {
	void addBitmap(String name, Bitmap bitmap);
	void addBitmap(String name, File file);
	Bitmap getBitmap(String name);
	void clear();
}
