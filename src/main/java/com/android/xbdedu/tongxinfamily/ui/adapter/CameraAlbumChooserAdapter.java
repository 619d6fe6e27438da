/*
 * Backs a grid of local image thumbnails, each with a toggle that marks its path as chosen. The
 * chosen set is kept in the MyKidApplication object, and getView asks containsSysImgs which check
 * drawable to use. A tap removes the path if present, or adds it while the chosen count is below
 * maxCount, then calls notifyDataSetChanged so every visible check is redrawn from that shared
 * state. Unlike the camera album adapter, every position is an image and no Handler is notified.
 */
package com.android.xbdedu.tongxinfamily.ui.adapter;

import android.content.Context;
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

public class CameraAlbumChooserAdapter extends BaseAdapter {

	private static final Logger logger = LoggerFactory
			.getLogger(CameraAlbumChooserAdapter.class);
	private LayoutInflater mInflater;
	private List<String> mimagelist;
	private Context context;
	private MyKidApplication m_application;
	private int maxCount;
	
	/**
	 * Set to false for each initial path by init and not touched again in this class.
	 */
	public Map<String, Boolean> isSelected = new HashMap<String, Boolean>();
	public CameraAlbumChooserAdapter(Context context, MyKidApplication application,
			List<String> imagelist,int maxCount) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.mimagelist = imagelist;
		this.m_application = application;
		this.maxCount = maxCount;
		init();
	}
	
	private void init() {		
		for (int i = 0; i < getCount(); i++) {
			isSelected.put(mimagelist.get(i), false);
		}
	}

	@Override
	public int getCount() {
		return mimagelist != null ? mimagelist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mimagelist.get(position);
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
	            convertView = mInflater .inflate(R.layout.item_cameraalbum,
	                    parent, false);
	            
	            viewHolder.img_cameraalbum_check = (ImageView) convertView
						.findViewById(R.id.img_cameraalbum_check);
				viewHolder.img_cameraalbum_localimg = (ImageView) convertView
						.findViewById(R.id.img_cameraalbum_localimg);
				convertView.setTag(viewHolder);
	        } else {
	        	viewHolder = (ViewHolder) convertView.getTag();
	        	viewHolder.img_cameraalbum_check.setVisibility(View.VISIBLE);
	        }
	        
			final String imageUrl = (String) getItem(position);
			String filepath = "";
			if(StringUtils.NotEmpty(imageUrl)){
				filepath = ImageDownloader.Scheme.FILE.wrap(imageUrl);
			}				
			Glide.with(context).load(filepath).placeholder(R.mipmap.icon_default_hp)
					.into(viewHolder.img_cameraalbum_localimg);
			// The drawable is chosen on every bind, so a recycled view never keeps the previous
			// row's check state.
			viewHolder.img_cameraalbum_check.setBackgroundResource(m_application.containsSysImgs(imageUrl)?R.drawable.cb_cameraalbum_check_selected: R.drawable.cb_cameraalbum_check_normal);
			viewHolder.img_cameraalbum_check.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					boolean isExisted = m_application.containsSysImgs(imageUrl);
					if(isExisted){
						m_application.removeSysImg(imageUrl);
					}else{
						// A null chosen list counts as under the limit. With maxCount 6 and six
						// already chosen, tapping an unchosen image shows the toast and returns
						// without refreshing.
						if(m_application.getSysImgsChoosed() != null && m_application.getSysImgsChoosed().size() >= maxCount){
							Toast.makeText(context, "已超过最大限制数量", Toast.LENGTH_SHORT).show();
							return;
						}
						m_application.addSysImg(imageUrl);
					}
					// The listener never changes the drawable itself, so refreshing the whole grid
					// is what updates the tapped check.
					notifyDataSetChanged();
				}
	        });

	        return convertView;
	    }	 
	 
	 public final class ViewHolder {
			public ImageView img_cameraalbum_localimg;
			public ImageView img_cameraalbum_check;
				 
		}
	  /**
	   * Replaces the backing list without notifying or rebuilding isSelected; call
	   * notifyDataSetChanged afterward.
	   */
	  public void replaceAll(List<String> mimagelist) {
	    	this.mimagelist = mimagelist;
	    }
}
