/*
 * Drives each plugin action through AppTestSupport.call, which runs execute on a worker thread as
 * the page's bridge does and then idles the main looper, so dialogs, toasts, started activities
 * and loaded URLs are all in place when call returns. A fresh app is launched before each test.
 * Answers come from the Recorder: message() for the last result, results for a status, handled for
 * whether execute took the action at all.
 */
package kr.co.alrarix.cloudium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Each action of DestinyControls, called as the page calls it on the started app. */
@RunWith(RobolectricTestRunner.class)
public class DestinyControlsTest {
    private Cloudium cloudium;

    @Before
    public void start() {
        cloudium = AppTestSupport.launch().get();
    }

    @Test
    public void progressDialogShowsRetitlesCancelsAndHides() throws Exception {
        // Shows a ProgressDialog with the given text as its message, one that a touch outside does
        // not close.
        AppTestSupport.call("createProgressBar", "Loading");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        // setProgressTitle changes the message of the same dialog, not its title.
        AppTestSupport.call("setProgressTitle", "Half");
        assertEquals("Half", shadowOf(dialog).getMessage());

        // The negative button cancels, and the page learns of it through bindAlertCancel, which is
        // loaded only once the main looper runs.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.bindAlertCancel();", lastLoadedUrl());

        // A second dialog is made so that hideProgressBar is checked on one that was not cancelled
        // already.
        AppTestSupport.call("createProgressBar", "Again");
        ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
        AppTestSupport.call("hideProgressBar");
        assertFalse(second.isShowing());
    }

