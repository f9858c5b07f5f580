/*
 * Shows a user's profile loaded by id and, only when that id is the signed-in user's, lets them
 * edit it. Text fields are edited inline, gender and birthday through dialogs, and the head image
 * through a gallery or camera picker. Each edit lands in the userInfo bean, either through handler
 * messages or directly through getDataBeforeSave for editors still open at save time. isChange
 * records that something was edited. Saving posts the whole bean; after a successful reply, any
 * picked image files are uploaded on a pool thread, then the bean is persisted locally and the
 * screen finishes with RESULT_OK. Server replies arrive in the @Receiver methods, matched by the
 * same action strings passed to ClientRequest.httpPost.
 */
package com.taobao.fario.activity.user;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.fario.R;
import com.taobao.fario.activity.CameraActivity;
import com.taobao.fario.annotation.Receiver;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.config.UrlConfig;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.persistent.UserPersistent;
import com.taobao.fario.utils.AsyncImageLoader;
import com.taobao.fario.utils.DateUtils;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.utils.ThreadPoolUtils;
import com.taobao.fario.view.CustomDialog;
import com.taobao.fario.view.RoundImageView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UserProfileEditActivity extends CameraActivity {
	/**
	 * Each code is a Handler `what` and also the selector in getEditTextData. The handler reads
	 * its value under the localized string of the matching R.string title, so the sender must
	 * bundle it under that same title id.
	 */
	private static final int UPDATE_NAMENICK = 1000;
	private static final int UPDATE_GENDER = 1001;
	private static final int UPDATE_PROFESSION = 1003;
	private static final int UPDATE_SIGNATURE = 1004;
	private static final int UPDATE_INTEREST = 1005;
	private static final int UPDATE_CITY_NAME = 1006;

	private LinearLayout userProfileEditLayout;
	private RoundImageView userHeadImageView;
	private TextView userNicknameTextView;
	private TextView userGenderTextView;
	private TextView userCityNameTextView;
	private TextView userBirthdayTextView;
	private TextView userProfessionTextView;
	private TextView userSignatureTextView;
	private TextView userInterestTextView;
	private ImageButton backBtn;
	private ImageView saveImageView;
	private TextView userProfileTitle;
	private RelativeLayout userHeadLayout;
	private ImageView editPhotoTip;
	/**
	 * Each container holds an EditText with id value_edit_text and an ImageView with id
	 * delete_input_btn; it is shown in place of its label TextView while editing.
	 */
	private ViewGroup nicknameEditText;
	private ViewGroup cityEditText;
	private ViewGroup professionEditText;
	private ViewGroup signatureEditText;
	private ViewGroup interestEditText;
	private RadioButton boyRadioButton;
	private RadioButton grilRadioButton;
	private UserInfo userInfo;
	private CustomDialog cameraDialog;

	/**
	 * Picked image files kept by onImageResult(File); each non-null one is uploaded only after the
	 * profile save succeeds.
	 */
	private File headBigmap;
	private File themeBigmap;

	/**
	 * Id of the profile to show, taken from the "userId" intent extra; it stays 0 when the extra
	 * is missing.
	 */
	private int userId;
	private ImageView titleDivider;
	/**
	 * Decides whether save sends a request or just finishes, and whether back asks before
	 * discarding.
	 */
	private boolean isChange = false;

	private AsyncImageLoader headImageLoader = new AsyncImageLoader();

	/**
	 * Created on the main thread, so messages are handled there. isChange is set before the
	 * switch, so any message marks the form changed, even one with an unknown code. Each known
	 * case writes the same string to both the label and userInfo.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isChange = true;
			String value;
			switch (msg.what) {
			case UPDATE_NAMENICK:
				value = msg.getData().getString(getString(R.string.update_nickname));
				userNicknameTextView.setText(value);
				userInfo.setNickname(value);
				break;
			case UPDATE_GENDER:
				value = msg.getData().getString(getString(R.string.update_gender));
				userInfo.setGender(value);
				userGenderTextView.setText(value);
				break;
			case UPDATE_PROFESSION:
				value = msg.getData().getString(getString(R.string.update_profession));
				userProfessionTextView.setText(value);
				userInfo.setProfession(value);
				break;
			case UPDATE_SIGNATURE:
				value = msg.getData().getString(getString(R.string.update_signature));
				userSignatureTextView.setText(value);
				userInfo.setSignature(value);
				break;
			case UPDATE_INTEREST:
				value = msg.getData().getString(getString(R.string.update_interest));
				userInterestTextView.setText(value);
				userInfo.setInterest(value);
				break;
			case UPDATE_CITY_NAME:
				value = msg.getData().getString(getString(R.string.update_city_name));
				userCityNameTextView.setText(value);
				userInfo.setCityName(value);
				break;
			default:
				break;
			}

		}
	};
	/**
	 * R.string id naming the picture action in progress (change_head or change_theme). Its initial
	 * 0 matches neither, so image results that arrive before clickHeadPic change nothing but
	 * isChange and the dialog.
	 */
	private int picChangeEventKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_user_profile_layout);
		// initView must run before any listener is attached. bindExternalData must run before
		// loadUserInfo so the request carries the extra's id.
		initView();
		menuFragment();
		bindExternalData();
		loadUserInfo(userId);
		setViewActions();
	}

	@Override
	protected void bindExternalData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("userId")) {
				userId = bundle.getInt("userId");
			}
		}
	}

	@Override
	protected void setViewActions() {
		saveImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Folds still-open inline editors into userInfo first, because those values
				// otherwise reach the bean only when focus leaves. Nothing changed means leaving
				// without a request.
				if (userInfoIsCurrentUser()) {
					getDataBeforeSave();
					if (isChange) {
						updateProfile();
					} else {
						finish();
					}
				}
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks only when there are unsaved edits on one's own profile; confirming finishes
				// and drops them.
				if (isChange && userInfoIsCurrentUser()) {
					new CustomDialog.Builder(UserProfileEditActivity.this).setMessage(R.string.save_give_up).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
				} else {
					finish();
				}
			}
		});

		userHeadLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (userInfoIsCurrentUser()) {
					// Builds a fresh picker dialog into cameraDialog on every tap, then shows it.
					new UserCameraClickListener().onClick(v);
					if (cameraDialog != null) {
						cameraDialog.show();
					}
				}
			}
		});

		userNicknameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfoIsCurrentUser()) {
					editTextWindow(userNicknameTextView, nicknameEditText, userNicknameTextView.getText(), R.string.update_nickname, UPDATE_NAMENICK);
				}
			}
		});

		userCityNameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfoIsCurrentUser()) {
					editTextWindow(userCityNameTextView, cityEditText, userCityNameTextView.getText(), R.string.update_city_name, UPDATE_CITY_NAME);
				}
			}
		});

		userGenderTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfoIsCurrentUser()) {
					editGenderPopupView(userGenderTextView.getText(), R.string.update_gender, UPDATE_GENDER).show();
				}
			}
		});

		userBirthdayTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfoIsCurrentUser()) {
					// Any edit action reveals the edit tip, save button and divider.
					editPhotoTip.setVisibility(View.VISIBLE);
					saveImageView.setVisibility(View.VISIBLE);
					titleDivider.setVisibility(View.VISIBLE);
					Date date = userInfo.getBirthday();
					if (date == null) {
						// With no stored birthday, the picker opens on
						// DateUtils.defaultBirthday().
						date = DateUtils.defaultBirthday();
					}
					Calendar calendar = DateUtils.date2Calendar(date);
					DatePickerDialog datePickerDialog = new DatePickerDialog(UserProfileEditActivity.this, new DatePickerDialog.OnDateSetListener() {

						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// DatePicker months are 0-based, so picking January 5, 2000 builds
							// "2000-1-5". The label then shows the bean's own formatted string
							// rather than the picker values.
							userInfo.setBirthday(DateUtils.stringToDate(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth));
							String yearMonthDay = userInfo.getBirthdayStr();
							userBirthdayTextView.setText(yearMonthDay);
							isChange = true;
						}

					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					datePickerDialog.show();
				}
			}
		});

		userProfessionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfoIsCurrentUser()) {
					editTextWindow(userProfessionTextView, professionEditText, userProfessionTextView.getText(), R.string.update_profession, UPDATE_PROFESSION);
				}
			}
		});

		userSignatureTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfoIsCurrentUser()) {
					editTextWindow(userSignatureTextView, signatureEditText, userSignatureTextView.getText(), R.string.update_signature, UPDATE_SIGNATURE);
				}
			}
		});

		userInterestTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfoIsCurrentUser()) {
					editTextWindow(userInterestTextView, interestEditText, userInterestTextView.getText(), R.string.update_interest, UPDATE_INTEREST);
				}
			}
		});
	}

	private boolean userInfoIsCurrentUser() {
		// Until the profile reply arrives, userInfo is null, so every edit, save and picture
		// action does nothing. After that, actions work only when the shown id equals getUserId().
		return userInfo != null && getUserId() == userId;
	}

	private void loadUserInfo(int userId) {
		showLoadingDialog();
		// The request sends the field this.userId; the reply comes back as a broadcast with this
		// action, handled by onUserInfoResult.
		ClientRequest.httpPost(this, null, R.string.user_info_url, "com.taobao.fario.ACTION_GET_USER_EDIT_PROFILE_INFO", "com.taobao.fario.ACTION_GET_USER_EDIT_PROFILE_INFO", "userId", this.userId);
	}

	@Receiver(actions = "com.taobao.fario.ACTION_GET_USER_EDIT_PROFILE_INFO")
	public void onUserInfoResult(Context context, Intent intent) {
		dismissLoadingDialog();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			ParseJson json = new ParseJson(intent);
			// A failed or empty reply leaves userInfo null, so the screen stays blank and
			// read-only.
			if (json.isRequestSucceed()) {
				userInfo = json.readValue(UserInfo.class);
				if (userInfo != null) {
					bindUserInfoData();
				}
			}
		}
	}

	private void bindUserInfoData() {
		if (userInfoIsCurrentUser()) {
			// Own profile gets a fixed title; otherwise the title is the nickname followed by a
			// fixed suffix.
			userProfileTitle.setText("我的资料");
		} else {
			userProfileTitle.setText(userInfo.getNickname() + "的资料");
		}
		userGenderTextView.setText(userInfo.getGender());
		userNicknameTextView.setText(userInfo.getNickname());
		userCityNameTextView.setText(userInfo.getCityName());
		userBirthdayTextView.setText(userInfo.getBirthdayStr());
		userProfessionTextView.setText(userInfo.getProfession());
		userSignatureTextView.setText(userInfo.getSignature());
		userInterestTextView.setText(userInfo.getInterest());
		headImageLoader.loadDrawableFromFario(userInfo.getHeadImgUrl(), userHeadImageView, userInfo.getDefaultPhoto());
	}

	/**
	 * Hides the label, opens its editor prefilled with the current text and puts the cursor at the
	 * end. The value is committed only when the editor loses focus, or by getDataBeforeSave if
	 * save is tapped first.
	 */
	private void editTextWindow(final TextView displayTextView, final ViewGroup viewGroup, final CharSequence defalut, final int title, final int what) {
		titleDivider.setVisibility(View.VISIBLE);
		saveImageView.setVisibility(View.VISIBLE);
		editPhotoTip.setVisibility(View.VISIBLE);
		displayTextView.setVisibility(View.INVISIBLE);
		viewGroup.setVisibility(View.VISIBLE);

		final EditText valueEditText = (EditText) viewGroup.findViewById(R.id.value_edit_text);
		valueEditText.setText(defalut);

		valueEditText.requestFocus();
		if (!TextUtils.isEmpty(defalut)) {
			valueEditText.setSelection(defalut.length());
		}

		final ImageView deleteInputBtn = (ImageView) viewGroup.findViewById(R.id.delete_input_btn);

		// Show the soft keyboard once the input has been laid out
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) valueEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 300);

		valueEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is visible only while there is text to clear.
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
				valueEditText.getEditableText().clear();
			}
		});

		valueEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus leaves, non-empty text is posted to the handler trimmed, while the
				// label briefly shows the untrimmed text until the handler overwrites it. Empty
				// input keeps the old value and shows an error toast. In both cases the editor
				// closes and the keyboard hides.
				if (hasFocus == false) {
					String text = valueEditText.getText().toString();
					if (!TextUtils.isEmpty(text)) {
						Message msg = handler.obtainMessage(what);
						Bundle bundle = new Bundle();
						bundle.putString(getString(title), valueEditText.getText().toString().trim());
						msg.setData(bundle);
						handler.sendMessage(msg);
						displayTextView.setText(text);
					} else {
						displayToast(R.string.empty_error);
					}
					displayTextView.setVisibility(View.VISIBLE);
					viewGroup.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * Applies only to an editor that is still visible; a hidden one was already committed on blur.
	 * Trimmed non-empty text goes straight into userInfo, not through the handler, so the save
	 * request sent right after sees it. Whitespace-only input is ignored.
	 */
	private void getEditTextData(TextView displayTextView, ViewGroup viewGroup, int what) {
		if (viewGroup.getVisibility() == View.VISIBLE) {
			EditText editText = (EditText) viewGroup.findViewById(R.id.value_edit_text);
			String text = editText.getText().toString().trim();
			if (!TextUtils.isEmpty(text)) {
				isChange = true;
				if (what == UPDATE_NAMENICK) {
					userInfo.setNickname(text);
				} else if (what == UPDATE_CITY_NAME) {
					userInfo.setCityName(text);
				} else if (what == UPDATE_PROFESSION) {
					userInfo.setProfession(text);
				} else if (what == UPDATE_SIGNATURE) {
					userInfo.setSignature(text);
				} else if (what == UPDATE_INTEREST) {
					userInfo.setInterest(text);
				}
				displayTextView.setText(text);
			}
		}
	}

	private void getDataBeforeSave() {
		getEditTextData(userNicknameTextView, nicknameEditText, UPDATE_NAMENICK);
		getEditTextData(userCityNameTextView, cityEditText, UPDATE_CITY_NAME);
		getEditTextData(userProfessionTextView, professionEditText, UPDATE_PROFESSION);
		getEditTextData(userSignatureTextView, signatureEditText, UPDATE_SIGNATURE);
		getEditTextData(userInterestTextView, interestEditText, UPDATE_INTEREST);
	}

	/**
	 * Preselects boy only when the current label equals its text exactly; any other value,
	 * including empty, preselects girl. The radio buttons are re-read into fields on each call so
	 * the listener sees this dialog's buttons.
	 */
	private CustomDialog editGenderPopupView(CharSequence defalut, final int title, final int what) {
		editPhotoTip.setVisibility(View.VISIBLE);
		saveImageView.setVisibility(View.VISIBLE);
		titleDivider.setVisibility(View.VISIBLE);
		View editGenderPopupView = inflater.inflate(R.layout.user_profile_gender_popup_radio_layout, null);
		boyRadioButton = (RadioButton) editGenderPopupView.findViewById(R.id.boy_radio_button);
		grilRadioButton = (RadioButton) editGenderPopupView.findViewById(R.id.gril_radio_button);
		if (boyRadioButton.getText().equals(defalut)) {
			boyRadioButton.setChecked(true);
		} else {
			grilRadioButton.setChecked(true);
		}
		// One listener serves both buttons. BUTTON_NEGATIVE only dismisses; any other value posts
		// the checked option's text under the title key.
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
					dialog.dismiss();
				} else {
					Message msg = handler.obtainMessage(what);
					Bundle bundle = new Bundle();
					if (grilRadioButton.isChecked()) {
						bundle.putString(getString(title), grilRadioButton.getText().toString());
					} else {
						bundle.putString(getString(title), boyRadioButton.getText().toString());
					}
					msg.setData(bundle);
					handler.sendMessage(msg);
					dialog.dismiss();
				}
			}
		};
		return new CustomDialog.Builder(this).setTitle(getString(title)).setContentView(editGenderPopupView).setPositiveButton(getString(R.string.confirm), positiveListener).setNegativeButton(R.string.cancel, positiveListener).create();
	}

	/**
	 * Marks the head image as the target for the next image result.
	 */
	private int clickHeadPic() {
		picChangeEventKey = R.string.change_head;
		return picChangeEventKey;
	}

	private boolean isChangeThemeEvent() {
		return picChangeEventKey == R.string.change_theme;
	}

	private boolean isChangeHeadEvent() {
		return picChangeEventKey == R.string.change_head;
	}

	@Override
	protected void onImageResult(Bitmap bitmap) {
		isChange = true;
		if (isChangeThemeEvent()) {
			userProfileEditLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
		} else if (isChangeHeadEvent()) {
			userHeadImageView.setImageBitmap(bitmap);
		}
		if (cameraDialog != null) {
			cameraDialog.dismiss();
		}
	}

	@Override
	protected void onImageResult(File photo) {
		if (isChangeThemeEvent()) {
			themeBigmap = photo;
		} else if (isChangeHeadEvent()) {
			headBigmap = photo;
		}
	}

	private void updateProfile() {
		showLoadingDialog();
		// Sends the whole userInfo as JSON under "user". Image uploads happen later, in
		// onUpdateProfileResult.
		ClientRequest.httpPost(this, null, R.string.update_profile, "com.taobao.fario.ACTION_GET_USER_UPDATE_PROFILE", "com.taobao.fario.ACTION_GET_USER_UPDATE_PROFILE", "user", ParseJson.objectToJson(userInfo));
	}

	@Receiver(actions = "com.taobao.fario.ACTION_GET_USER_UPDATE_PROFILE", phase = "on_resume")
	public void onUpdateProfileResult(Context context, Intent intent) {
		// No extras means no usable reply, shown as a server timeout.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			ParseJson json = new ParseJson(intent);
			if (json.isRequestSucceed()) {
				final Map<String, Object> param = new HashMap<String, Object>();
				// The upload parameters carry the id from the loaded bean.
				param.put("userId", userInfo.getId());
				// The uploads block, so they run on a pool thread and the rest returns to the
				// main thread.
				ThreadPoolUtils.execute2(new Runnable() {
					@Override
					public void run() {
						// Head upload runs first, then theme. An empty returned URL keeps the old
						// one, and the save still completes.
						if (headBigmap != null) {
							String headImgUrl = imageLoader.syncUploadFile(headBigmap, "head", UrlConfig.getInstance(getThis()).getCommon().assembleUrl(getString(R.string.upload_head_image_url)), "image/jpeg", param);
							if (!TextUtils.isEmpty(headImgUrl)) {
								userInfo.setHeadImgUrl(headImgUrl);
							}
						}
						if (themeBigmap != null) {
							String subjectImgUrl = imageLoader.syncUploadFile(themeBigmap, "subject", UrlConfig.getInstance(getThis()).getCommon().assembleUrl(getString(R.string.upload_theme_image_url)), "image/jpeg", param);
							if (!TextUtils.isEmpty(subjectImgUrl)) {
								userInfo.setSubjectImgUrl(subjectImgUrl);
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissLoadingDialog();
								// The persisted bean includes any new image URLs. RESULT_OK tells
								// the caller the profile changed.
								UserPersistent userPersistent = new UserPersistent(getThis(), userInfo);
								userPersistent.persistent();
								setResult(RESULT_OK, new Intent());
								finish();
							}
						});
					}
				});
			} else {
				// On failure the screen stays open with the edits intact, so the user can retry.
				dismissLoadingDialog();
			}
			// The server message is shown for both outcomes; on success it appears while uploads
			// are still running.
			displayToast(json.getMsg());
		} else {
			dismissLoadingDialog();
			displayToast(R.string.connect_to_server_timeout);
		}
	}

	@Override
	public void onBackPressed() {
		// Routes the back key through backBtn so the unsaved-changes prompt applies.
		backBtn.performClick();
	}

	/**
	 * Builds the picture-source dialog. A new listener is created on each tap, so the storage
	 * state in status is read fresh each time.
	 */
	private class UserCameraClickListener extends CameraClickListener {
		private View popupView;
		private LinearLayout headGalleryLayout;
		private LinearLayout headCamaraLayout;
		private String status = Environment.getExternalStorageState();

		@Override
		public void onClick(View v) {
			editPhotoTip.setVisibility(View.VISIBLE);
			saveImageView.setVisibility(View.VISIBLE);
			titleDivider.setVisibility(View.VISIBLE);
			popupView = inflater.inflate(R.layout.user_camera_popup_layout, null);
			headGalleryLayout = (LinearLayout) popupView.findViewById(R.id.head_gallery_layout);
			headCamaraLayout = (LinearLayout) popupView.findViewById(R.id.head_camera_layout);
			cameraDialog = new CustomDialog.Builder(UserProfileEditActivity.this).setContentView(popupView).create();
			headGalleryLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both options require mounted external storage. They mark the head as target
					// and call setNeedCut(true) before launching the picker; otherwise a toast is
					// shown.
					if (status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
						clickHeadPic();
						setNeedCut(true);
						getImageFromGallery();
					} else {
						Toast.makeText(getThis(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
					}
				}
			});
			headCamaraLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
						clickHeadPic();
						setNeedCut(true);
						getImageFromCamera();
					} else {
						Toast.makeText(getThis(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Tapping the popup outside the option rows dismisses the dialog.
			popupView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cameraDialog != null) {
						cameraDialog.dismiss();
					}
				}
			});
		}
	}
}
