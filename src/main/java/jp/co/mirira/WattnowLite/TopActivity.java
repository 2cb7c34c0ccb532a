/*
 * Top menu screen of the app, which also runs the firmware update. On create it stores the
 * screen's diagonal size in preferences and adds the not-connected layout. Each resume first
 * checks that the agreement and first-run setup are done, then shows the update button when the
 * firmware bundled in assets is newer than the version stored for the device. The update is a
 * state machine on mStatus, driven by replies in receiveMessage. A version check is sent, the
 * asset file is read and packed into chunks by FileReadTask, then BEGIN, one DT command per chunk
 * with a 4-digit hex serial, and END are sent. Errors, timeouts and disconnects go through
 * updateError, which retries up to MAX_ERROR times.
 */
package jp.co.mirira.WattnowLite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.mirira.WattnowLite.Database.DebugUtil;

public class TopActivity extends BaseConnectActivity {

	/**
	 * Layout ids of the menu buttons; clickButton compares v.getId() against these to choose the
	 * screen to open.
	 */
	private static final int BUTTON_CURRENT = R.id.top_button_01;// 駆動中/現在の状態
	private static final int BUTTON_SEKISAN = R.id.top_button_02;// 日積算
	private static final int BUTTON_MONTHLY = R.id.top_button_05;// 月報
	private static final int BUTTON_DAILY = R.id.top_button_04;// 日報

	private static final int BUTTON_ODEKAKE = R.id.top_button_07;// おでかけ機能

	private static final int BUTTON_UPDATE = R.id.top_button_11;// ファームウェアアップデート

    /**
     * FragmentManager tag under which the agreement dialog is shown from finishStartUp.
     */
    private final String TAG_FRAG_AGREE = "agree";

    // ダイアログ
	private DialogFragAgreement mAgreementDialog;
	/**
	 * Also acts as a flag: receiveMessage builds the success dialog only while this is null, and
	 * nothing here resets it, so that dialog appears once per activity instance.
	 */
	private AlertDialog.Builder mFinishDialog;
	/**
	 * Created by showUpDateProgressDialog or FileReadTask; whether it is showing is what
	 * receiveError, sendErrorDisConnect and timeOut use to decide if an update is running.
	 */
	private ProgressDialog mProgressDialog;


	private CustomMenuButton mButtonFW;// アップデートボタン

