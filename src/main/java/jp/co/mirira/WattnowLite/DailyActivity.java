/*
 * Shows one day's energy use and generation as a graph next to a comparison day, on top of the
 * shared GraphActivity screen. onCreate reads the stored comparison and display modes from
 * Setting, labels the toggles and sets the starting state. Data arrives in two chained requests:
 * sendMessage(SEND_TARGET) asks for the selected day, and when receiveMessage accepts that reply
 * it asks for the comparison day with SEND_COMP. A normal comparison reply draws the graph and
 * hides the loading indicator, while an E4 reply to either request draws zeros instead. mSendMode
 * is the shared state that tells receiveMessage, occurError and sendErrorDisConnect which of the
 * two requests a reply or failure belongs to.
 */
package jp.co.mirira.WattnowLite;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;

public class DailyActivity extends GraphActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toggles and buttons used below are not created in this class, so they must be ready
        // once super.onCreate returns.
        super.onCreate(savedInstanceState);

        setTitle(R.string.top_menu_04);

        mContext = this;

        isDispDay = true;

        mToggleLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mCompMode == COMP_MODE_DAY && isChecked) {

                }
            }
        });
        mToggleCenter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mCompMode == COMP_MODE_MONTH && isChecked) {

                }
            }
        });

        mToggleRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mCompMode == COMP_MODE_YEAR && isChecked) {

                }
            }
        });

        CharSequence textL;
        CharSequence textM;
        CharSequence textR;
        CharSequence textA;

        // Html.fromHtml renders any markup in the string resources, and each toggle gets the same
        // text on and off so its label does not change when checked.
        textL = Html.fromHtml(getResources().getString(R.string.graph_13));
        mToggleLeft.setTextOff(textL);
        mToggleLeft.setTextOn(textL);
        textM = Html.fromHtml(getResources().getString(R.string.graph_15));
        mToggleCenter.setTextOff(textM);
        mToggleCenter.setTextOn(textM);
        textR = Html.fromHtml(getResources().getString(R.string.graph_42));
        mToggleRight.setTextOff(textR);
        mToggleRight.setTextOn(textR);
        textA = Html.fromHtml(getResources().getString(R.string.graph_38));
        mToggleAdded.setTextOff(textA);
        mToggleAdded.setTextOn(textA);

        // The stored day mode maps to a comparison mode: year to year, month to month, and any other
        // value to the day before.
        int mode = Setting.getCompModeDay(this);
        if (mode == Setting.SETTING_COMP_YEAR) {
            mCompMode = COMP_MODE_YEAR;
        } else if (mode == Setting.SETTING_COMP_MONTH) {
            mCompMode = COMP_MODE_MONTH;
        } else {
            mCompMode = COMP_MODE_DAY;
        }

        // mEstMode is set to EST_COMP before setEstMode(), which may change it. The button text
        // below follows whichever value remains.
        mEstMode = EST_COMP;
        setEstMode();
        if (mEstMode == EST_TODAY) {
            mButtonCompare.setText(R.string.graph_35);
        } else {
            mButtonCompare.setText(R.string.graph_36);
        }

        // The stored day display mode is applied before the toggle and detail views are set up.
        initDispMode(Setting.getDispModeDay(this));

        // Checks the toggle that matches the mCompMode just chosen.
        setTogglePosition();

        // The detail views are cleared first and then filled, so nothing is left over from an
        // earlier state.
        resetUnderDetailViews();
        setUnderDetailViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.daily, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item opens the daily help dialog
        DialogFragHelp dialog = new DialogFragHelp();
        dialog.show(getFragmentManager(), "");
        // The help dialog reads the help file name and title from the keys FILE and TITLE.
        Bundle bundle = new Bundle();
        bundle.putString("FILE", "help_day.txt");
        bundle.putString("TITLE", getString(R.string.help_title_01));
        dialog.setArguments(bundle);

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void setGrid(float max) {
        // Grid labels are derived from the largest value through Common.getGlidNum, and the axis
        // unit is kWh.
        mGridLeft.addGridName(Common.getGlidNum(max));
        mGridLeft.setLabelColor(Color.BLACK);
        mGridLeft.setLineColor(Color.BLACK);
        mGridLeft.setUnit("(kWh)");
    }


    @Override
    protected void clickDateButton(int num) {
        super.clickDateButton(num);
        // num is a zero-based day index, so the button with index 4 selects the 5th of the month.
        mSelectedCalendar.set(Calendar.DAY_OF_MONTH, num + 1);

        mSelectedNum = num;
        scrollToSelected(num);
        mButtonCalendar.setText(getDayTextyyyyMMdd(mSelectedCalendar));
        setUnderDetailViews();
        setButtonSelected(num);

        // Starts the two-step fetch for the newly selected day.
        sendTarget();
    }

    @Override
    protected void setCalendarButtons(Calendar targetDay) {
        LinearLayout parent = (LinearLayout) findViewById(R.id.daily_viewgroup);
        // Old buttons are removed first so a rebuild does not append a second row.
        parent.removeAllViews();
        // In EST_COMP there is one button per day from the 1st of the month. Otherwise only the
        // single target day gets a button.
        if (mEstMode == EST_COMP) {
            Calendar firstDay = copyCalendar(targetDay);
            firstDay.set(Calendar.DAY_OF_MONTH, 1);
            // これで月の最後の日が返される
            int last = firstDay.getActualMaximum(Calendar.DAY_OF_MONTH);
            int num = 0;
            // The loop makes at most one button per day of the month, from the 1st to the last day
            // given by getActualMaximum.
            for (int i = 0; i < last; i++) {
                Calendar calendar = copyCalendar(firstDay);
                calendar.add(Calendar.DATE, i);


                LinearLayout rootView = (LinearLayout) View.inflate(this, R.layout.layout_day, null);
                Button button = (Button) rootView.findViewById(R.id.layout_day_button);
                // The tag is the zero-based index i, matching the num + 1 mapping in
                // clickDateButton.
                button.setTag(String.format("%d", i));
                // Calendar.MONTH is zero-based, hence the + 1; the label is month/day followed by
                // the weekday text from getWeek.
                button.setText(
                        String.format("%d/%d%s",
                                calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.DAY_OF_MONTH),
                                getWeek(calendar.get(Calendar.DAY_OF_WEEK))));
                button.setOnClickListener(this);
                if (isSameDay(calendar, targetDay)) {
                    num = i;
                    button.setSelected(true);
                    mButtonCalendar.setText(getDayTextyyyyMMdd(calendar));
                }
                // mAnyButton keeps the first button ever created and is not replaced on later
                // rebuilds.
                if (mAnyButton == null) {
                    mAnyButton = button;
                }
                parent.addView(rootView);
                // The loop stops after today's button, so in the current month days after today
                // get no button; if today is the 10th, only ten buttons are made.
                if (isSameDay(Calendar.getInstance(), calendar)) {
                    break;
                }
            }
            // If no button matched targetDay, num stays 0 and the view scrolls to the first day.
            mSelectedNum = num;
            scrollDirectToSelected(num);
        } else {
            LinearLayout rootView = (LinearLayout) View.inflate(this, R.layout.layout_day, null);
            Button button = (Button) rootView.findViewById(R.id.layout_day_button);
            // The tag is the day index, but since this is the only button, the selection index and
            // the scroll position are 0.
            button.setTag(String.format("%d", targetDay.get(Calendar.DAY_OF_MONTH) - 1));
            button.setText(
                    String.format("%d/%d%s",
                            targetDay.get(Calendar.MONTH) + 1,
                            targetDay.get(Calendar.DAY_OF_MONTH),
                            getWeek(targetDay.get(Calendar.DAY_OF_WEEK))));
            button.setOnClickListener(this);
            button.setSelected(true);
            mButtonCalendar.setText(getDayTextyyyyMMdd(targetDay));

            if (mAnyButton == null) {
                mAnyButton = button;
            }
            parent.addView(rootView);
            mSelectedNum = 0;
            scrollDirectToSelected(0);
        }


    }

    @Override
    void setTogglePosition() {

        String m;
        // Any other mCompMode selects the "added" toggle.
        switch (mCompMode) {
            case COMP_MODE_DAY:
                m = "left";
                break;
            case COMP_MODE_MONTH:
                m = "center";
                break;
            case COMP_MODE_YEAR:
                m = "right";
                break;
            default:
                m = "added";
                break;
        }
        // setToggleOn takes the position as a string key.
        setToggleOn(m);
    }


    private boolean isSameDay(Calendar calendar, Calendar targetDay) {

        // Only year, month and day are compared, so two calendars on the same date but at
        // different times count as the same day.
        return calendar.get(Calendar.YEAR) == targetDay.get(Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == targetDay.get(Calendar.MONTH)
                && calendar.get(Calendar.DAY_OF_MONTH) == targetDay.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Fills the comparison series with one "0.0" per entry of mArrayUse so both series have the
     * same length; an empty mArrayUse leaves both comparison lists empty.
     */
    @Override
    protected void setCompDayData() {
        mArrayUseComp.clear();
        mArrayGenComp.clear();
        for (int i = 0; i < mArrayUse.size(); i++) {
            mArrayUseComp.add("0.0");
            mArrayGenComp.add("0.0");
        }
    }

    /**
     * SEND_TARGET fetches the selected day and any other mode fetches the comparison day. mSendMode
     * is kept so that occurError retries the same request and receiveMessage fills the right arrays.
     */
    private void sendMessage(int mode) {
        // Loading is shown before every request and hidden by the success, E4 or error paths.
        showLoading();
        mSendMode = mode;
        String message;
        if (mSendMode == SEND_TARGET) {
            message = SendCommand.getG_PWD(mTabletID, mSelectedCalendar);
        } else {

            // A copy is shifted so mSelectedCalendar itself is not moved; Calendar.add carries
            // across boundaries, so one day before the 1st is the last day of the previous month.
            Calendar compDay = copyCalendar(mSelectedCalendar);
            if (mCompMode == COMP_MODE_DAY) {
                compDay.add(Calendar.DATE, -1);
            } else if (mCompMode == COMP_MODE_YEAR) {
                compDay.add(Calendar.YEAR, -1);
            } else if (mCompMode == COMP_MODE_MONTH) {
                // Calendar.add clamps the day, so one month before a 31st lands on the last day of
                // a shorter previous month.
                compDay.add(Calendar.MONTH, -1);
            } else {
                // Any other mode uses the separately chosen comparison date as is, without a copy.
                compDay = mSelectedCompCalendar;
            }

            message = SendCommand.getG_PWD(mTabletID, compDay);
        }
        send(message);
    }

    @Override
    protected void onTouchToggle(int rid) {
        // Touching a toggle fetches only the comparison day again; the target day's data is kept.
        sendMessage(SEND_COMP);
    }

    @Override
    protected void sendTarget() {
        //選択日付のデータ取得
        sendMessage(SEND_TARGET);
    }

    @Override
    protected void sendCompTarget() {

        //比較日付のデータ取得
            sendMessage(SEND_COMP);
    }


    @Override
    protected void occurError() {
        // mErrorCount counts consecutive failures; it is reset when a reply is accepted or when
        // the limit is reached.
        mErrorCount++;
        Log.v("Daily", "連続エラー:" + mErrorCount);
        if (isMaxErrorCount()) {
            Log.v("Daily", "エラー上限");
            mErrorCount = 0;
            Toast.makeText(this, getString(R.string.error_01), Toast.LENGTH_SHORT).show();
            dismissBoth();
        } else {
            // mSendMode is unchanged here, so the retry repeats the request that just failed.
            sendMessage(mSendMode);
        }

    }

    @Override
    protected void startedService() {
        // Once the service has started, the fetch begins with the selected day.
        sendTarget();
    }

    @Override
    public void startConnect() {
    }

    @Override
    void stopConnect() {
    }

    @Override
    void sendErrorDisConnect() {

        // A disconnect during the target request shows an empty graph with the E4 legend, while a
        // disconnect during the comparison request keeps the target data and draws without a
        // comparison.
        if (mSendMode == SEND_TARGET) {
            setLegnendE4(true, true);
            setNoDataGraph();
            mAutoScaleMode = AUTOSCALE_NON;
            setAutoScaleImage();
            Toast.makeText(DailyActivity.this, getString(R.string.graph_32), Toast.LENGTH_SHORT).show();

        } else {
            setNoCompData();
            drawGraph();
            dismissLoading();
        }

    }

    @Override
    void receiveMessage(String message) {
        // Any reply clears the timeout flag before it is parsed.
        mIsTimeout = false;
        boolean result = mReceiveCommand.setData(message);
        // A reply is accepted only if it parses and holds G_PWD data.
        if (result && mReceiveCommand.isCorrectData(ReceiveCommand.MODE_G_PWD)) {
            mErrorCount = 0;
            if (mSendMode == SEND_TARGET) {
                mArrayUse.clear();
                mArrayUse.addAll(mReceiveCommand.getArrayUse());
                mArrayGen.clear();
                mArrayGen.addAll(mReceiveCommand.getArrayGen());


                mExp = mReceiveCommand.getExp();
                // From index mExp onward values are set to zero, unless mExp is -1 or the mode is
                // EST_TODAY; with 24 entries and mExp 15, entries 15 through 23 become "0.0".
                if (mExp != -1 && mEstMode != EST_TODAY) {
                    for (int i = mExp; i < mArrayUse.size(); i++) {
                        mArrayUse.set(i, "0.0");
                        mArrayGen.set(i, "0.0");
                    }
                }

                // Chains the comparison request; sendMessage switches mSendMode to SEND_COMP.
                sendMessage(SEND_COMP);
            } else {
                mArrayUseComp.clear();
                mArrayUseComp.addAll(mReceiveCommand.getArrayUse());
                mArrayGenComp.clear();
                mArrayGenComp.addAll(mReceiveCommand.getArrayGen());

                mGraph.resetData();
                setGraphDispData();
                setLegnendE4(mIsE4, false);
                drawGraph();
                dismissLoading();
            }
        } else if (mReceiveCommand.getResultNum() == ReceiveCommand.RESULT_E4) {
            // E4
            if (mSendMode == SEND_TARGET) {
                mArrayUse.clear();
                mArrayGen.clear();
                mArrayUseComp.clear();
                mArrayGenComp.clear();
                // For an E4 on the target request, both series and both comparison lists are
                // replaced by 24 zero entries.
                for (int i = 0; i < 24; i++) {
                    mArrayUse.add("0.0");
                    mArrayGen.add("0.0");
                    mArrayUseComp.add("0.0");
                    mArrayGenComp.add("0.0");
                }
                setLegnendE4(true, true);
                Toast.makeText(DailyActivity.this, getString(R.string.graph_32), Toast.LENGTH_SHORT).show();
            } else {
                // For an E4 on the comparison request, only the comparison lists are zeroed, to
                // the target's length.
                setCompDayData();
                setLegnendE4(mIsE4, true);
            }

            mGraph.resetData();
            setGraphDispData();
            drawGraph();
            dismissLoading();
        } else {

            // Any other reply counts as a failure and goes through the retry path.
            occurError();

        }
    }

    @Override
    void timeOut() {
        // Timeouts and receive errors both go through the same counting and retry path as a bad
        // reply.
        mIsTimeout = false;
        occurError();
    }

    @Override
    void receiveError(String code) {
        mIsTimeout = false;
        occurError();
    }

}
