/*
 * An abstract base activity that plots electricity use and generation as bars and lines, either
 * per hour of a day (24 slots) or per day of a month (up to 31 slots), next to a comparison
 * series, with four summary panels below and a horizontally scrolling row of date buttons.
 * Subclasses request data through sendTarget and sendCompTarget and fill mArrayUse, mArrayGen and
 * their comparison lists. setGraphDispData then chooses which lists to plot from mDispMode, sizes
 * the left grid and passes LineBar series to the graph, and drawGraph invalidates the graph.
 * Toggles and the date picker change mCompMode, mSelectedCalendar or mSelectedCompCalendar,
 * refresh the panel titles and request new data. Tapping a graph slot copies that slot's values
 * and a yen amount into the panels unless mIsE4 is set.
 */
package jp.co.mirira.WattnowLite;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import co.briroto.lbgraphlibrary.GraphPoint;
import co.briroto.lbgraphlibrary.GridLine;
import co.briroto.lbgraphlibrary.LineBar;
import co.briroto.lbgraphlibrary.LineBarGraph;
import co.briroto.lbgraphlibrary.LineBarGraphListener;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as three listeners: onClick for the date buttons, which carry integer tags, onDateSet for
 * the picker dialog, and touchPosition for taps on the graph, registered in onCreate.
 */
public abstract class GraphActivity extends BaseConnectActivity implements View.OnClickListener,DatePickerDialog.OnDateSetListener, LineBarGraphListener{
	/* 日表示フラグ */
	protected boolean isDispDay = false;
	
	protected ToggleButton mToggleRight;
	protected ToggleButton mToggleCenter;
	protected ToggleButton mToggleLeft;
	protected ToggleButton mToggleAdded;
	private TextView mTextDate;

	protected Button mButtonCompare;
	private Button mButtonDispMode;
	protected Button mButtonCalendar;
	private Button mButtonAutoScale;
	
	private TextView mTextSelect1Title;
	private TextView mTextSelect2Title;
	private TextView mTextSelect3Title;
	private TextView mTextSelect4Title;
	protected TextView mTextSelect1;
	protected TextView mTextSelect2;
	protected TextView mTextSelect3;
	protected TextView mTextSelect4;
	private TextView mTextSelect1E4;
	private TextView mTextSelect2E4;
	private TextView mTextSelect3E4;
	private TextView mTextSelect4E4;
	private TextView mTextYen1;
	private TextView mTextYen2;
	private TextView mTextYen3;
	private TextView mTextYen4;
	private TextView mTextSelectDate;
	private LinearLayout mLayout3;
	private LinearLayout mLayout4;
	private LinearLayout mLayoutSelect1;
	private LinearLayout mLayoutSelect2;
	private LinearLayout mLayoutSelect3;
	private LinearLayout mLayoutSelect4;
	
	
	protected LineBarGraph mGraph;
	protected GridLine mGridLeft;

	/**
	 * Must be assigned by the subclass before the window first gains focus, because
	 * onWindowFocusChanged reads its width to size every day slot.
	 */
	protected Button mAnyButton = null;
	protected HorizontalScrollView mScrollView;
	/**
	 * These three are measured once in onWindowFocusChanged and feed getScrollPositionX; a left
	 * padding of 0 is treated as not yet measured.
	 */
	protected int mDayPaddingLeft = 0;
	protected int mDayPaddingRight = 0;
	protected int mDayWidth = 0; // length[pixel]
	/**
	 * Half the scroll view width minus half a day button, applied to both sides of the button row
	 * so that the first and last buttons can also reach the centre.
	 */
	private int mParentPadding = 0;

	/**
	 * Stays -1 until initDispMode runs. onClickUse stores the dialog's item index directly here,
	 * so these three values must match the order of array_pref_graph_disp.
	 */
	protected int mDispMode = -1;
	protected int DISP_MODE_USE = 0;
	protected int DISP_MODE_GEN = 1;
	protected int DISP_MODE_BOTH = 2;
	
	/** 最後の比較モード */
	protected int mLastCompMode = 0;
	
	/** 送信比較モード */
	protected int mSendMode = SEND_TARGET;
	protected static final int SEND_TARGET = 0;
	protected static final int SEND_COMP = 1;
	
	/** 選択中のビューの位置インデックス */
	protected int mSelectedNum = 0;
	
	/**
	 * DAY, MONTH and YEAR come from the fixed toggles; TARGET is set only in onDateSet after a
	 * valid date is picked from the added toggle's calendar.
	 */
	protected static final int COMP_MODE_DAY = 0;
	protected static final int COMP_MODE_MONTH = 1;
	protected static final int COMP_MODE_YEAR = 2;
	protected static final int COMP_MODE_TARGET = 3;
	
	/** 実使用量データ */
	protected ArrayList<String> mArrayUse = new ArrayList<String>();
	
	/**　発電量データ */
	protected ArrayList<String> mArrayGen = new ArrayList<String>();

	
	/** 比較実使用量データ */
	protected ArrayList<String> mArrayUseComp = new ArrayList<String>();
	
	/** 比較発電量データ */
	protected ArrayList<String> mArrayGenComp = new ArrayList<String>();

	
	/**グラフ上のバー比較用データ */
	protected ArrayList<String> mArrayBarComp = new ArrayList<String>();
	
	/**グラフ上のバーデータ */
	protected ArrayList<String> mArrayBar = new ArrayList<String>();

	
	/**グラフ上のバー（下）比較用データ */
	protected ArrayList<String> mArrayUnderBarComp = new ArrayList<String>();
	
	/**グラフ上のバー（下）データ */
	protected ArrayList<String> mArrayUnderBar = new ArrayList<String>();
	
	protected ReceiveCommand mReceiveCommand;
	protected ReceiveCommand mReceiveCommandComp;
	
	protected String mTabletID = "";

	
	/** 日にちボタンの選択（カレンダー）の日付 */
	protected Calendar mSelectedCalendar;
	
	/** 比較カレンダーの日付 */
	protected Calendar mSelectedCompCalendar;
	
	/** 比較の見込み表示 */
	protected static final int EST_TODAY = 0; 
	/**
	 * onClickComp stores the dialog's item index in mEstMode, so these values follow the order of
	 * array_graph_est. In EST_TODAY the toggles are hidden, the calendar button does nothing and
	 * the second and fourth panel titles are overwritten.
	 */
	protected static final int EST_COMP  = 1;
	protected int mEstMode;
	
	/** 見込み表示 */
	protected int mExp = -1;
	
	/** どの比較方法か */
	protected int mCompMode;
	
	/** CompModeが月の時に表示する文字列 */
	protected String mStringMonth;
	
	/** 初回のフォーカス変更時だけスクロールさせる */
	private boolean isFirst = true;
	
	private ProgressBar mProgress;
	
	/**
	 * Compared in isMaxErrorCount against the limit stored in the preferences.
	 */
	protected int mErrorCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// The layout must be set before any of the findViewById calls below, which would otherwise
		// return null.
		setContentView(R.layout.activity_graph);
		
		mTabletID = Setting.getTabletID(this);
		
