/*
 * Runs a picker activity that lists device images and videos from MediaStore in a grid, newest
 * first. The user checks items, previews them, or shoots a new photo or video, and the picked
 * paths go back in the result intent. The static fields hold the shared state: an ImageInfo per
 * id, the grid order, the checked entries and their count. getThumbInfo rebuilds the order from a
 * fresh query while keeping existing ImageInfo objects, so checks survive reloads. Item clicks,
 * camera results and the preview's return all update that state and then refresh the adapter and
 * the count label.
 */
package kr.co.alrarix.cloudium.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kr.co.alrarix.cloudium.R;

import org.apache.cordova.file.FileUtils;
import org.apache.cordova.file.LocalFilesystemURL;

public class GalleryView extends Activity implements AdapterView.OnItemClickListener {

	private GridView mGridView;
	private ImageAdapter mImageAdapter;
	private TextView mSelectCountView;
	/**
	 * One ImageInfo per MediaStore _ID; it is static, so entries and their checked state outlive a
	 * single activity instance until onDestroy clears it.
	 */
	static HashMap<String, ImageInfo> mhThumbList;
	/**
	 * Ids in query order, newest DATE_ADDED first; a grid position is an index into this list.
	 */
	static ArrayList<String> mThumbList;
	/**
	 * Kept equal to the number of entries in mhSelected: every increment or decrement pairs with a
	 * put or remove there.
	 */
	static int mSelectCount = 0;
	/**
	 * Checked entries keyed by id; the values are the same objects held in mhThumbList.
	 */
	static HashMap<String, ImageInfo> mhSelected;
	/**
	 * Set in onCreate and read by ImageAdapter to size cells, so onCreate must run before any
	 * adapter draws.
	 */
	public static boolean bTablet = false;
	public static float density;
	/**
	 * true means a tap toggles the check, false means a tap opens the preview; onCreate starts in
	 * true.
	 */
	private boolean mSelectMode = false;
	/**
	 * Output file of a pending photo capture; it survives recreation through onSaveInstanceState
	 * and is cleared by addImageToGallery.
	 */
	private File tempCameraFile = null;

	public void setTempCameraFile(File file) {
		this.tempCameraFile = file;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null && savedInstanceState.getString("tempCameraFile") != null) {
			tempCameraFile = new File(savedInstanceState.getString("tempCameraFile"));
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_list);

