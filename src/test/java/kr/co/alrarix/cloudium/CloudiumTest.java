package kr.co.alrarix.cloudium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.apache.cordova.file.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CloudiumTest {

    @Test
    public void startsFromLauncherWithPluginsAndLaunchPage() {
        ActivityController<Cloudium> controller = AppTestSupport.launch();
        Cloudium cloudium = controller.get();

        assertFalse(cloudium.isFinishing());
        assertTrue(Arrays.asList(shadowOf(cloudium).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));
        assertEquals("1.0.0", Cloudium.appVersion);
        assertTrue(Cloudium.alrarixPath.endsWith("Download"));
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) Cloudium.alrarixWebView.getView()).getLastLoadedUrl());
        assertNotNull(AppTestSupport.plugin());
        assertNotNull(FileUtils.getFilePlugin());
        assertTrue(Cloudium.isRunningActivity());

        CookieManager.getInstance().setCookie("https://example.org", "session=1");
        controller.pause().stop();
        assertFalse(Cloudium.isRunningActivity());
        controller.destroy();
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
    }
}
