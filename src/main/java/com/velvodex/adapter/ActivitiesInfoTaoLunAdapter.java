/*
 * Shows a chat history as list rows, one per MessBean, each drawn from the left or right layout
 * chosen by isLeft(). The numeric msg_type picks the content: face-converted text, a
 * round-cornered image, or a voice clip played through one MediaPlayer shared by all rows.
 * Long-press menus can copy text, delete the row from the list this adapter was given, or resend
 * failed content. A resend is a broadcast on TlConstants.CHAT_ACTION with content type 1, 2 or 3,
 * so some other component must handle the actual send.
 */
package com.velvodex.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.R;
import com.velvodex.beans.MessBean;
import com.velvodex.ui.activities.LookOverActivity;
import com.velvodex.ui.activities.utils.FaceConversionUtil;
import com.velvodex.ui.activities.utils.TlConstants;
import com.velvodex.views.RemoteImageView;

import java.io.IOException;
import java.util.List;

public class ActivitiesInfoTaoLunAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private ClipboardManager clip;
	/**
	 * Set in getView, for any position above 0, to the previous message's time parsed as a long; a
	 * non-numeric time throws NumberFormatException there.
	 */
	private long tempTime = 0;
	private List<MessBean> listMessBean;
	/**
	 * One player for the whole adapter, so starting one voice message frees whatever another row
	 * was playing.
	 */
	private MediaPlayer mediaPlayer;

	public ActivitiesInfoTaoLunAdapter(Context context,
			ClipboardManager clip, List<MessBean> listMessBean) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.clip = clip;
		this.listMessBean = listMessBean;
	}

	/**
	 * Replaces all three references but does not call notifyDataSetChanged, so rows only change
	 * once that is called.
	 */
	public void setData(Context context,
			ClipboardManager clip, List<MessBean> listMessBean) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.clip = clip;
		this.listMessBean = listMessBean;
	}

	@Override
	public int getCount() {
		return listMessBean.size();
	}

	public Object getItem(int position) {
		return listMessBean.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		MessBean messBean = listMessBean.get(position);
		// An incoming message (getMsgType() true) is type 0 and an outgoing one is type 1, which
		// matches the count of 2 below.
		return messBean.getMsgType() ? IMsgViewType.IMVT_COM_MSG
				: IMsgViewType.IMVT_TO_MSG;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	/**
	 * A tap while audio is playing only stops it. Any other tap frees the previous player and builds
	 * a new one for this message. After a stop, isPlaying() is false, so the next tap starts
	 * playback again.
	 */
	private void playAmr(final MessBean messBean){
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
		} else {
			try {
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
					// 配置播放器
				mediaPlayer = new MediaPlayer();
					// 设置声音文件
				
				mediaPlayer.reset();
				// For voice messages the content string is the audio path or URL handed straight
				// to the player.
				mediaPlayer.setDataSource(messBean.getMsg_content());
					// 准备播放
				mediaPlayer.prepare();
					// 开始播放
					mediaPlayer.start();
					// The completion listener does nothing, so a finished player stays in the
					// field with isPlaying() false; the next tap releases it and plays from the
					// start.
					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									
								}
							});
			} catch (IllegalArgumentException e1) {
				// A failure in setDataSource or prepare is only printed, and no playback starts.
				e1.printStackTrace();
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MessBean messBean = listMessBean.get(position);
		if(position>0){
			// For position 3, this parses the time of message 2.
			tempTime = Long.valueOf(listMessBean.get(position - 1).getTime());
		}
		final boolean isComMsg = messBean.getMsgType();
		// msg_type is 0 for text, 1 for an image or 2 for voice; any other number leaves all three
		// content views hidden, and a non-numeric value throws.
		final int type = Integer.parseInt(messBean.getMsg_type()); // 信息类型
		ViewHolder viewHolder = new ViewHolder();
		boolean isLeft = messBean.isLeft();
		// A new row is inflated on every call and convertView is ignored, so the holder tagged
		// below is never read back. This lets left and right rows share one list without checking
		// a recycled view's layout.
		if (isLeft) {
			convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
		} else {
			convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
		}
		viewHolder.ivHead = (RemoteImageView) convertView.findViewById(R.id.iv_userhead);
		viewHolder.tvNickname = (TextView) convertView.findViewById(R.id.tv_chat_nickname);
		viewHolder.ivFailedMsg = (ImageView) convertView.findViewById(R.id.chat_msg_fail_iv);
		viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
		viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
		viewHolder.ivContent = (RemoteImageView) convertView.findViewById(R.id.iv_chatcontent);
		viewHolder.llVoice = (LinearLayout) convertView.findViewById(R.id.ll_chat_voice);
		viewHolder.ivVoice = (ImageView) convertView.findViewById(R.id.iv_chat_voice);
		viewHolder.tvVoiceLength = (TextView) convertView.findViewById(R.id.tv_chat_voice_length);
		viewHolder.isComMsg = isComMsg;
		convertView.setTag(viewHolder);
		viewHolder.tvNickname.setText(messBean.getNick());
		String headPath = messBean.getUser_pic();
		// A null or empty picture path shows the default photo instead of a remote load.
		if (headPath != null && !headPath.equals("")) {
			viewHolder.ivHead.setBg(true);
			viewHolder.ivHead.setImageUrl(messBean.getUser_pic());
		} else {
			viewHolder.ivHead.setDefaultImage(R.drawable.photo_default);
		}
		// All three content views are hidden first, and the branches below show only the one that
		// matches type.
		viewHolder.tvContent.setVisibility(View.GONE);
		viewHolder.ivContent.setVisibility(View.GONE);
		viewHolder.llVoice.setVisibility(View.GONE);
		if (type == 0) {
			viewHolder.tvContent.setVisibility(View.VISIBLE);
			// Face codes in the text are turned into inline images by FaceConversionUtil.
			SpannableString spannableString = FaceConversionUtil
					.getInstace().getExpressionString(context,
							messBean.getMsg_content());
			viewHolder.tvContent.setText(spannableString);
			viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					String[] array;
					// getFiled() == 0 marks a failed send: the menu gains a resend item, and the
					// fail icon is shown further down.
					if(messBean.getFiled()==0){
						array = new String[] { "复制", "删除","重新发送"};
					}else{
						array = new String[] { "复制", "删除"};
					}
					new AlertDialog.Builder(context)
					.setItems(array, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						  // which is the index into the array above, so case 2 can only be reached
						  // when the three-item menu was shown.
						  switch (which) {
							case 0:
								clip.setText(messBean.getMsg_content()); 
								Toast.makeText(context, "已经复制到剪贴板", Toast.LENGTH_SHORT).show();
								break;
							case 1:
								// position is the one captured when this row was bound. After
								// notifyDataSetChanged, later rows rebind with shifted positions:
								// deleting index 2 of 5 moves old index 3 to 2.
								listMessBean.remove(position);
								notifyDataSetChanged();
								break;
							case 2:
								// Content type 1 asks the receiver to resend this as text.
								Intent intent = new Intent(TlConstants.CHAT_ACTION);
								intent.putExtra(TlConstants.CONTENT_TYPE, 1);
								intent.putExtra(TlConstants.TEXT_MESSAGE, messBean.getMsg_content());
								context.sendBroadcast(intent);
								
								break;
							}
						}
						}).create().show();
					return true;
				}
			});
		} else if (type == 1) {
			// An incoming image loads from its URL, while an outgoing one loads from the local
			// file path in the content.
			if(viewHolder.isComMsg){
				viewHolder.ivContent.setResizeRoundCornerImageUrl(messBean.getMsg_content());
			}else{
				viewHolder.ivContent.setLocalResizeRoundCornerImage(messBean.getMsg_content());
			}
			viewHolder.ivContent.setVisibility(View.VISIBLE);
			viewHolder.ivContent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The full-size viewer gets the image path and the incoming flag, so it can
					// tell a remote image from a local one.
					Intent intent = new Intent(context,
							LookOverActivity.class);
					intent.putExtra(TlConstants.IMG_PATH,messBean.getMsg_content());
					intent.putExtra(TlConstants.ISCOMMING, messBean.getMsgType());
					context.startActivity(intent);
				}
			});
			viewHolder.ivContent.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					String[] array;
					if(messBean.getFiled()==0){
						array = new String[] {  "删除","重新发送"};
					}else{
						array = new String[] {  "删除"};
					}
					new AlertDialog.Builder(context)
					.setItems(array, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						  // This menu has no copy item, so delete is index 0 and resend (failed
						  // sends only) is index 1.
						  switch (which) {
							case 0:
								listMessBean.remove(position);
								notifyDataSetChanged();
								break;
							case 1:
								Intent intent = new Intent(TlConstants.CHAT_ACTION);
								intent.putExtra(TlConstants.CONTENT_TYPE, 2);
								intent.putExtra(TlConstants.TEXT_MESSAGE, messBean.getMsg_content());
								context.sendBroadcast(intent);
								
								break;
							}
						}
						}).create().show();
					
					return true;
				}
			});
		} else if (type == 2) {
			viewHolder.llVoice.setVisibility(View.VISIBLE);
			// The length is followed by two apostrophes as a seconds mark, for example 5 becomes
			// 5''.
			viewHolder.tvVoiceLength.setText(messBean.getMsg_time() + "''");
			viewHolder.ivVoice.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					playAmr(messBean);
				}
			});
			viewHolder.ivVoice.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					String[] array;
					if(messBean.getFiled()==0){
						array = new String[] {  "删除","重新发送"};
					}else{
						array = new String[] {  "删除"};
					}
					new AlertDialog.Builder(context)
					.setItems(array, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						  switch (which) {
							case 0:
								listMessBean.remove(position);
								notifyDataSetChanged();
								break;
							case 1:
								// Content type 3 is voice, and the clip length is sent with the
								// audio path.
								Intent intent = new Intent(TlConstants.CHAT_ACTION);
								intent.putExtra(TlConstants.CONTENT_TYPE, 3);
								intent.putExtra(TlConstants.TEXT_MESSAGE, messBean.getMsg_content());
								intent.putExtra(TlConstants.VOICE_LENGTH, messBean.getMsg_time());
								context.sendBroadcast(intent);
								
								break;
							}
						}
						}).create().show();
					return true;
				}
			});
		}
		
		// 设置提示时间
			viewHolder.tvSendTime.setVisibility(View.GONE);
			// The send time is shown for every message, using add_time as it is stored.
			viewHolder.tvSendTime.setVisibility(View.VISIBLE);
			viewHolder.tvSendTime.setText(messBean.getAdd_time());
			
		viewHolder.ivFailedMsg.setVisibility(View.GONE);
		// The fail icon is reset to hidden on each bind, so only rows with getFiled() == 0 show
		// it.
		if(messBean.getFiled()==0){
			viewHolder.ivFailedMsg.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	/**
	 * isComMsg picks the image source in getView: true loads from a URL, false from a local file.
	 */
	class ViewHolder {
		public RemoteImageView ivHead;
		public ImageView ivFailedMsg;
		public TextView tvNickname;
		public TextView tvContent;
		public TextView tvSendTime;
		public RemoteImageView ivContent;
		public LinearLayout llVoice;
		public ImageView ivVoice;
		public TextView tvVoiceLength;
		public boolean isComMsg = true;
	}
}