		/**========
		 * 下段ビューの初期化
		 *=========*/
		mTextSelect1Title = ((TextView)findViewById(R.id.daily_inc_total).findViewById(R.id.layout_data_text_title));
		// Each of the four panels is an included layout that reuses the same child ids, so every
		// lookup first finds the include's root by its own id and then searches inside it.
		mTextSelect1Title.setText(getString(R.string.graph_01));
		((TextView)findViewById(R.id.daily_inc_total).findViewById(R.id.layout_data_text_tan)).setText(getString(R.string.graph_08));
		mTextSelect1 = (TextView)findViewById(R.id.daily_inc_total).findViewById(R.id.layout_data_text_data);
		mLayoutSelect1 = (LinearLayout)findViewById(R.id.daily_inc_total).findViewById(R.id.layout_data_linearlayout);
		mTextSelect1E4 = (TextView)findViewById(R.id.daily_inc_total).findViewById(R.id.layout_data_text_data_e4);
		// The E4 views begin hidden; setLegendText later swaps them with the number layout.
		mTextSelect1E4.setVisibility(View.INVISIBLE);
		mTextYen1 = (TextView)findViewById(R.id.daily_inc_total).findViewById(R.id.layout_data_text_data_yen);
		mTextSelect2Title = ((TextView)findViewById(R.id.daily_inc_min).findViewById(R.id.layout_data_text_title));
		mTextSelect2Title.setText(getString(R.string.graph_02));
		((TextView)findViewById(R.id.daily_inc_min).findViewById(R.id.layout_data_text_tan)).setText(getString(R.string.graph_08));
		mTextSelect2 = (TextView)findViewById(R.id.daily_inc_min).findViewById(R.id.layout_data_text_data);
		mLayoutSelect2 = (LinearLayout)findViewById(R.id.daily_inc_min).findViewById(R.id.layout_data_linearlayout);
		mTextSelect2E4 = (TextView)findViewById(R.id.daily_inc_min).findViewById(R.id.layout_data_text_data_e4);
		mTextSelect2E4.setVisibility(View.INVISIBLE);
		mTextYen2 = (TextView)findViewById(R.id.daily_inc_min).findViewById(R.id.layout_data_text_data_yen);
		mTextSelect3Title = ((TextView)findViewById(R.id.daily_inc_max_use).findViewById(R.id.layout_data_text_title));
		mTextSelect3Title.setText(getString(R.string.graph_03));
		((TextView)findViewById(R.id.daily_inc_max_use).findViewById(R.id.layout_data_text_tan)).setText(getString(R.string.graph_08));
		mTextSelect3 = (TextView)findViewById(R.id.daily_inc_max_use).findViewById(R.id.layout_data_text_data);
		mLayout3 = (LinearLayout)findViewById(R.id.daily_inc_max_use);
		mLayoutSelect3 = (LinearLayout)findViewById(R.id.daily_inc_max_use).findViewById(R.id.layout_data_linearlayout);
		mTextSelect3E4 = (TextView)findViewById(R.id.daily_inc_max_use).findViewById(R.id.layout_data_text_data_e4);
		mTextSelect3E4.setVisibility(View.INVISIBLE);
		mTextYen3 = (TextView)findViewById(R.id.daily_inc_max_use).findViewById(R.id.layout_data_text_data_yen);
		mTextSelect4Title = ((TextView)findViewById(R.id.daily_inc_max_gen).findViewById(R.id.layout_data_text_title));
		mTextSelect4Title.setText(getString(R.string.graph_03));
		((TextView)findViewById(R.id.daily_inc_max_gen).findViewById(R.id.layout_data_text_tan)).setText(getString(R.string.graph_08));
		mTextSelect4 = (TextView)findViewById(R.id.daily_inc_max_gen).findViewById(R.id.layout_data_text_data);
		mLayout4 = (LinearLayout)findViewById(R.id.daily_inc_max_gen);
		mLayoutSelect4 = (LinearLayout)findViewById(R.id.daily_inc_max_gen).findViewById(R.id.layout_data_linearlayout);
		mTextSelect4E4 = (TextView)findViewById(R.id.daily_inc_max_gen).findViewById(R.id.layout_data_text_data_e4);
		mTextSelect4E4.setVisibility(View.INVISIBLE);
		mTextYen4 = (TextView)findViewById(R.id.daily_inc_max_gen).findViewById(R.id.layout_data_text_data_yen);
		
		mTextSelectDate = (TextView)findViewById(R.id.daily_text_selected_date);

		mButtonDispMode = (Button)findViewById(R.id.daily_button_use);

		mToggleLeft = (ToggleButton)findViewById(R.id.daily_toggle_left);
		mToggleCenter = (ToggleButton)findViewById(R.id.daily_toggle_center);
		mToggleRight = (ToggleButton)findViewById(R.id.daily_toggle_right);
		mToggleAdded = (ToggleButton)findViewById(R.id.daily_toggle_added);
		mTextDate = (TextView)findViewById(R.id.daily_text_time);
		// setDate needs mTextDate, which was assigned just above.
		setDate();
		
		mProgress = (ProgressBar)findViewById(R.id.daily_loading);
		mButtonAutoScale = (Button)findViewById(R.id.daily_autolayout);
		
		
		mGraph = (LineBarGraph) findViewById(R.id.daily_graph);
		// Registers this activity so that taps on the graph reach touchPosition.
		mGraph.setListener(this);

