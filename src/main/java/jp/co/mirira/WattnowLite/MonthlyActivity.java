/*
 * Shows one month of kWh data against a comparison month in the shared graph screen. Each refresh
 * sends two requests in a fixed order. sendTarget asks for the selected month, receiveMessage
 * stores that reply and then requests the comparison month, and only the second reply pads both
 * series to equal length and draws the graph. mSendMode records which request is pending, so
 * retries, partial E4 results and disconnects are handled per stage. setCalendarButtons rebuilds
 * the month buttons, and each button's tag is its 0-based month.
 */
package jp.co.mirira.WattnowLite;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthlyActivity extends GraphActivity {
	private int mCompMonth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.top_menu_05);
		mContext = this;
		mToggleCenter.setVisibility(View.INVISIBLE);
		mToggleLeft.setVisibility(View.GONE);

		// mCompMonth of 1 selects index 0 of both graph arrays.
		mCompMonth = 1;
		mStringMonth = getResources().getStringArray(R.array.graph_array)[mCompMonth - 1];
		String strMonth = getResources().getStringArray(R.array.graph_array_title)[mCompMonth - 1];
		CharSequence sequence = Html.fromHtml(strMonth);
		mToggleCenter.setTextOff(sequence);
		mToggleCenter.setTextOn(sequence);

		sequence = Html.fromHtml(getString(R.string.graph_42));
		mToggleRight.setTextOff(sequence);
		mToggleRight.setTextOn(sequence);

		sequence = Html.fromHtml(getString(R.string.graph_43));
		mToggleAdded.setTextOff(sequence);
		mToggleAdded.setTextOn(sequence);

		initDispMode(Setting.getDispModeMonth(this));

		mToggleLeft.setClickable(false);

		// A stored SETTING_COMP_MONTH compares with the previous month; any other value with the
		// same month last year.
		int mode = Setting.getCompModeMonth(this);
		if(mode == Setting.SETTING_COMP_MONTH) {
			mCompMode = COMP_MODE_MONTH;
		} else {
			mCompMode = COMP_MODE_YEAR;
		}

		// Used only when mCompMode is neither COMP_MODE_MONTH nor COMP_MODE_YEAR.
		mSelectedCompCalendar = Calendar.getInstance();

		setTogglePosition();

		mEstMode = EST_COMP;
		setEstMode();
		mButtonCompare.setText(mEstMode == EST_TODAY ? R.string.graph_35 : R.string.graph_36);

		resetUnderDetailViews();
		setUnderDetailViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.daily, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item opens the monthly help text.
		DialogFragHelp frag = new DialogFragHelp();
		Bundle bundle = new Bundle();
		bundle.putString("FILE", "help_month.txt");
		bundle.putString("TITLE", getString(R.string.help_title_02));
		frag.setArguments(bundle);
		frag.show(getFragmentManager(), "");
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setGrid(float maxFloat) {
		mGridLeft.addGridName(Common.getGlidNum(maxFloat));
		mGridLeft.setLabelColor(Color.BLACK);
		mGridLeft.setLineColor(Color.BLACK);
		mGridLeft.setUnit("(kWh)");
	}

	@Override
	protected void onTouchToggle(int inId) {
		sendMessage(SEND_COMP);
	}

	@Override
	protected void setCalendarButtons(Calendar calendar) {
		LinearLayout viewGroup = (LinearLayout)findViewById(R.id.daily_viewgroup);
		viewGroup.removeAllViews();

		Calendar theCalendar = Calendar.getInstance();
		// Buttons cover the whole year, or for the current year only January through the current
		// month: in May, maxMonth becomes 5 and five buttons are made.
		int maxMonth = 12;
		int currentYear = theCalendar.get(Calendar.YEAR);
		int targetYear = calendar.get(Calendar.YEAR);

		if(currentYear == targetYear) {
			maxMonth = theCalendar.get(Calendar.MONTH) + 1;
		}

		int selectedNum = 0;
		Calendar firstMonthCal = Calendar.getInstance();
		// 2月0日 = 1月31日 を起点にする
		firstMonthCal.set(calendar.get(Calendar.YEAR), Calendar.FEBRUARY, 0);
		// Each button's calendar is a fresh copy of the January 31 anchor plus i months. Clamping
		// (January 31 plus one month gives the last day of February) never carries into the next
		// month, so button i always shows month index i.
		for(int i = 0; i < maxMonth; i++) {
			Calendar cal = copyCalendar(firstMonthCal);
			cal.add(Calendar.MONTH, i);

			LinearLayout rootView = (LinearLayout)View.inflate(this, R.layout.layout_day, null);
			Button button = (Button)rootView.findViewById(R.id.layout_day_button);

			// The tag is the 0-based month index that clickDateButton receives.
			button.setTag(String.format("%d", i));
			button.setText((cal.get(Calendar.MONTH) + 1) + getResources().getString(R.string.graph_06));
			button.setOnClickListener(this);

			if(cal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
					cal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
				button.setSelected(true);
				selectedNum = i;
				mButtonCalendar.setText(getDayTextyyyyMM(cal));
			}

			// Only the first button created is kept in mAnyButton.
			if(mAnyButton == null) {
				mAnyButton = button;
			}

			viewGroup.addView(rootView);
		}
		mSelectedNum = selectedNum;
		scrollDirectToSelected(selectedNum);
	}

	@Override
	protected void clickDateButton(int selectedNum) {
		super.clickDateButton(selectedNum);
		// selectedNum is a 0-based month, so it maps directly to Calendar.MONTH.
		// 1日にしてから月を変える(31日のまま2月にすると3月へ繰り越される)
		mSelectedCalendar.set(Calendar.DAY_OF_MONTH, 1);
		mSelectedCalendar.set(Calendar.MONTH, selectedNum);
		mSelectedNum = selectedNum;
		scrollToSelected(selectedNum);
		setButtonSelected(mSelectedNum);
		mButtonCalendar.setText(getDayTextyyyyMM(mSelectedCalendar));
		setUnderDetailViews();
		sendTarget();
	}

	@Override
	void setTogglePosition() {
		String strPosition;
		// Previous-month comparison shows on the center toggle, last year on the right, and any
		// other mode on the added toggle.
		switch(mCompMode) {
		case COMP_MODE_MONTH:
			strPosition = "center";
			break;
		case COMP_MODE_YEAR:
			strPosition = "right";
			break;
		default:
			strPosition = "added";
		}
		setToggleOn(strPosition);
	}

	@Override
	protected void occurError() {
		// A failure resends the pending request. Once isMaxErrorCount is reached, the counter
		// resets, a toast is shown and loading is dismissed without drawing.
		mErrorCount++;
		Log.v("Monthly", "連続エラー:" + mErrorCount);
		if(isMaxErrorCount() == true) {
			Log.v("Monthly", "エラー上限");
			mErrorCount = 0;
			Toast.makeText(this, getString(R.string.error_01), Toast.LENGTH_SHORT).show();
			dismissBoth();
		} else {
			sendMessage(mSendMode);
		}
	}

	private void setTargetDayData() {
		mArrayUse.clear();
		mArrayUse.addAll(mReceiveCommand.getArrayUse());
		mArrayGen.clear();
		mArrayGen.addAll(mReceiveCommand.getArrayGen());
	}

	@Override
	protected void setCompDayData() {
		mArrayUseComp.clear();
		mArrayUseComp.addAll(mReceiveCommand.getArrayUse());
		mArrayGenComp.clear();
		mArrayGenComp.addAll(mReceiveCommand.getArrayGen());

		// Only the use arrays are compared. The shorter side gets num zeros added to both its use
		// and gen lists, so a 28-day target against a 31-day comparison adds three "0.0" entries
		// to mArrayUse and mArrayGen.
		if(mArrayUse.size() != mArrayUseComp.size()) {
			if(mArrayUse.size() < mArrayUseComp.size()) {
				int num = mArrayUseComp.size() - mArrayUse.size();
				setZeroData(mArrayUse, mArrayGen, num);
			} else {
				int num = mArrayUse.size() - mArrayUseComp.size();
				setZeroData(mArrayUseComp, mArrayGenComp, num);
			}
		}
	}

	private void setZeroData(ArrayList<String> useArray, ArrayList<String> genArray, int num) {
		for(int i = 0; i < num; i++) {
			useArray.add("0.0");
			// genArray may be null, in which case only the use list is padded.
			if(genArray != null) {
				genArray.add("0.0");
			}
		}
	}

	@Override
	protected void startedService() {
		sendTarget();
	}

	@Override
	public void startConnect() {}

	@Override
	public void stopConnect() {}

	@Override
	protected void sendTarget() {
		sendMessage(SEND_TARGET);
	}

	@Override
	protected void sendCompTarget() {
		sendMessage(SEND_COMP);
	}

	// mode 0: 対象月, 1: 比較月
	private void sendMessage(int mode) {
		showLoading();
		mSendMode = mode;
		String strDay = "";
		int maxDate = 0;
		// The target request starts at the first of the selected month and covers all its days;
		// both E4 flags are cleared so an earlier partial result does not linger.
		if(mSendMode == SEND_TARGET) {
			mIsE4 = false;
			mIsE4Comp = false;
			maxDate = mSelectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			String day = DateFormat.format("yyyyMM", mSelectedCalendar).toString();
			strDay = day + "01";
		} else {
			Calendar cal = copyCalendar(mSelectedCalendar);
			// The comparison is a copy moved back one month or one year. Calendar clamps the day,
			// so March 31 minus one month is still February (the 28th or 29th). Any other mode
			// uses mSelectedCompCalendar as it is.
			if(mCompMode == COMP_MODE_MONTH) {
				cal.add(Calendar.MONTH, -1);
			} else if(mCompMode == COMP_MODE_YEAR) {
				cal.add(Calendar.YEAR, -1);
			} else {
				cal = mSelectedCompCalendar;
			}
			maxDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			String day = DateFormat.format("yyyyMM", cal).toString();
			strDay = day + "01";
		}

		send(SendCommand.getG_PWDAC(mTabletID, strDay, maxDate));
	}

	@Override
	void receiveMessage(String message) {
		mIsTimeout = false;
		boolean check = mReceiveCommand.setData(message);
		// A valid reply to the target request is stored and the comparison is requested at once;
		// only the comparison reply draws the graph and hides the loading view.
		if(check == true && mReceiveCommand.isCorrectData(ReceiveCommand.MODE_G_PWDAC)) {
			if(mSendMode == SEND_TARGET) {
				setTargetDayData();
				sendMessage(SEND_COMP);
			} else {
				setCompDayData();
				mGraph.resetData();
				setGraphDispData();
				drawGraph();
				dismissLoading();
				setLegnendE4(mIsE4, false);
			}
		} else {
			// An E4 result that still carries use data counts as partial. For the target, the data
			// is kept, mIsE4 is set and the comparison is still requested; for the comparison, the
			// graph is drawn without comparison data. Anything else goes to occurError and is
			// retried.
			if(mReceiveCommand.getResultNum() == ReceiveCommand.RESULT_E4 && mReceiveCommand.getArrayUse().size() > 0 ) {
				if(mSendMode == SEND_TARGET) {
					setTargetDayData();
					mIsE4 = true;
					sendMessage(SEND_COMP);
					Toast.makeText(this, getString(R.string.error_03), Toast.LENGTH_SHORT).show();
				} else {
					setNoCompData();
					drawGraph();
					dismissLoading();
				}
			} else {
				occurError();
			}
		}
	}

	@Override
	void timeOut() {
		// A timeout and a reported error are both handled as one failure and retried through
		// occurError.
		mIsTimeout = false;
		occurError();
	}

	@Override
	void receiveError(String message) {
		mIsTimeout = false;
		occurError();
	}

	@Override
	void sendErrorDisConnect() {
		// A disconnect during the target request leaves a no-data graph with autoscale off; during
		// the comparison request the target data is drawn alone.
		if(mSendMode == SEND_TARGET) {
			setLegnendE4(true, true);
			setNoDataGraph();
			mAutoScaleMode = AUTOSCALE_NON;
			setAutoScaleImage();
			Toast.makeText(this, getString(R.string.error_03), Toast.LENGTH_SHORT).show();
		} else {
			setNoCompData();
			drawGraph();
			dismissLoading();
		}
	}

}
