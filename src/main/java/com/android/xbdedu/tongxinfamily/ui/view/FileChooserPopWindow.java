/*
 * Shows a full-screen popup whose lower panel offers buttons to choose or take a photo, record
 * voice, and choose or record video, with the visible rows picked by the type argument. Each
 * button click is passed to the FileChoosePopListener given to the constructor, and then the popup
 * closes. A touch released above the panel closes the popup without calling the listener. The
 * constructor does all the setup, so the popup is ready to show once it is built.
 */
package com.android.xbdedu.tongxinfamily.ui.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.xbdedu.tongxinfamily.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileChooserPopWindow extends PopupWindow {

	private static final Logger logger = LoggerFactory
			.getLogger(FileChooserPopWindow.class);

	/**
	 * The switch below compares type with these values exactly, so a combined value such as 0x05,
	 * or TYPE_TAKE_PIC, or any other number falls to the default case and shows all three rows.
	 */
	private static final int TYPE_PIC = 0X01;
	private static final int TYPE_TAKE_PIC = 0X02;
	private static final int TYPE_VOICE = 0X04;
	private static final int TYPE_VIDEO = 0X08;


	private Context m_context;
	private View m_v_root;
	private FileChoosePopListener m_listener;
	private View m_v_sub_root;
	private View m_ll_photo;
	private Button m_btn_choose_photo;
	private Button m_btn_take_photo;
	private View m_ll_voice;
	private Button m_btn_record_voice;
	private Button m_btn_cancel;
	private View m_ll_video;
	private Button m_btn_choose_video;
	private Button m_btn_record_video;

	public FileChooserPopWindow(Context context, FileChoosePopListener listener, String groupId, int type) {
		super(context);
		m_context = context;
		m_listener = listener;
		// Inflating against a temporary RelativeLayout with attachToRoot false lets the layout's
		// root parameters be read without adding the view to any parent.
		m_v_root = LayoutInflater.from(context).inflate(
				R.layout.layout_pop_file_chooser, new RelativeLayout(context),
				false);
		// This panel's top edge is the boundary that the touch listener uses to decide whether to
		// dismiss.
		m_v_sub_root = m_v_root.findViewById(R.id.ll_sub_root);
		m_ll_photo = m_v_root.findViewById(R.id.ll_photo);
		m_btn_choose_photo = (Button) m_ll_photo
				.findViewById(R.id.btn_choose_photo);
		m_btn_take_photo = (Button) m_ll_photo.findViewById(R.id.btn_take_photo);
		m_ll_voice = m_v_root.findViewById(R.id.ll_voice);
		m_btn_record_voice = (Button) m_ll_voice
				.findViewById(R.id.btn_record_voice);
		m_ll_video = m_v_root.findViewById(R.id.ll_video);
		m_btn_choose_video = (Button) m_ll_video.findViewById(R.id.btn_choose_video);
		m_btn_record_video = (Button) m_ll_video.findViewById(R.id.btn_record_video);
		m_btn_cancel = (Button) m_v_root.findViewById(R.id.btn_cancel);
		m_btn_choose_photo.setOnClickListener(clickListener);
		m_btn_take_photo.setOnClickListener(clickListener);
		m_btn_record_voice.setOnClickListener(clickListener);
		m_btn_choose_video.setOnClickListener(clickListener);
		m_btn_record_video.setOnClickListener(clickListener);
		m_btn_cancel.setOnClickListener(clickListener);
		// Only the visibility of the three rows changes here; the cancel button is not touched by
		// any case.
		switch (type){
			case TYPE_PIC:
				m_ll_photo.setVisibility(View.VISIBLE);
				m_ll_video.setVisibility(View.GONE);
				m_ll_voice.setVisibility(View.GONE);
				break;
			case TYPE_VOICE:
				m_ll_photo.setVisibility(View.GONE);
				m_ll_video.setVisibility(View.GONE);
				m_ll_voice.setVisibility(View.VISIBLE);
				break;
			case TYPE_VIDEO:
				m_ll_photo.setVisibility(View.GONE);
				m_ll_video.setVisibility(View.VISIBLE);
				m_ll_voice.setVisibility(View.GONE);
				break;
			default:
				m_ll_photo.setVisibility(View.VISIBLE);
				m_ll_video.setVisibility(View.VISIBLE);
				m_ll_voice.setVisibility(View.VISIBLE);
				break;
		}
		setContentView(m_v_root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		// The color resource fills the whole match-parent window behind the panel.
		setBackgroundDrawable(ContextCompat.getDrawable(m_context, R.color.fileupload_popuwindow_bg_color));
		// Tapping above the panel closes the popup
		m_v_root.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				// getY is in the root's coordinates and getTop is in the panel's parent's
				// coordinates; with top 800, a release at y 300 dismisses and a release at y 900
				// does not.
				int top = m_v_sub_root.getTop();
				int y = (int) event.getY();
				logger.info(top + "," + y);
				if (event.getAction() == MotionEvent.ACTION_UP && y < top) {
					dismiss();
				}
				// Returning true consumes every event, ACTION_DOWN included, and that keeps the
				// later ACTION_UP coming to this listener.
				return true;
			}
		});
	}

	/**
	 * 操作回调接口
	 */
	public interface FileChoosePopListener {
		void proc_pic();

		void proc_take_pic();

		void proc_voice();

		void proc_record_voice();

		void proc_video();

		void proc_record_video();
	}

	/**
	 * Every click ends in dismiss(). Cancel calls no listener method, and no button calls
	 * proc_voice.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_choose_photo: {
				m_listener.proc_pic();
				break;
			}
			case R.id.btn_take_photo: {
				m_listener.proc_take_pic();
				break;
			}
			case R.id.btn_record_voice: {
				m_listener.proc_record_voice();
				break;
			}
			case R.id.btn_choose_video:
				m_listener.proc_video();
				break;
			case R.id.btn_record_video:
				m_listener.proc_record_video();
			default:
				break;
			}
			// dismiss runs after the listener call, so the popup is still showing while the
			// listener method executes.
			dismiss();
		}
	};

	/**
	 * 数据源的实体类
	 * 
	 * @ClassName: FileChooserItem
	 */
	private class FileChooserItem {
		private int chooser_img;
		private int chooser_name;

		public FileChooserItem(int chooser_img, int chooser_name) {
			super();
			this.chooser_img = chooser_img;
			this.chooser_name = chooser_name;
		}

		public int getChooser_img() {
			return chooser_img;
		}

		public int getChooser_name() {
			return chooser_name;
		}
	}
}