    @Test
    public void openFileShowsTheFileThroughTheProvider() throws Exception {
        // The pdf mapping is added to Robolectric's MimeTypeMap so that the type can be found from
        // the extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // A file under alrarixPath is opened through the provider; one under getFilesDir is not,
        // as the next test shows.
        File pdf = new File(Cloudium.alrarixPath, "report.pdf");
        assertTrue(pdf.createNewFile());

        AppTestSupport.call("openFile", "file://" + pdf.getAbsolutePath());

        Intent viewer = shadowOf(cloudium).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The data is a content URI of the app's provider, and read permission is granted so the
        // viewer can open it.
        assertEquals("kr.co.alrarix.cloudium.fileProvider", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("report.pdf", viewer.getData().getLastPathSegment());

        File hwp = new File(Cloudium.alrarixPath, "paper.hwp");
        File other = new File(Cloudium.alrarixPath, "data.zzz");
        AppTestSupport.call("openFile", "file://" + hwp.getAbsolutePath());
        assertEquals("application/x-hwp", shadowOf(cloudium).getNextStartedActivity().getType());
        AppTestSupport.call("openFile", "file://" + other.getAbsolutePath());
        assertEquals("*/*", shadowOf(cloudium).getNextStartedActivity().getType());
    }

    @Test
    public void openFileOutsideTheProviderShowsMsg001() throws Exception {
        // getFilesDir lies outside what the provider serves, so no viewer starts and the msg001
        // toast is shown instead.
        File inside = new File(cloudium.getFilesDir(), "secret.pdf");

        AppTestSupport.call("openFile", "file://" + inside.getAbsolutePath());

        assertNull(shadowOf(cloudium).getNextStartedActivity());
        assertEquals(cloudium.getString(R.string.msg001), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radioDialogAnswersTheChosenIndex() throws Exception {
        // The items come as a JSONArray in the second argument.
        AppTestSupport.Recorder recorder = AppTestSupport.call("createRadioDialog", "Title", new JSONArray("[\"A\",\"B\"]"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());

        // Clicking an item answers its index as a string and closes the dialog.
        shadowOf(dialog).clickOnItem(1);

        assertEquals("1", recorder.message());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void radioDialogWithoutItemsShowsMsg002() throws Exception {
        // Without the items argument the action shows msg002 and sends nothing back.
        AppTestSupport.Recorder recorder = AppTestSupport.call("createRadioDialog", "Title");

        assertEquals(cloudium.getString(R.string.msg002), ShadowToast.getTextOfLatestToast());
        assertNull(recorder.message());
    }

    @Test
    public void appFactsAnswerPathAndVersion() throws Exception {
        // alrarixPath is the app's external Downloads folder.
        String download = cloudium.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        assertEquals(download, AppTestSupport.call("getAlrarixPath").message());
        assertEquals("1.0.0", AppTestSupport.call("getAppVersionInfo").message());
    }

    @Test
    public void deviceInfoNamesTheDeviceFromAndroidId() throws Exception {
        // With ANDROID_ID set, deviceUID is the name-based UUID of its UTF-8 bytes, so the same id
        // always gives the same UID.
        Settings.Secure.putString(cloudium.getContentResolver(), Settings.Secure.ANDROID_ID, "1c2f3e4d5a6b7c8d");

        JSONObject info = new JSONObject(AppTestSupport.call("getDeviceInfo").message());

        assertEquals(UUID.nameUUIDFromBytes("1c2f3e4d5a6b7c8d".getBytes("utf8")).toString(), info.getString("deviceUID"));
        // deviceName is only checked to be non-empty.
        assertTrue(info.getString("deviceName").length() > 0);
        assertEquals("Android", info.getString("osInfo"));
        assertEquals(Build.VERSION.RELEASE, info.getString("version"));
    }

    @Test
    public void localeIsReadAndSet() throws Exception {
        // getSystemLocale answers the language code alone, without a country.
        assertEquals(cloudium.getResources().getConfiguration().locale.getLanguage(),
                AppTestSupport.call("getSystemLocale").message());

        // en maps to Locale.US and zh to Locale.CHINA, while fr, which has no mapping of its own
        // here, falls to Locale.KOREA.
        AppTestSupport.call("setSystemLocale", "en");
        assertEquals(Locale.US, cloudium.getResources().getConfiguration().locale);
        AppTestSupport.call("setSystemLocale", "zh");
        assertEquals(Locale.CHINA, cloudium.getResources().getConfiguration().locale);
        AppTestSupport.call("setSystemLocale", "fr");
        assertEquals(Locale.KOREA, cloudium.getResources().getConfiguration().locale);
    }

    @Test
    public void linkParamsAreSetThenRead() throws Exception {
        // Both actions work on the same stored params, so a set is read straight back.
        AppTestSupport.call("setLinkURLParams", "a=1");
        assertEquals("a=1", AppTestSupport.call("getLinkURLParams").message());
    }

    @Test
    public void textIsEncryptedWithTheKeyListAndDecryptedBack() throws Exception {
        // The expected text is built apart from the app: the key and IV come from the deskey_list
        // raw JSON and feed Triple DES in CBC mode with PKCS5 padding, and the result is Base64
        // with DEFAULT flags, which adds a line break at the end.
        JSONObject keys = new JSONObject(new Scanner(cloudium.getResources().openRawResource(R.raw.deskey_list), "UTF-8")
                .useDelimiter("\\A").next());
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys.getString("desKey").getBytes(), "DESede"),
                new IvParameterSpec(keys.getString("desIV").getBytes()));
        String expected = Base64.encodeToString(cipher.doFinal("hello".getBytes()), Base64.DEFAULT);

        // Both actions answer a JSON object with the text under value.
        String encrypted = new JSONObject(AppTestSupport.call("encryptText", "hello").message()).getString("value");
        assertEquals(expected, encrypted);

        JSONObject decrypted = new JSONObject(AppTestSupport.call("decryptText", encrypted).message());
        assertEquals("hello", decrypted.getString("value"));
        // AAAA decodes to three bytes, less than one 8-byte block, so decryption fails and the
        // first result carries the ERROR status, compared by its ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), AppTestSupport.call("decryptText", "AAAA").results.get(0).getStatus());
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // execute returns false for an action it does not know.
        assertFalse(AppTestSupport.call("noSuchAction").handled);
    }

    private static String lastLoadedUrl() {
        return shadowOf((WebView) Cloudium.alrarixWebView.getView()).getLastLoadedUrl();
    }
}
