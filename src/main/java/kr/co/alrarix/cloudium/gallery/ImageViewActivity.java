/*
 * Shows the gallery's images and videos one per page in a swipeable pager, starting at the index
 * passed in the launching intent, and lets the user select or deselect the item shown. It reads
 * and writes GalleryView's static collections: mThumbList gives the order of paths, mhThumbList
 * maps each path to its ImageInfo, and mhSelected with mSelectCount hold the selection. The
 * adapter builds each page on demand and starts an ImageViewLoader that decodes its bitmap off the
 * main thread. Page changes and select taps both end in setTitle and updateButtonState, which keep
 * the custom title bar in step with the item shown.
 */
package kr.co.alrarix.cloudium.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.alrarix.cloudium.R;

import uk.co.senab.photoview.PhotoView;

public class ImageViewActivity extends Activity implements View.OnClickListener {
    /**
     * Overrides the resource-id form of setTitle so it takes a 1-based page number and shows it
     * against the total count. The title view is looked up once and then cached in mTitle.
     */
    @Override
    public void setTitle(int position) {
		if(mTitle == null)
			mTitle = (TextView)findViewById(R.id.image_view_title);
		
		// For page 3 of a 10-item list this gives "3/10".
		String title = position + "/" + GalleryView.mThumbList.size();
		mTitle.setText(title);
    }

	public TextView mTitle;
	public Button mSelectBtn;
	ArrayList<String> mThumbList;    // 전체 썸네일을 담고 있음.
    private ViewPager mViewPager;
	private Context mContext;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and its layout set
		// with setFeatureInt after it. The title, back and select views all come from that layout.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		mContext = this;

