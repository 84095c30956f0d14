package kr.co.alrarix.cloudium.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

/**
 * Loads one thumbnail off the UI thread. On success it caches it under the file path, and shows
 * it in the given view if the view, tagged with the path of the item it shows, was not recycled.
 */
public class ImageLoader extends AsyncTask <Void, Void, Bitmap> {
	private String path;
	private ImageView imgView;
	private ImageInfo imageInfo;
	private Context context;

	ImageLoader(Context ctx, ImageInfo info, ImageView img) {
		imgView = img;
		imageInfo = info;
		path = info.getData();
		context = ctx;
	}

	@Override
	protected Bitmap doInBackground(Void... id) {

		Bitmap bitmapOriginal = null;
		try {

			if (imageInfo.isImage()) {

				// The ID must parse as a long. Images use MINI_KIND scaled to 120×120 px without
				// keeping aspect ratio. Videos use MICRO_KIND unscaled.
				bitmapOriginal = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(imageInfo.getId()), MediaStore.Images.Thumbnails.MINI_KIND, null);

				if(bitmapOriginal == null)
					return null;

				bitmapOriginal = Bitmap.createScaledBitmap(bitmapOriginal, 120, 120, true);

			} else {
				bitmapOriginal = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Long.valueOf(imageInfo.getId()), MediaStore.Video.Thumbnails.MICRO_KIND, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bitmapOriginal;
	}

	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Null means no thumbnail or a caught exception. Nothing is cached, so a later bind tries
		// again.
		if(bitmap == null)
			return;
		
		if(path.equals(imgView.getTag())) {
			imgView.setImageBitmap(bitmap);
		}
		ImageCache ibc = ImageCacheFactory.getInstance().get("imagecache");
		ibc.addBitmap(path, bitmap);
	}
}