	/**
	 * When true, the next onResume skips finishStartUp once and clears the flag.
	 */
	public static boolean ignoreStartup = false;
	public static boolean ignoreConnect = false;
	public static boolean isMimamori = true;// 見守り画面かどうか

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_top);

		mButtonFW = (CustomMenuButton) findViewById(BUTTON_UPDATE);// アップデートボタン

		// Holds the most recent reply; receiveMessage calls setData before reading its mode and
		// result.
		mReceiveCommand = new ReceiveCommand();
		mContext = this;
		mIsTopActivity = true;

		//サイズ取得
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Recomputed and written on every create; commit writes synchronously before continuing.
		float inch = getInch();
        sp.edit().putFloat("Inch", inch).commit();

        //繋がっていない！
        FrameLayout frame = (FrameLayout) findViewById(R.id.top_framelayout);
        LayoutInflater li = getLayoutInflater();
        // Inflated with frame as the parent so layout params apply, but not attached, so that
        // setUnderUI can configure it before addView.
        mLayoutUnderConnect = (LinearLayout) li.inflate(R.layout.layout_under,frame,false);
        setUnderUI();
        frame.addView(mLayoutUnderConnect);
        DebugUtil.debugDataCopy(this);
	}


	@Override
	protected void onResume() {
		super.onResume();

		//セットアップ終わっているかチェック
		if(!ignoreStartup) {
			// false means a dialog or HajimeActivity has just been started, so the update button
			// is left untouched.
			if (!finishStartUp()) return;// インテントが発行された。これ以降の処理は無し。
		} else {
		    // Cleared here so only one resume is skipped per set.
		    ignoreStartup = false;
        }

		setFWButton();	//fw アップデートボタン
	}

	@Override
	protected void onPause() {
		super.onPause();

        // ダイアログ
		if(mAgreementDialog!=null) {
            // Dismissed and nulled so the next finishStartUp builds a fresh dialog instead of
            // reusing a detached one.
            mAgreementDialog.dismiss();
            mAgreementDialog = null;
        }

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * ファームウェアボタンの表示制御
	 */
	private void setFWButton(){

		// Besides returning the version, this sets mFWname, which prepareUpdate later passes to
		// FileReadTask.
		String assetsVer = getAssetsFWVersion();// 今インストールしてあるやつ
		String wattnowVer = Setting.getStringPref(this, Setting.KEY_VERSION, "");// ワットナウにありそうなやつ
		// An empty stored value means no device version has been recorded yet; the button keeps
		// its current visibility.
		if(wattnowVer.equals("")) return;

		// 空ではないことが確定してから
		int numAssets = getVersionNum(assetsVer);
		int numWattnow = getVersionNum(wattnowVer);

		if (numWattnow < numAssets){
			mButtonFW.setVisibility(View.VISIBLE);
		} else {
			mButtonFW.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * バージョン比較で必要
	 * @param ver　ファームのバージョン(v114とか)
	 * @return　114
	 */
	private int getVersionNum(String ver){
		// Removes every "v" and parses the rest; anything but digits left over makes
		// Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(ver.replace("v", ""));
	}

	private void showStartUpDialog() {
		// Offers to open HajimeActivity; the negative button only closes the dialog.
		new AlertDialog.Builder(this).setTitle(getString(R.string.top_menu_37))
								.setMessage(getString(R.string.top_menu_38)).setPositiveButton(getString(R.string.top_menu_39), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(mContext, HajimeActivity.class));
										dialog.dismiss();
									}
								}).setNegativeButton(getString(R.string.top_menu_40), null)
								.show();
	}

	/**
	 * 同意ダイアログもここで判断する。
	 * @return　falseのときは同意ダイアログを表示しようとしているか、はじめに画面を起動したとき
	 */
	private boolean finishStartUp() {

        //同意書
        if(Setting.getStringPref(this,Setting.KEY_AGREEMENT,"0").equals("0")) {

            // Agreement not yet given (a missing key also reads as "0"): show the dialog if none
            // exists or if the existing one is not attached, and report false. If it is already
            // attached, the check falls through to the first-run test.
            if(mAgreementDialog == null) {
                mAgreementDialog = new DialogFragAgreement();
                mAgreementDialog.show(getFragmentManager(), TAG_FRAG_AGREE);
                return false;
            }else if(!mAgreementDialog.isAdded()) {
                mAgreementDialog.show(getFragmentManager(), TAG_FRAG_AGREE);
                return false;
            }
        }

	    boolean ret = false;

		//はじめに
		String ignore = Setting.getStringPref(this, Setting.KEY_HAJIMENI_FIRST, "0");
		// Passes when a device is already configured or the first-run key is no longer "0";
		// otherwise HajimeActivity is started and false is returned.
		if (mWifiConnect.isConfiguredWattnow() || !ignore.equals("0")) {
			ret = true;
		} else {
			startActivity(new Intent(this, HajimeActivity.class));
			return ret;
		}

		return ret;
	}

	/**
	 * 画面の対角線のインチ数を求める
	 * @return
	 */
	private float getInch() {

		// Computes the diagonal from pixel counts and physical dpi, e.g. 1080x1920 px at 480 dpi
		// gives 2.25 x 4.0 inches, and sqrt(5.0625 + 16) ≈ 4.59.
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		//ピクセルを取得する(幅、高さ)
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		//dpiを取得する(幅、高さ)
		float widthDpi = dm.xdpi;
		float heightDpi = dm.ydpi;
		//ピクセルからインチに変換する(幅、高さ)
		double widthInch = widthPixels / widthDpi;
		double heightInch = heightPixels / heightDpi;
		//幅と高さから画面の対角線のインチ数を算出 ※ピタゴラスの定理より
		double inch = Math.sqrt((widthInch * widthInch) + (heightInch * heightInch));

		Log.v("inch",inch + ":" + widthInch + ":" + heightInch);

		return (float) inch;
	}


	/*************************************
	 *  ボタン
	 */
	public void clickButton(View v) {

		// Every button first needs the agreement and first-run flow to be complete.
		if (!finishStartUp()) return;// インテントが発行された。これ以降の処理は無し。

		// Past first run but with no configured device, the user is offered setup instead of the
		// screen.
		if (!mWifiConnect.isConfiguredWattnow()) {//goninしてない場合もダイアログ表示

			showStartUpDialog();
			return;
		}

        switch (v.getId()) {

			case  BUTTON_ODEKAKE:

				startActivity(new Intent(this, OdekakeActivity.class));
				break;

			case BUTTON_CURRENT:
			    startActivity(new Intent(this, CurrentActivity.class));
				break;

			case BUTTON_SEKISAN:
				startActivity(new Intent(this, SekisanActivity.class));
				break;

			case BUTTON_DAILY:

				startActivity(new Intent(this, DailyActivity.class));
				break;

			case BUTTON_MONTHLY:

				startActivity(new Intent(this, MonthlyActivity.class));
				break;


			case BUTTON_UPDATE:// アップデート
				// Only this case talks to the device; the others just open activities.
				showUpdateDialog();
				break;

			default:
				break;
		}

	}



    /**
	 *   戻るボタンで終了確認
	 */
	private void showFinishDialog() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.top_menu_16))
				.setMessage(getString(R.string.top_menu_20))
				.setPositiveButton(getString(R.string.top_menu_18), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(getString(R.string.top_menu_19), null).show();

	}

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean ret = false;

		// Only the key-up of BACK is taken and reported as unhandled. The key-down still reaches
		// super, but the default back action, which runs on key-up, is never reached, so leaving
		// goes through the confirmation dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)//BACK押した
		{
            showFinishDialog();
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * ファームウェアアップデート
	 */
	private void showUpdateDialog() {

		// Without a live device connection the update cannot start; only a toast is shown.
		if (!mWifiConnect.isConnectingWattnow()) { //つながっていなければ

			Toast.makeText(this, getString(R.string.top_menu_44), Toast.LENGTH_SHORT).show();

		} else {
            // Set before the dialog so the reply to the version command is read as a version
            // check.
            mStatus = STATUS_VER_CHECK;
			String wattnowVer = Setting.getStringPref(this, Setting.KEY_VERSION, "");// バージョン
			String assetsVer = getAssetsFWVersion();
			String message = getString(R.string.update_05) + wattnowVer + "\n" + getString(R.string.update_06) + assetsVer + "\n" + getString(R.string.dialog_update_02_1);

			new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_update_02)).setMessage(message)
					.setPositiveButton(getString(R.string.dialog_update_03), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showUpDateProgressDialog();
							// バージョン確認、ワットナウに接続している時のみ
							mCommandString = SendCommand.getS_FWCheck("@VER=" + Setting.getStringPref(mContext, Setting.KEY_VERSION, "v100"));
							send(mCommandString);
						}
					}).setNegativeButton(getString(R.string.dialog_update_04), null).setCancelable(false).show();
		}

	}
    /**
     * Consecutive-error limit shared by checkResultUpdate and updateError.
     */
    private static final int MAX_ERROR = 3;//エラー回数

    /**
     * Upper bound, in UTF-8 bytes, for one whole DT command including header and serial;
     * FileReadTask packs file lines up to it.
     */
    private static final int MAX_SEND_BYTE = 1000;

	// ファームウェアアップデートの進捗ダイアログ
	private void showUpDateProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.update_01));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Scale of 200: the first 10% (20) covers reading the file, the remaining 180 covers
		// sending chunks.
		mProgressDialog.setMax(PROGRESS_TOTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void showUpdateSuccessDialog() {
		// Kept in the field so receiveMessage can tell a success dialog was already built; OK runs
		// finishUpdate.
		mFinishDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_update_06))
				.setMessage(R.string.top_menu_41).setPositiveButton(getString(R.string.dialog_update_08), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishUpdate();
					}
				});
		// 少し待ってから表示する
		try {
			// Blocks the calling thread for 100 ms before the dialog is shown; runOnUiThread runs
			// the show at once if already on the UI thread, otherwise posts it.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFinishDialog.show();
			}
		});

	}

	private void finishUpdate() {

		//settingに格納しておく
		String newVer = getAssetsFWVersion();

		// Recording the asset version as the device version makes both numbers equal, so
		// setFWButton hides the button.
		Setting.setStringKeyPref(this, Setting.KEY_VERSION, newVer);
		setFWButton();

		if (mWifiConnect.isConnectingWattnow()) {
			// Drops the connection after the update so the device is reached again through a new
			// connection.
			mWifiConnect.disconnectCurrent();
		}
	}

	// 一番はじめの状態
	private void prepareUpdate() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Keeps the screen on and bright during reading and sending; acquire with a timeout
		// releases the lock by itself after 5 minutes (300000 ms).
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "tag");
		wakeLock.acquire(5 * 60 * 1000L);// スリープしない
		// mFWname must already be set by getAssetsFWVersion, which runs in setFWButton and
		// showUpdateDialog.
		new FileReadTask(this).execute(mFWname);// ファイル読み込み

	}

    /**
     * アップデートの準備ができているか判定し、できていれば送信を開始する
     *
     * @param result
     */
    private void finishPrepareUpdate(Boolean result) {

        // 読み込めなかったらトースト出して帰る
        if (!result) {
            // false means no chunks were built, e.g. an empty or unreadable file; the update stops
            // before anything is sent.
            dismissFWProgressDialog();
            Toast.makeText(this, R.string.update_01, Toast.LENGTH_SHORT).show();
        } else {
            mProgressDialog.setTitle(getString(R.string.update_02));
            // STATUS_START makes the reply to BEGIN start the chunk transfer in receiveMessage.
            mStatus = STATUS_START;
            sendStart();
        }
    }

    private ArrayList<String> mArrayFW = new ArrayList<String>();


    // ファームデータの送信単位のリスト
    private ArrayList<String> mArraySerial = new ArrayList<String>();
    /**
     * Index of the chunk being sent and awaiting a reply; reset to 0 when BEGIN succeeds.
     */
    private int mSerialCount = 0;
    /**
     * Consecutive failures; reset by an OK reply and when it reaches MAX_ERROR in updateError.
     */
    private int mErrorCount = 0;// エラーのカウント

    /**
     * Scans the asset root for names starting with "FW_"; if several match, the last in list order
     * wins. Prefix, suffix and dots are removed, e.g. "FW_v1.1.4_LO.log" gives "v114". With no
     * match or an IOException it returns "" and mFWname keeps its old value.
     */
    private String getAssetsFWVersion() {
        String ver = "";
        AssetManager am = getResources().getAssets();
        try {
            String[] list = am.list("");
            for (int i = 0; i < list.length; i++) {
                String name = list[i];
                if (name.startsWith(FW_FILENAME_TOP)) {
                    mFWname = name;
                    ver = name.replaceAll(FW_FILENAME_TOP, "").replaceAll(FW_FILENAME_END, "");
                    ver = ver.replaceAll("\\.", "");// 例v114
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * コマンドで送るアップデートシリアル番号
     *
     * @param intSerial
     * @return
     */
    private String int2Hex4(int intSerial) {
        // Encodes the low 16 bits as four zero-padded hex digits, e.g. 300 = 0x12C gives "012C";
        // higher bits are dropped, so 65536 gives "0000".
        char[] HEX4 = new char[4];
        HEX4[0] = Character.forDigit((intSerial >> 12) & 0x0F, 16);
        HEX4[1] = Character.forDigit((intSerial >> 8) & 0x0F, 16);
        HEX4[2] = Character.forDigit((intSerial >> 4) & 0x0F, 16);
        HEX4[3] = Character.forDigit(intSerial & 0x0F, 16);
        String Hex4Str = new String(HEX4);

        // Character.forDigit returns lowercase a-f; this makes them uppercase.
        return Hex4Str.toUpperCase(Locale.JAPAN);// あんまり意味なさそうだが、確実に大文字
    }

    /**
     * Literal marker text placed between file lines inside a chunk, not the control characters
     * themselves.
     */
    private final String mStrCRLF = "<CR><LF>";
    private static final String FW_TAG = "FWUPDATE";
    private final String FW_FILENAME_TOP = "FW_";
    private final String FW_FILENAME_END = "_LO.log";
    private String mFWname = "";

	/**
	 * Share of the progress scale for reading the file; the rest goes to sending.
	 */
	private float PER_UPDATE_FILEREAD = 0.1f;
	private float PER_UPDATE_SEND = 1.0f - PER_UPDATE_FILEREAD;
	private int PROGRESS_TOTAL = 200;

    /**
     * // FWアップデートコマンド送信. 開始を知らせるBEGIN、ファームデータを送るDT、終了を知らせるEND
     */
    private void sendStart() {
        mCommandString = SendCommand.getS_FW("@BEGIN");
        Log.v(FW_TAG + "detail", mCommandString);
    // Reply is handled in receiveMessage under STATUS_START.
    send(mCommandString);
    }

    private void sendFWData(int serial) {
        // The serial comes from mSerialCount and the payload from the serial argument; every
        // caller passes mSerialCount, so both refer to the same chunk.
        String strSerial = int2Hex4(mSerialCount);
        mCommandString = SendCommand.getS_FW_DT(strSerial, mArraySerial.get(serial));
        send(mCommandString);
        Log.v(FW_TAG + "detail", "send  count:" + mSerialCount);
        // Progress reflects chunks already acknowledged, so the chunk just sent is not yet
        // counted.
        setProgress();
    }

    private void sendFinish() {
        // Set before END is sent so the next update-mode reply is taken as completion.
        mStatus = STATUS_SUCCESS;
        mCommandString = SendCommand.getS_FWCheck("@END");
    send(mCommandString);
        Log.v(FW_TAG, mCommandString);
    }

	/**
	 * updateの処理
	 * @param result
	 */
    private void checkResultUpdate(String result) {
        // Reached when E71 replies or retries have pushed the count to the limit; receiveMessage
        // then reports STATUS_FAIL.
        if (mErrorCount >= MAX_ERROR) {
            // 終了の表示
            Log.v(FW_TAG, "update failed.");
            mStatus = STATUS_FAIL;
        } else {

            //ワットナウからの返事がOKだったら次の処理へ
            //E71なら次へ進めてエラーを数え、それ以外はエラー表示
            if(result.equals("OK")) {
                // OK moves to the next chunk and clears the error count.
                mSerialCount++;
                mErrorCount = 0;
            } else if(mReceiveCommand.getResultNum() == ReceiveCommand.RESULT_E71 ){
                // E71 also moves on but counts an error, so a run of E71 replies ends the update
                // once the count reaches MAX_ERROR.
                mSerialCount++;
                mErrorCount++;
                Log.v(FW_TAG, "ERROR E71");
            } else {
                // Any other result shows the error dialog and stops sending; mStatus stays
                // STATUS_UPDATE.
                dismissFWProgressDialog();
                showErrorDialog();
                return;
            }

            // The count equals the size only after the last chunk is acknowledged, e.g. with 3
            // chunks, after the third OK the count is 3 and END is sent.
            if (mSerialCount == mArraySerial.size()) {
                // 全て送信し終わった
                sendFinish();
            } else {
                sendFWData(mSerialCount);
            }
        }
    }


    /**
     * プログレス表示
     */
    private void setProgress() {

        // 20 for the finished file read plus 180 times the acknowledged fraction, e.g. 5 of 10
        // chunks gives 20 + 90 = 110.
        int progress = (int)( PROGRESS_TOTAL  * PER_UPDATE_FILEREAD + (PROGRESS_TOTAL * PER_UPDATE_SEND * mSerialCount / mArraySerial.size()));
                mProgressDialog.setProgress(progress);
    }


    /**
     * ファームウェアの進捗ダイアログ削除
     */
    private void dismissFWProgressDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Needs mProgressDialog to be non-null when the runnable runs.
                mProgressDialog.dismiss();

            }
        });

    }


    private void showErrorDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Built on the UI thread through runOnUiThread, using mContext as the dialog's
                // context.
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.top_menu_47))
                        .setMessage(mContext.getString(R.string.top_menu_45))
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    private ReceiveCommand mReceiveCommand;

    /**
     * Normal order is VER_CHECK, START, UPDATE, SUCCESS, FINISH, with FAIL on errors; since
     * mStatus starts at 0, it reads as VER_CHECK before any update.
     */
    private final int STATUS_VER_CHECK = 0;
    private final int STATUS_UPDATE = 1;
    private final int STATUS_START = 2;
    private final int STATUS_FINISH = 3;
    private final int STATUS_SUCCESS = 4;
    private final int STATUS_FAIL = 5;

    private int mStatus;
    private String mCommandString;


    @Override
    void startConnect() {
    }

    @Override
    void stopConnect() {
    }

    @Override
    public void receiveMessage(String message) {
        Log.v(FW_TAG + "detail", message);

        mReceiveCommand.setData(message);
        // Only MODE_S_FW replies belong to the update protocol. Any other mode goes to updateError.
        if (mReceiveCommand.getMode() == ReceiveCommand.MODE_S_FW) {

            if (mStatus == STATUS_VER_CHECK) {
                // A good version reply starts reading the firmware file; any other result just
                // closes the progress dialog.
                if (mReceiveCommand.getResultNum() == ReceiveCommand.RESULT_OK) {

                    // ファイルからデータ読込
                    prepareUpdate();
                } else {
                    dismissFWProgressDialog();
                }
            } else if (mStatus == STATUS_START) {
                //開始動作。
                if (mReceiveCommand.getResultCode().equals("OK")) {
                    mStatus = STATUS_UPDATE;
                    mSerialCount = 0;
                    mErrorCount = 0;

                    sendFWData(mSerialCount);
                } else {
                    mStatus = STATUS_FAIL;
                    //失敗
                    Toast.makeText(this, "ERROR ??" + mReceiveCommand.getResultCode(), Toast.LENGTH_SHORT).show();
                }
            } else if (mStatus == STATUS_UPDATE) {
                checkResultUpdate(mReceiveCommand.getResultCode());
            } else if (mStatus == STATUS_SUCCESS) {
                // Moved on first, so any later update reply matches no branch of this chain.
                mStatus = STATUS_FINISH;
                //アップデート終了
                dismissFWProgressDialog();
                if(mFinishDialog == null) {
                    showUpdateSuccessDialog();
                }
            }
        } else {
            updateError();
        }
        // Checked after the branches so a failure set while handling this message, by
        // checkResultUpdate, updateError or the START branch, is reported.
        if (mStatus == STATUS_FAIL) {
            Toast.makeText(this, R.string.update_04, Toast.LENGTH_SHORT).show();
            dismissFWProgressDialog();
        }
    }

    /**
     * 受信エラー
     *
     * @param code
     */
    @Override
    void receiveError(String code) {
        // Errors only count while the update progress dialog is visible. Outside an update they
        // are ignored, also before the first update has made the dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            updateError();
        }
    }

    @Override
    void sendErrorDisConnect() {
        // Same gate as receiveError: only counted while the update progress dialog is visible.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            updateError();
        }
    }

    @Override
    public void timeOut() {
        // Same gate as receiveError for reply timeouts.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            updateError();
        }
    }

	/**
	 * 更新のエラー処理
	 */
    private void updateError() {
        // Lost connection: during chunk sending this ends the update with the error dialog; in
        // other states only a not-connected toast is shown and mStatus is unchanged.
        if (!mWifiConnect.isConnectingWattnow()) {
            dismissFWProgressDialog();
            if (mStatus == STATUS_UPDATE) {
                mErrorCount = 0;
                Log.v(FW_TAG, "update failed.");
                dismissFWProgressDialog();
                showErrorDialog();
                mStatus = STATUS_FAIL;
            } else {
                Toast.makeText(this, R.string.top_menu_44, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Still connected and at the limit: give up. Since errors 0, 1 and 2 each retry and
            // raise the count, the fourth consecutive error fails.
            if (mErrorCount >= MAX_ERROR) {
                mErrorCount = 0;

                // 終了の表示ダイアログ作成
                Log.v(FW_TAG, "update failed.");
                dismissFWProgressDialog();
                if (mStatus == STATUS_UPDATE) {
                    showErrorDialog();
                } else {
                    Toast.makeText(this, R.string.update_04, Toast.LENGTH_SHORT).show();

                }
                mStatus = STATUS_FAIL;
            } else {// エラー回数が、3回を下回っている
                // Retry: resend the current chunk, or repeat the version check; other states stop
                // with a toast and keep their status.
                mErrorCount++;
                if (mStatus == STATUS_UPDATE) {
                    sendFWData(mSerialCount);
                } else if (mStatus == STATUS_VER_CHECK) {
                    mCommandString = SendCommand.getS_FWCheck("@VER=" + Setting.getStringPref(mContext, Setting.KEY_VERSION, "v100"));
                    send(mCommandString);
                } else {
                    dismissFWProgressDialog();
                    Toast.makeText(this, R.string.update_04, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * ファームアップデート
     */
    public class FileReadTask extends AsyncTask<String, Integer, Boolean> {

        private Context context;
		/**
		 * 20 of the 200 progress units belong to file preparation: 18 to reading lines, 2 to
		 * packing chunks.
		 */
		private float  PROGRESS_READLINE = PROGRESS_TOTAL * PER_UPDATE_FILEREAD;
		private float PER_READLINE= PROGRESS_READLINE * 0.9f;// ファイル読み込みのプログレス
		private float PER_SERIAL = PROGRESS_READLINE * 0.1f;


        public FileReadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            // Reuses the dialog from showUpDateProgressDialog if present, otherwise creates one;
            // either way it is made visible and retitled for reading.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgress(PROGRESS_TOTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            mProgressDialog.setTitle(getString(R.string.update_01));

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread with the values from publishProgress in doInBackground and
            // getFWfile.
            mProgressDialog.setProgress(values[0]);

        }

        @Override
        protected Boolean doInBackground(String... params) {


            // ファイルを取得しArrayListに格納
            ArrayList<String> arrayFile = getFWfile(params[0]);

            // ファイル格納されたArrayListから、送信単位にまとめたArrayListを作成
            mArraySerial = new ArrayList<String>();

            // Byte counts use UTF-8 on both sides, so overhead and payload sizes are comparable.
            String enco = "UTF-8";
            // A DT command with serial "0000" and empty data measures the fixed overhead; restSize
            // is what remains per chunk for file data.
            String baseStr = SendCommand.getS_FW_DT(int2Hex4(0), "");
            int baseByteNum = SendCommand.getBytes(baseStr, enco);// ヘッダーやシリアル番号等のバイト数
            int restSize = MAX_SEND_BYTE - baseByteNum;// ファイルデータを送るのに最大限.
            int last = restSize;
            String dtdata = "";
            for (int i = 0; i < arrayFile.size(); i++) {
                String sdata = arrayFile.get(i);
				// 2行目以降は先頭にCRLFをつける
                if(i!=0) sdata = mStrCRLF + sdata;
				int byteNum = SendCommand.getBytes(sdata, enco);

                // Strictly greater, so a chunk never reaches restSize exactly, e.g. with 60 bytes
                // left a 60-byte line starts a new chunk.
                if (last - byteNum > 0) {
                    dtdata = dtdata + sdata;
                    last = last - byteNum;
                    if (arrayFile.size() - 1 == i) {
                        // 指定されたバイト数以上になる前に、最後だった
                        mArraySerial.add(dtdata);
                    }
                }
                else
                {
                    // 入りきらないので、ここまでを1つにまとめて次に移る
                    mArraySerial.add(dtdata);
                    // The new chunk starts with the raw line without the marker, while last
                    // subtracts the size counted with it; a line larger than restSize still forms
                    // a chunk on its own, since lines are never split.
                    dtdata = arrayFile.get(i);
                    last = restSize - byteNum;
                    if (arrayFile.size() - 1 == i) {
                        // 最後の行だけで1つになった
                        mArraySerial.add(dtdata);
                    }

					// Moves the bar from 18 toward 20 as packing advances through the lines.
					float nowPer = (float)i/(float) arrayFile.size();
                    publishProgress((int)PER_READLINE +(int)(PER_SERIAL * nowPer ));

                }
            }

            // No chunks means nothing to send, and finishPrepareUpdate stops the update.
            if (mArraySerial.size() == 0) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so finishPrepareUpdate can touch the dialog and send BEGIN.
            finishPrepareUpdate(result);
        }

        /**
         * Reads lines with the platform default charset; readLine strips line ends, which the
         * chunking later replaces with the marker.
         */
        private ArrayList<String> getFWfile(String filename) {
			InputStream is = null;
			BufferedReader br = null;

			mArrayFW.clear();// 中身クリア
			ArrayList<String> array = new ArrayList<>();
			String str;
			try {

				AssetManager am = context.getAssets();
				is = am.open(filename);
				// available() is used as the file size; readSize counts characters without line
				// ends, so the fraction is approximate and progress is published only every 100
				// lines.
				long filesize = is.available();// バイト数
				br = new BufferedReader(new InputStreamReader(is));
				long readSize = 0;// 読み込んだサイズ
				int count = 0;

				while ((str = br.readLine()) != null) {
					readSize += str.length();
					array.add(str);
					count++;
					if(count %100 ==0) {
						float per = (float)readSize / (float)filesize;
						publishProgress((int) (PER_READLINE * per));// 本当は十分の一くらいで表示すると良いかも。
					}
				}

			} catch (Exception e) {
				// 読み込めたところまでを返す
			} finally {

				// Both are closed; closing br after is also closes the same stream again.
				try {
					if (is != null)
						is.close();
					if (br != null)
						br.close();
				} catch (Exception e) {
				}
			}
            return array;
        }

    }


    /**************
     *  メニューボタンを押したときに出てくるダイアログ
     */

    /**
     * ヘルプメッセージ
     */
    private void showHelpDialog() {
        // Stays empty if the package lookup fails, so the message is still shown, without a
        // version.
        String versionName = "";

        PackageManager pm = this.getPackageManager();

        try {
            PackageInfo packageInfo;
            packageInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.top_menu_30), Toast.LENGTH_SHORT).show();
        }

        String message = getResources().getString(R.string.top_menu_36_1) + versionName + getResources().getString(R.string.top_menu_36_2);
        AlertDialog.Builder ab = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.top_menu_31)).setMessage(message)
                .setPositiveButton(getString(R.string.top_menu_34), new DialogInterface.OnClickListener() {
                    // Empty listener; the button only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        ab.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.top, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_top_use) {
            // Shown on demand under tag "a", separate from mAgreementDialog and regardless of
            // whether agreement was already given.
            DialogFragAgreement agree = new DialogFragAgreement();
            agree.show(getFragmentManager(), "a");
        } else if (id == R.id.action_top_setting) {
            // Same gating as clickButton; when the startup flow takes over, the menu event still
            // goes to super.
            if (!finishStartUp()) return super.onOptionsItemSelected(item);
            if (!mWifiConnect.isConfiguredWattnow()) {   //goninしてない場合もダイアログ表示
                showStartUpDialog();
            } else {
                startActivity(new Intent(this, Setting.class));
            }
        } else if (id == R.id.action_top_connect) {
            if (!finishStartUp()) return super.onOptionsItemSelected(item);
            if (!mWifiConnect.isConfiguredWattnow()) {   //goninしてない場合もダイアログ表示
                showStartUpDialog();
            } else {
                startActivity(new Intent(this, ConnectActivity.class));
            }
        } else if (id == R.id.action_top_first) {
            // The first-run screen can be opened at any time, with no gating.
            startActivity(new Intent(this, HajimeActivity.class));
        } else if (id == R.id.action_top_help) {
            showHelpDialog();
        }

        return super.onOptionsItemSelected(item);
    }

}
