/*
 * Adapts the gallery's id list and id-to-ImageInfo map to a GridView cell per item. Each cell
 * shows a placeholder, the check state and a video marker, and it takes the thumbnail from the
 * shared "imagecache" cache. On a miss an ImageLoader task fetches the thumbnail in the
 * background.
 */
package kr.co.alrarix.cloudium.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.alrarix.cloudium.R;

public class ImageAdapter extends BaseAdapter {
	private Context context;

	private BitmapDrawable noImage;

	private ArrayList<String> mThumbList;
	private HashMap<String, ImageInfo> mhThumbList;

	private LayoutInflater mInflater;
	private int mCellLayout;

	/**
	 * Holds the caller's list and map without copying, so changes to them show after
	 * notifyDataSetChanged. Each construction calls the cache factories for the "imagecache" name
	 * that getView and ImageLoader look up.
	 */
	public ImageAdapter(Context c, int resource, ArrayList<String> thumbList, HashMap<String, ImageInfo> hThumbList) {
		context = c;
		mhThumbList = hThumbList;
		mThumbList = thumbList;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCellLayout = resource;

		FileCacheFactory.initialize(c);
		FileCacheFactory.getInstance().create("imagecache", 1024000);

		ImageCacheFactory.getInstance().createTwoLevelCache("imagecache", 100);
		
		Resources res = context.getResources();
		noImage = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.no_bg));
	}

	public int getCount() {
		return mThumbList.size();
	}

	public Object getItem(int position) {
		// Maps position to id to ImageInfo; it is null when the map lacks the id, and getView
		// would then throw.
		return mhThumbList.get(mThumbList.get(position));
	}

	public long getItemId(int position) {
		// The position is the row id; MediaStore ids are not used here.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageViewHolder holder;

		// Views and their children are looked up once per inflated cell and kept in the tag for
		// reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(mCellLayout, parent, false);

			holder = new ImageViewHolder();
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			// The 150 dp height matches the tablet column width set in GalleryView.
			if (GalleryView.bTablet) {
				ViewGroup.LayoutParams params = holder.ivImage.getLayoutParams();
				params.height = (int)(150 * GalleryView.density);
				holder.ivImage.setLayoutParams(params);
			}
			holder.chkImage =(CheckBox)convertView.findViewById(R.id.chkImage);

			convertView.setTag(holder);
		} else {
			holder = (ImageViewHolder)convertView.getTag();
		}

		ImageInfo info = (ImageInfo) getItem(position);

		if(info.getCheckedState()) {
			holder.chkImage.setChecked(true);
		} else {
			holder.chkImage.setChecked(false);
		}

		if(info.isVideo()) {
			convertView.findViewById(R.id.videoIcon).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.videoIcon).setVisibility(View.INVISIBLE);
		}
		// The placeholder replaces whatever image a recycled cell last showed while the new
		// thumbnail loads.
		holder.ivImage.setImageDrawable(noImage);
		// The tag names the item the cell shows now, so a late load for an earlier item leaves it alone.
		holder.ivImage.setTag(info.getData());
		ImageCache ibc = ImageCacheFactory.getInstance().get("imagecache");
		// The cache is keyed by file path, the same key ImageLoader and the camera path store
		// under.
		Bitmap bitmap = ibc.getBitmap(info.getData());
		if(bitmap == null) {
			ImageLoader thumbLoader = new ImageLoader(this.context, info, holder.ivImage);
			thumbLoader.execute();
		} else {
			holder.ivImage.setImageBitmap(bitmap);
		}

		return convertView;
	}

	static class ImageViewHolder {
		ImageView ivImage;
		CheckBox chkImage;
	}
}
