/*
 * Runs the whole app under Robolectric through AppTestSupport and checks its start and shutdown,
 * how deep links reach the page, and that a rooted phone closes it. Each test launches Cloudium
 * anew and then reads static fields of Cloudium that the launch has filled, such as the web view
 * and the link params.
 */
package kr.co.alrarix.cloudium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Process;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.apache.cordova.file.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CloudiumTest {

    @Test
    public void startsFromLauncherWithPluginsAndLaunchPage() {
        // launch clears the permission request from the started activities, but the request stays
        // readable through getLastRequestedPermission below.
        ActivityController<Cloudium> controller = AppTestSupport.launch();
        Cloudium cloudium = controller.get();

        assertFalse(cloudium.isFinishing());
        // containsAll lets the app ask for more permissions than these two without failing the
        // test.
        assertTrue(Arrays.asList(shadowOf(cloudium).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) Cloudium.alrarixWebView.getView()).getLastLoadedUrl());
        assertNotNull(AppTestSupport.plugin());
        assertNotNull(FileUtils.getFilePlugin());
        // True between start and stop, as the check after pause().stop() shows.
        assertTrue(Cloudium.isRunningActivity());

        // A cookie set before destroy must be gone after it, so destroying the activity clears the
        // cookie store.
        CookieManager.getInstance().setCookie("https://example.org", "session=1");
        controller.pause().stop();
        assertFalse(Cloudium.isRunningActivity());
        controller.destroy();
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
    }

    @Test
    public void linkIsRelayedToRunningOrNewCloudium() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cloudium://open?doc=1"));
        ActivityController<Cloudium> running = AppTestSupport.launch();
        // With a Cloudium running, AppDataLink passes on that activity's own intent, which
        // assertSame checks by identity, and then finishes itself.
        AppDataLink relay = Robolectric.buildActivity(AppDataLink.class, link).setup().get();
        Intent started = shadowOf(relay).getNextStartedActivity();
        assertSame(running.get().getIntent(), started);
        assertTrue(relay.isFinishing());
        // Handing that intent to Cloudium lets getPushNotificationData answer the link under
        // alrarixURI.
        running.newIntent(started);
        JSONObject data = new JSONObject(AppTestSupport.call("getPushNotificationData").message());
        assertEquals("cloudium://open?doc=1", data.getString("alrarixURI"));

        // With mainActivity cleared the relay finds no running Cloudium, so it must build an
        // intent that resolves to Cloudium and carries the link as an extra.
        Cloudium.mainActivity = null;
        relay = Robolectric.buildActivity(AppDataLink.class, link).setup().get();
        started = shadowOf(relay).getNextStartedActivity();
        assertEquals(Cloudium.class.getName(),
                relay.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        assertEquals("cloudium://open?doc=1", started.getStringExtra("alrarixURI"));
        assertTrue(relay.isFinishing());
    }

    @Test
    public void linkQueryReachesThePage() throws Exception {
        // Only the part between ? and ; reaches the page: this URI gives a=1&b=2, and the tail
        // after the semicolon is dropped.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("kr.co.alrarix.cloudium").setData(Uri.parse("cloudium://open?a=1&b=2;tail"));
        ActivityController<Cloudium> controller = AppTestSupport.launch(intent);
        assertEquals("a=1&b=2", AppTestSupport.call("getLinkURLParams").message());
        assertEquals("javascript:$.dm.linkURL.execute('a\\u003d1\\u0026b\\u003d2')",
                shadowOf((WebView) Cloudium.alrarixWebView.getView()).getLastLoadedUrl());

        // Here the ; comes before the ?, and the params come out null, unlike the empty string
        // that a bare ? gives below.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cloudium://open;x?")));
        assertNull(Cloudium.alrarixLinkParams);
        // A result with this request code puts back the params that the launch took, a=1&b=2.
        controller.get().onActivityResult(9878, Activity.RESULT_OK, null);
        assertEquals("a=1&b=2", Cloudium.alrarixLinkParams);
        // A lone % is passed through as typed, so the params are not URL-decoded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cloudium://open?p=5%")));
        assertEquals("p=5%", Cloudium.alrarixLinkParams);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cloudium://open?")));
        assertEquals("", Cloudium.alrarixLinkParams);
    }

    @Test
    public void rootedPhoneClosesTheApp() {
        // Installing this one package is enough for the launch to send the task back, finish and
        // kill its own process, as the three checks show.
        PackageInfo superuser = new PackageInfo();
        superuser.packageName = "eu.chainfire.supersu";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(superuser);

        Cloudium cloudium = AppTestSupport.launch().get();

        assertTrue(shadowOf(cloudium).isTaskMovedToBack());
        assertTrue(cloudium.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
