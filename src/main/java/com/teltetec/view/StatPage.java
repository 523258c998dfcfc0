/*
 * Shows a date label for a day, week, month or year and steps it back or forward with two buttons.
 * The calendar starts at midnight today, and for weeks at the Sunday opening the current week;
 * setDate moves it by one unit and updateView redraws the label in the matching format.
 */
package com.teltetec.view;

import android.view.View;
import android.widget.TextView;

import com.teltetec.aswear.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StatPage {
	public enum StatType {
		StatDay, StatWeek, StatMonth, StatYear
	};

	protected View mview;
	protected Calendar calendar;
	protected StatType statType;

	public StatPage(StatType type, View view) {
		mview = view;
		statType = type;
		// Field initializers run before the constructor body, so listener is already set here
		// though it is declared further down.
		view.findViewById(R.id.btnPrev).setOnClickListener(listener);
		view.findViewById(R.id.btnNext).setOnClickListener(listener);

		calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (statType == StatType.StatWeek) {
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		}
	}

	public void updateView() {
		switch (statType) {
		case StatDay: {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd EEEE");
			((TextView) mview.findViewById(R.id.tvDate)).setText(fmt.format(calendar.getTime()));
		}
			break;
		case StatWeek: {
			String strDate = null;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(calendar.getTimeInMillis());
			strDate = new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
			strDate += " - ";
			// Adds six days in milliseconds, 6 × 86400000 = 518400000, so the label runs from the
			// Sunday to the following Saturday.
			strDate += new SimpleDateFormat("yyyy/MM/dd").format(c.getTimeInMillis() + 6 * 86400000);
			((TextView) mview.findViewById(R.id.tvDate)).setText(strDate);
		}
			break;
		case StatMonth: {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM");
			String strMonth = fmt.format(calendar.getTime());
			((TextView) mview.findViewById(R.id.tvDate)).setText(strMonth);
		}
			break;
		case StatYear: {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy");
			String strYear = fmt.format(calendar.getTime());
			((TextView) mview.findViewById(R.id.tvDate)).setText(strYear);
		}
			break;
		}

	}

	private void setDate(int n) {
		switch (statType) {
		case StatDay:
			// The calendar is lenient, so a day number past either end of the year rolls into the
			// neighbouring year; DAY_OF_YEAR 0 becomes the last day of the previous year.
			calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + n);
			updateView();
			break;
		case StatWeek:
			calendar.add(Calendar.WEEK_OF_YEAR, n);
			updateView();
			break;
		case StatMonth:
			calendar.add(Calendar.MONTH, n);
			updateView();
			break;
		case StatYear:
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + n);
			updateView();
			break;
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btnPrev:
				setDate(-1);
				break;
			case R.id.btnNext:
				setDate(1);
				break;
			}
		}
	};

}
