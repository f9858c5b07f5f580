/*
 * Shows a dialog with a date picker and a 24-hour time picker, seeded from an initial "yyyy-MM-dd
 * HH:mm" string, and writes the chosen time into one of two text views. The constructor only
 * stores state; DateTimePickerDialog inflates the layout, seeds the pickers through init, then
 * builds and shows the dialog. Pressing the positive button checks that the chosen time lies
 * between now and seven days ahead. Outside that window it shows a toast and keeps the dialog
 * open; otherwise it writes the formatted time into the start or end view, chosen by isStartDate,
 * and dismisses.
 */
package com.taobao.fario.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.taobao.fario.R;
import com.taobao.fario.view.CustomDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialogUtil implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Activity activity;
	/**    
	 * 日期控件的初始化日期和时间   
	 */    
	private String initDateTime;

	private CustomDialog dialog;
	/**
	 * Formats the confirmed time with the same pattern that init parses, so text it produces can
	 * be read back as an initial value.
	 */
	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private String dateTime;
	private boolean isStartDate; // 判断是否是起始时间
	/**
	 * Seven days in milliseconds, 604,800,000, which still fits in int arithmetic before being
	 * widened to long.
	 */
	private final static long sevenDays = 7 * 24 * 3600 * 1000;

	/**
	 * @param activity
	 * @param init
	 *            日期控件的初始化日期和时间
	 * @param isStart
	 *            是否是起始时间
	 * @param limitDate
	 *            另一个时间
	 */
	public DateTimePickerDialogUtil(Activity activity, String init,
			boolean isStart, String limitDate) {
		this.isStartDate = isStart;
		this.activity = activity;
		this.initDateTime = init;
	}

	/**
	 * Falls back to the current date and time when initDateTime is null, empty or does not match
	 * the pattern, because a parse failure is ignored and the calendar keeps its default. The
	 * pickers receive zero-based months, as Calendar uses them.
	 */
	private void init(DatePicker datePicker, TimePicker timePicker) {
		Calendar calender = Calendar.getInstance();
		if (initDateTime != null && !"".equals(initDateTime)) {
			/**
			 * 将初始化日期和时间 按照sdf的样式【yyyy-MM-dd HH:mm】解析 赋给calender
			 */
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				Date date = sdf.parse(initDateTime);
				calender.setTime(date);
			} catch (Exception e) {
			}
		}
		// 此处设置初始化的日期年月日
		datePicker.init(calender.get(Calendar.YEAR), calender.get(Calendar.MONTH),
				calender.get(Calendar.DAY_OF_MONTH), this);
		// 此处设置初始化的时间，时分
		timePicker.setCurrentHour(calender.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calender.get(Calendar.MINUTE));
	}

	/**
	 * Each call inflates a fresh layout and replaces the datePicker, timePicker and dialog fields,
	 * which the button handler reads. The title gets a seven-day suffix to match the check below.
	 */
	public CustomDialog DateTimePickerDialog(final TextView startDate, final TextView endDate, String title) {

		LinearLayout dateTimeLayout = (LinearLayout) activity
				.getLayoutInflater().inflate(R.layout.common_datetime, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datapicker);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);
		timePicker.setIs24HourView(true);
		init(datePicker, timePicker);
		timePicker.setOnTimeChangedListener(this);

		dialog = new CustomDialog.Builder(activity)
				.setTitle(title + " - 限七天内")
				.setContentView(dateTimeLayout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clearing focus makes the pickers commit any value still being edited
						// before it is read.
						datePicker.clearFocus();
						timePicker.clearFocus();
						try {
							Calendar calendar = Calendar.getInstance();
							// Only year through minute are set, so seconds and milliseconds keep
							// the current time's values. Picking the current minute therefore
							// gives a time a few milliseconds behind now, which the one-second
							// slack below accepts.
							calendar.set(datePicker.getYear(),
									datePicker.getMonth(),
									datePicker.getDayOfMonth(),
									timePicker.getCurrentHour(),
									timePicker.getCurrentMinute());
							dateTime = sdf.format(calendar.getTime());
							long time = calendar.getTime().getTime();
							if (time - System.currentTimeMillis() < -1000) {
								View toastRoot = activity.getLayoutInflater()
										.inflate(R.layout.my_toast, null);
								Toast toast = new Toast(activity);
								toast.setView(toastRoot);
								TextView message = (TextView) toastRoot
										.findViewById(R.id.toast_message);
								message.setText(R.string.date_early_info);
								toast.show();
								// Returning without dismissing keeps the dialog open so the user
								// can pick again.
								return;
							} else if (time - System.currentTimeMillis() > sevenDays) {
								View toastRoot = activity.getLayoutInflater()
										.inflate(R.layout.my_toast, null);
								Toast toast = new Toast(activity);
								toast.setView(toastRoot);
								TextView message = (TextView) toastRoot
										.findViewById(R.id.toast_message);
								message.setText(R.string.date_exceed_info);
								toast.show();
								return;
							}
							if (isStartDate) {
								startDate.setText(dateTime);
							} else {
								endDate.setText(dateTime);
							}
							dialog.dismiss();
						} catch (Exception e) {
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
		return dialog;
	}

	/**
	 * Registered as a picker listener but does nothing, as does onDateChanged; the picker values
	 * are read only when the positive button is pressed.
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

	}
}
