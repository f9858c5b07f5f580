/*
 * Builds a group outing draft and submits it to the server: subject, place, detail text, start and
 * end time, contact phone, visibility level, participants and photos. The intent's "state" extra
 * picks how init sets up the form: -1 starts a new draft at the current location, 1 loads an
 * existing one by "groupActId" from the server, and 2 prefills from a coupon. All edits collect in
 * the shared actDetail, partly through sub-screens whose results come back to onActivityResult by
 * request code. Saving validates the form and posts the draft; the success broadcast stores the
 * new id and uploads queued photo files, then GroupListActivity opens. bindExternalData must run
 * before init, and init runs only after a confirmed login.
 */
package com.taobao.fario.activity.group;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taobao.fario.MyApp;
import com.taobao.fario.R;
import com.taobao.fario.activity.CameraActivity;
import com.taobao.fario.activity.PopWinActivity;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.UserInteractiveInfo;
import com.taobao.fario.beans.group.ActDetail;
import com.taobao.fario.beans.group.ParticipantInfo;
import com.taobao.fario.beans.group.PlaceInfo;
import com.taobao.fario.beans.message.CouponMessage;
import com.taobao.fario.config.UrlConfig;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.location.LocationInfo;
import com.taobao.fario.location.Locator;
import com.taobao.fario.persistent.InteractivePersistent;
import com.taobao.fario.usertrace.DeviceInfo;
import com.taobao.fario.utils.DateTimePickerDialogUtil;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.utils.StringUtils;
import com.taobao.fario.view.CustomDialog;
import com.taobao.fario.view.RoundImageView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GroupCreateEditActivity extends CameraActivity {
	/**
	 * Default end offset: 1000*60*60*24*2 = 172,800,000 ms, so the end field starts two days after
	 * the start field.
	 */
	private static final long twoDays = 1000L * 60 * 60 * 24 * 2;
	/**
	 * Serves both as the managed dialog id for the visibility picker and as the Handler message
	 * code that refocuses the subject field.
	 */
	private static final int VISIBLE_RANGE_DIALOG = 1;
	/**
	 * Bounds the loop over server photos and the child count of the photo row.
	 */
	private static final int MAX_IMAGE_COUNT = 4;
	private View backButton,dateLayout;
	private View groupDetailSave;
	private EditText subject;
	private TextView address,detail,startDate,endDate,visibleRangeText,phoneText;
	private View contactWayLayout,visibleRangeLayout,addPicture;
	private ImageButton addPartner;
	private ViewGroup pictureContainerLayout,partnerContainerLayout;
	/**
	 * partnerList holds the users sent with the draft; the two selection lists mirror the picker's
	 * choices and are handed back to it so it opens with them checked.
	 */
	private List<UserInfo> partnerList = new ArrayList<>();
	private ArrayList<ParticipantInfo> selectedIdList = new ArrayList<>();
	private ArrayList<ParticipantInfo> selectedContactList = new ArrayList<>();
	/**
	 * Square side in pixels for photo tiles; stays 0 until the photo row has been measured, which
	 * addActImage waits for.
	 */
	private int imageWidth;
	private int acitivityId;
	private ActDetail actDetail;
	private UserInfo currentUser;
	private LocationInfo locationInfo;
	/**
	 * -1 new, 1 edit, 2 coupon; set to -1 after a successful save so onImageResult(File) may
	 * upload.
	 */
	private int state;
	private String[] visibleRange;
	/**
	 * Format shared by the date fields, setActivity and checkActProperty; texts that do not match
	 * it, such as the placeholder prompts, fail to parse.
	 */
	private DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Bound to the looper of the thread that constructs the activity, so posted runnables run
	 * there and may touch views.
	 */
	private MyHandler myHandler = new MyHandler(Looper.myLooper());
	/**
	 * Debounce flag shared by both date fields; cleared when a picker opens and set again 1000 ms
	 * after any tap.
	 */
	private boolean canOpenDatePicker = true;
	/**
	 * The layout is set first so bindExternalData and init find their views; without a login, init
	 * is deferred to onLoginComplete.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_create_edit_layout);
		bindExternalData();
		if(checkLogin())
			init();
	}
	private void init(){
		setNeedCut(false);
		initView();
		setViewActions();
		startDate.setFocusable(true);
		startDate.setFocusableInTouchMode(true);
		startDate.requestFocus();
		startDate.requestFocusFromTouch();
		Calendar now = Calendar.getInstance();
		// Both fields start at the current time to the minute, the end two days later; edit mode
		// later overwrites them in initEditActivity.
		startDate.setText(sdf.format(now.getTime()));
		endDate.setText(sdf.format(now.getTime().getTime()+twoDays));
		currentUser = getCurrentUser();
		// The creator's avatar leads the participant row; onActivityResult re-adds it first after
		// clearing the row.
		addPartner(currentUser,false);
		switch(state){
		case 1:
			// Edit mode: fields keep their defaults until the detail broadcast reaches
			// onGetDetailSucceed.
			acitivityId = getIntent().getExtras().getInt("groupActId");
			queryInitData();
			break;
		case -1:
			phoneText.setText(getCurrentUser().getTelephone());
			visibleRangeText.setText(visibleRange[0]);
			actDetail = new ActDetail();
			actDetail.setVisibleLevel(0);
			// Falls back to the location saved in preferences when the app holds no fix, then asks
			// for a fresh one whose broadcast replaces the address and coordinates.
			LocationInfo locationInfo = MyApp.locationInfo;
			if(locationInfo == null){
				SharedPreferences sp = getSharedPreferences("lastLocation",MODE_PRIVATE);
				locationInfo = new LocationInfo(sp);
			}
			address.setText(locationInfo.getAddress());
			actDetail.setLatitude(locationInfo.getLatitude());
			actDetail.setLongitude(locationInfo.getLongitude());
			detail.setHint("结伴详情");
			getNewLocation();
			break;
		case 2:
			// Coupon mode copies the name, address, detail and coordinates of the passed
			// CouponMessage; no location request is started.
			CouponMessage couponMessage = (CouponMessage)getIntent().getExtras().getParcelable("coupon");
			visibleRangeText.setText(visibleRange[0]);
			actDetail = new ActDetail();
			actDetail.setVisibleLevel(0);
			subject.setText(couponMessage.getName());
			address.setText(couponMessage.getAddress());
			detail.setText(couponMessage.getDetail());
			phoneText.setText(getCurrentUser().getTelephone());
			actDetail.setLatitude(couponMessage.getLatitude());
			actDetail.setLongitude(couponMessage.getLongitude());
		}
	}

	@Override
	protected void bindExternalData() {
		// Loaded before init because init and onCreateDialog index into it by visibility level.
		visibleRange = getResources().getStringArray(R.array.group_visible_range_value);
		state = getIntent().getExtras().getInt("state"); // 是编辑还是创建
	}

	@Override
	protected void setViewActions() {
		// Leaving with an empty subject closes at once; otherwise a confirm dialog guards the
		// unsaved draft. onBackPressed routes here too.
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				if(subject.getText().toString().trim().equals("")){
					finish();
					overridePendingTransition(R.anim.activity_enter_left_to_right, R.anim.activity_exit_left_to_right);
				}else{
					CustomDialog dialog = new CustomDialog.Builder(GroupCreateEditActivity.this)
							.setTitle(R.string.prompt_info)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
									overridePendingTransition(R.anim.activity_enter_left_to_right, R.anim.activity_exit_left_to_right);
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setMessage(R.string.group_back_confirm).create();
					dialog.show();

				}
				
			}
		});

		groupDetailSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveActivity();
			}
		});

		startDate.setOnClickListener(new OnClickListener() { 
			@Override 
			public void onClick(View v) {
				// Opening a picker blocks both date fields; the reset is posted on every tap, so
				// taps during the wait only queue extra resets.
				if(canOpenDatePicker){
					canOpenDatePicker = false;
					hideSoftKeyboard();
					String initDateTime = startDate.getText().toString();   
					// The flag is true here and false in the end-date handler; both handlers pass
					// the start and end fields plus the current end text to the picker.
					DateTimePickerDialogUtil dateTimePickerDialog = new DateTimePickerDialogUtil(
							GroupCreateEditActivity.this, initDateTime, true,endDate.getText().toString());
					dateTimePickerDialog.DateTimePickerDialog(startDate,endDate,"设置开始时间");
				}
				myHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						canOpenDatePicker = true;
					}
				}, 1000);
			}
		});

		endDate.setOnClickListener(new OnClickListener() { 
			@Override 
			public void onClick(View v) {
				if(canOpenDatePicker){
					canOpenDatePicker = false;
					hideSoftKeyboard();
					String initDateTime = endDate.getText().toString();   
					DateTimePickerDialogUtil dateTimePickerDialog = new DateTimePickerDialogUtil(
							GroupCreateEditActivity.this, initDateTime, false,endDate.getText().toString());
					dateTimePickerDialog.DateTimePickerDialog(startDate,endDate,"设置结束时间");
				}
				myHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						canOpenDatePicker = true;
					}
				}, 1000);
			}
		});
		address.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each sub-screen reports through onActivityResult under its request code: 8891
				// place, 8890 detail, 8893 phone, 8895 participants.
				Intent intent = new Intent();
				intent.putExtra("address", address.getText().toString());
				intent.setClass(getThis(), SelectPlaceActivity.class);
				startActivityForResult(intent,8891);
				overridePendingTransition(R.anim.activity_enter_right_to_left, R.anim.activity_exit_right_to_left);
			}
		});
		detail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("title", "结伴详情");
				intent.putExtra("content", detail.getText().toString());
				// Detail text is capped at 500 characters here and the phone at 20 below.
				intent.putExtra("maxLength", 500);
				intent.setClass(getBaseContext(), GroupDetailItemEditActivity.class);
				startActivityForResult(intent,8890);
				overridePendingTransition(R.anim.activity_enter_right_to_left, R.anim.activity_exit_right_to_left);
			}
		});
		
		contactWayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("title", "联系电话");
				intent.putExtra("content", phoneText.getText().toString());
				intent.putExtra("inputType",InputType.TYPE_CLASS_PHONE);
				intent.putExtra("maxLength", 20);
				intent.setClass(getBaseContext(), GroupDetailItemEditActivity.class);
				startActivityForResult(intent,8893);
				overridePendingTransition(R.anim.activity_enter_right_to_left, R.anim.activity_exit_right_to_left);
			}
		});
		addPartner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GroupCreateEditActivity.this, AddParticipantActivity.class);
				// The picker receives the current selections; in edit mode it also gets the outing
				// id.
				intent.putExtra("userId", getCurrentUser().getId().intValue());
				intent.putParcelableArrayListExtra("selected_id", selectedIdList);
				intent.putParcelableArrayListExtra("selected_contact", selectedContactList);
				if(state == 1){
					intent.putExtra("isEdit", true);
					intent.putExtra("groupActId", actDetail.getId());
				}
				startActivityForResult(intent,8895);
				overridePendingTransition(R.anim.activity_enter_right_to_left, R.anim.activity_exit_right_to_left);
			}
		});
		// The row has no width until laid out, so this polls every 50 ms after a first 500 ms
		// wait. Four tiles share the width with five 13.3 dp gaps: at 1080 px and density 3, (1080
		// - 199.5) / 4 gives imageWidth 220 and a right margin of 39.
		pictureContainerLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				int width = pictureContainerLayout.getWidth();
				if(width <= 0){
					pictureContainerLayout.postDelayed(this, 50);
				}else{
					float density = DeviceInfo.getInstance().getDeviceDensity();
					imageWidth = Double.valueOf((width - 13.3 * density * 5) / 4).intValue();
					addPicture = new View(GroupCreateEditActivity.this);
					addPicture.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_add_photo));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
					lp.rightMargin = (int)(13.3 * density);
					lp.gravity = Gravity.LEFT;
					// The add-photo tile sits at index 0; addActImage inserts photos after it.
					pictureContainerLayout.addView(addPicture, 0, lp);
					addPicture.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new CameraClickListener(R.string.upload_group_photo_msg).onClick(v);
						}
					});
				}
			}
		}, 500);
		visibleRangeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Managed dialog: onCreateDialog builds it on the first show and later shows reuse
				// it.
				showDialog(VISIBLE_RANGE_DIALOG);
				
			}
		});
	}
 
	/**
	 * Registered only by getNewLocation, so only new drafts follow live location updates; each
	 * update overwrites the address and the draft's coordinates.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.taobao.fario.ACTION_GET_LOCATION_SUCCEED".equalsIgnoreCase(intent.getAction())){
				locationInfo = (LocationInfo)intent.getExtras().get("locationInfo");
				if(locationInfo != null){
					address.setText(locationInfo.getAddress());
					actDetail.setLatitude(locationInfo.getLatitude());
					actDetail.setLongitude(locationInfo.getLongitude());
				}
			}
		}
	};
	public void getNewLocation(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taobao.fario.ACTION_GET_LOCATION_SUCCEED");
		registerReceiver(mBroadcastReceiver,filter);
		// A cached fix, if any, is kept in the field while requestLocation fetches a new one that
		// arrives through mBroadcastReceiver.
		LocationInfo lastInfo = Locator.getInstance(this).getLastLocationInfo();
		if(lastInfo!=null){
			locationInfo = lastInfo;
		}
		Locator.getInstance(this).requestLocation();
	}
	private void queryInitData(){
		// The loading dialog stays up until onGetDetailSucceed dismisses it on either action.
		showLoadingDialog();
		ClientRequest.httpPost(this, null,  R.string.group_other_act_detail,
				"com.taobao.fario.ACTION_ACTIVITY_EDIT_SUCCESS", 
				"com.taobao.fario.ACTION_ACTIVITY_EDIT_FAILED",
				"activityId", acitivityId ,// 活动id
				"currentUserId", getUserId());
	}

	/**
	 * Handles both outcomes of queryInitData. A server-side failure shows its message; a transport
	 * failure shows a timeout popup anchored on the participant row, whose tap re-runs the query
	 * through onPopupWindowClick.
	 */
	@Receiver(actions = { "com.taobao.fario.ACTION_ACTIVITY_EDIT_SUCCESS","com.taobao.fario.ACTION_ACTIVITY_EDIT_FAILED" })
	public void onGetDetailSucceed(Context context, Intent intent) {
		if (intent.getAction().equals("com.taobao.fario.ACTION_ACTIVITY_EDIT_SUCCESS")) {
			ParseJson parseJson = new ParseJson(intent);
			if (parseJson.isRequestSucceed()) {
				actDetail = parseJson.readValue(ActDetail.class);
				initEditActivity();
				dismissLoadingDialog();
			}else{
				dismissLoadingDialog();
				displayToast(parseJson.getMsg());
			}
		}else{
			dismissLoadingDialog();
			PopWinActivity.SimplePopupWindow dialog = createNetworkTimeoutDialog();
			dialog.show(partnerContainerLayout);
		}
	}
	
	// 初始化结伴编辑页面
	private void initEditActivity() {
		// Formatting a missing date throws, so the date fields then fall back to their placeholder
		// prompts. The visibility level indexes the label array directly, and each fetched partner
		// is added to both selectedIdList and the avatar row.
		subject.setText(actDetail.getSubject());
		detail.setText(Html.fromHtml(actDetail.getDetail()));
		address.setText(actDetail.getPlace());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date date = actDetail.getStartDate();
			startDate.setText(sdf.format(date));
		} catch (Exception e) {
			startDate.setText("设置开始时间");
		}
		try {
			Date date = actDetail.getEndDate();
			endDate.setText(sdf.format(date));
		} catch (Exception e) {
			endDate.setText("设置结束时间");
		}
		partnerList = actDetail.getPartner();
		for(UserInfo userInfo : partnerList){
			ParticipantInfo participantInfo = new ParticipantInfo();
			participantInfo.setHeadImageUrl(userInfo.getHeadImgUrl());
			participantInfo.setUserId(userInfo.getId());
			selectedIdList.add(participantInfo);
			addPartner(userInfo,false);
		}
		String[] visibleRange = getResources().getStringArray(R.array.group_visible_range_value);
		int _visibleLevel = actDetail.getVisibleLevel();
		visibleRangeText.setText(visibleRange[_visibleLevel]);
		// 联系方式
		phoneText.setText(actDetail.getContactTel());
		bindGroupDetailPhotosResult();
	}


	private void saveActivity() {
		// Nothing is sent unless validation passes; the form is copied into actDetail before it is
		// serialised, so the JSON carries the latest field values.
		if (checkActProperty()) {
			hideSoftKeyboard();
			setActivity();
			showLoadingDialog(R.string.group_save_loading);
            // The result arrives as a CREAT_SUCCESS or CREAT_FAILED broadcast handled by
            // onCreateActivityResult. phoneNos joins the string forms of the selected contacts
            // with commas.
            int userId = actDetail.getCreateUserId();
			// 创建结伴活动请求
			ClientRequest.httpPostRetry(this, locationRequester,R.string.group_create,"com.taobao.fario.ACTION_ACTIVITY_CREAT_SUCCESS","com.taobao.fario.ACTION_ACTIVITY_CREAT_FAILED",0,
					"userId", userId,"activity", ParseJson.objectToJson(actDetail),"phoneNos", TextUtils.join(",",selectedContactList.toArray()));
		}
	}

	private void setActivity() {
		// The creator is set to the current user, so the userId sent by saveActivity is the
		// logged-in user's id.
		actDetail.setCreateUserId(getCurrentUser().getId());
		actDetail.setSubject(subject.getText().toString().trim());
		actDetail.setDetail(detail.getText().toString().trim());
		actDetail.setPlace(address.getText().toString().trim());
		actDetail.setContactTel(phoneText.getText().toString().trim());
		String _startDate = startDate.getText().toString();
		String _endDate = endDate.getText().toString();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// A text that does not parse, such as a placeholder prompt, leaves the draft's previous
		// date untouched instead of failing the save.
		try {
			Date date = sdf.parse(_startDate);
			actDetail.setStartDate(date);
		} catch (Exception e) {
		}
		try {
			Date date = sdf.parse(_endDate);
			actDetail.setEndDate(date);
		} catch (Exception e) {
		}
		actDetail.setPartner(partnerList);
	}

	/*
	 * 检查活动属性是否正确
	 */
	private boolean checkActProperty() {
		// Checks run in order, and the first failure shakes the offending view and shows a toast:
		// empty subject, subject under 3 characters (e.g. "ab"), empty address, then end before
		// start. Subject failures also post VISIBLE_RANGE_DIALOG to myHandler, which refocuses the
		// subject and raises the keyboard.
		boolean rs = false;
		if ("".equals(subject.getText().toString().trim())) {
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			subject.startAnimation(shake);
			displayToast(R.string.create_group_subject_empty_remind);
			Message msg = myHandler.obtainMessage(VISIBLE_RANGE_DIALOG);
			myHandler.sendMessage(msg);
		} else if (subject.getText().toString().trim().length() < 3) {
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			subject.startAnimation(shake);
			displayToast(R.string.create_group_subject_limit_remind);
			Message msg = myHandler.obtainMessage(VISIBLE_RANGE_DIALOG);
			myHandler.sendMessage(msg);
		} else if ("".endsWith(address.getText().toString().trim())) {
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			address.startAnimation(shake);
			displayToast(R.string.create_group_place_remind);
		} else {
			// If either date fails to parse, the exception is swallowed and the form still passes;
			// equal start and end pass because before is strict.
			try {
				Date start = sdf.parse(startDate.getText().toString());
				Date end = sdf.parse(endDate.getText().toString());
				hideSoftKeyboard();
				if (end.before(start)) {
					Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
					dateLayout.startAnimation(shake);
					displayToast(R.string.date_start_later_than_end_info);
					return rs;
				}
			} catch (Exception e) {
			}
			rs = true;
		}
		return rs;
	}

	/**
	 * Handles only message code VISIBLE_RANGE_DIALOG; other codes are ignored.
	 */
	class MyHandler extends Handler{

		public MyHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VISIBLE_RANGE_DIALOG:
				subject.requestFocus(); 
				// The keyboard request runs 300 ms later on a Timer thread rather than immediately
				// after the focus change.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(subject, InputMethodManager.SHOW_FORCED);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

					}
				}, 300);
				break;
			}
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
		// Uses the save button's window token, whichever view holds focus.
		if (inputManager != null && inputManager.isActive()) {
			inputManager.hideSoftInputFromWindow(groupDetailSave.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * 创建活动回调函数
	 * @param context
	 * @param intent
	 */
	@Receiver(actions = { "com.taobao.fario.ACTION_ACTIVITY_CREAT_SUCCESS","com.taobao.fario.ACTION_ACTIVITY_CREAT_FAILED" }, phase = "on_resume")
	public void onCreateActivityResult(Context context, Intent intent) {
		// Success parses the new id into actDetail, increments the stored create count by one,
		// notes that invited contacts were messaged, then sets state to -1 and calls
		// onImageResult(null) so queued photo files upload even after editing. Both failure paths
		// show the same failure toast.
		String action = intent.getAction();
		if (action.equalsIgnoreCase("com.taobao.fario.ACTION_ACTIVITY_CREAT_FAILED")) {
			dismissLoadingDialog();
			displayToast(R.string.create_group_failed_remind, true);
		} else if (action.equalsIgnoreCase("com.taobao.fario.ACTION_ACTIVITY_CREAT_SUCCESS")) {
			ParseJson parseJson = new ParseJson(intent);
			if (parseJson.isRequestSucceed()) {
				Integer actId = parseJson.readValue(Integer.class);
				actDetail.setId(actId);
				InteractivePersistent interactivePersistent = new InteractivePersistent(getThis());
				UserInteractiveInfo interactiveInfo = interactivePersistent.getUserInteractiveInfo();
				interactiveInfo.setCreateCount(interactiveInfo.getCreateCount() + 1);
				interactivePersistent.setUserInteractiveInfo(interactiveInfo);
				dismissLoadingDialog();
				if(selectedContactList.size() > 0){
					displayToast(R.string.systemMessageSendTip);
				}
				state = -1;
				this.onImageResult((File)null);
			} else {
				dismissLoadingDialog();
				displayToast(R.string.create_group_failed_remind, true);
			}
		}
	}

	/**
	 * Runs after photos upload, or directly when none were queued. Reopens the list screen on its
	 * first tab with a refresh flag, reusing an existing instance via REORDER_TO_FRONT, and closes
	 * this screen.
	 */
	@Override
	protected void onUploadSuccess(List<String> imageUrls) {
		displayToast(R.string.create_group_succes_remind );
		Intent intent = new Intent();
		intent.putExtra("needRefresh", true);
		intent.setClass(this, GroupListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("tabToSet", 0);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.activity_enter_left_to_right, R.anim.activity_exit_left_to_right);
	}

	
	@Override
	protected void onUploadComplete(List<String> urls) {
		// Completion is handled like success, so the list screen opens whatever the upload
		// outcome.
		onUploadSuccess(urls);
	}
	/**
	 * Index of the checked visibility option. Each tap updates the label and the draft's visible
	 * level at once, so the confirm button only closes the dialog.
	 */
	private int position;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case VISIBLE_RANGE_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("设置可见范围");
			// Computed once, when Android first creates this managed dialog.
			position = StringUtils.position(visibleRange, visibleRangeText.getText());
			builder.setSingleChoiceItems(R.array.group_visible_range_value,position,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					position = which;
					visibleRangeText.setText(visibleRange[position]);
					actDetail.setVisibleLevel(position);
				}
			});
			builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Appends a 40 dp square to the participant row; at density 3 that is 120 px with an 18 px
	 * margin. Users get a round image loaded from their head URL with caching off; contacts (uer
	 * may be null) get a fixed contact icon.
	 */
	private void addPartner(UserInfo uer,boolean isContact){
		if(!isContact){
			RoundImageView imageView = new RoundImageView(this);
			float density = DeviceInfo.getInstance().getDeviceDensity();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Math.rint(40 * density), (int)Math.rint(40 * density));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBorder(0.0f);
			imageView.setRamCache(false);
			imageView.setSdCardCache(false);
			lp.rightMargin = (int)(6 * density);
			lp.gravity = Gravity.LEFT;
			partnerContainerLayout.addView(imageView, lp);
			imageLoader.loadDrawableFromFario(uer.getHeadImgUrl(), imageView, uer.getDefaultPhoto());
		}else{
			ImageView imageView = new ImageView(this);
			float density = DeviceInfo.getInstance().getDeviceDensity();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Math.rint(40 * density), (int)Math.rint(40 * density));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setBackgroundResource(R.drawable.profile_contact);
			lp.rightMargin = (int)(6 * density);
			lp.gravity = Gravity.LEFT;
			partnerContainerLayout.addView(imageView, lp);
		}
		
	}
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled sub-screens leave the form unchanged.
		if(resultCode == RESULT_OK){ 
			switch(requestCode){
			 case 8889:
				 subject.setText(data.getStringExtra("content"));
				 break;
			 case 8890:
				 detail.setText(data.getStringExtra("content"));
				 break;
			 case 8891:
				 // The chosen place replaces both the address text and the draft's coordinates.
				 PlaceInfo placeInfo = (PlaceInfo)data.getParcelableExtra("content");
				 address.setText(placeInfo.getAddress());
				 actDetail.setLatitude(placeInfo.getLati());
				 actDetail.setLongitude(placeInfo.getLongi());
				 break;
			 case 8893:
				 phoneText.setText(data.getStringExtra("content"));
				 break;
			 case 8895:
				 // The picker's result replaces the whole selection. Lists and avatars are cleared
				 // and the creator's avatar restored, then each picked user is rebuilt as a
				 // UserInfo with id and head URL and added to partnerList. Contacts go only to
				 // selectedContactList, shown as one icon each.
				 selectedIdList.clear();
				 partnerList.clear();
				 selectedContactList.clear();
				 partnerContainerLayout.removeAllViews();
				 addPartner(currentUser,false);
				 ArrayList<ParticipantInfo> pickedUsers = data.getParcelableArrayListExtra("selected_id");
				 selectedIdList.addAll(pickedUsers);
				 ArrayList<ParticipantInfo> pickedContacts = data.getParcelableArrayListExtra("selected_contact");
				 selectedContactList.addAll(pickedContacts);
				 for(ParticipantInfo participantInfo : pickedUsers){
					 UserInfo userInfo = new UserInfo();
					 userInfo.setId(participantInfo.getUserId());
					 userInfo.setHeadImgUrl(participantInfo.getHeadImageUrl());
					 partnerList.add(userInfo);
					 addPartner(userInfo,false);
				 }
				 if(pickedUsers.size() > 0 || pickedContacts.size() > 0){
					 for(ParticipantInfo participantInfo:pickedContacts){
						 addPartner(null,true);
					 }
				 }
				 break;

			}
		}
	}
	
	/**
	 * Called from initEditActivity; shows up to MAX_IMAGE_COUNT server photo URLs, or a toast when
	 * the detail has no photo list.
	 */
	private void bindGroupDetailPhotosResult() {
		if (actDetail != null && actDetail.getOriginalImages() != null) {
			List<String> photos = actDetail.getOriginalImages();
			for (int i = 0; i < photos.size() && i < MAX_IMAGE_COUNT; i++) {
				String imgUrl = photos.get(i);
				addActImage(imgUrl);
			}
		} else {
			displayToast( "actDetail对象或者actDetail.photo对象为空，导致活动图片列表无数据");
		}
	}
	@Override
	protected void onImageResult(Bitmap bitmap ) {
		addActImage(bitmap);
	}

	/**
	 * Accepts a Bitmap or a URL string, and retries every 500 ms until imageWidth is measured. The
	 * child count includes the add-photo tile at index 0, and a row already holding
	 * MAX_IMAGE_COUNT children drops the photo. Each new photo goes to index 1 beside the tile, so
	 * the newest appears first.
	 */
	private void addActImage(final Object photo){
		if(imageWidth <= 0){
			pictureContainerLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					addActImage(photo);
				}
			}, 500);
		}else{
			if(pictureContainerLayout.getChildCount() == MAX_IMAGE_COUNT){
				return;
			}
			float density = DeviceInfo.getInstance().getDeviceDensity();
			ImageView imageView = new ImageView(this);
			if(photo instanceof Bitmap){
				imageView.setImageBitmap((Bitmap)photo);
			}else{
				imageLoader.loadDrawableFromFario((String)photo, imageView, R.drawable.group_default_image);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			lp.rightMargin = (int)(13.3 * density);
			lp.gravity = Gravity.LEFT;
			if(pictureContainerLayout.getChildCount() > 0){
				pictureContainerLayout.addView(imageView, 1, lp);
			}else{
				pictureContainerLayout.addView(imageView, lp);
			}
		}
	}
	/**
	 * Photo files waiting for upload; filled and drained only by the synchronized
	 * onImageResult(File).
	 */
	private List<File> notUploadPhotos = new ArrayList<>(0);
	@Override
	protected synchronized void onImageResult(File photoFile){
		// Before the draft has a server id, or while state is 1, files are only queued. Once
		// onCreateActivityResult sets the id, the queue is uploaded under "pic" with userId and
		// activityId as form fields and then cleared; an empty queue goes straight to
		// onUploadSuccess.
		if(photoFile!=null){
			notUploadPhotos.add(photoFile);
		}
		if(actDetail!=null && actDetail.getId()!=null&&state!=1){
			if (notUploadPhotos.size() == 0) {
				onUploadSuccess(null);
			} else {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("userId", getCurrentUser().getId());
				map.put("activityId", actDetail.getId());
				imageLoader.uploadFiles(createUploadProgressDialog(detail),
						notUploadPhotos, "pic",
						UrlConfig.getInstance(this).getCommon().assembleUrl(getString(R.string.group_photo_upload)),
						"image/jpeg", map);
				notUploadPhotos.clear();
			}
		}
	}
	
	@Override
	 protected void onLoginComplete(int resultCode,Intent data){
		if(resultCode == RESULT_OK){
			// After a successful login the screen setup runs.
			init();
		}else{
			// A cancelled login closes the screen, since init has not run.
			finish();
		}
	}
	@Override
	protected boolean onPopupWindowClick(View v,MotionEvent event){
		// A tap on the timeout popup shown by onGetDetailSucceed retries the detail request.
		queryInitData();
		return false;
	}

	@Override
	public void onBackPressed(){
		// Reuses the back button's confirm-on-unsaved logic.
		backButton.performClick();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, as in edit and coupon modes; that exception is swallowed here.
		try{
			unregisterReceiver(mBroadcastReceiver);
		}catch(Exception e){

		}
	}
	
}