		final String[] reqPermissions = new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
		};

		// The grant arrives in onRequestPermissionsResult, which ignores the request code.
		ActivityCompat.requestPermissions(this, reqPermissions, 0);

		// On first creation or after onDestroy; mhSelected is replaced together with the map, so
		// earlier selections are dropped.
		if(mhThumbList == null) {
			mhThumbList = new HashMap<String, ImageInfo>();
			mhSelected = new HashMap<String, ImageInfo>();
		}

		mGridView = (GridView) findViewById(R.id.ImgGridView);
		mSelectCountView = (TextView) findViewById(R.id.select_count);
		mGridView.setOnItemClickListener(this);

		bindButton();
		// The MediaStore query and adapter are built only when the list is null: on first launch,
		// or after onDestroy has cleared it. Without the storage permission they wait for its grant.
		if(mThumbList == null && canReadMedia()) {
			getThumbInfo(false);
			drawGridView();
		}

		// Column width in pixels from dp: at density 2.0 a tablet gets 300 px and a phone 220 px.
		bTablet = isTablet(this);
		density = getResources().getDisplayMetrics().density;
		if(bTablet) {
			mGridView.setColumnWidth((int)(150 * density));
		} else {
			mGridView.setColumnWidth((int)(110 * density));
		}
		// The toggle starts selected, labelled with the mode it switches to, matching mSelectMode
		// = true below.
		Button toggleButton = (Button) findViewById(R.id.button_toggle);
		toggleButton.setSelected(true);
		toggleButton.setText(R.string.preview);
		mSelectMode = true;


	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// This can come inside onCreate's request, before the grid is found.
		// getThumbInfo sets the grid's adapter itself.
		if(mGridView != null && mThumbList == null && canReadMedia()) {
			getThumbInfo(false);
		}
	}

	/**
	 * Only the read permission gates the query; camera and write grants are not checked here.
	 */
	private boolean canReadMedia() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera may be in front while this activity is recreated.
		if(tempCameraFile != null) {
			outState.putString("tempCameraFile", tempCameraFile.getAbsolutePath());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the static lists makes the next onCreate query again; mhSelected stays until
		// that onCreate replaces it.
		mhThumbList = null;
		mThumbList = null;
		mSelectCount = 0;
	}

	/**
	 * Only the XLARGE size class counts as a tablet; LARGE screens get the phone column width.
	 */
	static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
		& Configuration.SCREENLAYOUT_SIZE_XLARGE)
		== Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * One listener serves all four buttons and dispatches on the view id.
	 */
	private void bindButton() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.button_toggle) {
					TextView textView = (TextView) findViewById(R.id.select_media);
					Button btn = (Button) v;
					// Leaving select mode relabels the header for preview and the button for going
					// back, and the reverse.
					if(mSelectMode == true) {
						textView.setText(R.string.preview_media);
						btn.setText(R.string.select);
					} else {
						textView.setText(R.string.select_media);
						btn.setText(R.string.preview);
					}
					btn.setSelected(!mSelectMode);
					mSelectMode = !mSelectMode;
				} else if(v.getId() == R.id.button_camera) {
					cameraSelect();
				} else if (v.getId() == R.id.button_submit) {
					doSubmit();
				} else if (v.getId() == R.id.button_cancel) {
					finish();
				}
			}
		};
		findViewById(R.id.button_toggle).setOnClickListener(clickListener);
		findViewById(R.id.button_camera).setOnClickListener(clickListener);
		findViewById(R.id.button_submit).setOnClickListener(clickListener);
		findViewById(R.id.button_cancel).setOnClickListener(clickListener);
	}

	public void doSubmit() {
		// The order comes from the HashMap, not from the grid, so returned items are not sorted by
		// position.
		ArrayList<ImageInfo> selections = new ArrayList<ImageInfo>(mhSelected.values());
		if(selections.size() == 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.select_media_message);
			alert.setPositiveButton(android.R.string.ok, null);
			alert.show();
		} else {
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			String[] files = new String[selections.size()];
			String[] imageURL = new String[selections.size()];
			String[] sizes = new  String[selections.size()];
			for(int i = 0; i < selections.size(); i++) {
				// Turns the absolute path into a Cordova filesystem URL through the file plugin,
				// which must already be set up.
				LocalFilesystemURL url = FileUtils.getFilePlugin().filesystemURLforLocalPath(selections.get(i).getData());
				files[i] = selections.get(i).getData();
				imageURL[i] = url.toString();
				sizes[i] = selections.get(i).getFileSize();
			}
			// Three parallel arrays: index i in each describes the same item.
			extras.putStringArray("file", files);
			extras.putStringArray("imageURL", imageURL);
			extras.putStringArray("size", sizes);
			intent.putExtras(extras);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public void cameraSelect() {
		String[] items = {getString(R.string.photo_shoot), getString(R.string.video_shoot)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// 111 marks a photo and 112 a video; onActivityResult does extra work only for 111.
			int request = 111;
			Intent intent = null;

			switch(which) {
			case 0:
				request = 111;
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String brand = Build.BRAND;
				if(brand.equalsIgnoreCase("sky")) {
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/tmp")));
				}
				try {
					File temp = getTempFile();
					setTempCameraFile(temp);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), "kr.co.alrarix.cloudium.fileProvider", temp));
					} else {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 1:
				request = 112;
				intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				break;
			}

			startActivityForResult(intent, request);
		}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Creates an empty Pictures/cloudium/image_<timestamp>.jpg, with the hour on the 24-hour clock.
	 */
	protected File getTempFile() throws Exception
	{
		// mkdir creates only the last folder, so it needs the Pictures directory to exist already.
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/cloudium/";
		File folder = new File(path);
		if(!folder.exists()) {
			folder.mkdir();
		}
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		// Names have one-second resolution: two shots in the same second share a name,
		// createNewFile returns false, and the existing file is reused.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String fileName = format.format(date);
		File file = new File(folder, "image_"+ fileName +".jpg");
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}

	/**
	 * Decodes the whole image at imageData and writes it as quality-100 JPEG to path; every
	 * exception is printed and swallowed, so the caller cannot see a failure.
	 */
	public static void StoreImage(Context ctx, Uri imageData, File path) {
		try {
			Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), imageData);
			OutputStream outStream = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.close();
			bitmap.recycle();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries uri for image rows only, newest first, and returns the first row's DATA path; when
	 * there is no cursor or no row it falls back to the URI's own path.
	 */
	public String getImagePath(final Uri uri) {
		String path = null;
		final String[] projection = { MediaStore.Files.FileColumns.DATA };
		CursorLoader loader = new CursorLoader(this, uri, projection, "media_type IN ( " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ") ", null, MediaStore.Files.FileColumns.DATE_ADDED + " desc");
		// loadInBackground runs the query on the calling thread.
		Cursor cursor = loader.loadInBackground();
		if(cursor != null) {
			final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
			if(cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
		}
		if(path == null) {
			path = uri.getPath();
		}

		if(cursor != null) {
			cursor.close();
		}
		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results reach the reload; a cancel matters only when it comes back from
		// the preview.
		if (resultCode == RESULT_OK){
			Log.d("ecm", Build.BRAND);
			Log.d("ecm", Build.PRODUCT);
			Log.d("ecm", Build.DEVICE);

			// For a photo, the temp file is scanned and cached before the grid is rebuilt below.
			if(requestCode == 111 ) {
				try {
					addImageToGallery();
					String brand = Build.BRAND;
					if(brand.equalsIgnoreCase("sky")) {
						File file = new File("/sdcard/tmp");
						try {
							// insertImage copies the file into MediaStore; the temp file is then
							// deleted and the returned URI is not kept.
							Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), file.getAbsolutePath(), null, null));
							if(file.delete() == false) {
								Log.i("logMarker", "Failed to delete "+file);
							}

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					} else {
						data.getData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs for any successful capture, video included. true marks the newest row as
			// selected, so the new capture arrives checked. Without the storage permission the list stays.
			if(canReadMedia()) {
				getThumbInfo(true);
			}
			updateSelectCount();
		} else if(resultCode == RESULT_CANCELED) {
			// The preview shares the static ImageInfo objects, so the grid and count are redrawn
			// from them.
			if (requestCode == 998) { // image view
				mImageAdapter.notifyDataSetChanged();
				updateSelectCount();
			}
		}
	}

	/**
	 * Asks the media scanner to index the captured file, then caches it under its absolute path,
	 * which is the key ImageAdapter looks up. It needs tempCameraFile set; a null throws, and
	 * onActivityResult catches that.
	 */
	private void addImageToGallery() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(tempCameraFile));
		getApplicationContext().sendBroadcast(mediaScanIntent);

		ImageCache ibc = ImageCacheFactory.getInstance().get("imagecache");
		ibc.addBitmap(tempCameraFile.getAbsolutePath(), tempCameraFile);
		tempCameraFile = null;
	}

	private void drawGridView() {
		mImageAdapter = new ImageAdapter(this, R.layout.image_cell, mThumbList, mhThumbList);
		mGridView.setAdapter(mImageAdapter);
	}

	/**
	 * Rebuilds mThumbList from a fresh query and merges rows into mhThumbList. With justSelected
	 * the first, newest row is checked. Example: a new photo with id 57 is added unchecked, then
	 * checked, and the count rises by one; if 57 was already checked, the count stays.
	 */
	private void getThumbInfo(boolean justSelected) {
		mThumbList = new ArrayList<String>();
		ImageInfo imageInfo;

		String[] projection = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE };

		// Only image and video rows from the external volume, newest first.
		CursorLoader camImageLoader = new CursorLoader(this, MediaStore.Files.getContentUri("external"), projection, "media_type IN ( " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ", " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") ", null, MediaStore.Files.FileColumns.DATE_ADDED + " desc");
		Cursor imageCursor = camImageLoader.loadInBackground();

		if ((imageCursor != null) && imageCursor.moveToFirst()) {
			String thumbsID;
			String thumbsPath;

			boolean firstEntry = justSelected;

			do {
				imageInfo = new ImageInfo();
				thumbsID = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
				thumbsPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
				imageInfo.setId(thumbsID);
				imageInfo.setData(thumbsPath);
				imageInfo.setMediaType(imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)));
				imageInfo.setFileSize(imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
				imageInfo.setCheckedState(false);
				// An existing entry wins and the fresh object is dropped, so its false checked
				// state never resets an earlier check.
				if(mhThumbList.containsKey(imageInfo.getId())== false) {
					mhThumbList.put(imageInfo.getId(), imageInfo);
				}
				imageInfo = mhThumbList.get(imageInfo.getId());
				// Counting only an unchecked entry keeps mSelectCount equal to the size of
				// mhSelected.
				if(firstEntry == true) {
					if(imageInfo.getCheckedState() == false) {
						mSelectCount++;
					}
					imageInfo.setCheckedState(true);
					mhSelected.put(imageInfo.getId(), imageInfo);
					firstEntry = false;
				}
				mThumbList.add(imageInfo.getId());
			} while (imageCursor.moveToNext());

		}
		if (imageCursor != null) {
			imageCursor.close();
		}

		// A new adapter over the new list replaces the old one, so the grid shows the rebuilt
		// order.
		mImageAdapter = new ImageAdapter(this, R.layout.image_cell, mThumbList, mhThumbList);
		mGridView.setAdapter(mImageAdapter);
		mImageAdapter.notifyDataSetChanged();
		mGridView.invalidateViews();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) {
		// In select mode the toggle runs on a worker thread and the handler redraws on the main
		// thread; otherwise the position goes to the preview as a string, under request 998.
		if(mSelectMode == true) {
			Thread iThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ImageInfo info = (ImageInfo) mImageAdapter.getItem(pos);
						boolean state = info.getCheckedState();
						if(state == false) {
							mSelectCount++;
							mhSelected.put(info.getId(), info);
						} else {
							mSelectCount--;
							mhSelected.remove(info.getId());
						}
						info.setCheckedState(!state);
						mhThumbList.put(mThumbList.get(pos), info);
						// The handler ignores what, so any message triggers the redraw.
						handler.sendEmptyMessage(1);
					} catch(Exception e) {

					}
				}
			});

			iThread.start();
		} else {
			Intent intent = new Intent(GalleryView.this, ImageViewActivity.class);
			intent.putExtra("select_position", String.valueOf(pos));
			startActivityForResult(intent, 998);
		}
	}

	public void updateSelectCount() {
		mSelectCountView.setText(String.valueOf(mSelectCount));
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateSelectCount();
			mImageAdapter.notifyDataSetChanged();
		}
	};
}
