/*
 * Shows a user's stored contacts in a searchable list, and lets the user follow or invite a
 * contact by tapping its row. onCreate reads the userId extra, wires the views, then posts
 * loadContact, which reads contacts from UserContactDao and installs the adapter. A tap on a
 * followable or invitable row goes through the adapter's Handler to follow or invite. These store
 * the row index in the activity's shared position field and send an HTTP POST naming the same
 * action that onFollow or onInvite receive. Those receivers read position back to update that
 * contact's status in memory and in the database, so position always refers to the most recently
 * tapped row.
 */
package com.taobao.fario.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.adapter.FarioAdapter;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.Contact;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.db.UserContactDao;
import com.taobao.fario.db.UserContactDaoImpl;
import com.taobao.fario.utils.ParseJson;

import java.util.ArrayList;
import java.util.List;

public class UserContactActivity extends BaseActivity {

	private ImageView backBtn;
	private ImageView deleteInputBtn;
	private ListView contactListView;
	private EditText searchEditText;
	private List<Contact> contactList = new ArrayList<Contact>();
	private UserContactAdapter contactAdapter;
	/**
	 * Index of the row whose follow or invite request is pending; written by follow/invite and
	 * read by the two receivers.
	 */
	private int position;
	/**
	 * Stays 0 when the launching intent carries no userId extra.
	 */
	private int userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_contact_layout);
		initView();
		bindExternalData();
		setViewActions();
		// Posted rather than run directly, so the database load and adapter setup happen on the UI
		// thread after onCreate returns.
		contactListView.post(loadContact);
	}

	@Override
	protected void setViewActions() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The adapter is null until loadContact finds at least one contact, so typing
				// before then, or with no contacts, filters nothing.
				if (contactAdapter != null) {
					contactAdapter.getFilter().filter(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is visible only while the search box has text.
				if (TextUtils.isEmpty(s.toString())) {
					deleteInputBtn.setVisibility(View.GONE);
				} else {
					deleteInputBtn.setVisibility(View.VISIBLE);
				}
			}
		});

		deleteInputBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEditText.getEditableText().clear();
			}
		});
	}

	@Receiver(actions = { "com.taobao.fario.ACTION_GET_CONTACT_FOLLOW_SUCCEED" }, phase = "on_resume")
	public void onFollow(Context context, Intent intent) {
		dismissLoadingDialog();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String jsonStr = bundle.getString("results");
			ParseJson parseJson = new ParseJson(jsonStr);
			if (parseJson.isRequestSucceed()) {
				// Relies on position set by follow; the row index refers to the adapter's current
				// (possibly filtered) contents.
				Contact contact = contactAdapter.getItem(position);
				// Passing a null convertView inflates a new row, so this text change does not
				// reach the visible row; notifyDataSetChanged below rebinds the visible rows from
				// the updated status.
				View view = contactAdapter.getView(position, null, null);
				UserContactAdapter.ViewCache viewCache = (UserContactAdapter.ViewCache) view.getTag();

				// Status 10 means followed, so the next tap on this row opens UserGroupActivity
				// instead of following again.
				contact.setStatus(10);
				viewCache.actionTextView.setText(contact.getStatusStr());
				contactAdapter.notifyDataSetChanged();

				UserContactDao userContactDao = UserContactDaoImpl
						.getUserContactDao(context);
				// Persisting the status keeps it after the list is reloaded from the database.
				userContactDao.updateStatus(contact, 10);
			}
			// The server message is shown whether or not the request succeeded.
			displayToast(parseJson.getMsg());
		}
	}

	@Receiver(actions = { "com.taobao.fario.ACTION_GET_CONTACT_INVITE_SUCCEED" }, phase = "on_resume")
	public void onInvite(Context context, Intent intent) {
		dismissLoadingDialog();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String jsonStr = bundle.getString("results");
			ParseJson parseJson = new ParseJson(jsonStr);
			if (parseJson.isRequestSucceed()) {
				Contact contact = contactAdapter.getItem(position);
				// Status 3 matches no branch in onItemClick, so further taps on this row do
				// nothing.
				contact.setStatus(3);

				View view = contactAdapter.getView(position, null, null);
				UserContactAdapter.ViewCache viewCache = (UserContactAdapter.ViewCache) view.getTag();
				viewCache.actionTextView.setText(contact.getStatusStr());
				contactAdapter.notifyDataSetChanged();

				UserContactDao userContactDao = UserContactDaoImpl
						.getUserContactDao(context);
				userContactDao.updateStatus(contact, 3);
			}
			displayToast(parseJson.getMsg());
		}
	}

	@Override
	protected void bindExternalData() {
		Bundle bundle = getIntent().getExtras();
		// Without the extra, userId keeps its default of 0.
		if ((bundle != null) && bundle.containsKey("userId")) {
			this.userId = bundle.getInt("userId");
		}
	}

	private Runnable loadContact = new Runnable() {

		@Override
		public void run() {
			UserContactDao userContactDao = UserContactDaoImpl
					.getUserContactDao(getThis());
			contactList = userContactDao.contacts(userId);
			// With no contacts, no adapter or click listener is installed.
			if (contactList.isEmpty()) {
				displayToast(R.string.no_contact_info);
			} else {
				contactAdapter = new UserContactAdapter(UserContactActivity.this,
						contactList);
				contactAdapter.setInflater(inflater);
				contactListView.setAdapter(contactAdapter);
				contactListView
						.setOnItemClickListener(contactAdapter);
			}
		}
	};

	/**
	 * Binds contacts to rows and handles row taps, turning them into follow or invite requests
	 * through its Handler.
	 */
	class UserContactAdapter extends FarioAdapter<Contact> implements
			AdapterView.OnItemClickListener {

		/**
		 * Message codes that handleMessage uses to choose follow or invite.
		 */
		private static final int FOLLOW = 1;
		private static final int INVITE = 2;
		protected LayoutInflater inflater;
		private Context context;
		private List<Contact> data;

		public UserContactAdapter(Context context, List<Contact> objects) {
			super(context, 0, objects);
			this.data = objects;
			this.context = context;
		}

		public List<Contact> getData() {
			return data;
		}

		public void setInflater(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewCache holder = null;
			// A new row is inflated only when no recycled view is offered; a recycled row reuses
			// the ViewCache stored in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.user_contact_item_layout, null);
				holder = new ViewCache();
				holder.contactNameTextView = (TextView) convertView
						.findViewById(R.id.contact_name_text_view);
				holder.actionTextView = (TextView) convertView
						.findViewById(R.id.action_text_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewCache) convertView.getTag();
			}

			Contact contact = getItem(position);
			holder.contactNameTextView.setText(contact.toString());
			holder.actionTextView.setText(contact.getStatusStr());
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Contact c = getItem(position);
			// status 10: already followed, 1: can be followed, 2: can be invited
			if (c.getStatus() == 10) {
				Intent intent = new Intent();
				intent.setClass(context, UserGroupActivity.class);
				intent.putExtra("userId", c.getContactUserId());
				intent.putExtra("nickname", c.getContactNickname());
				context.startActivity(intent);
			} else if (c.getStatus() == 1) {
				// Queued to the handler, so the request starts on a later pass of the thread's
				// message loop, not inside the click callback.
				Message msg = handler.obtainMessage(FOLLOW);
				Bundle data = new Bundle();
				data.putInt("followerId", c.getUserId());
				data.putInt("followederId", c.getContactUserId());
				// Carried in the message so follow can record which row the response will update.
				data.putInt("position", position);
				data.putString("remark", c.toString());
				msg.setData(data);
				handler.sendMessage(msg);
			} else if (c.getStatus() == 2) {
				Message msg = handler.obtainMessage(INVITE);
				Bundle data = new Bundle();
				data.putInt("position", position);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}

		private void follow(Bundle data) {
			position = data.getInt("position");
			showLoadingDialog();
			// The action string equals the one onFollow's @Receiver listens for, which is how the
			// response reaches it.
			ClientRequest.httpPost(context, null, R.string.user_follow,
					"com.taobao.fario.ACTION_GET_CONTACT_FOLLOW_SUCCEED",
					"com.taobao.fario.ACTION_GET_CONTACT_FOLLOW_SUCCEED", "followerId",
					data.getInt("followerId"), "followederId",
					data.getInt("followederId"), "remark",
					data.getString("remark"));
		}

		private void invite(Bundle data) {
			position = data.getInt("position");
			// The contact is looked up again here, because the INVITE message carries only the
			// position.
			Contact c = getItem(position);
			showLoadingDialog();
			ClientRequest.httpPost(context, null, R.string.contact_invite,
					"com.taobao.fario.ACTION_GET_CONTACT_INVITE_SUCCEED",
					"com.taobao.fario.ACTION_GET_CONTACT_INVITE_SUCCEED", "id",
					c.getId());
		}

		class ViewCache {
			TextView contactNameTextView;
			TextView actionTextView;
		}

		/**
		 * Created with the no-argument constructor, so it uses the looper of the thread that
		 * builds the adapter, which is the UI thread inside loadContact.
		 */
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FOLLOW:
					follow(msg.getData());
					break;
				case INVITE:
					invite(msg.getData());
					break;
				default:
					break;
				}
			}
		};
	}

}
