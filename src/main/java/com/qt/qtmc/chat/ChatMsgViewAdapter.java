/*
 * Binds ChatActivity's ChatMsgEntity list to ListView rows. Two view types keep a recycled row on
 * the same left or right layout. getView fills the time, name and avatar, then shows either the
 * text or a clickable voice icon. Own messages also get a send-state icon. Voice clicks go through
 * AudioPlayer.getAudioPlayerInstance.
 */
package com.qt.qtmc.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qt.qtmc.R;

import java.util.List;

/**
 * 聊天记录的适配器：对方的消息用chatting_item_msg_text_left，自己的用chatting_item_msg_text_right。
 * 语音消息显示语音图标，点击后用AudioPlayer播放；自己的消息显示发送状态(1已发送，2对方已读)。
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	/**
	 * 播放语音时交给AudioPlayer的监听
	 */
	public interface ChatMsgViewListener {
	}

	private List<ChatMsgEntity> coll;
	private LayoutInflater mInflater;
	/**
	 * Passed to AudioPlayer on each play; the interface declares no methods.
	 */
	private ChatMsgViewListener listener = new ChatMsgViewListener() {
	};

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		// Holds the caller's list directly, so ChatActivity's additions appear after
		// notifyDataSetChanged.
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// 0 means received (left layout) and 1 means own (right layout). This must agree with
		// getViewTypeCount returning 2, so that a recycled convertView always has the layout this
		// entity needs.
		return coll.get(position).isComMeg() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatMsgEntity entity = coll.get(position);
		if (convertView == null) {
			// A layout is inflated only when no recycled row is handed in; otherwise the recycled
			// row is refilled.
			convertView = mInflater.inflate(entity.isComMeg() ? R.layout.chatting_item_msg_text_left
					: R.layout.chatting_item_msg_text_right, null);
		}
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(entity.getDate());
		((TextView) convertView.findViewById(R.id.tv_username)).setText(entity.getName());
		((ImageView) convertView.findViewById(R.id.iv_userhead)).setImageResource(entity.getImg());
		TextView content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
		ImageView voice = (ImageView) convertView.findViewById(R.id.iv_chatcontent);
		if (entity.getMsgtype() == 3) {
			// The text is cleared and the icon set visible explicitly, because a recycled row may
			// still hold an earlier text message.
			content.setText("");
			voice.setVisibility(View.VISIBLE);
			voice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 先停掉正在播放的语音
					AudioPlayer.getAudioPlayerInstance().stop();
					AudioPlayer player = AudioPlayer.getAudioPlayerInstance();
					player.initAudioPlayer(listener);
					// For type 3 entries, voiceAddress holds the file path that ChatActivity put
					// there.
					player.start(entity.getVoiceAddress());
				}
			});
		} else {
			content.setText(entity.getText());
			// Hidden for text rows, so a recycled voice row does not keep showing its icon.
			voice.setVisibility(View.GONE);
		}
		// Only the right-hand layout has a send-state icon. Send type 2 shows the read icon; any
		// other value shows the sent icon.
		if (!entity.isComMeg()) {
			((ImageView) convertView.findViewById(R.id.iv_sendstate))
					.setImageResource(entity.getSendtype() == 2 ? R.drawable.sendtype2 : R.drawable.sendtype1);
		}
		return convertView;
	}
}
