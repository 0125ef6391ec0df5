/*
 * Shows a single date or time picker and returns the user's choice as the activity result. The
 * caller passes selectType (DATE_DIALOG_ID or TIME_DIALOG_ID) and starting values in the extras;
 * onCreate reads them and shows that dialog. The set listeners store the picked values and raise
 * mSetOk. The dismiss listener, which runs however the dialog closes, sends those values back
 * under the same keys, or a cancel result, and then finishes. With no extras, mType stays 0 and a
 * date picker opens on today's date.
 */
package cc.dallano.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateTimeSelect extends Activity {

	/**
	 * Read once when the object is built; it supplies the default date fields, while hour and
	 * minute default to 0.
	 */
	final Calendar calendar = Calendar.getInstance();

	public static final int DATE_DIALOG_ID = 0;
	public static final int TIME_DIALOG_ID = 1;
	public static final String SELECT_TYPE = "selectType";
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	public static final String HOUR = "hour";
	public static final String MINUTE = "minute";

	private int mYear = calendar.get(Calendar.YEAR);
	private int mMonth = calendar.get(Calendar.MONTH);
	private int mDay = calendar.get(Calendar.DAY_OF_MONTH);
	private int mHour;
	private int mMinute;

	/**
	 * Becomes true only in a set callback; it decides between RESULT_OK with data and a bare
	 * cancel result.
	 */
	private boolean mSetOk;
	private int mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获得intent传递过来的参数。
		Bundle bundle = this.getIntent().getExtras();

		mSetOk = false;
		if (bundle != null) {
			// getInt returns 0 for a missing key, so an absent selectType gives the date picker
			// and absent fields give 0.
			mType = bundle.getInt(SELECT_TYPE);
			if (mType == DATE_DIALOG_ID) {
				mYear = bundle.getInt(YEAR);
				mMonth = bundle.getInt(MONTH);
				mDay = bundle.getInt(DAY);
			} else if (mType == TIME_DIALOG_ID) {
				mHour = bundle.getInt(HOUR);
				mMinute = bundle.getInt(MINUTE);
			}
		}

		// The dialog is managed by the activity, so onCreateDialog runs the first time and
		// onPrepareDialog runs on every showing.
		showDialog(mType);
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener =

	new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			mYear = year;
			// monthOfYear is 0-based, as in Calendar, and is returned unchanged, so January comes
			// back as 0.
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			mSetOk = true;
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			mSetOk = true;
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dlg = new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
			dlg.setOnDismissListener(mDismissListener);
			break;
		case TIME_DIALOG_ID:
			// The final true sets the picker to 24-hour mode, so hour values range from 0 to 23.
			dlg = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,
					true);
			dlg.setOnDismissListener(mDismissListener);
			break;
		default:
			break;
		}

		return dlg;
	}

	private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

		public void onDismiss(DialogInterface dialog) {
			if (mSetOk) {
				if (mType == DATE_DIALOG_ID) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt(YEAR, mYear);
					bundle.putInt(MONTH, mMonth);
					bundle.putInt(DAY, mDay);
					intent.putExtras(bundle);
					DateTimeSelect.this.setResult(RESULT_OK, intent);
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt(HOUR, mHour);
					bundle.putInt(MINUTE, mMinute);
					intent.putExtras(bundle);
					DateTimeSelect.this.setResult(RESULT_OK, intent);
				}

			} else {
				// Result code 0 equals RESULT_CANCELED, and no intent is attached.
				DateTimeSelect.this.setResult(0, null);
			}

			DateTimeSelect.this.finish();

		}
	};

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(mHour, mMinute);
			break;
		default:
			break;
		}
	}

}
