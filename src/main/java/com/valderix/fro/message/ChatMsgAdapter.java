/*
 * Binds a list of chat messages to ListView rows. Each row is inflated from one layout that holds
 * both a left cell for the friend and a right cell for the user, and getView shows one cell and
 * hides the other according to iFromFriend. A view holder sizes the row's views once per inflation
 * and loads the friend's avatar. The user's own messages whose iId is -1 and whose iMsgType is 0
 * show a failed icon tagged with the row position. The shared failedClickListener reads that tag
 * back and passes the matching message to the FailedItemListener registered through
 * setFailedListener.
 */
package com.valderix.fro.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatMsgAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Fragment fragment;
	/**
	 * Backing list. It stays null until updateMessages receives a non-null list, and getCount
	 * reports 0 while it is null.
	 */
	private ArrayList<ContentData.messageItem> messages;
	private int screenWidth;
	private String friendAvatarUrl;
	/**
	 * Receives failed messages the user taps. It may stay null, in which case taps on the failed
	 * icon do nothing.
	 */
	private FailedItemListener failedListener;
	private String logTag = ChatMsgAdapter.class.getSimpleName();

	public interface FailedItemListener {
		void onFailedItemClick(ContentData.messageItem entity);
	}

	/**
	 * Screen width and the inflater come from the application object rather than from the
	 * fragment. The initial list replaces any contents, because attachedToTail is true.
	 */
	public ChatMsgAdapter(Fragment fragment, ArrayList<ContentData.messageItem> messages, String friendAvaUrl) {
		this.fragment = fragment;
		inflater = (LayoutInflater) ExpressApplication.getInstance().getAppContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		screenWidth = ExpressApplication.getInstance().screenWidth;
		this.friendAvatarUrl = friendAvaUrl;
		updateMessages(messages, true);
	}

	public void setFailedListener(FailedItemListener listener) {
		this.failedListener = listener;
	}

	/**
	 * A true attachedToTail clears the list before adding, so it replaces the contents; false
	 * appends. For example, with 3 messages held, passing 2 with true leaves 2, and with false
	 * leaves 5. A null argument leaves the current list untouched.
	 */
	public void updateMessages(List<ContentData.messageItem> messages, boolean attachedToTail) {
		if (messages == null) {
			return;
		}

		if (this.messages == null) {
			this.messages = new ArrayList<>();
		}

		if (attachedToTail) {
			this.messages.clear();
		}

		this.messages.addAll(messages);
	}

	@Override
    public int getCount() {
		if (messages == null) {
	        return 0;
        }
		return messages.size();
    }

	@Override
    public Object getItem(int position) {
	    return messages.get(position);
    }

	@Override
    public long getItemId(int position) {
	    return position;
    }

	private class MsgCellViewHolder {
		// parent view
		public View leftInfoView;

		// left cell
		public TextView leftText;
		public TextView leftDate;

		public View rightInfoView;
		// right cell
		public ImageView failedIcon;
		public TextView rightText;
		public TextView rightDate;

		/**
		 * Runs once per inflated row. All sizes are scaled from design units through ScreenDimens,
		 * for example a 500-unit maximum bubble width and a 60-unit minimum height. The avatar is
		 * loaded here rather than per bind, which works because one adapter serves a single friend
		 * URL.
		 */
		public MsgCellViewHolder(View v) {
			int width100 = ScreenDimens.scaleWidth(100);
			int height30 = ScreenDimens.scaleWidth(30);
			int maxWidth = ScreenDimens.scaleWidth(500);
			int minHeight = ScreenDimens.scaleWidth(60);

			leftInfoView = v.findViewById(R.id.chatMsgList_leftcell_infoView);

			ImageView avaImv = (ImageView) v.findViewById(R.id.chatMsgList_leftcell_avaImg);
			ViewHelper.getInstance().setSize(avaImv, screenWidth, 60, 60);
			ViewHelper.getInstance().setScaledMargins(avaImv, 20, -1, -1, -1);
			// A URL of five characters or fewer is treated as missing, and the default avatar
			// drawable is loaded instead.
			if (friendAvatarUrl != null && friendAvatarUrl.length() > 5) {
				GlideUtil.loadCircleUrl(fragment.getContext(), friendAvatarUrl).into(avaImv);
			} else {
				GlideUtil.loadFragmentCircle(fragment).load(Integer.valueOf(R.drawable.common_default_ava)).into(avaImv);
			}

			// left cell
			leftText = (TextView) v.findViewById(R.id.chatMsgList_leftcell_pureText);
			leftText.setMaxWidth(maxWidth);
			leftText.setMinimumHeight(minHeight);
			ViewHelper.getInstance().setScaledMargins(leftText, 80, -1, -1, -1);
			leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

			leftDate = (TextView) v.findViewById(R.id.chatMsgList_leftcell_dateTv);
			leftDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
			ViewHelper.getInstance().setScaledMargins(leftDate, -1, 20, -1, -1);
			leftDate.setMinHeight(height30);
			leftDate.setMinWidth(width100);

			// rightCell
			rightInfoView = v.findViewById(R.id.chatMsgList_rightcell_infoView);
			rightText = (TextView)v.findViewById(R.id.chatMsgList_rightcell_pureText);
			rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
			ViewHelper.getInstance().setScaledMargins(rightText, -1, -1, 20, -1);
			rightText.setMaxWidth(maxWidth);
			rightText.setMinimumHeight(minHeight);

			rightDate = (TextView) v.findViewById(R.id.chatMsgList_rightcell_dateTv);
			rightDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
			ViewHelper.getInstance().setScaledMargins(rightDate, -1, 20, -1, -1);
			rightDate.setMinHeight(height30);
			rightDate.setMinWidth(width100);
			// The failed icon shares the adapter's failedClickListener. That field is already
			// initialized by the time getView creates a holder.
			failedIcon = (ImageView) v.findViewById(R.id.chatMsgList_rightcell_faildmsgImv);
			ViewHelper.getInstance().setSize(failedIcon, screenWidth, 40, 40);
			ViewHelper.getInstance().setScaledMargins(failedIcon, -1, 20, 10, -1);
			// SET listener.
			failedIcon.setOnClickListener(failedClickListener);
		}
	}

	@SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    // Rows are recycled: a new view is inflated and given a holder only when convertView is
	    // null; otherwise the holder stored in the tag is reused.
	    MsgCellViewHolder holder = null;
	    if (convertView == null) {
	        convertView = inflater.inflate(R.layout.chat_msg_list_cell, null);
	        holder = new MsgCellViewHolder(convertView);

	        convertView.setTag(holder);
        } else {
	        holder = (MsgCellViewHolder) convertView.getTag();
	    }

	    ContentData.messageItem entity = messages.get(position);
	    TextView dateTv;
		if (entity.iFromFriend == 0) {
			// that is the msg I posted
			holder.rightInfoView.setVisibility(View.VISIBLE);
			holder.leftInfoView.setVisibility(View.GONE);
			// An iId of -1 marks a message that failed to send. Only such messages with iMsgType 0
			// get the retry icon.
			boolean hasError = entity.iId == -1;

			String message = entity.iMessage;
			// check if it is a send error message
			if (hasError && entity.iMsgType == 0) {
				holder.failedIcon.setVisibility(View.VISIBLE);
				// The row position stored here is how the click listener finds the message again.
				holder.failedIcon.setTag(position);
			} else {
				holder.failedIcon.setVisibility(View.GONE);
				// Recycled rows may still carry an old position tag and a visible icon. The tag
				// and the visibility are therefore reset on every bind, in both branches, so a
				// stale tag cannot trigger a click.
				holder.failedIcon.setTag(null);
			}

			holder.rightText.setText(message);
			dateTv = holder.rightDate;
		} else {
			// that is from the chat friends
			holder.rightInfoView.setVisibility(View.GONE);
			holder.leftInfoView.setVisibility(View.VISIBLE);
			holder.failedIcon.setVisibility(View.GONE);
			holder.failedIcon.setTag(null);

			String message = entity.iMessage;
			holder.leftText.setText(message);
			dateTv = holder.leftDate;
		}

		// Whichever side's date view was chosen above receives the date, so only the visible cell
		// shows it.
		dateTv.setText(entity.iDate);
		return convertView;
	}

	//-------- listener for failed message and user clicks it --------//
	public View.OnClickListener failedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A null tag means the row is not a failed message (see getView), so the click is
			// ignored.
			if (v.getTag() == null) {
				return;
			}

			switch (v.getId()) {
				case R.id.chatMsgList_rightcell_faildmsgImv:
					if (failedListener != null) {
						// The tag holds the position set in getView and indexes the current
						// messages list. The list can change before the click, so it relies on the
						// list not having shifted since the bind.
						int position = (Integer) v.getTag();
						Logger.debug(logTag, "failed postion====" + position);
						ContentData.messageItem entity = messages.get(position);
						failedListener.onFailedItemClick(entity);
					}
					break;
			}
		}
	};
}
