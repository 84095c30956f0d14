/*
 * Opens the gallery picker the way the page does, through getLibrary, with FakeMediaStore
 * registered under MediaStore's authority, and checks the grid, picking, the camera, the preview
 * pager and the answer that reaches the page. openPicker fills four rows, takes the intent that
 * Cloudium started for a result and builds GalleryView from it. Each test then drives the picker
 * and feeds its result back to Cloudium with receiveResult, so the Recorder from getLibrary gets
 * the final answer. The picked set is read from GalleryView's static mhSelected and thumbnails
 * from the imagecache, so what the viewer activity changes is seen in the picker.
 */
package kr.co.alrarix.cloudium.gallery;

import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.cordova.file.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kr.co.alrarix.cloudium.AppTestSupport;
import kr.co.alrarix.cloudium.Cloudium;
import kr.co.alrarix.cloudium.R;

/** The picker that the page's getLibrary opens, over a MediaStore filled as a phone's would be. */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest {
    private Cloudium cloudium;
    private AppTestSupport.Recorder page;
    private Intent pickerIntent;
    private ActivityController<GalleryView> picker;
    /**
     * The public Pictures folder on the mounted external storage; the rows' paths and the camera
     * photo lie under it.
     */
    private File pictures;

    @Before
    public void openPicker() throws Exception {
        cloudium = AppTestSupport.launch().get();
        // Read permission is granted after launch so that the picker can query the media.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // rows is static and outlives a test, so it is cleared first.
        FakeMediaStore.rows.clear();
        // add puts each row at the front, so the provider serves 13 c.jpg, 12 clip.mp4, 11 b.jpg
        // and 10 a.jpg, in that order.
        FakeMediaStore.add("10", MEDIA_TYPE_IMAGE, "a.jpg", "100");
        FakeMediaStore.add("11", MEDIA_TYPE_IMAGE, "b.jpg", "200");
        FakeMediaStore.add("12", MEDIA_TYPE_VIDEO, "clip.mp4", "900");
        FakeMediaStore.add("13", MEDIA_TYPE_IMAGE, "c.jpg", "300");
        // Registered under MediaStore.AUTHORITY so that the picker's query reaches these rows.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);

        page = AppTestSupport.call("getLibrary");
        ShadowActivity.IntentForResult started = shadowOf(cloudium).getNextStartedActivityForResult();
        // getLibrary starts the picker for a result with request code 1234, and the same intent is
        // later used to send the result back.
        assertEquals(1234, started.requestCode);
        pickerIntent = started.intent;
        picker = Robolectric.buildActivity(GalleryView.class, pickerIntent).setup();
    }

    @After
    public void closePicker() {
        // Destroying the picker after each test ends the activity that the test built.
        picker.destroy();
    }

    @Test
    public void picksAndSubmitsToThePage() throws Exception {
        GridView grid = picker.get().findViewById(R.id.ImgGridView);
        // Four rows give four cells, the video included, and item 0 is c.jpg, the last row added.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(path("c.jpg"), item(0).getData());
        // Cell 1 is clip.mp4, the only video, so only that cell shows the video icon.
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.videoIcon).getVisibility());
        assertEquals(View.INVISIBLE, cell(0).findViewById(R.id.videoIcon).getVisibility());
        Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A bitmap cached under b.jpg's path is what cell 2 shows, and assertSame checks that the
        // very same object is used.
        ImageCacheFactory.getInstance().get("imagecache").addBitmap(path("b.jpg"), thumb);
        assertSame(thumb, ((BitmapDrawable) ((ImageView) cell(2).findViewById(R.id.ivImage)).getDrawable()).getBitmap());
        // Cell 3, a.jpg, has nothing cached, so it shows a placeholder bitmap whose pixel at
        // (24,24) has a fixed colour.
        Bitmap placeholder = ((BitmapDrawable) ((ImageView) cell(3).findViewById(R.id.ivImage)).getDrawable()).getBitmap();
        assertEquals(0xFF9E9E9E, placeholder.getPixel(24, 24));
        assertEquals(cloudium.getString(R.string.preview), ((Button) picker.get().findViewById(R.id.button_toggle)).getText());

        // Submitting with nothing picked shows an alert and keeps the picker open.
        picker.get().findViewById(R.id.button_submit).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(picker.get().isFinishing());

        // Picks c.jpg, then b.jpg, then taps b.jpg again to unpick it, so the count goes 1, 2, 1,
        // and a.jpg at position 3 brings it to 2.
        tap(0, "1");
        tap(2, "2");
        tap(2, "1");
        assertTrue(item(0).getCheckedState());
        assertFalse(item(2).getCheckedState());
        tap(3, "2");

        picker.get().findViewById(R.id.button_submit).performClick();
        assertTrue(picker.get().isFinishing());
        Intent result = shadowOf(picker.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        // The result holds three parallel arrays of file path, filesystem URL and size text, and
        // the loop matches each size to its own file rather than to a position.
        String[] files = result.getStringArrayExtra("file");
        String[] urls = result.getStringArrayExtra("imageURL");
        String[] sizes = result.getStringArrayExtra("size");
        assertEquals(2, files.length);
        for (int i = 0; i < files.length; i++) {
            // Each URL is what the file plugin makes of that local path.
            assertEquals(FileUtils.getFilePlugin().filesystemURLforLocalPath(files[i]).toString(), urls[i]);
            assertEquals(files[i].equals(path("c.jpg")) ? "300" : "100", sizes[i]);
        }

        // Feeding the result to Cloudium answers the getLibrary call with a JSON object holding
        // the same three arrays.
        shadowOf(cloudium).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        JSONObject answer = new JSONObject(page.message());
        assertEquals(files[0], answer.getJSONArray("file").getString(0));
        assertEquals(urls[1], answer.getJSONArray("imageURL").getString(1));
        assertEquals(sizes[1], answer.getJSONArray("size").getString(1));
    }

    @Test
    public void cancelAnswersThePageWithAnError() throws Exception {
        picker.get().findViewById(R.id.button_cancel).performClick();
        assertTrue(picker.get().isFinishing());

        shadowOf(cloudium).receiveResult(pickerIntent, Activity.RESULT_CANCELED, null);
        // The page's first result has -2 as its message.
        assertEquals("-2", page.results.get(0).getMessage());
    }

    @Test
    public void cameraPhotoComesBackPicked() throws Exception {
        // The camera button offers a choice, in which item 0 takes a photo and item 1 a video.
        picker.get().findViewById(R.id.button_camera).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);

        ShadowActivity.IntentForResult capture = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // A photo is requested with code 111 and a video with 112, as the later check shows.
        assertEquals(111, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kr.co.alrarix.cloudium.fileProvider", output.getAuthority());
        // The output name is image_ followed by groups of 8 and 6 digits, and the file is made in
        // Pictures/cloudium before the camera starts, so it already exists.
        assertTrue(output.getLastPathSegment().matches("image_\\d{8}_\\d{6}\\.jpg"));
        File photo = new File(pictures, "cloudium/" + output.getLastPathSegment());
        assertTrue(photo.exists());

        // The camera writes the photo; the media scanner then lists it first.
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The new row goes to the front as the newest, with id 14; recreate builds the picker
        // anew, so it lists that row before the result arrives.
        FakeMediaStore.rows.add(0, new Object[] {"14", MEDIA_TYPE_IMAGE, photo.getAbsolutePath(), "640"});
        picker.recreate();
        // On OK the photo is cached, announced to the media scanner and picked, so the count is 1.
        shadowOf(picker.get()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        assertNotNull(ImageCacheFactory.getInstance().get("imagecache").getBitmap(photo.getAbsolutePath()));
        // The scan request is the first broadcast that the app has sent in this test.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());
        assertEquals(photo.getAbsolutePath(), item(0).getData());
        assertTrue(item(0).getCheckedState());
        assertEquals("1", countText());

        // A video is taken the same way, but with no new row for it the count stays at 1.
        picker.get().findViewById(R.id.button_camera).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        capture = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        assertEquals(112, capture.requestCode);
        shadowOf(picker.get()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertEquals("1", countText());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewPagesSelectsAndPlays() throws Exception {
        // Preview mode turns the toggle to select, and a grid tap then opens ImageViewActivity for
        // a result at that position.
        picker.get().findViewById(R.id.button_toggle).performClick();
        assertEquals(cloudium.getString(R.string.select), ((Button) picker.get().findViewById(R.id.button_toggle)).getText());
        GridView grid = picker.get().findViewById(R.id.ImgGridView);
        grid.performItemClick(null, 2, 2);
        ShadowActivity.IntentForResult open = shadowOf(picker.get()).getNextStartedActivityForResult();

        ActivityController<ImageViewActivity> preview = Robolectric.buildActivity(ImageViewActivity.class, open.intent).setup();
        ImageViewActivity viewer = preview.get();
        TextView title = viewer.findViewById(R.id.image_view_title);
        Button select = viewer.findViewById(R.id.image_view_selectBtn);
        // Position 2 of four shows as 3/4, counting from 1.
        assertEquals("3/4", title.getText().toString());
        assertEquals(cloudium.getString(R.string.select), select.getText().toString());

        // Select in the viewer picks b.jpg in the grid's own list and turns the button to
        // deselect.
        select.performClick();
        assertTrue(item(2).getCheckedState());
        assertEquals(cloudium.getString(R.string.deselect), select.getText().toString());

        // The pager is the first child of the viewer's content view.
        DestinyViewPager pager = (DestinyViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // Page 1 is clip.mp4, so after the looper runs the title reads 2/4, and selecting there
        // puts id 12 into mhSelected.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/4", title.getText().toString());
        select.performClick();
        assertTrue(GalleryView.mhSelected.containsKey("12"));

        // The video's page holds two children, the second being the play view, and the loop looks
        // for it among the pages the pager keeps.
        View play = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            if (page.getChildCount() == 2) {
                play = page.getChildAt(1);
            }
        }
        play.performClick();
        Intent player = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
        assertEquals(path("clip.mp4"), player.getData().toString());

        // A one-element array lets the anonymous observer report back, since a local variable it
        // captures cannot be reassigned.
        final boolean[] refreshed = {false};
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        Button back = viewer.findViewById(R.id.image_view_backBtn);
        // The back button must be tall enough for one line of text inside its padding.
        assertTrue(back.getHeight() - back.getPaddingTop() - back.getPaddingBottom() >= back.getLineHeight());
        back.performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        // Feeding the viewer's cancel back to the picker refreshes the grid's adapter, and the
        // count shows the two items picked in the viewer.
        shadowOf(picker.get()).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        assertTrue(refreshed[0]);
        assertEquals("2", countText());
    }

    private String path(String name) {
        return new File(pictures, name).getAbsolutePath();
    }

    private ImageInfo item(int position) {
        GridView grid = picker.get().findViewById(R.id.ImgGridView);
        // The adapter's items are the ImageInfo rows in the order the cursor gave them.
        return (ImageInfo) grid.getAdapter().getItem(position);
    }

    private View cell(int position) {
        GridView grid = picker.get().findViewById(R.id.ImgGridView);
        // Passing null makes getView build a fresh cell rather than reuse one of the grid's.
        return grid.getAdapter().getView(position, null, grid);
    }

    private String countText() {
        return ((TextView) picker.get().findViewById(R.id.select_count)).getText().toString();
    }

    /** A tap toggles on a thread of its own; the count shows once the main thread has its message. */
    private void tap(int position, String count) throws InterruptedException {
        GridView grid = picker.get().findViewById(R.id.ImgGridView);
        grid.performItemClick(null, position, position);
        // Polls up to 200 times at 10 ms, about two seconds, and idles the main looper each time
        // so that the posted count update runs.
        for (int i = 0; i < 200 && !count.equals(countText()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, countText());
    }

    /** MediaStore's files, newest first, as the phone's media provider serves them. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static so that the test and the provider, which Robolectric builds itself, share the
         * same rows.
         */
        static final List<Object[]> rows = new ArrayList<Object[]>();

        static void add(String id, int mediaType, String name, String size) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
            // New rows go first, so the cursor lists the newest first.
            rows.add(0, new Object[] {id, mediaType, file.getAbsolutePath(), size});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "media_type", "_data", "_size"});
            // Projection, selection and sort order are ignored, so every query gets all rows in
            // list order.
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Writes have no effect: there is no type, insert returns null, and delete and update
         * report 0 rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
