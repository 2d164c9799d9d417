/*
 * Shows the chat for one delivery with one friend and lets the user send messages and handle
 * failed sends. onCreate reads the arguments written by newInstance and takes the shared
 * MessageDbHelper. onCreateView builds and scales the toolbar, input bar and list, registers the
 * receivers and loads the list from the helper. While the page is resumed, a Timer asks the helper
 * for the message list every 15 seconds. Results come back as the local broadcast
 * "com.valderix.fro.messagesUpdated", whose receiver reloads messages from the helper, decodes
 * them and rebinds the adapter. A connectivity receiver stops the polling when the network drops
 * and restarts it when the network returns and the page is resumed.
 */
package com.valderix.fro.message;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseActivity;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.orderdetail.ExpressOrderDetailFragment;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.history.UserOrderHistory;
import com.valderix.fro.user.orderDetail.UserOrderMain;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.TextUtil;
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChatMsgListPage extends BaseFragment {
	private ContentHost pageContainer = null;
	private final String logTag = ChatMsgListPage.class.getSimpleName();

	/**
	 * When friendUid equals this sentinel, onCreateView hides the whole send bar.
	 */
	private final int INVALID_FRIEND_UID = -111; // the send view is hidden for this uid

	private int friendUid;
	private String friendAvaUrl;
	private MessageDbHelper messageHelper;
	private IntentFilter messageFilter;
	private ChatMsgAdapter adapter;
	private View utilView;
	private EditText inputEditText;
	private ListView listView;
	private boolean isFromDetail;
	private boolean isHistory;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * -1 means no saved position. onDestroyView stores the first visible row, and
	 * registerReceivers restores it and resets this field when the view is rebuilt.
	 */
	private int savedScrollPosition = -1;
	private int deliveryId;

	/**
	 * The bundle keys must match those read in onCreate. Note that isHistory is stored under
	 * "mIsHistory".
	 */
	public static ChatMsgListPage newInstance(int friendUid, int deliveryId, String friendAvaUrl,
											  boolean isFromDetail, boolean isHistory) {
		ChatMsgListPage fragment = new ChatMsgListPage();
		Bundle args = new Bundle();
		args.putInt("friendUid", friendUid);
		args.putString("friendAvaUrl", friendAvaUrl);
		args.putInt("deliveryId", deliveryId);
		args.putBoolean("isFromDetail", isFromDetail);
		args.putBoolean("mIsHistory", isHistory);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only one task may exist at a time. If one is already scheduled, the call returns, so
	 * repeated onResume and connectivity events do not stack timers. The task first runs after
	 * delay ms and then every refreshIntervalMs, on the Timer's own background thread.
	 */
	private void startTimer(int delay) {
		if (timerTask != null) {
			Logger.debug(logTag, "startTimmer===iTimerTask==" + timerTask);
			return;
		}
		timerTask = new TimerTask() {
			@Override
			public void run() {
				messageHelper.requestMessageList(friendUid, deliveryId);
			}
		};
		timer = new Timer();
		timer.schedule(timerTask, delay, refreshIntervalMs);

	}

	/**
	 * The helper posts the message; the outcome arrives later as a "sendmessage" broadcast.
	 */
	private void sendMessage(String msg) {
		Logger.info(logTag, "POsting new message");
		messageHelper.postNewMessage(msg, friendUid, deliveryId, true);
	}

	/**
	 * Rewrites each item in place. The date is converted to local HH:mm, and the message is
	 * Base64-decoded and then passed through TextUtil.decode, in that order.
	 */
	private void formatMessages(ArrayList<ContentData.messageItem> messages) {
		if (messages == null) {
			return;
		}

		for (int index = 0; index < messages.size(); index++) {
			ContentData.messageItem item = messages.get(index);

			item.iDate = DateHelper.getInstance().convertDateToLocal(item.iDate, null, "HH:mm");
			String cureMsg = item.iMessage;
			String message = CommonUtil.base64Decode(cureMsg);
			message = TextUtil.decode(message);
			item.iMessage = message;
		}
	}

	// refresh the whole list
	private void refreshList(boolean scrollToEnd) {
		ArrayList<ContentData.messageItem> messages = messageHelper.getMessagesByDelivery(deliveryId);

		formatMessages(messages);

		if (adapter == null) {
			adapter = new ChatMsgAdapter(this, messages, friendAvaUrl);
			adapter.setFailedListener(failedItemListener);
			listView.setAdapter(adapter);
		} else {
			adapter.updateMessages(messages, true);
			if (listView.getAdapter() != null) {
				adapter.notifyDataSetChanged();
			} else {
				listView.setAdapter(adapter);
			}
		}

		if (scrollToEnd) {
			listView.setSelection(adapter.getCount());
		}
	}

	private void hideInput() {
		utilView.setVisibility(View.GONE);
		CommonUtil.setSoftInputVisible(getContext(), false, inputEditText);
	}

	/**
	 * The local receiver is guarded by messageFilter, so it is registered only once, because it is
	 * unregistered only in onDestroy. The connectivity receiver pairs with onDestroyView, so it is
	 * registered on every view creation. A saved position is applied after the scroll to the end,
	 * so it takes precedence.
	 */
	private void registerReceivers() {
		if (messageFilter == null) {
			messageFilter = new IntentFilter();
			messageFilter.addAction("com.valderix.fro.messagesUpdated");
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(messagesUpdatedReceiver, messageFilter);
		}

		IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		getContext().registerReceiver(connectivityReceiver, connectivityFilter);
		refreshList(true);
		// restore last position
		if (savedScrollPosition != -1) {
			listView.setSelection(savedScrollPosition);
			savedScrollPosition = -1;
		}
	}

	/**
	 * Both the task and the timer are cancelled and nulled. A cancelled Timer cannot schedule
	 * again, so startTimer needs the nulls to build a new one.
	 */
	private void stopTimer() {
		Logger.info(logTag, "stopTimmer===iTimerTask==" + timerTask);

		if (timerTask != null) {
			timerTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		timerTask = null;
		timer = null;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.chatMagConver_navi_leftBtn:
					pageContainer.popFragment();
					break;

				// Courier accounts (iIsCourierPage == 1) that are not viewing history remove this
				// page and then open ExpressOrderDetailFragment. Other accounts that are not
				// viewing history open UserOrderMain in a modal activity and then remove this
				// page. Both account types go to UserOrderHistory when viewing history, with the
				// second argument false for couriers and true otherwise.
				case R.id.chatMagConver_navi_rightBtn: {
					// if not login, do nothing
					if (!SessionUtil.getInstance().isLoggedIn()) {
						return;
					}
					// chat main page, user to order detail
					BaseFragment nextFragment = null;
					boolean isTemp = SessionUtil.getInstance().getLoginUserInfo().iIsCourierPage == 1;
					if (isTemp) {
						if (isHistory) {
							nextFragment = UserOrderHistory.newInstance(deliveryId, false);
						} else {
							// remove this page before showing the order detail
							pageContainer.popFragment();
							nextFragment = ExpressOrderDetailFragment.newInstance(deliveryId);
						}
						pageContainer.replaceFragment(nextFragment, true, true, false);
					} else {
						if (isHistory) {
							nextFragment = UserOrderHistory.newInstance(deliveryId, true);
							pageContainer.replaceFragment(nextFragment, true, true, false);
						} else {
							// open the order detail in a modal container, then close this page
							Intent orderIntent = new Intent(getActivity(), ModalActivityContainer.class);
							orderIntent.putExtra("contentFragment", "com.valderix.fro.user.orderDetail.UserOrderMain");
							orderIntent.putExtra(ModalActivityContainer.ARGUMENT_KEY, UserOrderMain.newArguments(deliveryId));
							startActivity(orderIntent);
							pageContainer.popFragment();
						}
					}

					break;
				}
				case R.id.chatMsgList_sendView_sendBtn: {
					// The text is encoded before the blank check, so the check applies to the
					// encoded form. The field is cleared only when a message is actually sent.
					String newMsg = TextUtil.encode(inputEditText.getText().toString());
					// ignore blank messages
					if (newMsg.trim().length() == 0) {
						ViewHelper.getInstance().showToast(getString(R.string.chatMsg_content_empty));
						return;
					}
					sendMessage(newMsg);

					// clear the edit text
					inputEditText.setText(null);
					break;
				}

			}
		}
	};

	/**
	 * Forces an immediate fetch outside the timer. Calls made before onCreate has set the helper
	 * are ignored.
	 */
	public void refresh() {
		if (messageHelper == null) {
			return;
		}
		messageHelper.requestMessageList(friendUid, deliveryId);
		Logger.debug(logTag, "refreshByNotification iMessageDBHelper");
	}

	// receiver for connectivity, if it is no connection, stop the timer
	// otherwise start the timer
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag defaults to false, so a broadcast without the extra counts as connected.
			// The timer restarts only while the page is resumed, so a paused page never polls.
			boolean isNoConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			if (isNoConnection) {
				Logger.info(logTag, "isNoConnection===true, stopping the timer");
				stopTimer();
			} else {
				Logger.info(logTag, "isNoConnection===false, start the timer");
				if (isResumed()) {
					startTimer(0);
				}
			}

		}
	};

	private BroadcastReceiver messagesUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success = intent.getBooleanExtra("success", false);
			String action = intent.getStringExtra("action");
			Logger.debug(logTag, "iMessageRefreshListener ==" + action + " success==" + success);

			// When the call succeeds, a send or delete scrolls to the end, and a list fetch
			// scrolls only when the "noNewMsg" extra is false. Any other action is ignored.
			if (success) {
				if (action.equals("sendmessage") || action.equals("delmessages")) {
					refreshList(true);
				} else {
					if (action.equals("getmessagelist")) {
						boolean isNoNewMsg = intent.getExtras().getBoolean("noNewMsg");
						// only scroll to the end when there are new messages
						boolean needScroll = !isNoNewMsg;
						refreshList(needScroll);
					}
				}
			} else {
				int code = intent.getIntExtra("genericErrorCode", 0);
				String errorMsg = intent.getStringExtra("errorJsonMsg");

				// if failed to send message, refresh the list so that the
				// failed icon is shown.
				if (isResumed()) {
					if (action.equals("sendmessage")) {
						refreshList(false);
					}
				}
				ErrorHandler.showError(code, errorMsg);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (null == pageContainer) {
			pageContainer = (ContentHost) getActivity();
		}

		if (getArguments() != null) {
			friendUid = getArguments().getInt("friendUid");
			friendAvaUrl = getArguments().getString("friendAvaUrl");
			// A missing deliveryId falls back to -1.
			deliveryId = getArguments().getInt("deliveryId", -1);
			isFromDetail = getArguments().getBoolean("isFromDetail");
			isHistory = getArguments().getBoolean("mIsHistory");
		}

		messageHelper = MessageDbHelper.getInstance();

		// The window resizes for the keyboard while this page exists; onDestroy switches it back
		// to ADJUST_PAN.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.chat_msg_list_page, container, false);

		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.chatMagConver_navi_toolbar);
		ViewHelper.getInstance().setSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
		ViewStyles.applyAppBarStyle(toolbar);
		Button leftBtn = (Button) rootView.findViewById(R.id.chatMagConver_navi_leftBtn);
		ViewHelper.getInstance().setBackgroundRes(leftBtn, R.drawable.ic_back);
		ViewHelper.getInstance().setSize(leftBtn, screenWidth, 64, 64);
		ViewHelper.getInstance().setMargins(leftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
		leftBtn.setOnClickListener(clickListener);

		Button rightBtn = (Button) rootView.findViewById(R.id.chatMagConver_navi_rightBtn);
		if (isFromDetail) {
			rightBtn.setVisibility(View.GONE);
		} else {
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setText(getString(R.string.chatMsg_to_orderDetail));
			ViewHelper.getInstance().setUnderline(rightBtn);
			rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
			ViewHelper.getInstance().setSize(rightBtn, screenWidth, 150, 64);
			ViewHelper.getInstance().setMargins(rightBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
			rightBtn.setOnClickListener(clickListener);
		}

		TextView titleTv = (TextView) rootView.findViewById(R.id.chatMagConver_navi_middleTv);
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

		View sendMsgEditView = rootView.findViewById(R.id.chatMagConver_msgList_sendMsgEditView);
		sendMsgEditView.setMinimumHeight(ScreenDimens.scaleWidth(120));

		Button sendBtn = (Button) rootView.findViewById(R.id.chatMsgList_sendView_sendBtn);
		ViewHelper.getInstance().setBackgroundRes(sendBtn, R.drawable.chat_ic_send);
		ViewHelper.getInstance().setSize(sendBtn, screenWidth, 82, 48);
		ViewHelper.getInstance().setMargins(sendBtn, -1, -1, ScreenDimens.scaledMargin, -1);
		// Swaps to the pressed image on down and move and back on any other action. It returns
		// false so the click listener still fires.
		sendBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					ViewHelper.getInstance().setBackgroundRes(v, R.drawable.chat_ic_send_press);
				} else {
					ViewHelper.getInstance().setBackgroundRes(v, R.drawable.chat_ic_send);
				}
				return false;
			}

		});
		sendBtn.setOnClickListener(clickListener);

		inputEditText = (EditText) rootView.findViewById(R.id.chatMsgList_sendView_editText);
		// The field gets the design width minus the 82-unit send button and fixed gaps of 32, 32
		// and 35. With a design width of W, that is W minus 181 units.
		int inputEditWidth = ScreenDimens.designWidth - 82 - 32 - 32 - 35;
		ViewHelper.getInstance().setSize(inputEditText, screenWidth, inputEditWidth, -1);
		ViewHelper.getInstance().setMargins(inputEditText, ScreenDimens.scaledMargin, -1, -1, -1);
		inputEditText.setMinimumHeight(ScreenDimens.scaleWidth(80));
		inputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		int padding = ScreenDimens.scaleWidth(5);
		inputEditText.setPadding(padding * 3, padding, padding * 3, padding);

		listView = (ListView) rootView.findViewById(R.id.chatMagConver_msgList_listView);
		ViewHelper.getInstance().setScaledMargins(listView, -1, 15, -1, 15);
		listView.setDividerHeight(ScreenDimens.scaleWidth(35));

		utilView = rootView.findViewById(R.id.chatMagConver_main_editUtilView);
		// The overlay consumes every touch on it, hiding both itself and the keyboard.
		utilView.setOnTouchListener((v, event) -> {
			hideInput();
			return true;
		});

		// A press on the input shows the overlay. Returning false lets the EditText still take
		// focus and open the keyboard.
		inputEditText.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				utilView.setVisibility(View.VISIBLE);
			}
			return false;
		});

		if (friendUid == INVALID_FRIEND_UID) {
			sendMsgEditView.setVisibility(View.GONE);
		}
		titleTv.setText(getString(R.string.chatMsg_navi_title));

		registerReceivers();

		// Holds friendUid while the view exists; onDestroyView resets it to 0.
		BaseActivity.NO_CHAT_ID = friendUid;

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTimer();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messagesUpdatedReceiver);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		BaseActivity.NO_CHAT_ID = 0;
		getContext().unregisterReceiver(connectivityReceiver);
		// Saves the first visible row so the next onCreateView can return to it.
		savedScrollPosition = listView.getFirstVisiblePosition();
		hideInput();
	}

	@Override
	public void onPause() {
		super.onPause();

		Logger.info(logTag, "onPause=====");
		// Polling runs only between onResume and onPause.
		stopTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.info(logTag, "onResume===iTimerTask==" + timerTask);
		startTimer(0);
	}

	// below are for failed message post
	private ChatMsgAdapter.FailedItemListener failedItemListener = new ChatMsgAdapter.FailedItemListener() {
		@Override
		public void onFailedItemClick(final ContentData.messageItem item) {
			ListView listView = new ListView(getActivity());
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			listView.setLayoutParams(lp);
			listView.setSelector(new ColorDrawable(0));
			listView.setBackgroundColor(Color.WHITE);
			listView.setDivider(new ColorDrawable(0));
			// The divider height scales with screen width; for example, 1080 px gives 3 px.
			listView.setDividerHeight(screenWidth / 320);

			ArrayList<String> titleList = new ArrayList<>();
			titleList.add(getString(R.string.chatMsg_sendfail_del));
			titleList.add(getString(R.string.chatMsg_sendFail_retry));
			titleList.add(getString(R.string.cancel));
			FailedMessageAdapter adapter = new FailedMessageAdapter(getContext(), 0, titleList);
			listView.setAdapter(adapter);

			AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			dialog.addContentView(listView, lp2);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.pop_bom_animation);

			listView.setOnItemClickListener((parent, view, position, id)
					-> {
				final String iRandomString = item.iRandomNumberString;
				Logger.debug(logTag, "entity.iRandomString==" + iRandomString);
				if (position == 0) {
					messageHelper.deleteMessage(iRandomString);
				} else if (position == 1) {
					sendMessage(TextUtil.encode(item.iMessage));
				} else if (position != 2) {
					return;
				}
				dialog.dismiss();
			});
		}
	};

	/**
	 * Polling period in milliseconds, so 15 seconds between fetches after the first.
	 */
	private final int refreshIntervalMs = 15000; // message list refresh interval
}
