package kr.co.alrarix.cloudium.gallery;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files kept in one folder, one a key. After each write the oldest files are dropped until the
 * folder is within maxBytes.
 */
public class FileCache {
	private final File cacheDir;
	private final long maxBytes;

	FileCache(File cacheDir, long maxBytes) {
		this.cacheDir = cacheDir;
		this.maxBytes = maxBytes;
	}

	/**
	 * The cached file for key, or null.
	 */
	public File get(String key) {
		File file = fileOf(key);
		return file.exists() ? file : null;
	}

	public void put(String key, File source) throws IOException {
		OutputStream out = open(key);
		try {
			IOUtils.copy(source, out);
		} finally {
			IOUtils.close(out);
		}
		trim();
	}

	public void put(String key, Bitmap bitmap) throws IOException {
		OutputStream out = open(key);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			IOUtils.close(out);
		}
		trim();
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private OutputStream open(String key) throws IOException {
		// The folder may have been cleared by the system since the cache was made.
		cacheDir.mkdirs();
		return new FileOutputStream(fileOf(key));
	}

	private File fileOf(String key) {
		try {
			return new File(cacheDir, URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void trim() {
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > maxBytes; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