		mViewPager = new DestinyViewPager(this);
		setContentView(mViewPager);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.image_view_title);

		// Holds the same list object as GalleryView, so indexes here match the keys in
		// GalleryView.mhThumbList.
		mThumbList = GalleryView.mThumbList;

		mViewPager.setAdapter(new DestinyPagerAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener () {
			@Override
			public void onPageSelected(int position) {
				Log.d("ecm", "pageselected : " + position);
				// ViewPager positions are 0-based, while the title shows 1-based numbers.
				int page = position + 1;
				setTitle(page);

				// Looks up the ImageInfo by path so the select button reflects that item's checked
				// state.
				ImageInfo ai = GalleryView.mhThumbList.get(mThumbList.get(position));
				updateButtonState(ai);
			}
		});

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The intent must carry select_position as a decimal string holding a 0-based index into
		// mThumbList. It is parsed as a long and narrowed to int.
		String select_position = bundle.getString("select_position");
		long current = Long.valueOf(select_position);

		((DestinyViewPager) mViewPager).setPage((int) current);
        mViewPager.setCurrentItem((int) current);

        bindButton();

		setTitle((int)current + 1);

		// The title and button for the starting page are set directly here rather than left to the
		// page listener.
		ImageInfo ai = GalleryView.mhThumbList.get(mThumbList.get((int)current));
		updateButtonState(ai);
	}

	public void bindButton() {
		View v = findViewById(R.id.image_view_backBtn);
		v.setOnClickListener(this);

		v = findViewById(R.id.image_view_selectBtn);
		v.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.image_view_backBtn) {
			onBackPressed();
		} else if(v.getId() == R.id.image_view_selectBtn) {
			int currentPosition = ((DestinyViewPager)mViewPager).mCurrentPos;

            String path = mThumbList.get(currentPosition);
            ImageInfo ai = GalleryView.mhThumbList.get(path);
            boolean checked = ai.getCheckedState();

			// Selecting adds the path to mhSelected and raises mSelectCount. Deselecting removes
			// it and lowers the count, so the two move together.
			if(checked == false) {
				GalleryView.mSelectCount++;
				GalleryView.mhSelected.put(path, ai);
			} else {
				GalleryView.mSelectCount--;
				GalleryView.mhSelected.remove(path);
			}
			ai.setCheckedState(!checked);
			// Writes the same ImageInfo back under its path after its checked flag has been
			// flipped.
			GalleryView.mhThumbList.put(path, ai);

			updateButtonState(ai);
		}
	}

	/**
	 * Shows Deselect and the selected state when the item is checked, and Select otherwise. The
	 * button is found once and then cached.
	 */
	public void updateButtonState(ImageInfo ai) {
		if(mSelectBtn == null)
			mSelectBtn = (Button)findViewById(R.id.image_view_selectBtn);

		if(ai.getCheckedState() == true) {
			mSelectBtn.setText(R.string.deselect);
			mSelectBtn.setSelected(true);
		} else {
			mSelectBtn.setText(R.string.select);
			mSelectBtn.setSelected(false);
		}
	}
	
	/**
	 * Decodes one page's picture in the background. For an image it does a downsampled decode of
	 * the file; for a video it fetches the MediaStore mini thumbnail by the item's id.
	 */
	public class ImageViewLoader extends AsyncTask<Void, Void, Bitmap> {

	    private String path;
	    private ImageInfo mImageInfo;
	    /**
	     * Held weakly so a pending task does not keep a removed page's view in memory. If the view
	     * is gone when decoding ends, no bitmap is set.
	     */
	    private final WeakReference<ImageView> viewReference;

	    public ImageViewLoader(Context context, ImageInfo imageInfo , ImageView imageview){
	        this.path = imageInfo.getData();
	        this.mImageInfo = imageInfo;
	        this.viewReference = new WeakReference<ImageView>(imageview);
	    }

	    @Override
	    protected void onPreExecute() {
	    }
	    
	    @Override
	    protected Bitmap doInBackground(Void... arg0) {
	        Bitmap mBitmap = null;
	        try {
	            if(mImageInfo.isImage()) {
	                BitmapFactory.Options options = new BitmapFactory.Options();
	                // Decodes a reduced copy, with each side divided by the sample factor, to
	                // limit memory use for large photos. The decoder may round the factor to a
	                // power of two.
	                options.inSampleSize = 6;
	                mBitmap = BitmapFactory.decodeFile(path, options);
                } else {
                    mBitmap = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), Long.valueOf(mImageInfo.getId()), MediaStore.Video.Thumbnails.MINI_KIND, null);
                }
	        } catch (Exception e) {
	        	// Any decode failure leaves the result null, which onPostExecute passes on to the
	        	// view.
	        	e.printStackTrace();
	        }
	        return mBitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap b) {
	        try{
		        ImageView view = viewReference.get();
		        if(view != null)
		        	view.setImageBitmap(b);

                // Only images can be zoomed; a video page keeps a fixed thumbnail under its play
                // icon.
                if(mImageInfo.isImage() == true) {
                    ((PhotoView) view).setZoomable(true);
                } else {
                    ((PhotoView) view).setZoomable(false);
                }
	        }catch(Exception e){
	        	// A failure while binding the result is logged, and the page is left as it is.
	        	Log.e("aaa","image init fail");
	        }
	    }
	}

	/**
	 * Builds pages on demand from mThumbList by index. Each page is a FrameLayout holding a
	 * PhotoView and, for a video, a play button.
	 */
	public class DestinyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mThumbList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			Log.d("ecm", "current position : " + position);
			PhotoView view = new PhotoView(container.getContext());

            String path = mThumbList.get(position);
            final ImageInfo ai = GalleryView.mhThumbList.get(path);

            // The load starts before the page is attached; the bitmap arrives later through
            // onPostExecute.
            ImageViewLoader mImageLoader = new ImageViewLoader(mContext, GalleryView.mhThumbList.get(path), view);
            mImageLoader.execute();

            FrameLayout mFrame = new FrameLayout(container.getContext());
            mFrame.addView(view);
            container.addView(mFrame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Sets the description on the pager itself, so it holds the path of the page built
            // most recently.
            container.setContentDescription(path);

            if(ai.isVideo()) {
                ImageView play = new ImageView(container.getContext());
                play.setImageDrawable(new BitmapDrawable(container.getContext().getResources(), BitmapFactory.decodeResource(container.getContext().getResources(), R.drawable.playicon)));
                play.bringToFront();
                play.setScaleType(ImageView.ScaleType.CENTER);
                mFrame.addView(play, FrameLayout.LayoutParams.MATCH_PARENT);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse(ai.getData()), "video/*");
                        startActivity(i);
                    }
                });
            }

			// The returned frame serves as the page key, so isViewFromObject compares identity and
			// destroyItem removes that same frame.
			return mFrame;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
