/*
 * Shows accumulated energy use and generation for a chosen day, month or year as one or two bars,
 * with numeric totals and yen amounts. A mode change or a picked date calls sendMessage, which
 * builds a SendCommand.getG_PWD command for a day or a getG_PWDAC command for a range of days;
 * replies come back in receiveMessage, are parsed by the shared ReceiveCommand and summed into
 * mUse and mGen. Year mode instead walks mCalendarYearTarget one month at a time from January,
 * adding into mTotalUse and mTotalGen until checkMonth reaches the current month or December. Bad
 * or timed-out replies go to occurError, which resends until isMaxErrorCount reports the limit and
 * then blanks the display.
 */
package jp.co.mirira.WattnowLite;

import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import co.briroto.lbgraphlibrary.GraphPoint;
import co.briroto.lbgraphlibrary.GridLine;
import co.briroto.lbgraphlibrary.LineBarGraph;
import co.briroto.lbgraphlibrary.RichBar;
import co.briroto.lbgraphlibrary.RichBarGraph;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements OnDateSetListener so that onDateSet receives the picked date; showCalendar passes
 * this activity to DialogDatePicker.
 */
public class SekisanActivity extends BaseConnectActivity implements DatePickerDialog.OnDateSetListener {

	/**
	 * Display modes held in mMode; each one decides which toggle is checked and which command
	 * sendMessage builds.
	 */
	private static int MODE_DAY = 1;
	private static int MODE_MONTH = 2;
	private static int MODE_YEAR = 3;

	private Button mButtonCalendar;

	private RichBarGraph mGraph;

	private ToggleButton mButtonLeft;
	private ToggleButton mButtonCenter;
	private ToggleButton mButtonRight;

	/**
	 * Selected date shown on the calendar button; day mode sends it as is, and month mode uses its
	 * month starting from day 1.
	 */
	private Calendar mTargetCalendar;
	private int mMode = MODE_DAY;

	/**
	 * Totals drawn as bars and shown as text; setTotalData counts only entries before the exp
	 * index, while checkMonth copies the year sums in.
	 */
	private float mUse = 0;
	private float mGen = 0;

	/**
	 * Totals over every entry whatever exp is; setGraphData sizes the left axis from the larger of
	 * these and mUse/mGen.
	 */
	private float mUseX = 0;
	private float mGenX = 0;

	// 年間のとき
	private Calendar mCalendarYearTarget;

	/**
	 * Set when a reply carried RESULT_E4; it hides the unit labels and keeps the auto-scale button
	 * hidden. sendMessage clears it before each request.
	 */
	private boolean mIsE4 = false;
	
	/**
	 * When true, the next setGraphData rebuilds the left grid from the current maximum instead of
	 * keeping the old scale.
	 */
	private boolean mNeedAutoLayout = false;
	
	private GridLine mGridLeft;
	private Button mButtonAutoScale;
	/**
	 * Holds one of the AUTOSCALE_ values; setGraphData picks it by comparing the new top grid
	 * value with the kept grid, and setAutoScaleImage shows the matching button.
	 */
	private int mAutoScaleMode = 0;
	private final int AUTOSCALE_NON = 0;
	private final int AUTOSCALE_BIG = 1;
	private final int AUTOSCALE_SMALL = 2;

	private TextView mTextUse;
	private TextView mTextGen;
	private TextView mTextUseTani;
	private TextView mTextGenTani;
	private TextView mTextUseYen;
	private TextView mTextGenYen;
	private TextView mTextDate;

	/**
	 * Read only in onCreate; when false the generation panel is hidden, its text stays "-" and
	 * only one bar is drawn.
	 */
	private boolean mDispGen;

	/**
	 * Year-mode running sums; initYearCalendar zeroes them and addYearData adds the positive
	 * monthly entries.
	 */
	private float mTotalUse = 0;
	private float mTotalGen = 0;

	private String mTabletID;

	/**
	 * Single parser reused for every reply; receiveMessage reads its arrays right after setData
	 * succeeds.
	 */
	private ReceiveCommand mReceiveCommand;
	
	private WifiConnect mWifiConnect;

	private ProgressBar mProgress;
	
