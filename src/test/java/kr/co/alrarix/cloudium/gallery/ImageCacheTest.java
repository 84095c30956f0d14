package kr.co.alrarix.cloudium.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void fileCacheDropsItsOldestFilesPastItsLimit() throws Exception {
        FileCacheFactory.initialize(RuntimeEnvironment.getApplication());
        FileCache cache = FileCacheFactory.getInstance().create("limit", 250);
        for (String key : new String[] {"first", "second", "third"}) {
            cache.put(key, fileOf(100, key));
            Thread.sleep(20);
        }

        assertNull(cache.get("first"));
        assertNotNull(cache.get("second"));
        assertNotNull(cache.get("third"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapAddedByFileOutlivesTheMemoryLevel() throws Exception {
        FileCacheFactory.initialize(RuntimeEnvironment.getApplication());
        FileCacheFactory.getInstance().create("levels", 1 << 20);
        ImageCache cache = ImageCacheFactory.getInstance().createTwoLevelCache("levels", 1);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        cache.addBitmap("/sdcard/photo.png", photo);
        cache.addBitmap("/sdcard/empty.png", fileOf(0, "empty"));
        cache.addBitmap("/sdcard/other.png", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));

        Bitmap served = cache.getBitmap("/sdcard/photo.png");
        assertEquals(6, served.getWidth());
        assertEquals(4, served.getHeight());
    }

    private static File fileOf(int bytes, String name) throws Exception {
        File file = File.createTempFile(name, ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }
}