		mButtonCalendar = (Button)findViewById(R.id.daily_button_calendar);
		mButtonCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The calendar cannot be opened while the comparison mode is EST_TODAY.
				if (mEstMode != EST_TODAY) {
					showCalendar(CALENDAR_BUTTON);		
				}
			}
		});
	
		mButtonCompare = (Button)findViewById(R.id.daily_button_compare); 
		mButtonCompare.setText(R.string.graph_35);
		
		mGraph.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.INVISIBLE);
		
		mScrollView = (HorizontalScrollView)findViewById(R.id.daily_scrollview);
		mReceiveCommand = new ReceiveCommand();
		mReceiveCommandComp = new ReceiveCommand();
		
		// Starts at the current moment, including the time of day; onResume formats it for the
		// calendar button.
		mSelectedCalendar = Calendar.getInstance();

		FrameLayout frame = (FrameLayout)findViewById(R.id.daily_frame_top);
		// The view is inflated without attaching to the frame, so setUnderUI can configure it
		// before addView places it.
		mLayoutUnderConnect = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_under, frame, false);
		setUnderUI();
		
		frame.addView(mLayoutUnderConnect);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the title and the calendar button label always show
		// mSelectedCalendar in the format of the current day or month view.
		if (isDispDay) {
			setTitle(R.string.top_menu_04);
			mButtonCalendar.setText(getDayTextyyyyMMdd(mSelectedCalendar));
		} else {
			setTitle(R.string.top_menu_05);
			mButtonCalendar.setText(getDayTextyyyyMM(mSelectedCalendar));
		}
	}
	
	/**
	 * SETTING_DISP_USE selects use, SETTING_DISP_GEN generation, and any other value both. The
	 * string array must hold at least three entries in that order.
	 */
	protected void initDispMode(int m) {
		String[] items = getResources().getStringArray(R.array.array_pref_graph_disp);
		if (m == Setting.SETTING_DISP_USE) {
			mDispMode = DISP_MODE_USE;
			mButtonDispMode.setText(items[0]);
		} else if (m == Setting.SETTING_DISP_GEN) {
			mDispMode = DISP_MODE_GEN;
			mButtonDispMode.setText(items[1]);
		} else {
			mDispMode = DISP_MODE_BOTH;
			mButtonDispMode.setText(items[2]);
		}
		mButtonDispMode.invalidate();
	}
		
	/**
	 * Called after mCompMode may have changed, and also before the calendar is opened from the
	 * added toggle, so the subclass can bring the toggles in line with the mode.
	 */
	abstract void setTogglePosition();
	
	/**
	 * トグルが押された
	 * @param rid
	 */
	public void onClickToggle(int rid) {
		// Saved before the switch, including the added-toggle case that returns early, so
		// mLastCompMode always holds the mode that was in effect before this tap.
		mLastCompMode = mCompMode;
		if (isDispDay) {
			switch (rid) {
				case R.id.daily_toggle_left:
					mCompMode = COMP_MODE_DAY;
					break;
				case R.id.daily_toggle_center:
					mCompMode = COMP_MODE_MONTH;
					break;
				case R.id.daily_toggle_right:
					mCompMode = COMP_MODE_YEAR;
					break;
				case R.id.daily_toggle_added:
					// The added toggle leaves mCompMode unchanged and opens the picker; the mode
					// becomes COMP_MODE_TARGET and data is requested only when onDateSet accepts a
					// date, so nothing is redrawn here.
					setTogglePosition();
					showCalendar(CALENDAR_TOGGLE);
					return;
			}
		} else {
			// The month view has no case for the left toggle. Any other id leaves mCompMode
			// unchanged but still runs the refresh below.
			switch (rid) {
				case R.id.daily_toggle_center:
					mCompMode = COMP_MODE_MONTH;
					break;
				case R.id.daily_toggle_right:
					mCompMode = COMP_MODE_YEAR;
					break;
				case R.id.daily_toggle_added:
					setTogglePosition();
					showCalendar(CALENDAR_TOGGLE);
					return;
			}
		}
		// Order: toggles first, then the subclass hook, panel titles, rebuilt series and finally
		// the invalidate that shows them.
		setTogglePosition();
		onTouchToggle(rid);
		
		setUnderDetailViews();
		setGraphDispData();
		drawGraph();
	}
	
	abstract protected void onTouchToggle(int rid);
	
	/**
	 * "left", "center" and "right" select those toggles and any other string selects the added
	 * one. The checked toggle is brought to the front last so it sits on top; for "center" the
	 * order is added, right, center, so left stays lowest.
	 */
	protected void setToggleOn(String pos) {
		mToggleLeft.setChecked(false);
		mToggleCenter.setChecked(false);
		mToggleRight.setChecked(false);
		mToggleAdded.setChecked(false);
		if (pos.equals("left")) {
			mToggleLeft.setChecked(true);
			mToggleAdded.bringToFront();
			mToggleRight.bringToFront();
			mToggleCenter.bringToFront();
			mToggleLeft.bringToFront();
			mToggleLeft.invalidate();
		} else if (pos.equals("center")) {
			mToggleCenter.setChecked(true);
			mToggleAdded.bringToFront();
			mToggleRight.bringToFront();
			mToggleCenter.bringToFront();
			mToggleCenter.invalidate();
		} else if (pos.equals("right")) {
			mToggleRight.setChecked(true);
			mToggleAdded.bringToFront();
			mToggleCenter.bringToFront();
			mToggleRight.bringToFront();
			mToggleRight.invalidate();
		} else {
			mToggleAdded.setChecked(true);
			mToggleLeft.bringToFront();
			mToggleCenter.bringToFront();
			mToggleRight.bringToFront();
			mToggleAdded.bringToFront();
			mToggleAdded.invalidate();
		}
	}
	
	/**
	 * ローディングを表示
	 */
	protected void showLoading() {
		// Wrapped in runOnUiThread so this can be called from a non-UI thread, for example when a
		// data request starts.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgress.setVisibility(View.VISIBLE);
				mButtonAutoScale.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * ローディングを非表示
	 */
	protected void dismissLoading() {
		// Shows the graph again and lets setAutoScaleImage decide whether the auto-scale button
		// reappears.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mGraph.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.INVISIBLE);
				setAutoScaleImage();
			}
		});
	}
	
	/**
	 * グラフとローディングを非表示
	 */
	protected void dismissBoth() {
		// Hides the graph, the spinner and the auto-scale button together, leaving the area empty.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mGraph.setVisibility(View.INVISIBLE);
				mProgress.setVisibility(View.INVISIBLE);
				mButtonAutoScale.setVisibility(View.INVISIBLE);
			}
		});		
	}
	
	/* =======================
	 * E4
	 *=======================*/
	protected boolean mIsE4 = false;
	/**
	 * When mIsE4 is set, the first and third panels show their E4 view instead of numbers and
	 * touchPosition ignores taps; mIsE4Comp controls the second and fourth panels.
	 */
	protected boolean mIsE4Comp = false;

	/* =======================
	 * オートレイアウト
	 *=======================*/
	private boolean mNeedAutoScale = false;
	/**
	 * Set by setGraphDispData: BIG when the grid computed from the current data has a higher top
	 * than the grid in use, SMALL when it is lower, NON when they match or a new grid was just
	 * built. mNeedAutoScale forces a rebuild on the next pass.
	 */
	protected int mAutoScaleMode = 0;
	protected final int AUTOSCALE_NON = 0;
	protected final int AUTOSCALE_BIG = 1;
	protected final int AUTOSCALE_SMALL = 2;

	/**
	 * The button is visible only when a rescale is on offer, and its image shows the direction.
	 */
	protected void setAutoScaleImage() {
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
	

	/**================================
	 * 現在のデータを使ってグラフと下段を表示
	 *=================================*/
	protected void setNoCompData() {
		// The setCompDayData hook runs first so a subclass can zero the comparison data before it
		// is plotted. The comparison legend is forced into E4 state, and E4 data also suppresses
		// the rescale offer.
		setCompDayData();
		setLegnendE4(mIsE4, true);
		mGraph.resetData();
		setGraphDispData();
		if (mIsE4) {
			mAutoScaleMode = AUTOSCALE_NON;
		}
	}
	
	/**=================
	 * 比較差が出る場合はここで0をセット
	 *==================*/
	protected void setCompDayData() {
		
	}
	
	/**================================
	 * グラフに値をセットしないで表示
	 *=================================*/
	protected void setNoDataGraph() {
		
		// Fills all four lists with the same number of "0.0" entries, because setGraphDispData
		// indexes the comparison lists by the main list's size.
		mArrayUse.clear();
		mArrayGen.clear();
		mArrayUseComp.clear();
		mArrayGenComp.clear();
		int count;
		// 24 hourly slots for a day and 31 daily slots for a month, the longest month.
		if (isDispDay) {
			count = 24;
		} else {
			count = 31;
		}
		for (int i=0; i<count; i++) {
			mArrayUse.add("0.0");
			mArrayGen.add("0.0");
			mArrayUseComp.add("0.0");
			mArrayGenComp.add("0.0");
		}
		// Marking the data as E4 makes touchPosition ignore taps on these placeholder bars.
		mIsE4 = true;
		mAutoScaleMode = AUTOSCALE_NON;
		mGraph.resetData();
		setGraphDispData();
		drawGraph();
		dismissLoading();
	}
	
	/**
	 * Clears the values to "-", shows the number layouts, hides the E4 views and resets both E4
	 * flags. The selected slot label is emptied here, whereas setUnderDetailViews sets it to "-".
	 */
	protected void resetUnderDetailViews() {
		mTextSelect1.setText("-");
		mTextSelect2.setText("-");
		mTextSelect3.setText("-");
		mTextSelect4.setText("-");
		mTextYen1.setText("-");
		mTextYen2.setText("-");
		mTextYen3.setText("-");
		mTextYen4.setText("-");
		mTextSelect1E4.setVisibility(View.INVISIBLE);
		mTextSelect2E4.setVisibility(View.INVISIBLE);
		mTextSelect3E4.setVisibility(View.INVISIBLE);
		mTextSelect4E4.setVisibility(View.INVISIBLE);
		mLayoutSelect1.setVisibility(View.VISIBLE);
		mLayoutSelect2.setVisibility(View.VISIBLE);
		mLayoutSelect3.setVisibility(View.VISIBLE);
		mLayoutSelect4.setVisibility(View.VISIBLE);
		mTextSelectDate.setText("");
		mIsE4 = false;
		mIsE4Comp = false;
	}
	
	/**
	 * After a date change only the E4 flags are cleared; the panel views are left as they are.
	 */
	protected void resetChangeDateUnderViews() {
		mIsE4 = false;
		mIsE4Comp = false;		
	}
	
	private Calendar getSelectDay() {
		return mSelectedCalendar;
	}

	/**
	 * Only the four display references are nulled, not the data lists behind them.
	 * setGraphDispData reassigns them, and in single modes the under-bar references stay null, so
	 * no line series is added.
	 */
	protected void resetGraph() {
		mArrayBarComp = null;
		mArrayBar = null;
		mArrayUnderBarComp = null;
		mArrayUnderBar = null;
	}
	
	/**
	 * Forces a new grid from the current data. The selected bar index is read before
	 * setGraphDispData resets the graph and restored afterwards so the selection survives; because
	 * the rebuild sets mAutoScaleMode to NON, setAutoScaleImage then hides the button.
	 */
	public void clickAutoLayout(View v) {
		mNeedAutoScale = true;
		int pos = mGraph.getSelectedBarNum();
		setGraphDispData();
		mGraph.setSelectedBarNum(pos);
		drawGraph();
		setAutoScaleImage();
	}
	
	/** グラフにバーを追加してライブラリに渡す
	 *  グラフの表示パターンを含む
	 *  */
	protected void setGraphDispData() {
		
		// The previous references are dropped so that a mode switch cannot leave stale under-bar
		// lists from the both-series mode.
		resetGraph();
		
		int colorBar2 = -1;
		int colorBar2Comp = -1;
		int colorBar = -1;
		int colorBarComp = -1;
		// Used for main-series points at or after index mExp.
		int colorBarEst = getResources().getColor(R.color.est_color);

		mGraph.resetData();
		// USE and GEN each plot one bar series with its comparison. Any other mode plots use as
		// bars and generation as the under series, which is drawn as lines below.
		if (mDispMode == DISP_MODE_USE) {
			mGraph.setGraphType(LineBarGraph.GRAPH_TYPE_NORMAL);
			mArrayBar = mArrayUse;
			mArrayBarComp = mArrayUseComp;
			colorBarComp = getResources().getColor(R.color.graph_bar_grey);
			colorBar = getResources().getColor(R.color.graph_use_orange);
		} else if (mDispMode == DISP_MODE_GEN) {
			mGraph.setGraphType(LineBarGraph.GRAPH_TYPE_NORMAL);
			mArrayBar = mArrayGen;
			mArrayBarComp = mArrayGenComp;
			colorBar = getResources().getColor(R.color.graph_gen_gra_10);
			colorBarComp = getResources().getColor(R.color.graph_gen);
		} else {
			// 両方
			mGraph.setGraphType(LineBarGraph.GRAPH_TYPE_DOUBLE);
			mArrayBar = mArrayUse;
			mArrayBarComp = mArrayUseComp;
			mArrayUnderBar = mArrayGen;
			mArrayUnderBarComp = mArrayGenComp;
			colorBar = getResources().getColor(R.color.graph_use_orange);
			colorBarComp = getResources().getColor(R.color.graph_gen);
			colorBar2 = getResources().getColor(R.color.graph_gen_gra_10);
			colorBar2Comp = getResources().getColor(R.color.graph_total_gen);
		}


		// グラフの縦軸のパラメータをセット
		float max = 0;
		// Takes the largest value across the main and comparison lists, indexing the comparison
		// list by the main list's size. Because max starts at 0, negative values never raise it;
		// for example main "1.5","-2","3.2" and comparison "2.0","0","1.0" give 3.2.
		for (int i=0; i<mArrayBar.size(); i++) {
			float b1 = Float.parseFloat(mArrayBar.get(i));
			if (max < b1 ) {
				max = b1;
			}
			float b2 = Float.parseFloat(mArrayBarComp.get(i));
			if (max < b2) {
				max = b2;
			}
		}
		// In the both-series mode the generation lists are scanned as well, also indexed by the
		// main list's size.
		if (mDispMode == DISP_MODE_BOTH) {
			for (int i=0; i<mArrayBar.size(); i++) {
				float b1 = Float.parseFloat(mArrayUnderBar.get(i));
				if (max < b1) {
					max = b1;
				}
				float b2 = Float.parseFloat(mArrayUnderBarComp.get(i));
				if (max < b2) {
					max = b2;
				}
			}
		}
		
		// グリッドを作っていないかオートレイアウトするなら、表示データを元にグリッドを作る
		if (mGridLeft == null || mNeedAutoScale) {
			// A grid is built when none exists yet or when a rescale was requested. setGrid fills
			// mGridLeft from max, and the flag and rescale offer are then cleared.
			mGridLeft = new GridLine();
			setGrid(max);
			mNeedAutoScale = false;
			mAutoScaleMode = AUTOSCALE_NON;
		// 以前のグリッドがあるなら
		} else {
			// ベースデータをセット
			String[] g = Common.getGlidNum(max);
			// The last entry of the grid numbers computed for max is compared with the current
			// grid top without replacing the grid. For example a current top of 10 and a new top
			// of 5 gives SMALL, and the button offers the change until clickAutoLayout applies it.
			float gmax = Float.parseFloat(g[g.length-1]);
			if (gmax < mGridLeft.getMax()) {
				mAutoScaleMode = AUTOSCALE_SMALL;
			} else if (mGridLeft.getMax() < gmax) {
				mAutoScaleMode = AUTOSCALE_BIG;
			} else {
				// 同じなら無視
				mAutoScaleMode = AUTOSCALE_NON;
			}
		}
		
		mGraph.setGridLeft(mGridLeft);
		
		// The day view uses the fixed 24-slot axis. The month view uses the longer of the main and
		// comparison lists, so 30 days against 31 gives 31 slots.
		if (isDispDay) {
			mGraph.setMode(LineBarGraph.GRID_X_MODE_DAY_24);
		} else {
			int count = mArrayBar.size();
			if (count < mArrayBarComp.size()) {
				count = mArrayBarComp.size();
			}
			mGraph.setMode(LineBarGraph.GRID_X_MODE_MONTH, count);
		}
		
		// 比較データをいれる
		if (mArrayBarComp != null) {
			// The comparison series is added first, at width 1f, and the main series after it at
			// 0.7f. In both series negative values are clamped to 0.
			LineBar b1 = new LineBar();
			b1.setGraph(LineBarGraph.GRAPH_BAR);
			b1.setBarWidth(1f);
			for (int i=0; i<mArrayBarComp.size(); i++) {
				float num = Float.parseFloat(mArrayBarComp.get(i));
				if (num < 0) {
					num = 0;
				}
				GraphPoint gp = new GraphPoint(i, num);
				gp.setColor(colorBarComp);
				b1.addPoint(gp);
			}
			mGraph.addGraphData(b1);
		}

		// バーを入れる
		if (mArrayBar != null) {
			LineBar b2 = new LineBar();
			b2.setUseYGrid(LineBarGraph.USE_GRID_LEFT);
			b2.setGraph(LineBarGraph.GRAPH_BAR);
			b2.setBarWidth(0.7f);
			for (int i=0; i<mArrayBar.size(); i++) {
				float num = Float.parseFloat(mArrayBar.get(i));
				if (num < 0) {
					num = 0;
				}
				GraphPoint gp = new GraphPoint(i, num);

				// An mExp of -1 means no estimate. Otherwise every point from index mExp on takes
				// the estimate colour; for example mExp 15 in the day view colours slots 15 to 23.
				if (mExp != -1 && i >= mExp) {
					gp.setColor(colorBarEst); // 見込み分は見込みの色
				} else {
					gp.setColor(colorBar);
				}
				
				b2.addPoint(gp);
			}
			mGraph.addGraphData(b2);
		}

		if (mArrayUnderBarComp != null) {
			// The under series are lines on the left grid, with the comparison added before the
			// main one, mirroring the bar order.
			LineBar l1 = new LineBar();
			l1.setGraph(LineBarGraph.GRAPH_LINE);
			l1.setUseYGrid(LineBarGraph.USE_GRID_LEFT);
			l1.setBarWidth(1f);
			l1.setColor(colorBar2Comp);
			for (int i=0; i<mArrayUnderBarComp.size(); i++) {
				float num = Float.parseFloat(mArrayUnderBarComp.get(i));
				if (num < 0) {
					num = 0;
				}
				GraphPoint gp = new GraphPoint(i, num);
				gp.setColor(colorBar2Comp);
				l1.addPoint(gp);
			}
			mGraph.addGraphData(l1);
		}
		
		if (mArrayUnderBar != null) {
			LineBar l2 = new LineBar();
			l2.setGraph(LineBarGraph.GRAPH_LINE);
			l2.setUseYGrid(LineBarGraph.USE_GRID_LEFT);
			l2.setBarWidth(0.7f);
			l2.setColor(colorBar2);
			for (int i=0; i<mArrayUnderBar.size(); i++) {
				float num = Float.parseFloat(mArrayUnderBar.get(i));
				if (num < 0) {
					num = 0;
				}
				GraphPoint gp = new GraphPoint(i, num);
				gp.setColor(colorBar2);
				l2.addPoint(gp);
			}
			mGraph.addGraphData(l2);
		}
	}
	
	
	/**
	 * 縦軸のグリッドをセット
	 */
	abstract protected void setGrid(float max);
	
	/**
	 * True only when both the main and comparison references are non-null and non-empty; this
	 * guards the mode change and its dialog against running before data arrives.
	 */
	private boolean checkDispData() {
		if (mArrayBar != null && mArrayBarComp != null && mArrayBar.size() > 0 && mArrayBarComp.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Invalidation is posted to the UI thread, so callers on a data thread can use it.
	 */
	protected void drawGraph() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mGraph.invalidate();
			}
		});
	}
	
	/**
	 * A mode change always rebuilds the grid, because the plotted lists and their maximum change.
	 */
	protected void changeDispMode() {
		if (checkDispData()) {
			mNeedAutoScale = true;
			setGraphDispData();
			setUnderDetailViews();
			drawGraph();
			setAutoScaleImage();
		}
	}
	
	/**
	 * Changing the comparison mode resets the selected date to now and lets the subclass update
	 * its date buttons. The toggles are hidden for EST_TODAY and shown otherwise.
	 */
	protected void setEstMode() {
		int vis;
		if (mEstMode == EST_TODAY) {
			vis = View.INVISIBLE;		
		} else {
			vis = View.VISIBLE;
		}

		mSelectedCalendar = Calendar.getInstance();
		setCalendarButtons(mSelectedCalendar);
		
		// トグルの表示
		setToggleVisible(mToggleLeft, vis);
		setToggleVisible(mToggleCenter, vis);
		setToggleVisible(mToggleRight, vis);
		setToggleVisible(mToggleAdded, vis);
		
		setUnderDetailViews();
	}
	
	/**
	 * トグルの表示制御
	 * @param tb
	 * @param vis
	 */
	private void setToggleVisible(ToggleButton tb, int vis) {
		// GONEのトグルは表示しない
		if (tb.getVisibility() != View.GONE) {
			// Toggles set to GONE, such as one that does not apply to this view, are never made
			// visible again here.
			tb.setVisibility(vis);
		}
	}

	
	public void onClickUse(final View v) {
		// The picker is offered only when the generation setting is on and data is present. The
		// chosen index becomes mDispMode directly, and nothing happens if the same mode is chosen.
		if (Setting.isCheckedGen(this) && checkDispData()) {
			final String[] items = getResources().getStringArray(R.array.array_pref_graph_disp);
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.graph_16))
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mDispMode != which) {
						Button b = (Button)v;
						b.setText(items[which]);
						mDispMode = which;
						changeDispMode();
					}
				}
			})
			.show();
		}
	}
	
	public void onClickComp(final View v) {
		// The chosen index becomes mEstMode. Choosing the current mode does nothing; any other
		// choice resets the view through setEstMode and requests fresh data.
		final String[] items = getResources().getStringArray(R.array.array_graph_est);
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.graph_37))
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mEstMode != which) {
					Button b = (Button)v;
					b.setText(items[which]);
					mEstMode = which;
					setEstMode();
					sendTarget();
				}
			}
		})
		.show();
	}
	
	abstract protected void setCalendarButtons(Calendar cal);
	
	/* =========================
	 * 各クリックイベントのリスナ
	 *==========================*/
	public void onClickToggle(View v) {
		// The layout's toggle click handler delegates by view id to the int overload.
		onClickToggle(v.getId());
	}
	
		
	protected void setDate() {
		// Shows the current date and time to the minute in the header text.
		String text = DateFormat.format("yyyy/MM/dd kk:mm", Calendar.getInstance()).toString();
		mTextDate.setText(text);
	}

	protected abstract void sendTarget();
	protected abstract void sendCompTarget();
	
	/**
	 * mCalendarMode records which control opened the picker, so onDateSet knows whether to replace
	 * the main date or set a comparison date.
	 */
	private int CALENDAR_BUTTON = 0;
	private int CALENDAR_TOGGLE = 1;
	private int mCalendarMode = CALENDAR_BUTTON;

	/**　カレンダーを表示する 
	 *　ボタンから呼んでいるものはmodeを0
	 *  */
	private void showCalendar(int mode) {
		// Both modes seed the picker with mSelectedCalendar. MONTH is passed zero-based, as
		// Calendar.MONTH returns it.
		mCalendarMode = mode;
		FragmentManager fm = getFragmentManager();
		DialogDatePicker dialog = new DialogDatePicker(this);
		Bundle b = new Bundle();
		b.putInt("YEAR", mSelectedCalendar.get(Calendar.YEAR) );
		b.putInt("MONTH", mSelectedCalendar.get(Calendar.MONTH));
		b.putInt("DATE", mSelectedCalendar.get(Calendar.DATE));
		
		dialog.setArguments(b);
		dialog.show(fm, "1");
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Callbacks from a picker that is no longer shown are ignored.
		if (view.isShown()) {
			// 選択したカレンダー
			Calendar cal = Calendar.getInstance();
			// cal.set keeps the current time of day, so both calendars are set to midnight and the
			// difference compares whole days: tomorrow gives -86400000 ms and is rejected with a
			// toast, while today gives 0 and is accepted.
			cal.set(year, monthOfYear, dayOfMonth);
			setCalendarTimeZero(cal);
			
			// 今
			Calendar now = Calendar.getInstance();
			setCalendarTimeZero(now);
			
			long diff = now.getTimeInMillis() - cal.getTimeInMillis();
			// 未来の日付は許さない
			if (diff < 0) {
				Toast.makeText(this, getString(R.string.graph_31), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// ボタンの日付を変える場合はリプレースしてトグルを合わせる
			if (mCalendarMode == CALENDAR_BUTTON) {
				// Button mode replaces the main date with a time-free copy, updates the buttons
				// and panels and requests the main data.
				mSelectedCalendar = copyCalendar(cal);
				setCalendarButtons(mSelectedCalendar);
				resetChangeDateUnderViews();
				setUnderDetailViews();
				sendTarget();
			} else {
				// トグルの日付を変える場合はmSelectedCompCalendarを変えてmCompModeを合わせる
				if (isDispDay) {
					// A comparison date equal to the main date (same day in the day view, same
					// month in the month view) is rejected before any state changes.
					if (Common.isSameDay(mSelectedCalendar, cal)) {
						Toast.makeText(this, R.string.graph_41, Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					if (Common.isSameMonth(mSelectedCalendar, cal)) {
						Toast.makeText(this, R.string.graph_48, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// mSelectedCompCalendar is set together with COMP_MODE_TARGET, so
				// setUnderDetailViews can read it whenever that mode is active.
				mCompMode = COMP_MODE_TARGET;
				mSelectedCompCalendar = copyCalendar(cal);
				setTogglePosition();
				setUnderDetailViews();
				sendCompTarget();
			} 
		}
	}
	

	@Override
	public void onClick(View v) {
		// Every view routed here must carry a tag whose string is an integer.
		String num = v.getTag().toString();
		clickDateButton(Integer.parseInt(num));
	}
	
	// --------------------
	// ビューのセット
	// --------------------
	protected void clickDateButton(int num) {
		// Base hook that only clears the E4 flags; subclasses extend it.
		resetChangeDateUnderViews();
	}

	/**
	 * タグが番号と一致するボタンだけを選択状態にする
	 * @param num
	 */
	protected void setButtonSelected(int num) {
		// Searches two levels: buttons inside LinearLayout children of the row. A button is
		// selected only when its tag string equals the number formatted with %d, so num 5 matches
		// the tag "5".
		LinearLayout parent = (LinearLayout)findViewById(R.id.daily_viewgroup);
		for (int i=0; i<parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof LinearLayout) {
				LinearLayout ll = (LinearLayout)parent.getChildAt(i);
				for (int j=0; j<ll.getChildCount(); j++) {
					if (ll.getChildAt(j) instanceof Button) {
						Button b = (Button)ll.getChildAt(j);
						if (b.getTag().toString().equals(String.format("%d", num))) {
							b.setSelected(true);
						} else {
							b.setSelected(false);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * ボタンリストを作ったらスクロールポジションを指定
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Slot sizes are measured once by inflating a day layout only to read its padding, and the
		// width comes from mAnyButton. If that layout's left padding is 0, the measurement is
		// repeated on every focus change.
		if (mDayPaddingLeft == 0) {
		    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		    LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.layout_day, (LinearLayout)findViewById(R.id.daily_viewgroup), false);
			
			mDayPaddingLeft = rootView.getPaddingLeft();
			mDayPaddingRight = rootView.getPaddingRight();
			mDayWidth = mAnyButton.getWidth();
		}
		// 横幅の半分は必要
		// レイアウトの幅 := 画面端からクリックボタンの半分まで
		// 画面の半分 := 画面端から画面の区切り中央
		// 初期クリック部まで := 画面端から選択ボタン中央まで
		LinearLayout parent = (LinearLayout)findViewById(R.id.daily_viewgroup);
		// For example a 1080 px scroll view and a 120 px button give 1080/2 - 120/2 = 480 px
		// padding on each side.
		mParentPadding = mScrollView.getWidth() / 2 - mDayWidth / 2;
		parent.setPadding(mParentPadding,0,mParentPadding,0);
		
		/* 1回目に表示された時だけ選択位置にスクロールさせる */
		if (isFirst) {
			// Jumps without animation and only on the first focus change, so later focus changes
			// do not undo the user's scrolling.
			scrollDirectToSelected(mSelectedNum);
			isFirst = false;
		}
	}
	
	/**
	 * 選択してある部分までのスクロール位置を返す
	 * @param pos
	 */
	protected int getScrollPositionX(int pos) {
		// Each slot spans left padding + width + right padding, and the centre of slot pos sits
		// inside the row's own padding. With 10+120+10, pos 3, width 1080 and padding 480: centre
		// = 140*3+10+60 = 490 and the result is 490-540+480 = 430, which puts the button at screen
		// x 540.
		int center = ((mDayPaddingLeft + mDayPaddingRight + mDayWidth) * pos) + mDayPaddingLeft + (mDayWidth/2);
		// 選択中のボタンが画面の中央に来るような位置を指定
		int width = mScrollView.getWidth();
		return center - (width / 2) + mParentPadding;
	}

	protected void scrollToSelected(int num) {
		// Animated scroll to the slot given by mSelectedNum.
		mScrollView.smoothScrollTo(getScrollPositionX(mSelectedNum), 0);
	}

	protected void scrollDirectToSelected(int num) {
		// Immediate scroll to the slot given by mSelectedNum.
		mScrollView.scrollTo(getScrollPositionX(mSelectedNum), 0);
	}
	
	protected int getPxForDip(int dip) {
	    Resources r = getResources();
	    // The pixel value is truncated; for example 10 dp at density 2.625 gives 26.25, returned
	    // as 26.
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	    return (int) px;
	}
	
	@Override
	protected boolean isMaxErrorCount() {
		// The limit comes from the preference string, with "5" when unset; with that default, a
		// fifth error returns true.
		int max = Integer.parseInt(Setting.getStringPref(this, Setting.KEY_RENZOKU_ERROR, "5"));
		return mErrorCount >= max;
	}
	
	protected void occurError() {
		
	}
	
	
	/** =========================
	 * 下段に表示
	 *==========================*/
	protected void setUnderDetailViews() {
		// Values are reset to "-" on every call, so stale slot values never remain under new
		// titles. The legend colours are refreshed before the titles.
		mTextSelect1.setText("-");
		mTextSelect2.setText("-");
		mTextSelect3.setText("-");
		mTextSelect4.setText("-");
		mTextYen1.setText("-");
		mTextYen2.setText("-");
		mTextYen3.setText("-");
		mTextYen4.setText("-");
		mTextSelectDate.setText("-");
		setLegendColor();
		// Single-series modes hide the third and fourth panels and title only the first two.
		if (mDispMode != DISP_MODE_BOTH) {
			mLayout3.setVisibility(View.GONE);
			mLayout4.setVisibility(View.GONE);
			if (isDispDay) {
				mTextSelect1Title.setText(getDayTextMMddW(mSelectedCalendar));
			} else {
				mTextSelect1Title.setText(getDayTextyyyyMM(mSelectedCalendar));
			}
			if (mCompMode == COMP_MODE_DAY) {
				mTextSelect2Title.setText(getString(R.string.graph_20));
			} else if (mCompMode == COMP_MODE_MONTH) {
				if (isDispDay) {
					mTextSelect2Title.setText(getString(R.string.graph_22));
				} else {
					mTextSelect2Title.setText(mStringMonth);
				}
			} else if (mCompMode == COMP_MODE_YEAR) {
				mTextSelect2Title.setText(getString(R.string.graph_44));
			} else if (isDispDay) {
				mTextSelect2Title.setText(getDateStringIfYear(mSelectedCompCalendar));
			} else {
				mTextSelect2Title.setText(Common.getDateString(mSelectedCompCalendar, "yyyy/MM"));
			}
		} else {
			// The both-series mode titles all four panels: the first pair uses the graph_25 suffix
			// and the second pair graph_26, while a picked comparison date uses graph_46 and
			// graph_47 instead.
			mLayout3.setVisibility(View.VISIBLE);
			mLayout4.setVisibility(View.VISIBLE);
			String s;
			if (isDispDay) {
				s = getDayTextMMddW(getSelectDay());
			} else {
				s = getDayTextyyyyMM(getSelectDay());
			}
			mTextSelect1Title.setText(s + getString(R.string.graph_30) + getString(R.string.graph_25));
			if (mCompMode == COMP_MODE_DAY) {
				mTextSelect2Title.setText(getString(R.string.graph_27) + getString(R.string.graph_25));
			} else if (mCompMode == COMP_MODE_MONTH) {
				if (isDispDay) {
					mTextSelect2Title.setText(getString(R.string.graph_29) + getString(R.string.graph_25));
				} else {
					mTextSelect2Title.setText(mStringMonth + getString(R.string.graph_25));
				}
			} else if (mCompMode == COMP_MODE_YEAR) {
				mTextSelect2Title.setText(getString(R.string.graph_45) + getString(R.string.graph_25));
			} else if (isDispDay) {
				mTextSelect2Title.setText(getDateStringIfYear(mSelectedCompCalendar) + getString(R.string.graph_46));
			} else {
				mTextSelect2Title.setText(Common.getDateString(mSelectedCompCalendar, "yyyy/MM") + getString(R.string.graph_46));
			}
			mTextSelect3Title.setText(s + getString(R.string.graph_30) + getString(R.string.graph_26));
			if (mCompMode == COMP_MODE_DAY) {
				mTextSelect4Title.setText(getString(R.string.graph_27) + getString(R.string.graph_26));
			} else if (mCompMode == COMP_MODE_MONTH) {
				if (isDispDay) {
					mTextSelect4Title.setText(getString(R.string.graph_29) + getString(R.string.graph_26));
				} else {
					mTextSelect4Title.setText(mStringMonth + getString(R.string.graph_26));
				}
			} else if (mCompMode == COMP_MODE_YEAR) {
				mTextSelect4Title.setText(getString(R.string.graph_45) + getString(R.string.graph_26));
			} else if (isDispDay) {
				mTextSelect4Title.setText(getDateStringIfYear(mSelectedCompCalendar) + getString(R.string.graph_47));
			} else {
				mTextSelect4Title.setText(Common.getDateString(mSelectedCompCalendar, "yyyy/MM") + getString(R.string.graph_47));
			}
		}
		// Applied last, so in EST_TODAY mode it overrides whatever the branches above set for the
		// second and fourth titles.
		if (mEstMode == EST_TODAY) {
			mTextSelect2Title.setText(R.string.graph_35);
			mTextSelect4Title.setText(R.string.graph_35);
		}
	}
	
	/**
	 * The swatch colours match the ones setGraphDispData gives each series in the same mode, so
	 * panel 1 matches the main bars, panel 2 their comparison, and panels 3 and 4 the under
	 * series.
	 */
	private void setLegendColor() {
		LinearLayout layout1 = (LinearLayout)findViewById(R.id.daily_inc_total);
		LinearLayout layout2 = (LinearLayout)findViewById(R.id.daily_inc_min);
		LinearLayout layout3 = (LinearLayout)findViewById(R.id.daily_inc_max_use);
		LinearLayout layout4 = (LinearLayout)findViewById(R.id.daily_inc_max_gen);
		if (mDispMode == DISP_MODE_USE) {
			setLegendColor(layout1, getResources().getColor(R.color.graph_use_orange));
			setLegendColor(layout2, getResources().getColor(R.color.graph_bar_grey));
		} else if (mDispMode == DISP_MODE_GEN){
			setLegendColor(layout1, getResources().getColor(R.color.graph_gen_gra_10));
			setLegendColor(layout2, getResources().getColor(R.color.graph_gen));
		} else {
			setLegendColor(layout1, getResources().getColor(R.color.graph_use_orange));
			setLegendColor(layout2, getResources().getColor(R.color.graph_gen));
			setLegendColor(layout3, getResources().getColor(R.color.graph_gen_gra_10));
			setLegendColor(layout4, getResources().getColor(R.color.graph_total_gen));
		}
	}
	
	private void setLegendColor(LinearLayout layout, int color) {
		// Every panel shows the bar swatch and hides the line swatch, including the panels that
		// describe line series.
		ImageView ib = (ImageView)layout.findViewById(R.id.layout_data_hanrei_bar);
		ImageView il = (ImageView)layout.findViewById(R.id.layout_data_hanrei_line);
		ib.setVisibility(View.VISIBLE);
		il.setVisibility(View.INVISIBLE);
		ib.setBackgroundColor(color);
	}
	
	protected void setYen() {
		if (mDispMode == DISP_MODE_GEN) {
			mTextYen1.setText("-");
			mTextYen2.setText("-");
		} else {
			mTextYen1.setText("123");
			mTextYen2.setText("234");
		}
	}
	
	
	/* === グラフのタッチイベント === */
	@Override
	public void touchPosition(int position) {
		// Taps are ignored while the main data is E4. In the day view the slot index is shown as
		// is, while the month view adds 1, so slot 0 reads as day 1.
		if (!mIsE4) { // E4なら動作させない
			if (isDispDay) {
				String tan = getString(R.string.graph_18);
				mTextSelectDate.setText(position + tan);
			} else {
				String tan = getString(R.string.graph_19);
				mTextSelectDate.setText((position+1) + tan);
			}
			
			// Negative values show as "0" in the panels, matching the clamping of the plotted
			// points.
			String t1 = deleteMinus(mArrayBar.get(position));
			String t2 = deleteMinus(mArrayBarComp.get(position));
			setLegendText(mTextSelect1, mTextSelect1E4, mLayoutSelect1, t1, mIsE4);
			setLegendText(mTextSelect2, mTextSelect2E4, mLayoutSelect2, t2, mIsE4Comp);
			// Outside the use-only mode the generation rate is applied; in the both-series mode
			// this result is then replaced by the use-rate call below.
			if (mDispMode == DISP_MODE_USE) {
				culcYen(t1, t2, false, Setting.getUserUseYen(this));
			} else {
				culcYen(t1, t2, false, Setting.getUserGenYen(this));
			}
			if (mDispMode == DISP_MODE_BOTH) {
				String t3 = deleteMinus(mArrayUnderBar.get(position));
				String t4 = deleteMinus(mArrayUnderBarComp.get(position));
				setLegendText(mTextSelect3, mTextSelect3E4, mLayoutSelect3, t3, mIsE4);
				setLegendText(mTextSelect4, mTextSelect4E4, mLayoutSelect4, t4, mIsE4Comp);
				culcYen(t1, t2, false, Setting.getUserUseYen(this));
				culcYen(t3, t4, true, Setting.getUserGenYen(this));
			}
		}
	}
	
	private void culcYen(String data1, String data2, boolean isUnder, float money) {
		// Both values are multiplied by the same rate, and the text changes only when the company
		// setting is COMPANY_NON. For example 2.5 at a rate of 27.0 gives 67.5, shown as "67".
		float d1 = Float.parseFloat(data1);
		float d2 = Float.parseFloat(data2);
		int cnum = Setting.getCompany(this);
		
		if (cnum == Setting.COMPANY_NON) {
			float u = d1 * money; 
			float g = d2 * money;
			setTextYen(u, g, isUnder);
		}
	}
	
	private void setTextYen(float use, float gen, boolean isUnder) {
		// The cast truncates toward zero and %,d adds the locale's grouping separator, so 12345.9
		// becomes "12,345".
		setTextYen(String.format("%,d", (int)use), String.format("%,d", (int)gen), isUnder);
	}
	
	private void setTextYen(String use, String gen, boolean isUnder) {
		// isUnder routes the pair to the third and fourth panels instead of the first two.
		if (isUnder) {
			mTextYen3.setText(use);
			mTextYen4.setText(gen);
		} else {
			mTextYen1.setText(use);
			mTextYen2.setText(gen);
		}
	}
	
	private void setLegendText(TextView textView, TextView textViewE4, LinearLayout layout, String str, boolean isE4) {
		// In the E4 state the text is left unchanged and only the views are swapped.
		if (isE4) {
			textViewE4.setVisibility(View.VISIBLE);
			layout.setVisibility(View.INVISIBLE);
		} else {
			textViewE4.setVisibility(View.INVISIBLE);
			textView.setText(str);
			layout.setVisibility(View.VISIBLE);				
		}
	}
	/** モード変更などのときにレジェンドを変化させるときに使う */
	protected void setLegnendE4(final boolean isE4, final boolean isE4Comp) {
		// The flags change at once on the calling thread, while the views are updated on the UI
		// thread and their values reset to "-".
		mIsE4 = isE4;
		mIsE4Comp = isE4Comp;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLegendText(mTextSelect1, mTextSelect1E4, mLayoutSelect1, "-", mIsE4);
				setLegendText(mTextSelect2, mTextSelect2E4, mLayoutSelect2, "-", mIsE4Comp);
				setLegendText(mTextSelect3, mTextSelect3E4, mLayoutSelect3, "-", mIsE4);
				setLegendText(mTextSelect4, mTextSelect4E4, mLayoutSelect4, "-", mIsE4Comp);
			}
		});
	}
	
	private String deleteMinus(String num) {
		// Only the sign is checked and the input string is returned unchanged, so "1.20" stays
		// "1.20" while "-0.3" becomes "0".
		float fnum = Float.valueOf(num);
		if (fnum < 0) {
			return "0";
		} else {
			return num;
		}
	}

	protected String getDayTextMMdd(Calendar c) {
		return DateFormat.format("MM/dd", c).toString();
	}

	protected String getDayTextyyyyMM(Calendar c) {
		return DateFormat.format("yyyy/MM", c).toString();
	}
	
	protected String getDayTextyyyyMMdd(Calendar c) {
		return DateFormat.format("yyyy/MM/dd", c).toString();
	}
	
	protected String getDayTextMMddW(Calendar c) {
		// Appends the weekday in parentheses, for example "03/05" followed by "(日)" for a Sunday.
		return DateFormat.format("MM/dd", c) + getWeek(c.get(Calendar.DAY_OF_WEEK));
	}
	
	protected String getWeek(int week) {
		String str;
		// Maps Calendar.DAY_OF_WEEK to a one-character name; any value that is not Sunday to
		// Friday falls to the Saturday default.
		switch (week) {
			case Calendar.SUNDAY:
				str = "日";
				break;
			case Calendar.MONDAY:
				str = "月";
				break;
			case Calendar.TUESDAY:
				str = "火";
				break;
			case Calendar.WEDNESDAY:
				str = "水";
				break;
			case Calendar.THURSDAY:
				str = "木";
				break;
			case Calendar.FRIDAY:
				str = "金";
				break;
			default:
				str = "土";
				break;
		}
		return "(" + str + ")";
	}

	/**カレンダーの値を元にカレンダークラスを生成 */
	protected Calendar copyCalendar(Calendar cal) {
		// Only year, month and day are copied into a new instance whose time is set to midnight
		// before the date is applied, so the copy carries no time of day and later changes to it
		// do not affect the source.
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		Calendar calendar = Calendar.getInstance();
		setCalendarTimeZero(calendar);
		calendar.set(year, month, day);
		return calendar;
	}
	
	protected void setCalendarTimeZero(Calendar calendar) {
		// Sets the calendar to local midnight of its current date, so whole-day comparisons in
		// onDateSet do not depend on the time of day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
	
	/**　今年でなければ年付き、今年ならgetDateWeekString()を使う*/
	private String getDateStringIfYear(Calendar cal) {
		Calendar today = Calendar.getInstance();
		// Dates in another year get the full yyyy/MM/dd form; dates in the current year get the
		// shorter MM/dd form with its weekday.
		if (cal.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
			return Common.getDateString(cal, "yyyy/MM/dd");
		} else {
			return Common.getDateWeekString(cal, "MM/dd");
		}
	}
}
