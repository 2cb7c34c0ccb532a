/*
 * Polls a meter for instantaneous power, temperature and humidity, and charts each reply as it
 * arrives. startConnect sends the first G_CUR request. receiveMessage parses the reply, feeds
 * setData, and queues the next request ACCESS_CYCLE ms later. Failed or timed-out replies go
 * through occurError, which resends at once until the error limit is reached. mData, mTemp and
 * mHumi hold the whole history since the last resetData, and showGraph redraws every line from it.
 * A second message kind on the same handler drives a once-per-second clock label.
 */
package jp.co.mirira.WattnowLite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.briroto.lbgraphlibrary.CircleGraph;
import co.briroto.lbgraphlibrary.GraphPoint;
import co.briroto.lbgraphlibrary.GridLine;
import co.briroto.lbgraphlibrary.LineAnimeGraph;
import co.briroto.lbgraphlibrary.LineBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class CurrentActivity extends BaseConnectActivity {

    private final String    TAG = "CurrentValue";

    // 1周あたりの電力(W)
    private final int		WAT_PER_ROUNDS = 50 * 60;

    // 色
    private final int[]		mPlusColors = {R.color.circlegraph_use_1, R.color.circlegraph_use_2, R.color.circlegraph_use_3 };
    private final int[]		mMinusColors = {R.color.circlegraph_gen_1, R.color.circlegraph_gen_2, R.color.circlegraph_gen_3 };

    // 回転する周の総数
    private final int		TOTAL_ROUNDS = mPlusColors.length;

    /**
     * One handler carries both message kinds; onStop removes each kind separately.
     */
    private MyHandler		mHandler;

    // 画面
    private LineAnimeGraph 		mLineGraph;
    private CircleGraph			mCircleGraph;
    private Button 				mButtonDispMode;
    private TextView 				mTextTime, mTextTemp, mTextHumi;	// グラフ時間、温度、湿度

    // 受信コマンドの解析
    private ReceiveCommand			mReceiveCommand;

    // ハンドラーのメッセージ種別
    private static final int		HANDLER_MESSAGE = 1;	// ハンドラー用メッセージ
    /**
     * HANDLER_MESSAGE messages are gated by mStopMessage, while HANDLER_TIMER messages always run.
     */
    private static final int		HANDLER_TIMER = 2;		// 時刻表示用

    // 時間軸表示メモリの設定（0<- ->2）
    private int						mTimeMode = 0;			// 現在の状態
    /**
     * These values drive both mLineGraph.setMode in changeTimeMode and the X-axis labels in
     * setGraphAttr.
     */
    private final int				TIME_1_MINUTE = 0;		// 1分	20秒目盛り 0,20・・60sec
    private final int				TIME_5_MINUTE = 1;		// 5分	60秒目盛り 5つ
    private final int				TIME_10_MINUTE = 2;		// 10分	120秒目盛り

    // 表示時のセッティング（0 1 2）
    private int						mDispMode = 0;			// 0:すべて 1:消費電力 2:温湿度
    /**
     * These values are also the item indexes of the display-mode dialog in onClickTime.
     */
    private final int 				DISP_ALL = 0;			// すべて
    private final int 				DISP_USE = 1;			// 消費電力
    private final int 				DISP_ELSE = 2;			// 温湿度

    // 最新のデータ保存
    private ArrayList<String>		mData = new ArrayList<String>();			// データ測定
    /**
     * setData appends to all three lists together and resetData clears them together, so their
     * lengths stay equal and index i is the i-th sample.
     */
    private ArrayList<String>		mHumi = new ArrayList<String>();			// 湿度
    private ArrayList<String>		mTemp = new ArrayList<String>();			// 温度

    /**
     * ハンドラー
     *
     */
    private static class MyHandler extends Handler {
        /**
         * The handler is static and holds the activity only weakly, so queued messages do not keep
         * the activity strongly reachable.
         */
        private final WeakReference<CurrentActivity> activity;

        public MyHandler(CurrentActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        /**
         * Each message carries its work as a Runnable in obj, and the handler only decides whether
         * to run it.
         */
        public void handleMessage(Message msg) {
            CurrentActivity m = activity.get();
            switch(msg.what){
                // Polling requests are dropped, with a log line, whenever the static mStopMessage
                // flag is true.
                case HANDLER_MESSAGE:
                    // 一定時間有効
                    if(!mStopMessage){
                        Log.v(m.TAG, "送信!");
                        Runnable r = (Runnable) msg.obj;
                        r.run();
                    }else{
                        Log.v(m.TAG, "ストップ!");
                    }
                    break;

                // Clock ticks run unconditionally; each tick queues the next one itself.
                case HANDLER_TIMER:
                    Runnable r = (Runnable) msg.obj;
                    r.run();
                    break;
            }
        }
    }

    /**
     * Delay in milliseconds between a correct reply and the next request. Retries after an error
     * use no delay.
     */
    private static final long ACCESS_CYCLE = 3000;	// 送信サイクル
    /**
     * Static, so the flag is shared by every instance of this activity.
     */
    private static boolean mStopMessage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current2);

        mLineGraph = (LineAnimeGraph) findViewById(R.id.current_linegraph);
        mCircleGraph  = (CircleGraph) findViewById(R.id.current_circlegraph);
        mButtonDispMode  = (Button) findViewById(R.id.current_button_time);
        mTextTime  = (TextView) findViewById(R.id.current_text_time);
        mTextTemp  = (TextView) findViewById(R.id.current_text_temp);
        mTextHumi  = (TextView) findViewById(R.id.current_text_humi);

        // The views must be found first, because changeDispMode writes the mode title into
        // mButtonDispMode. The screen starts in power-only mode even though the field defaults to
        // DISP_ALL.
        changeDispMode(DISP_USE);

        // ハンドラー
        mHandler = new MyHandler(this);

        int timeMode = Setting.getCurrentTime(this);
        // changeTimeMode acts only when the saved mode differs from mTimeMode (initially one
        // minute). If the saved mode is one minute, setMode is not called here, and the axes are
        // first built by resetData in onResume.
        changeTimeMode(timeMode);

        // 接続用
        mContext = this;
        FrameLayout frame = (FrameLayout) findViewById(R.id.current2_framelayout);
        // The panel is inflated without attaching, so setUnderUI can prepare it before it is added
        // on top of the frame.
        mLayoutUnderConnect = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_under, frame, false);
        setUnderUI();	// 接続時などのUIを設置
        frame.addView(mLayoutUnderConnect);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.top_menu_03);
        // Every resume drops the collected history and starts a new clock chain.
        resetData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes pending polling requests and the clock chain; onResume starts the clock again.
        mHandler.removeMessages(HANDLER_MESSAGE);
        mHandler.removeMessages(HANDLER_TIMER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.current, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each menu item selects one of the three time-axis modes, and changeTimeMode ignores a
        // reselection of the current mode.
        if (id == R.id.action_current1) {
            changeTimeMode(TIME_1_MINUTE);
        }else if (id == R.id.action_current2) {
            changeTimeMode(TIME_5_MINUTE);
        }else if (id == R.id.action_current3) {
            changeTimeMode(TIME_10_MINUTE);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties the stored samples, so the line graph restarts at x = 0. It also restarts the clock
     * chain (one chain: a running one is removed first) and rebuilds axes and lines.
     */
    private void resetData() {
        mData.clear();
        mTemp.clear();
        mHumi.clear();
        mTextHumi.setText("-");
        mTextTemp.setText("-");
        mCircleGraph.setData(0);
        mHandler.removeMessages(HANDLER_TIMER);
        setTextTime();
        setGraphAttr();
        showGraph();
    }

    /**
     * 表示モードの変更
     * @param v
     */
    public void onClickTime(View v) {
        String[] items =  getResources().getStringArray(R.array.array_current2_mode);
        // The chosen item index becomes the display mode directly, so array_current2_mode must
        // list all, power and temperature/humidity in that order. Choosing the current mode
        // redraws nothing.
        new AlertDialog.Builder(this).setTitle(getString(R.string.graph_16)).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mDispMode != which){
                    changeDispMode(which);
                    showGraph();
                }
            }
        }).show();
    }


    /**
     * The first tick fires one second after this call, so the label keeps its previous text until
     * then. Each tick formats the current time and calls this method again, which keeps the chain
     * alive.
     */
    private void setTextTime(){
        // 1秒間隔
        Message m = Message.obtain();
        m.what = HANDLER_TIMER;
        m.obj = new Runnable() {
            public void run() {
                String tim = DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance()).toString();
                mTextTime.setText(tim);
                setTextTime();
            }
        };
        mHandler.sendMessageDelayed(m, 1000);
    }

    private void changeDispMode(int target){
        mDispMode = target;
        int title;
        // Any value other than DISP_ALL or DISP_USE gets the temperature/humidity title.
        if(mDispMode == DISP_ALL){
            title = R.string.current_32;
        }else if(mDispMode == DISP_USE){
            title = R.string.current_33;
        }else{
            title = R.string.current_34;
        }
        mButtonDispMode.setText(title);
    }

    /**
     * 時間軸モードの変更
     */
    private void changeTimeMode(int target){
        // Redrawing only on a real change avoids rebuilding the axes when the same mode is chosen
        // again.
        if(target != mTimeMode){
            mTimeMode = target;
            int setmode;
            if(mTimeMode == TIME_1_MINUTE){
                setmode = LineAnimeGraph.MODE_1_MINUTE;
            }else if(mTimeMode == TIME_5_MINUTE){
                setmode = LineAnimeGraph.MODE_5_MINUTE;
            }else{
                setmode = LineAnimeGraph.MODE_10_MINUTE;
            }
            mLineGraph.setMode(setmode);
            // X軸再設定
            setGraphAttr();
            // 再表示
            showGraph();
        }
    }

    /**
     * グラフの設定
     */
    private void setGraphAttr(){
        // リニアグラフの設定を行う
        GridLine gl = new GridLine();

        // 3 rounds × 3000 W = 9000, giving labels 9000, 4500, 0, 4500, 9000 over +9000..−9000 W.
        // The lower labels carry no minus sign.
        int max = TOTAL_ROUNDS * WAT_PER_ROUNDS;
        String[] num = {String.valueOf(max), String.valueOf(max / 2), "0", String.valueOf(max / 2), String.valueOf(max)};

        gl.addGridName(num, TOTAL_ROUNDS * WAT_PER_ROUNDS, TOTAL_ROUNDS * -WAT_PER_ROUNDS);
        gl.setUnit("(W)");

        GridLine gr = new GridLine();
        gr.addGridName(num, TOTAL_ROUNDS * WAT_PER_ROUNDS, TOTAL_ROUNDS * -WAT_PER_ROUNDS);
        gr.setUnit("(W)");

        // X軸 秒・分でわける
        GridLine gx = new GridLine();
        if(mTimeMode == TIME_1_MINUTE){
            // 20秒間隔
            String[] g = {"0", "20", "40", "60"};
            gx.addGridName(g);
            gx.setUnit("(秒)");
        }else if(mTimeMode == TIME_5_MINUTE){
            // ５分 1分間隔
            String[] g = {"0", "1", "2", "3", "4", "5"};
            gx.addGridName(g);
            gx.setUnit("(分)");
        }else{
            // 10分 2分間隔
            String[] g = {"0", "2", "4", "6", "8", "10"};
            gx.addGridName(g);
            gx.setUnit("(分)");
        }
        mLineGraph.addLeftGrid(gl);
        mLineGraph.addRightGrid(gr);
        mLineGraph.addXGrid(gx);

        // Each circle round stands for WAT_PER_ROUNDS, and one color per round is supplied for
        // each sign, three of each.
        mCircleGraph.setMax(WAT_PER_ROUNDS);

        // Color resources are resolved here because CircleGraph receives color values, not
        // resource ids.
        int[] pc = new int[TOTAL_ROUNDS];
        int[] mc = new int[TOTAL_ROUNDS];
        for(int i=0;i<TOTAL_ROUNDS;i++){
            pc[i] = getResources().getColor(mPlusColors[i]);
            mc[i] = getResources().getColor(mMinusColors[i]);
        }
        mCircleGraph.setPlusColor(pc);
        mCircleGraph.setMinusColor(mc);

        mCircleGraph.setRightTitle("瞬間電力");
        mCircleGraph.setRightUnit("[W]");
    }

    /**
     * データの追加
     * @param data
     * @param temp
     * @param humi
     */
    private void setData(float data, float temp, float humi){
        mTextTemp.setText(String.format("%.1f", temp));
        mTextHumi.setText(String.format("%.1f", humi));

        mCircleGraph.setData(data);
        // Zero counts as consumption; only negative readings are shown as generation.
        if(0<= data){
            mCircleGraph.setTitle("使用中");
            mCircleGraph.setTitleColor(0xFFFFB74D);
        }else{
            mCircleGraph.setTitle("発電中");
            mCircleGraph.setTitleColor(0xFFDCE775);
        }

        // Samples are stored as strings and parsed back in showGraph. The X value of a sample is
        // its index, so the axis counts samples, not seconds.
        mData.add(String.valueOf(data));
        mTemp.add(String.valueOf(temp));
        mHumi.add(String.valueOf(humi));
        Log.v("追加データ", String.format("データ:%f 温度:%f 湿度:%f", data, temp, humi));
        showGraph();
    }

    public void showGraph(){
        // The graph is cleared and every line rebuilt from the full history on each call. After 20
        // samples, each redraw re-adds 20 points per line.
        mLineGraph.resetData();

        if(mDispMode == DISP_ALL || mDispMode == DISP_ELSE){
            // 温度ライン
            LineBar line2 = new LineBar();
            line2.setColor(getResources().getColor(R.color.linegraph_temp));
            line2.setUseYGrid(LineAnimeGraph.USE_GRID_RIGHT);
            // Temperature and humidity both use the right grid and are added before the power
            // line.
            for(int i=0;i<mTemp.size();i++){
                GraphPoint gp = new GraphPoint(i, Float.parseFloat(mTemp.get(i)));
                line2.addPoint(gp);
            }
            mLineGraph.addData(line2);

            // 湿度ライン
            LineBar line3 = new LineBar();
            line3.setColor(getResources().getColor(R.color.linegraph_humi));
            line3.setUseYGrid(LineAnimeGraph.USE_GRID_RIGHT);
            for(int i=0;i<mTemp.size();i++){
                GraphPoint gp = new GraphPoint(i, Float.parseFloat(mHumi.get(i)));
                line3.addPoint(gp);
            }
            mLineGraph.addData(line3);
        }

        // 消費電力の表示
        if(mDispMode == DISP_ALL || mDispMode == DISP_USE){
            // The power line is added last, only in all or power mode.
            LineBar line = new LineBar();
            // 瞬間電力のライン
            line.setColor(getResources().getColor(R.color.graph_use_orange));
            line.setColor2(getResources().getColor(R.color.graph_gen_gra_10));
            line.setStrokeWidth(4);
            for(int i=0;i<mData.size();i++){
                GraphPoint gp = new GraphPoint(i, Float.parseFloat(mData.get(i)));
                line.addPoint(gp);
            }
            mLineGraph.addData(line);
        }
        // Both graphs restart their animations on every redraw, including mode changes.
        mLineGraph.invalidate();
        mLineGraph.startAnimation();

        mCircleGraph.startAnimation();
    }

    /** 送信関数 **/
    private void sendDelayMessage(){
        // Queues the next request ACCESS_CYCLE ms later. Because it goes through HANDLER_MESSAGE,
        // onStop can remove it before it is sent.
        Message m = Message.obtain();
        m.what = HANDLER_MESSAGE;
        m.obj = new Runnable() {
            public void run() {
                sendG_CUR();
            }
        };
        mHandler.sendMessageDelayed(m, ACCESS_CYCLE);
    }

    /** 送信関数 **/
    private void sendCurrentMessage(){
        Message m = Message.obtain();
        m.what = HANDLER_MESSAGE;
        m.obj = new Runnable() {
            public void run() {
                sendG_CUR();
            }
        };
        // Same request as sendDelayMessage but queued with no delay; used for retries after an
        // error.
        mHandler.sendMessage(m);
    }

    private void sendG_CUR(){
        // The request is built for the tablet ID stored in Setting.
        send(SendCommand.getG_CUR(Setting.getTabletID(this)));
    }

    /**
     * Nothing is done here; polling starts from startConnect instead.
     */
    @Override
    protected void startedService() {
    }

    @Override
    public void startConnect() {
        // Starts the poll loop: each correct reply schedules the next request.
        sendG_CUR();
    }

    @Override
    public void stopConnect(){
        // On disconnect, the charts and readings are cleared back to their empty state.
        resetData();
    }

    @Override
    void receiveMessage (String nowReceive){
        // Each reply is parsed by a fresh ReceiveCommand, so no parse state carries over between
        // replies.
        mReceiveCommand = new ReceiveCommand();
        mReceiveCommand.setData(nowReceive);

        // Only a reply accepted as G_CUR data updates the screen; anything else counts as an
        // error.
        if(mReceiveCommand.isCorrectData(ReceiveCommand.MODE_G_CUR)){
            float curdata = mReceiveCommand.getUse();
            float nowTemp = mReceiveCommand.getTemp();
            float nowHum = mReceiveCommand.getHum();

            setData(curdata, nowTemp, nowHum);
            mErrorCount = 0;
            // The next request is scheduled only after a correct G_CUR reply. Errors take the
            // occurError path instead.
            sendDelayMessage();
        }else{
            occurError();
        }
    }

    @Override
    void sendErrorDisConnect() {
    }

    @Override
    void timeOut() {
        occurError();
    }

    @Override
    void receiveError(String msg) {
        occurError();
    }

    private void occurError(){
        // mErrorCount counts consecutive failures, and a correct reply resets it to 0.
        mErrorCount++;
        Log.v(TAG, "連続エラー:" + mErrorCount);
        // At the limit, the count is reset and a toast is shown, but no request is queued. Polling
        // then stays stopped until something sends G_CUR again, such as startConnect.
        if(isMaxErrorCount()){
            Log.v(TAG, "連続上限!");
            mErrorCount = 0;
            Toast.makeText(this, getString(R.string.error_01),Toast.LENGTH_SHORT).show();
        }else{
            // 同じコマンドを送信
            sendCurrentMessage();
        }
    }
}
