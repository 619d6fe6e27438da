/*
 * Feeds a list view with recorded gift voice clips: each row shows the clip length and passes taps
 * to two optional listeners. A tap on the row hands the row's voice icon, the clip's file path and
 * its position to the item listener. A tap on the delete icon hands the path and position to the
 * delete listener. The adapter only reports these taps; playback, deletion and list refresh are
 * left to whoever registers the listeners.
 */
package com.android.xbdedu.tongxinfamily.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.xbdedu.tongxinfamily.R;
import com.android.xbdedu.tongxinfamily.persist.TGiftAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼物的语音列表：点条目播放，点删除图标删除。
 */
public class SendGiftAudioAdapter extends BaseAdapter {

    public interface onItemClickLister {
        void onItemClick(ImageView view, String path, int position);
    }

    public interface onDeleteClickListener {
        void onDeleteClick(String filePath, int position);
    }

    private final Context context;
    private List<TGiftAudio> list;
    private onItemClickLister itemClickListener;
    private onDeleteClickListener deleteClickListener;

    public SendGiftAudioAdapter(Context context, List<TGiftAudio> list) {
        this.context = context;
        // The given list is kept by reference, not copied, so outside changes to it show on the
        // next redraw. A null list becomes an empty one so getCount never fails.
        this.list = list != null ? list : new ArrayList<TGiftAudio>();
    }

    /**
     * 换成给定列表的内容（拷贝）。
     */
    public void replaceAll(List<TGiftAudio> audios) {
        // Unlike the constructor, this copies, so later changes to audios do not reach the
        // adapter. The list view is not notified here, so the caller must refresh it.
        list = audios != null ? new ArrayList<>(audios) : new ArrayList<TGiftAudio>();
    }

    public void setOnItemClickLister(onItemClickLister listener) {
        this.itemClickListener = listener;
    }

    public void setOnDeleteClickListener(onDeleteClickListener listener) {
        this.deleteClickListener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TGiftAudio getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled: an inflated view is reused, and every text and listener is set again
        // below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sendgift_audio, parent, false);
        }
        final ImageView voice = (ImageView) convertView.findViewById(R.id.iv_audio_voice);
        TextView second = (TextView) convertView.findViewById(R.id.tv_audio_second);
        View delete = convertView.findViewById(R.id.iv_audio_delete);
        final TGiftAudio audio = list.get(position);
        // The length is followed by a double quote mark, e.g. 5 shows as 5".
        second.setText(audio.getSecond() + "\"");
        // Listeners are replaced on each bind, so a recycled row reports its current position and
        // clip rather than those of the row it showed before. A null listener makes the tap do
        // nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(voice, audio.getFilePath(), position);
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteClickListener != null) {
                    deleteClickListener.onDeleteClick(audio.getFilePath(), position);
                }
            }
        });
        return convertView;
    }
}
