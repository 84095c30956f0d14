package kr.co.alrarix.cloudium;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/** Starts the app as Android does and calls its plugin as the page does. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Cloudium, built from the launcher intent of the manifest. */
    public static ActivityController<Cloudium> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch(intent);
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<Cloudium> launch(Intent intent) {
        // A phone's external storage is mounted and holds the public folders and the apps' own.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        try {
            // FileProvider keeps the roots of the first phone in a static cache; each test has new folders.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            Class<Cloudium> activity = (Class<Cloudium>) Class.forName(intent.getComponent().getClassName());
            ActivityController<Cloudium> controller = Robolectric.buildActivity(activity, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The permission request at start is no activity that a test looks for.
            shadowOf(controller.get()).clearNextStartedActivities();
            return controller;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The DestinyControls that Cordova made from config.xml. */
    public static DestinyControls plugin() {
        return (DestinyControls) Cloudium.alrarixWebView.getPluginManager().getPlugin("DestinyControls");
    }

    /** Calls an action of the plugin off the main thread, as the page's bridge does, and answers what it sent back. */
    public static Recorder call(String action, Object... args) throws Exception {
        Recorder recorder = new Recorder();
        FutureTask<Boolean> bridge = new FutureTask<Boolean>(() -> plugin().execute(action, new JSONArray(args), recorder));
        new Thread(bridge).start();
        recorder.handled = bridge.get();
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    public static final class Recorder extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<PluginResult>();
        public boolean handled;

        Recorder() {
            super("test", Cloudium.alrarixWebView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /** The last answer: a string as it is, JSON as its text, null for none. */
        public String message() {
            if (results.isEmpty()) {
                return null;
            }
            PluginResult result = results.get(results.size() - 1);
            if (result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING) {
                return result.getStrMessage();
            }
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_NULL ? null : result.getMessage();
        }
    }
}
