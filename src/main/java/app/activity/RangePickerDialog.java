/*
 * A date dialog with three range modes that returns the chosen mode and the picker to its
 * listener. Mode 0 shows all spinners, mode 1 hides the day, and mode 2 hides day and month; the
 * mode buttons switch modes and dim the others, and onAttachedToWindow applies the stored mode
 * again once the spinners exist. Set and Clear get their own click handlers in onStart, so Set can
 * reject a date and keep the dialog open, while Clear reports zeros and closes.
 */
package app.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RangePickerDialog extends DatePickerDialog {

	private final DatePicker datePicker;
	private final OnDateSetListener listener;
	/**
	 * Range mode 0, 1 or 2 as set by the three filter buttons; it is sent to the listener in the
	 * year argument.
	 */
	private int mode;

	public RangePickerDialog(Context ctx, OnDateSetListener onDate, int mode, int startYear, int startMonth, int startDay)
	{
		super( ctx, 2, onDate, startYear, startMonth, startDay);

		listener = onDate;
		this.mode = mode;

		Context context = getContext();

		// The dialog itself is the listener here, but onStart replaces the click handlers of the
		// Set and Clear buttons.
		setButton(BUTTON_POSITIVE, context.getText(R.string.cmdSet), this);
		setButton(BUTTON_NEUTRAL, context.getText(R.string.cmdClear), this);
		setButton(BUTTON_NEGATIVE, context.getText(R.string.cmdCancel), (OnClickListener)null);

		setIcon(R.drawable.ic_outline_date_range_24px);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    View view = inflater.inflate(R.layout.pick_date_picker_dialog, null);
		setView(view);
		
		datePicker = view.findViewById(R.id.pick_dialog_date_picker);
		datePicker.init(startYear, startMonth, startDay, this);

		// Upper bound is now minus one day (86,400,000 ms), so today and later cannot be picked in
		// the picker.
		datePicker.setMaxDate(new Date().getTime() - 1 * 86400 * 1000);

		// The lower bound is built in UTC with all fields cleared first, so no leftover time of
		// day shifts the minimum.
		Calendar min = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		min.clear();
		min.set(1850, Calendar.JANUARY, 1, 0, 0, 0);
		datePicker.setMinDate(min.getTimeInMillis());

		final Button btnAll = view.findViewById(R.id.day_filter_all);
		final Button btnYear = view.findViewById(R.id.day_filter_year);
		final Button btnDate = view.findViewById(R.id.day_filter_date);

		btnAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnAll.setAlpha(1.0F);
				btnYear.setAlpha(0.3F);
				btnDate.setAlpha(0.3F);

				RangePickerDialog.this.mode = 0;

				RangePickerDialog.this.hideDay(false);
				RangePickerDialog.this.hideMonth(false);
			}
		});

		btnYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Users who are not entitled get the upgrade dialog and the mode stays as it was.
				if (!MyApplication.isEntitled()) {
					MyApplication.showUpgradeDialog(RangePickerDialog.this.getContext(), 1);

				} else {
					btnAll.setAlpha(0.3F);
					btnYear.setAlpha(1.0F);
					btnDate.setAlpha(0.3F);

					RangePickerDialog.this.mode = 1;

					RangePickerDialog.this.hideDay(true);
					RangePickerDialog.this.hideMonth(false);
				}
			}
		});

		btnDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!MyApplication.isEntitled()) {
					MyApplication.showUpgradeDialog(RangePickerDialog.this.getContext(), 1);

				} else {
					btnAll.setAlpha(0.3F);
					btnYear.setAlpha(0.3F);
					btnDate.setAlpha(1.0F);

					RangePickerDialog.this.mode = 2;

					RangePickerDialog.this.hideDay(true);
					RangePickerDialog.this.hideMonth(true);
				}
			}
		});

		// For users who are not entitled only the first mode starts at full opacity.
		if (!MyApplication.isEntitled()) {
			btnYear.setAlpha(0.3F);
			btnDate.setAlpha(0.3F);
		}
	}
	
	/**
	 * Hides or shows the day spinner of the date picker, looked up by its system id.
	 */
	private void hideDay(boolean hide) {
		// The day spinner is found by its framework id name; if that id or view is absent, such as
		// in a picker that shows no spinners, nothing changes.
		int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
		if (daySpinnerId != 0)
	    {
	        View daySpinner = this.findViewById(daySpinnerId);
	        if (daySpinner != null)
	        {
		        if (hide) {
		            daySpinner.setVisibility(View.GONE);
		        } else {
		            daySpinner.setVisibility(View.VISIBLE);
		        }
	        }
	    }
	}

	/**
	 * Hides or shows the month spinner of the date picker, looked up by its system id.
	 */
	private void hideMonth(boolean hide) {
		int monthSpinnerId = Resources.getSystem().getIdentifier("month", "id", "android");
		if (monthSpinnerId != 0)
	    {
	        View monthSpinner = this.findViewById(monthSpinnerId);
	        if (monthSpinner != null)
	        {
		        if (hide) {
		            monthSpinner.setVisibility(View.GONE);
		        } else {
		            monthSpinner.setVisibility(View.VISIBLE);
		        }
	        }
	    }
	}
	
	
	private void onSetClicked(View view) {
		datePicker.clearFocus();

		// Users who are not entitled get an alert for years before the limit, and the dialog stays
		// open.
		if (datePicker.getYear() < 2012 && !MyApplication.isEntitled()) {
			MyApplication.showAlertDialog(getContext(), getContext().getString(R.string.label_limited_feature), getContext().getString(R.string.msg_limited_fch));
			return;
		}

		Date today = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);

		// A date on or after today is moved back instead of accepted: a later year goes to January
		// 1 of the previous year, and a later month or a day of this month on or after today goes
		// to the 1st of this month. If today is the 15th and the picker shows the 20th, it jumps
		// to the 1st and the dialog stays open for another tap.
		if (datePicker.getYear() > year) {
			datePicker.updateDate(year - 1, Calendar.JANUARY, 1);
		} else if (datePicker.getYear() == year && datePicker.getMonth() > month) {
			datePicker.updateDate(year, month, 1);
		} else if (datePicker.getYear() == year && datePicker.getMonth() == month && datePicker.getDayOfMonth() >= day) {
			datePicker.updateDate(year, month, 1);
		} else {
			// Only an accepted date reaches the listener: the picker itself is passed with the
			// mode in the year slot and fixed month 0 and day 1.
			listener.onDateSet(datePicker, mode, 0, 1);
			dismiss();
		}
	}

	private void onClearClicked(View view) {
		datePicker.clearFocus();

		// Clear sends mode 0 in the year slot with zero month and day, then closes the dialog.
		listener.onDateSet(datePicker, 0, 0, 0);
		dismiss();
	}


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The spinners exist only once the view is attached, so the mode passed to the constructor
		// is applied here.
		if (mode == 1) {
			hideDay(true);
		} else if (mode == 2) {
			hideDay(true);
			hideMonth(true);
		}

		getButton(BUTTON_POSITIVE).setTextColor(this.getContext().getResources().getColor(R.color.colorPrimary));
		getButton(BUTTON_NEUTRAL).setTextColor(this.getContext().getResources().getColor(R.color.amber500));

		getButton(BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		getButton(BUTTON_NEUTRAL).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		getButton(BUTTON_NEGATIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

	    // Buttons exist only after the dialog starts; setting their click listener directly keeps
	    // the dialog from closing by itself after the click.
	    getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> onSetClicked(view));

	    getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> onClearClicked(view));
	}

}
