/*
 * A date-picking screen. onCreate inflates the layout, wires the views, then reads the launching
 * Intent's initial date, pattern and bounds to set up the DatePicker. The pattern from the
 * "format" extra is kept in a field because onClick reuses it to turn the picked day back into a
 * string. Confirming returns that string as the "name" extra, with the caller's "callback" extra
 * passed through, under RESULT_OK. The cancel button and the outer frame close the screen without
 * setting a result.
 */
package com.cf40.research.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.cf40.research.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ShowDateActivity extends Activity implements View.OnClickListener, DatePicker.OnDateChangedListener {
	private Button mBtn_no;
	private Button mBtn_yes;
	private View mLayout;
	private DatePicker mDPicker;
	/**
	 * Caller's date pattern, used both to parse the incoming extras and to format the returned
	 * date, so setData must run before any confirm click.
	 */
	private String format;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showdate);
		// initView must run first, because setData calls init and setMinDate on mDPicker, which
		// stays null until findViewById fills it.
		initView();
		setData();
	}

	private void setData() {
		Intent in = getIntent();
		String initTime = in.getStringExtra("initDateTime");
		format = in.getStringExtra("format");
		String min = in.getStringExtra("min");
		String max = in.getStringExtra("max");

		// An empty initDateTime opens the picker on today's date from the default Calendar.
		if (initTime.equals("")) {
			Calendar c = Calendar.getInstance();
			mDPicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);
		} else {
			// The initial date is parsed with the caller's pattern and re-formatted as yyyy-MM-dd,
			// so the split below sees three numeric fields; with pattern yyyy/MM/dd, "2024/03/05"
			// becomes "2024-03-05", giving 2024, 3 and 5.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");

			String dateStr = null;
			try {
				dateStr = sdf1.format(sdf.parse(initTime));
			} catch (ParseException e) {
				e.printStackTrace();
				dateStr = sdf1.format(new Date()); // a date not in "format" opens on today
			}
			String[] ssDate = dateStr.split("-");

			int year = Integer.parseInt(ssDate[0]);
			int month = Integer.parseInt(ssDate[1]);
			int day = Integer.parseInt(ssDate[2]);

			// DatePicker months are zero-based, so month 3 is passed as 2.
			mDPicker.init(year, month - 1, day, this);
		}

		Calendar current = Calendar.getInstance();
		current.setTimeInMillis(System.currentTimeMillis());// 日历控件的当前日期
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());// 时间控件的当前时间.
		// "min" and "max" must use the same pattern as "format"; one that fails to parse leaves
		// its Date null, and that end of the range is left open.
		SimpleDateFormat dfs = new SimpleDateFormat(format);
		Date dffmin = null;
		Date dffmax = null;
		try {
			dffmin = dfs.parse(min);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			dffmax = dfs.parse(max);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Each parsed bound is handed to the picker as epoch milliseconds.
		if (dffmin != null) {
			current.setTime(dffmin);
			mDPicker.setMinDate(dffmin.getTime()); // 设置最小时间。
		}
		if (dffmax != null) {
			calendar.setTime(dffmax);
			mDPicker.setMaxDate(dffmax.getTime());
		}
	}

	private void initView() {
		mBtn_no = (Button) findViewById(R.id.mBtn_no);
		mBtn_yes = (Button) findViewById(R.id.mBtn_yes);
		mLayout = findViewById(R.id.frame);
		mBtn_no.setOnClickListener(this);
		mBtn_yes.setOnClickListener(this);
		mLayout.setOnClickListener(this);
		mDPicker = (DatePicker) findViewById(R.id.datepicker);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBtn_no:
			finish();
			break;
		case R.id.mBtn_yes:
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat f2 = new SimpleDateFormat(format);
			// getMonth is zero-based, so values 0 to 8 give "01" to "09" after adding one, and
			// values 9 to 11 give "10" to "12".
			String mm= mDPicker.getMonth()<9?"0"+(mDPicker.getMonth()+1):"" + (mDPicker.getMonth()+1);
			// The day is padded the same way, so 5 March 2024 yields "20240305".
			String time = mDPicker.getYear() + mm
					+ (mDPicker.getDayOfMonth() < 10 ? "0" : "") + mDPicker.getDayOfMonth();
			String m;
			try {
				// The yyyyMMdd string is re-formatted in the caller's pattern, so pattern
				// yyyy/MM/dd turns "20240305" into "2024/03/05". On a ParseException the screen
				// stays open and nothing is returned.
				m = f2.format(f.parse(time));
				Intent in = new Intent(this, MainActivity.class);
				in.putExtra("name", m);
				in.putExtra("callback", getIntent().getStringExtra("callback"));
				setResult(RESULT_OK, in);
				finish();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case R.id.frame:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {}
}