	/**
	 * Records whether any month in the current year pass came back as correct data. E4 replies add
	 * values but do not set it, so a pass made only of E4 replies ends with the no-data toast.
	 */
	private boolean mHasYearData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sekisan);

		mContext = this;
		mTabletID = Setting.getTabletID(this);

		mReceiveCommand = new ReceiveCommand();
		
		mWifiConnect = new WifiConnect(this);
		mProgress = (ProgressBar)findViewById(R.id.sekisan_loading);
		mButtonAutoScale = (Button)findViewById(R.id.sekisan_autolayout);

		mDispGen = PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean(Setting.KEY_CHECK_GEN, Setting.DEFAULT_CHECK_GEN);

		mTextDate = (TextView)findViewById(R.id.sekisan_text_time);
		// The time label is filled only here, so it shows when the screen was created.
		setDate();
		
		// トグルボタン
		mButtonLeft = (ToggleButton) findViewById(R.id.sekisan_toggle_01);
		mButtonCenter = (ToggleButton) findViewById(R.id.sekisan_toggle_02);
		mButtonRight = (ToggleButton) findViewById(R.id.sekisan_toggle_03);

		// HTML string resources are parsed once and used for both states, so a label does not
		// change when its button is checked.
		CharSequence textL = Html.fromHtml(getResources().getString(R.string.sekisan_03_h));

		mButtonLeft.setTextOn(textL);
		mButtonLeft.setTextOff(textL);

		CharSequence textC = Html.fromHtml(getResources().getString(R.string.sekisan_04_h));

		mButtonCenter.setTextOn(textC);
		mButtonCenter.setTextOff(textC);

		CharSequence textR = Html.fromHtml(getString(R.string.sekisan_07_h));

		mButtonRight.setTextOn(textR);
		mButtonRight.setTextOff(textR);

		mButtonLeft
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg, boolean isChecked) {
						// While mMode is day, unchecking this button sets it back to checked, so a
						// tap cannot leave no mode selected. The same happens when changeMode
						// clears all three, after which it checks the current button anyway.
						if (mMode == MODE_DAY && isChecked == false) {
							arg.setChecked(true);
						}
					}
				});

		mButtonCenter
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg, boolean isChecked) {
						// Same guard as the left button, for month mode.
						if (mMode == MODE_MONTH && isChecked == false) {
							arg.setChecked(true);
						}
					}
				});

		mButtonRight
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg, boolean isChecked) {
						// Same guard, for year mode.
						if (mMode == MODE_YEAR && isChecked == false) {
							arg.setChecked(true);
						}
					}
				});

		// 数値表示部分の初期化
		((TextView) findViewById(R.id.sekisan_inc_use).findViewById(
				R.id.layout_data_text_title)).setText(getString(R.string.sekisan_01));
		((TextView) findViewById(R.id.sekisan_inc_gen).findViewById(
				R.id.layout_data_text_title)).setText(getString(R.string.sekisan_02));

		((TextView) findViewById(R.id.sekisan_inc_use).findViewById(
				R.id.layout_data_text_tan)).setText(getString(R.string.sekisan_05));
		((TextView) findViewById(R.id.sekisan_inc_gen).findViewById(
				R.id.layout_data_text_tan)).setText(getString(R.string.sekisan_05));

		ImageView imageUse = (ImageView) findViewById(R.id.sekisan_inc_use)
				.findViewById(R.id.layout_data_image);
		imageUse.setBackgroundColor(getResources().getColor(R.color.graph_use_gra_1));

		ImageView imageGen = (ImageView) findViewById(R.id.sekisan_inc_gen)
				.findViewById(R.id.layout_data_image);
		imageGen.setBackgroundColor(getResources().getColor(R.color.graph_gen_gra_10));

		mTextUse = (TextView) findViewById(R.id.sekisan_inc_use).findViewById(
				R.id.layout_data_text_data);
		mTextGen = (TextView) findViewById(R.id.sekisan_inc_gen).findViewById(
				R.id.layout_data_text_data);
		// Shows "-" until the first reply fills in a value.
		mTextUse.setText("-");
		mTextGen.setText("-");

		mTextUseYen = (TextView)findViewById(R.id.sekisan_inc_use).findViewById(R.id.layout_data_text_data2);
		mTextGenYen = (TextView)findViewById(R.id.sekisan_inc_gen).findViewById(R.id.layout_data_text_data2);

		mTextUseTani = (TextView) findViewById(R.id.sekisan_inc_use)
			.findViewById(R.id.layout_data_text_tan);
		mTextGenTani = (TextView) findViewById(R.id.sekisan_inc_gen)
			.findViewById(R.id.layout_data_text_tan);

		mButtonCalendar = (Button) findViewById(R.id.sekisan_button_calendar);

		// 日付関連
		mTargetCalendar = Calendar.getInstance();
		// The first label is the full date; changeMode relabels it for the restored mode on
		// resume.
		mButtonCalendar.setText(getDateyyyyMMdd(mTargetCalendar));

		// グラフのViewを代入
		mGraph = (RichBarGraph) findViewById(R.id.sekisan_graph);

		// Starts at now; initYearCalendar moves it to 1 January of its year before each year pass.
		mCalendarYearTarget = Calendar.getInstance();

		if (mDispGen == false) {
			LinearLayout gen = (LinearLayout)findViewById(R.id.sekisan_inc_gen);
			gen.setVisibility(View.INVISIBLE);
		}

		// 前回の表示モード
		int compMode = Setting.getCompModeSekisan(this);

		// A stored day or month mode is kept; any other value, week included, falls back to year.
		if (compMode == Setting.SETTING_COMP_DAY) {
			mMode = MODE_DAY;
		} else if (compMode == Setting.SETTING_COMP_MONTH) {
			mMode = MODE_MONTH;
		} else {
			mMode = MODE_YEAR;
		}

		// 下の文字
		FrameLayout frame = (FrameLayout)findViewById(R.id.sekisan_top_frame);
		// The connection footer is inflated against the top frame, and setUnderUI is called before
		// the footer is attached to it.
		mLayoutUnderConnect = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_under,frame,false);
		setUnderUI();
		frame.addView(mLayoutUnderConnect);
	}

	@Override
	protected void onResume() {
		super.onResume();		
		setTitle(R.string.top_menu_06);

		// changeMode re-checks the toggles and sends a request for the current mode each time the
		// screen resumes. When isConnectingWattnow returns false, the graph is also redrawn at
		// once from the values already held.
		changeMode();
		if (mWifiConnect.isConnectingWattnow() == false) {
			setGraphData();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.daily, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		// DialogFragHelpを生成
		DialogFragHelp dialog = new DialogFragHelp();
		
		// DialogFragHelpを表示
		dialog.show(getFragmentManager(), "");
		
	    // DialogFragHelpに渡すBundleを生成
		Bundle bundle = new Bundle();
		bundle.putString("FILE","help_sekisan.txt");
		bundle.putString("TITLE",getString(R.string.help_title_03));
	
		// DialogFragHelpにBundleをセット
		dialog.setArguments(bundle);
	
		// The item is never checked, so every menu item opens the same help dialog, with the file
		// name and title passed under the keys FILE and TITLE.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Forces setGraphData to rebuild the grid from the current maximum. That also resets
	 * mAutoScaleMode to none, so setAutoScaleImage then hides the button.
	 */
	public void clickAutoLayout(View v) {
		mNeedAutoLayout = true;
		setGraphData();
		mGraph.invalidate();
		setAutoScaleImage();
	}
	
	// 自動スケールボタンの表示
	private void setAutoScaleImage() {
		// Big and small show the button with the matching image; none hides it.
		if (mAutoScaleMode == AUTOSCALE_BIG) {
			mButtonAutoScale.setVisibility(View.VISIBLE);
			mButtonAutoScale.setBackgroundResource(R.drawable.button_scale_big);
		} else if (mAutoScaleMode == AUTOSCALE_SMALL) {
			mButtonAutoScale.setVisibility(View.VISIBLE);
			mButtonAutoScale.setBackgroundResource(R.drawable.button_scale_small);
		} else {
			mButtonAutoScale.setVisibility(View.INVISIBLE);			
		}
	}
	
	private void setDate() {
		String text = DateFormat.format("yyyy/MM/dd kk:mm", Calendar.getInstance()).toString();
		mTextDate.setText(text);
	}
	
	/**
	 * The label follows mMode: yyyy/MM/dd in day mode, yyyy/MM in month mode, and the year number
	 * alone in year mode. The year branch reads mTargetCalendar instead of the argument, and every
	 * shown call passes mTargetCalendar.
	 */
	private void setCalendarButton(Calendar calendar) {
		String res = "";
		if (mMode == MODE_DAY) {
			res = getDateyyyyMMdd(calendar);
		} else if (mMode == MODE_MONTH) {
			res = getDateyyyyMM(calendar);
		} else {
			// 年間の表示
			res = String.valueOf(mTargetCalendar.get(Calendar.YEAR));
		}

		mButtonCalendar.setText(res);
	}

	private String getDateyyyyMMdd(Calendar calendar) {
		return DateFormat.format("yyyy/MM/dd", calendar).toString();
	}

	private String getDateyyyyMM(Calendar calendar) {
		return DateFormat.format("yyyy/MM", calendar).toString();
	}

	/**
	 * Opens the picker seeded with mTargetCalendar; the choice comes back in onDateSet.
	 */
	public void onClickDate(View v) {
		showCalendar();
	}

	/**
	 * Maps the clicked toggle to a mode, and any id other than the first two means year.
	 * changeMode then syncs the checks and sends a request.
	 */
	public void onClickToggle(View v) {
		switch (v.getId()) {
		case R.id.sekisan_toggle_01:
			mMode = MODE_DAY;

			break;
		case R.id.sekisan_toggle_02:
			mMode = MODE_MONTH;
			break;
		default:
			mMode = MODE_YEAR;

			break;
		}

		changeMode();
	}

	private void changeMode() {
		
		// Set so that the first graph drawn in the new mode gets a fresh scale instead of being
		// compared with the old mode's grid.
		mNeedAutoLayout = true;
		
		// ボタンの表示を切り替え 前面へ
		mButtonLeft.setChecked(false);
		mButtonCenter.setChecked(false);
		mButtonRight.setChecked(false);

		if (mMode == MODE_DAY) {
			mButtonLeft.setChecked(true);
			// The checked button is brought to the front last, so it is drawn above its
			// neighbours.
			mButtonRight.bringToFront();
			mButtonCenter.bringToFront();
			mButtonLeft.bringToFront();
		} else if (mMode == MODE_MONTH) {
			mButtonCenter.setChecked(true);
			mButtonLeft.bringToFront();
			mButtonRight.bringToFront();
			mButtonCenter.bringToFront();
		} else {
			mButtonRight.setChecked(true);
			mButtonLeft.bringToFront();
			mButtonCenter.bringToFront();
			mButtonRight.bringToFront();
			// 年間の場合、初期化が必要
			initYearCalendar();
		}

		// Relabel before sending, so the button matches the period being requested.
		setCalendarButton(mTargetCalendar);

		sendMessage();
	}

	/**
	 * Moves the year cursor to 1 January of the year it already holds and clears the sums and the
	 * data flag, so a pass counts each month once, starting from January.
	 */
	private void initYearCalendar() {
		// 1年間の時
		mCalendarYearTarget.set(Calendar.MONTH,Calendar.JANUARY);
		mCalendarYearTarget.set(Calendar.DATE,1);
		mHasYearData = false;
		mTotalUse = 0;
		mTotalGen = 0;

	}

	private void showCalendar() {

		FragmentManager fm = getFragmentManager();

		DialogDatePicker dialog = new DialogDatePicker(this);
		Bundle b = new Bundle();
		// The picker always starts at mTargetCalendar, even in year mode; MONTH is the zero-based
		// Calendar month.
		b.putInt("YEAR", mTargetCalendar.get(Calendar.YEAR));
		b.putInt("MONTH", mTargetCalendar.get(Calendar.MONTH));
		b.putInt("DATE", mTargetCalendar.get(Calendar.DATE));

		dialog.setArguments(b);
		dialog.show(fm, "1");
	}

	private void setDetail() {
		// Formats each total to one decimal place; for example, 12.345 shows as 12.3.
		setDetail(String.format("%.1f", mUse), String.format("%.1f", mGen));

	}

	private void setDetail(final String u, final String g) {
		// Runs on the UI thread, so the text views are updated there whatever thread calls this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mIsE4) {
					mTextUseTani.setVisibility(View.INVISIBLE);
					mTextGenTani.setVisibility(View.INVISIBLE);
				} else {
					mTextUseTani.setVisibility(View.VISIBLE);
					mTextGenTani.setVisibility(View.VISIBLE);
				}

				mTextUse.setText(u);
				// With generation hidden, the text is "-" whatever g holds.
				if (mDispGen) {
					mTextGen.setText(g);
				} else {
					mTextGen.setText("-");
				}
			}
		});
	}
	
	private void showLoading() {
		// Acts only when the spinner is hidden, so repeated sends during a year pass or a retry do
		// not toggle it again. The auto-scale button stays hidden while loading.
		if (mProgress.getVisibility() == View.INVISIBLE) {
			mProgress.setVisibility(View.VISIBLE);
			mButtonAutoScale.setVisibility(View.INVISIBLE);
		}

	}
	/**
	 * Also makes the graph visible again, undoing the hide that occurError applies at the error
	 * limit.
	 */
	private void dismissLoading() {
		mProgress.setVisibility(View.INVISIBLE);
		mGraph.invalidate();
		mGraph.setVisibility(View.VISIBLE);		
		setAutoScaleImage();
	}
	
	/**
	 * Rebuilds the graph from mUse and mGen: the series names, the left grid, one use bar, and a
	 * generation bar when mDispGen is true. The axis maximum is the larger of each total and its X
	 * counterpart; for example, mUse 3.2 and mUseX 5.0 size the grid for 5.0.
	 */
	private void setGraphData() {

		mGraph.resetData();

		ArrayList<String> names = new ArrayList<String>();
		names.add("使用電力量");
		if (mDispGen) {
			names.add("発電電力量");
		}
		mGraph.setMode(LineBarGraph.GRID_X_MODE_SEKISAN, names);

		float max = mUse;

		if (mUse < mUseX) {
			max = mUseX;
		}
		// Generation enters the scale only when this setting is on. The preference is read again
		// here instead of using mDispGen.
		if (Setting.isCheckedGen(this)) {
			float maxg = mGen;
			if (mGen < mGenX) {
				maxg = mGenX;
			}

			if (max < maxg) {
				max = maxg;
			}
		}
		
		// 左メモリ
		
		if (mGridLeft == null || mNeedAutoLayout == true) {
			// 初回または自動調整
			mGridLeft = new GridLine(); 
			// Labels come from Common.getGlidNum(max); the else branch treats the last label as
			// the top of the scale.
			mGridLeft.addGridName(Common
					.getGlidNum(max));
			mGridLeft.setLabelColor(Color.BLACK);
			mGridLeft.setLineColor(Color.BLACK);
			mGridLeft.setUnit("(kWh)");
			
			// Clearing the flag keeps this grid for later replies until the user asks for a
			// rescale or the mode changes.
			mNeedAutoLayout = false;
			mAutoScaleMode = AUTOSCALE_NON;
		} else {
			// The grid is kept. The labels the new maximum would need are computed only so that
			// their top value, parsed from the last string, can be compared with the kept grid's
			// maximum.
			String[] s = Common.getGlidNum(max);
			float currentmax = Float.parseFloat(s[s.length-1]);
			
			if (mIsE4) {
				// E4の場合は、ボタンを表示しない
				mAutoScaleMode = AUTOSCALE_NON;
			} else {
				// 最大値を今の最大の目盛とくらべる
				if (currentmax < mGridLeft.getMax()) {
					// まえより小さければ、→縮小
					mAutoScaleMode = AUTOSCALE_SMALL;
				} else if (mGridLeft.getMax() < currentmax) {
					// まえよりおおきければ→拡大
					
					mAutoScaleMode = AUTOSCALE_BIG;
				} else {
					// かわらない
					mAutoScaleMode = AUTOSCALE_NON;
				}
			}
			
		}

		mGraph.setGridLeft(mGridLeft);

		mGraph.setUseGridX(false);

		RichBar bar1 = new RichBar();
		bar1.setTag(LineBarGraph.TAG_HATUDEN);
		
		bar1.setGraph(LineBarGraph.GRAPH_BAR);

		
		if (mDispGen == false) {
			// A lone bar is drawn at half the width used when two bars share the slot.
			bar1.setBarWidth(0.25f);
		} else {
			bar1.setBarWidth(0.5f);
		}

		bar1.setColor(getResources().getColor(R.color.graph_use_gra_1));
		bar1.setColor2(getResources().getColor(R.color.graph_use_gra_2));

		// Both bars sit at x = 0, since the graph holds a single total per series.
		GraphPoint gp = new GraphPoint(0, mUse);
		bar1.addPoint(gp);
		mGraph.addRichBar(bar1);

		// 発電量
		if (mDispGen) {

			RichBar bar2 = new RichBar();
			bar2.setTag(LineBarGraph.TAG_USE);

			bar2.setGraph(LineBarGraph.GRAPH_BAR);
			bar2.setBarWidth(0.5f);

			bar2.setColor(Color.GREEN);
			bar2.setColor(getResources().getColor(R.color.graph_gen_gra_10));
			bar2.setColor2(getResources().getColor(R.color.graph_gen_gra_20));
			GraphPoint gp2 = new GraphPoint(0, mGen);
			gp2.setColor(getResources().getColor(R.color.graph_gen));
			bar2.addPoint(gp2);
			mGraph.addRichBar(bar2);
		}

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		// Acts only while the picker view is shown. Later dates are refused with a toast; times
		// are zeroed on both sides, so any time today still counts as today.
		if (view.isShown()) {

			Calendar cal = Calendar.getInstance();
			cal.set(year, monthOfYear, dayOfMonth);
			setCalendarTimeZero(cal);

			Calendar now = Calendar.getInstance();
			setCalendarTimeZero(now);

			// A negative difference means the picked day is after today.
			if (now.getTimeInMillis() - cal.getTimeInMillis() < 0) {
				Toast.makeText(this, getString(R.string.graph_31),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Setting the fields one by one keeps the time of day already held in mTargetCalendar.
			mTargetCalendar.set(Calendar.YEAR, year);
			mTargetCalendar.set(Calendar.MONTH, monthOfYear);
			mTargetCalendar.set(Calendar.DATE, dayOfMonth);

			setCalendarButton(mTargetCalendar);

			if (mMode == MODE_YEAR) {
				mCalendarYearTarget.set(year, monthOfYear, dayOfMonth);
				initYearCalendar();
			}

			// The year cursor follows the picked date in every mode, then initYearCalendar rewinds
			// it to 1 January of that year, so a later switch to year mode covers the picked year.
			mCalendarYearTarget.set(year, monthOfYear,dayOfMonth);
			initYearCalendar();

			sendMessage();
		}
	}

	private void setCalendarTimeZero(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Runs after each year-mode reply. It stops when the month just handled is the current month
	 * or December; otherwise it moves forward one month and sends again. For example, a past year
	 * takes twelve requests, January through December, while the current year stops at this month.
	 */
	private void checkMonth() {
		Calendar today = Calendar.getInstance();
		if (Common.isSameMonth(mCalendarYearTarget, today)
				|| mCalendarYearTarget.get(Calendar.MONTH) == Calendar.DECEMBER) {
			// 最後の月にきた
			dismissLoading();
			
			if (mHasYearData == true) {
				// The year sums become the shown totals and go through the same success path as
				// day and month.
				mUse = mTotalUse;
				mGen = mTotalGen;
				showSuccessGraph();				
			} else {
				Toast.makeText(this, R.string.sekisan_08,
						Toast.LENGTH_SHORT).show();
				// With no correct month, all totals are zeroed and the graph is shown empty with
				// "-" text.
				mUse = 0;
				mGen = 0;
				mUseX = 0;
				mGenX = 0;
				showFailedGraph();	
				mErrorCount = 0;
				mAutoScaleMode = AUTOSCALE_NON;
				setAutoScaleImage();			
			}
		} else {
			// 次の月を送信
			mCalendarYearTarget.add(Calendar.MONTH, 1);
			sendMessage();
		}
	}
	
	/**
	 * Adds only positive entries, so zero or negative values leave the sums unchanged. A
	 * non-numeric entry makes Float.parseFloat throw NumberFormatException. The two lists are
	 * walked separately, so their lengths may differ.
	 */
	private void addYearData(ArrayList<String> use,ArrayList<String> gen) {
		for (int i = 0;i < use.size();i++) {
			float num = Float.parseFloat(use.get(i));
			if (num > 0) {
				mTotalUse+= num;				
			}
		}
		for (int i = 0;i < gen.size();i++) {
			float num = Float.parseFloat(gen.get(i));
			if (num > 0) {
				mTotalGen+= num;				
			}
		}
	}
	
	/**
	 * Yen is each total times its per-kWh rate from Setting; for example, 10.0 kWh at 27 gives
	 * 270. For any other company value, the yen text is left unchanged.
	 */
	private void culcTextYen() {
		int cnum = Setting.getCompany(this);
		
		// 現在は0のみ
		if (cnum == Setting.COMPANY_NON) {
			float u = mUse * Setting.getUserUseYen(this);
			float g = mGen * Setting.getUserGenYen(this);
			setTextYen(u,g);
		}
	}
	
	private void setTextYen(float use,float gen) {		
		// The cast truncates and %,d adds grouping, so 1234.9 becomes 1,234 in a comma-grouping
		// locale.
		setTextYen(String.format("%,d",(int)use),String.format("%,d",(int)gen));
	}
	
	private void setTextYen(String use,String gen) {
		mTextUseYen.setText(use);
		mTextGenYen.setText(gen);
	}
	
	/**
	 * Clears mIsE4 and shows the spinner before each request. Month mode asks from day 1 of
	 * mTargetCalendar's month, and year mode from the year cursor, which is already on day 1. Both
	 * end on the month's last day, or on today's date in the current month; a past 30-day month
	 * ends at 30.
	 */
	private void sendMessage() {

		showLoading();
		
		mIsE4 = false;
		
		String command = "";
		if (mMode == MODE_DAY) {
			command = SendCommand.getG_PWD(mTabletID, mTargetCalendar);
		} else {
			// 月間or年間のとき
			// 開始日は月初から

			Calendar c = Calendar.getInstance();

			if (mMode == MODE_MONTH) {
				c.setTimeInMillis(mTargetCalendar.getTimeInMillis());
				c.set(Calendar.DATE, 1);
			} else {
				// 年間の時
				c.setTimeInMillis(mCalendarYearTarget.getTimeInMillis());
			}
			// 終了日 月の最後か今日
			int last = c.getActualMaximum(Calendar.DATE);

			Calendar today = Calendar.getInstance();

			if (Common.isSameMonth(c, today)) {
				last = today.get(Calendar.DATE);
			}

			command = SendCommand.getG_PWDAC(mTabletID, c, last);
		}

		send(command);
	}

	/**
	 * exp splits each reply. With exp -1, every entry counts toward mUse and mGen only, and the X
	 * totals stay 0. Otherwise, entries before index exp count toward both the shown and the X
	 * totals, and the rest count toward X only. For example, use values 1, 2, 3 with exp 2 give
	 * mUse 3 and mUseX 6. aGen needs at least as many entries as aUse.
	 */
	private void setTotalData(ArrayList<String> aUse,ArrayList<String> aGen,int exp) {

		mUse = 0;
		mGen = 0;
		mUseX = 0;
		mGenX = 0;

		float u;
		float g;
		for (int i = 0; i < aUse.size(); i++) {
			u = Float.parseFloat(aUse.get(i));
			g = Float.parseFloat(aGen.get(i));
			
			if (exp == -1) {
				mUse += u;
				mGen += g;
			} else if (exp == -1 || i < exp) {
				mUse += u;
				mUseX += u;
				mGen += g;
				mGenX += g;
			} else {
				mUseX += u;
				mGenX += g;
			}
		}
		Log.v("sekisan","use:"+mUse+" gen:"+mGen);
	}

	private void showSuccessGraph() {
		setGraphData();
		setDetail();
		culcTextYen();
		mGraph.invalidate();
		dismissLoading();
	}
	
	private void showFailedGraph() {
		setGraphData();
		setDetail("-", "-");
		setTextYen("-","-");
		mGraph.invalidate();
		dismissLoading();
	}

	/**
	 * Counts consecutive failures. Below the limit it resends; in year mode that repeats the same
	 * month, since the cursor moves only in checkMonth. At the limit it shows a toast, resets the
	 * counter, and hides the graph with "-" values.
	 */
	private void occurError() {
		mErrorCount++;
		Log.v("Sekisan", "連続エラー:" + mErrorCount);

		if (isMaxErrorCount()) {
			Log.v("Sekisan", "連続上限!");
			
			Toast.makeText(this, getString(R.string.error_01), Toast.LENGTH_SHORT).show();
			mErrorCount = 0;
			dismissLoading();
			mGraph.setVisibility(View.INVISIBLE);
			setDetail("-", "-");
			setTextYen("-","-");
		} else {
			sendMessage();
		}
	}

	@Override
	protected void startedService() {
		// 年間はonResumeで集計した月を数え直さないよう1月からやり直す
		if (mMode == MODE_YEAR) {
			initYearCalendar();
		}
		// Every mode sends its first request here once the service has started.
		sendMessage();
	}

	@Override
	public void startConnect() {
	}

	@Override
	public void stopConnect() {

		// On disconnection, all totals are zeroed and the empty graph is shown with "-" values.
		mUse = 0;
		mGen = 0;
		mUseX = 0;
		mGenX = 0;
		
		showFailedGraph();

		mGraph.invalidate();
	}

	@Override
	public void receiveMessage(String message) {
		// A reply arrived, so the timeout flag is cleared before parsing; a message that setData
		// rejects counts as an error and is retried.
		mIsTimeout = false;
		
		if (mReceiveCommand.setData(message) == false) {
			occurError();
			return;
		}

		int resultNum = mReceiveCommand.getResultNum();
		

		// Day: correct data is summed and shown. RESULT_E4 still sums the values but draws the
		// failed view and shows a toast. Anything else is retried.
		if (mMode == MODE_DAY) {
			if (mReceiveCommand.isCorrectData(ReceiveCommand.MODE_G_PWD)) {
				setTotalData(mReceiveCommand.getArrayUse(),mReceiveCommand.getArrayGen(),mReceiveCommand.getExp());
				showSuccessGraph();
				mErrorCount = 0;
			} else if (resultNum == ReceiveCommand.RESULT_E4) {
				mIsE4 = true;
				setTotalData(mReceiveCommand.getArrayUse(),mReceiveCommand.getArrayGen(),mReceiveCommand.getExp());
				showFailedGraph();
				mErrorCount = 0;
				Toast.makeText(this, getString(R.string.graph_32),Toast.LENGTH_SHORT).show();
				
			} else {
				occurError();
			}

		} else if (mMode == MODE_MONTH) {
			// Month: same as day, except that the E4 toast appears only when every use entry is
			// "0.0".
			if (mReceiveCommand.isCorrectData(ReceiveCommand.MODE_G_PWDAC)) {
				setTotalData(mReceiveCommand.getArrayUse(),mReceiveCommand.getArrayGen(),mReceiveCommand.getExp());
				showSuccessGraph();
				mErrorCount = 0;
			} else {
				if (resultNum == ReceiveCommand.RESULT_E4) {
					mIsE4 = true;
					setTotalData(mReceiveCommand.getArrayUse(),mReceiveCommand.getArrayGen(),mReceiveCommand.getExp());
					showFailedGraph();
					mErrorCount = 0;
					
					// E4で全て0.0ならメッセージを表示
					boolean existsData = false;
					for (int i = 0;i < mReceiveCommand.getArrayUse().size();i++) {
						String s = mReceiveCommand.getArrayUse().get(i);
						// The comparison is on exact text, so an entry written as "0" or "0.00"
						// counts as data.
						if (s.equals("0.0") == false) {
							existsData = true;
							break;
						}
					}
					
					if (existsData == false) {
						// 全てデータなし
						Toast.makeText(this, getString(R.string.graph_32),Toast.LENGTH_SHORT).show();
					}					
				} else {
					occurError();
				}
			}
		} else {
			// Year: correct and E4 replies both add this month and move on through checkMonth, but
			// only correct replies set mHasYearData.
			if (mReceiveCommand.isCorrectData(ReceiveCommand.MODE_G_PWDAC)) {
				mHasYearData = true;
				mErrorCount = 0;
				
				addYearData(mReceiveCommand.getArrayUse(),mReceiveCommand.getArrayGen());
				checkMonth();
				
			} else {
				if (resultNum == ReceiveCommand.RESULT_E4) {
					mErrorCount = 0;
					
					addYearData(mReceiveCommand.getArrayUse(),mReceiveCommand.getArrayGen());
					checkMonth();
				} else {
					occurError();
				}
			}
		}

	}

	@Override
	public void timeOut() {
		// Sets the shared timeout flag, then goes through the same retry count as a bad reply.
		mIsTimeout = true;
		
		occurError();
	}

	@Override
	void receiveError(String code) {
		// The code is not inspected; every error code is retried the same way.
		mIsTimeout = false;
		occurError();
	}

	@Override
	void sendErrorDisConnect() {

		// 接続エラー
		if (mMode == MODE_YEAR) {
			checkMonth();
		} else {
			dismissLoading();
			mUse = 0;
			mGen = 0;
			mUseX = 0;
			mGenX = 0;
			showFailedGraph();
			
			mAutoScaleMode = AUTOSCALE_NON;
			setAutoScaleImage();
			
			// Day and month modes show different toast messages.
			if (mMode == MODE_DAY) {
				Toast.makeText(this, R.string.graph_32,Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.error_03,Toast.LENGTH_SHORT).show();
			}
		}
	}
}
