package com.android.xbdedu.tongxinfamily.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cc.zuv.android.manager.WinMan;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PreviewImageBrowserAdapter extends PagerAdapter {
	private Context context;
	private List<String> imagelist;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageBrowserListener ibListener;
	private boolean isLocal;

	public PreviewImageBrowserAdapter(Context context, List<String> imagelist,boolean isLocal) {
		super();
		this.imagelist = imagelist;
		this.isLocal = isLocal;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.single_bigpic)
				.showImageForEmptyUri(R.drawable.single_bigpic)
				.showImageOnFail(R.drawable.single_bigpic).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return imagelist != null ? imagelist.size() : 0;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and recreate each page on notifyDataSetChanged, so
		// a new list replaces stale images.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the PhotoView itself as the page key, so matching is by
		// identity.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PhotoView photoView = new PhotoView(container.getContext());
		String loaclphoto = imagelist.get(position);
		if(StringUtils.NotEmpty(loaclphoto)){
			String fileUrl = "";
			if(isLocal){
				fileUrl = "file://";
			}
			imageLoader.displayImage(fileUrl + loaclphoto , photoView, options);
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			WinMan winman = new WinMan(context);
			// Caps the view's maximum size at the default width and height that WinMan reports.
			photoView.setMaxWidth(winman.getDefaultWidth());
			photoView.setMaxHeight(winman.getDefaultHeight());
		}

		photoView
				.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View view, float x, float y) {
						onIpzClick();
					}
				});

		photoView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				onIlClick();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void setImageBrowserListener(ImageBrowserListener ibListener) {
		this.ibListener = ibListener;
	}

	/**
	 * Does nothing until setImageBrowserListener has supplied a listener.
	 */
	private void onIpzClick() {
		if (ibListener != null) {
			ibListener.onIPZClick();
		}
	}

	private void onIlClick() {
		if (ibListener != null) {
			ibListener.onILClick();
		}
	}

	public void setImageList(List<String> imgList) {
		this.imagelist = imgList;
	}

	public List<String> getImageList() {
		return imagelist;
	}

	public interface ImageBrowserListener {
		public void onIPZClick();

		public void onILClick();
	}
}
