/*
 * Backs a grid of local image paths. The first cell is a take-picture tile, and each later cell
 * shows a thumbnail with a selection toggle. Selection state lives in the MyKidApplication object:
 * getView asks containsSysImgs which check drawable to use, and each toggle adds or removes the
 * path there. After a toggle, the supplied Handler gets an empty message 0 and
 * notifyDataSetChanged redraws the grid. The list passed in is held by reference, so addItem and
 * clearItems also change the caller's list.
 */
package com.android.xbdedu.tongxinfamily.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import cc.zuv.lang.StringUtils;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraAlbumAdapter extends BaseAdapter {

	private static final Logger logger = LoggerFactory
			.getLogger(CameraAlbumAdapter.class);
	private LayoutInflater mInflater;
	private List<String> mImageList;
	private Context context;
	private MyKidApplication m_application;
	private Handler mHandler;
	private int maxCount;
	
	/**
	 * Filled by init with false for each path present at construction, and paths that repeat share
	 * one key. Later changes through replaceAll or addItem do not update it.
	 */
	public Map<String, Boolean> isSelected = new HashMap<String, Boolean>();


	public CameraAlbumAdapter(Context context, MyKidApplication application,Handler handler,
			List<String> imagelist, int maxCount) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.mImageList = imagelist;
		this.m_application = application;
		this.mHandler = handler;
		this.maxCount = maxCount;
		init();
	}
	
	private void init() {		
		for (int i = 0; i < getCount(); i++) {
			isSelected.put(mImageList.get(i), false);
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so init and the grid both see zero items.
		return mImageList != null ? mImageList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mImageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_cameraalbum, parent,
					false);

			viewHolder.img_cameraalbum_check = (ImageView) convertView
					.findViewById(R.id.img_cameraalbum_check);
			viewHolder.img_cameraalbum_localimg = (ImageView) convertView
					.findViewById(R.id.img_cameraalbum_localimg);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled view may come from position 0, where the check was hidden, so the check
			// is shown again before binding.
			viewHolder.img_cameraalbum_check.setVisibility(View.VISIBLE);
		}

		final String imageUrl = (String) getItem(position);		
		// Position 0 always renders the take-picture tile, whatever path is stored there, and its
		// check is hidden.
		if (position == 0) {
			Glide.with(context).load(R.mipmap.takepicture)
					.into(viewHolder.img_cameraalbum_localimg);
			viewHolder.img_cameraalbum_check.setVisibility(View.GONE);
		} else {
			String filepath = "";
			if (StringUtils.NotEmpty(imageUrl)) {
				filepath = ImageDownloader.Scheme.FILE.wrap(imageUrl);
			}
			Glide.with(context).load(filepath)
					.placeholder(R.mipmap.icon_default_hp)
					.into(viewHolder.img_cameraalbum_localimg);
			viewHolder.img_cameraalbum_check
					.setBackgroundResource(m_application
							.containsSysImgs(imageUrl) ? R.drawable.cb_cameraalbum_check_selected
							: R.drawable.cb_cameraalbum_check_normal);
			viewHolder.img_cameraalbum_check
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean isExisted = m_application
									.containsSysImgs(imageUrl);
							if (isExisted) {
								m_application.removeSysImg(imageUrl);
							} else {
								// The limit applies only when adding. With maxCount 9 and nine
								// paths already chosen, a tenth tap shows the toast and returns
								// before the handler message and refresh, so the selection is
								// unchanged.
								if (m_application.getSysImgsChoosed() != null
										&& m_application.getSysImgsChoosed()
												.size() >= maxCount) {
									Toast.makeText(context, "已超过最大限制数量", Toast.LENGTH_SHORT).show();
									return;
								}
								m_application.addSysImg(imageUrl);
							}
							// Message 0 lets the owning screen react to the new selection, and
							// notifyDataSetChanged then redraws every visible check from the
							// application state.
							mHandler.sendEmptyMessage(0);
							notifyDataSetChanged();
						}
					});
		}

		return convertView;
	}

	/**
	 * Swaps the list reference only; the caller must call notifyDataSetChanged, and isSelected
	 * keeps its old keys.
	 */
	public void replaceAll(List<String> mimagelist) {
		this.mImageList = mimagelist;
	}

	public List<String> getPhotoList() {
		return mImageList;
	}

	public void addItem(String item) {
		if (item != null)
			mImageList.add(item);
	}

	public void clearItems() {
		if (mImageList != null)
			mImageList.clear();
	}

	public final class ViewHolder {
		public ImageView img_cameraalbum_localimg;
		public ImageView img_cameraalbum_check;
	}
}
