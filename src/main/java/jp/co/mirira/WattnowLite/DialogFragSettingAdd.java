/*
 * Lists downloadable rate tables for power companies, marks those already in the database as
 * complete, and on a tap downloads the chosen CSV in a background task, parses it and inserts a
 * company row and its rate tables. The path runs from onCreateView, which builds the rows, to an
 * item click, then startDownload, then AsyncFileDownload.doInBackground, which ends in
 * didFinishDownload (with saveDB) or didCancelDownload, and both refresh the list through
 * reloadListView. The rows, mSelectedNum and mIsDownloading are shared between the UI thread and
 * the download thread, and each row's progress value alone decides what that row shows. Only one
 * download runs at a time, and pausing cancels it.
 */
package jp.co.mirira.WattnowLite;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.mirira.WattnowLite.Database.CompanyBean;
import jp.co.mirira.WattnowLite.Database.DBCompanyDao;
import jp.co.mirira.WattnowLite.Database.DBHelper;

public class DialogFragSettingAdd extends DialogFragment {

    /**
     * Default base location, used when the download URL preference is unset; the row's file name
     * is appended to it.
     */
    private final String WATTNOW_URL = "http://www.maker.example/archives/008/201608/";
    
    /**
     * mNames and mFileNames are parallel arrays read with the same index in onCreateView, so they
     * must have equal length.
     */
    private final String[] mNames = new String[]{"四国電力株式会社"};
    private final String[] mFileNames = new String[]{"wt_9507_001.csv"};
 
    /**
     * Task for the current download; a new one is created by each startDownload and cancelled by
     * cancelDownload.
     */
    private AsyncFileDownload mAsyncFileDownload;
    
    /**
     * Row models whose progress is 0 for not added, strictly between 0 and 1 while downloading,
     * and 1 once added.
     */
    private ArrayList<AddListBean> mArrayData = new ArrayList<AddListBean>();
    private ListView mListView;
    private CompanyAdapter mAdapter;
    
    /**
     * Index of the row being downloaded, set before startDownload and read later on the download
     * thread by saveDB, didFinishDownload and didCancelDownload.
     */
    private int mSelectedNum;
    /**
     * True from startDownload until didFinishDownload or didCancelDownload; while set, item clicks
     * are ignored.
     */
    private boolean mIsDownloading = false;
    
    /*-----------------------------------------*/
    /* callback */
    /*-----------------------------------------*/
    public interface OnFragSettingAddListener {
        public void onClickAddClose();
    }
    
    private OnFragSettingAddListener mListener;
    
    @Override 
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnFragSettingAddListener, or this cast throws
        // ClassCastException.
        mListener = (OnFragSettingAddListener) activity;
    }
    
    public static DialogFragSettingAdd newInstance(String param) {
        DialogFragSettingAdd instance = new DialogFragSettingAdd();
        
        Bundle arguments = new Bundle();
        // The parameter travels in the arguments bundle so it is kept when the fragment is
        // recreated.
        arguments.putString("parameter", param);
        instance.setArguments(arguments);
        return instance;
    }
        
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTitleTheme);
        dialog.setTitle(R.string.setting_102);
        // Back presses and outside taps do not dismiss the dialog, so closing goes through
        // close(), which also notifies the listener.
        setCancelable(false);
        return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        
        View view = inflater.inflate(
                R.layout.dialog_frag_setting_add, null, false);
        
        Button buttonClose = (Button) view.findViewById(
                R.id.dialog_setting_button_add_close);
        buttonClose.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
        
        // DBに登録されている電力会社
        DBHelper helper = new DBHelper(getActivity());
        // The database is opened only to read the registered companies, then closed before the
        // list is built.
        SQLiteDatabase db = helper.getWritableDatabase();
        DBCompanyDao daoCompany = new DBCompanyDao(getActivity(), db);
        ArrayList<CompanyBean> array = daoCompany.getCompanyAllData();
        db.close();
        
        // 一覧の作成（登録済みの電力会社は完了表示）
        for (int i = 0; i < mNames.length; i++) {
            AddListBean ab = new AddListBean();
            ab.name = mNames[i];
            ab.progress = 0.0f;
            for (int j = 0; j < array.size(); j++) {
                // Matching uses the exact company name; a match sets progress to 1, so that row
                // shows the check mark and its clicks are ignored.
                if (array.get(j).getCOMPANY_NAME().equals(ab.name)) {
                    ab.progress = 1.0f;
                    break;
                }
            }
            ab.filename = mFileNames[i];
            mArrayData.add(ab);
        }
        
        mListView = (ListView) view.findViewById(
                R.id.dialog_setting_add_list);
        mAdapter = new CompanyAdapter(getActivity(), 0, mArrayData);
        mListView.setAdapter(mAdapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                
                AddListBean ab = mArrayData.get(position);
                // A download starts only for a row not yet added and only when no other download
                // is running.
                if ((ab.progress == 0.0f) && 
                        (mIsDownloading == false)){
                    mSelectedNum = position;
                    startDownload(position);
                }
            }
        });
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        Dialog dialog = getDialog();
        // Replaces the title set in onCreateDialog.
        dialog.setTitle(R.string.setting_103);
        
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        
        // Sizes the dialog to 90% of the screen in each direction; for example, 1080x1920 pixels
        // gives 972x1728.
        int x = (int) (metrics.widthPixels * 0.9);
        int y = (int) (metrics.heightPixels * 0.9);
        
        lp.width = x;
        lp.height = y;
        
        dialog.getWindow().setAttributes(lp);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Cancelling makes doInBackground see isCancelled, close its streams and reset the row
        // through didCancelDownload.
        cancelDownload();
    }
    
    public void close() {
        dismiss();
        
        mListener.onClickAddClose();
    }
    
    /**
     * cancel(true) interrupts the worker; the copy loop also checks isCancelled after each buffer
     * it writes.
     */
    private void cancelDownload() {
        if (mAsyncFileDownload != null) {
            mAsyncFileDownload.cancel(true);
        }
    }
    
    /**
     * Runs on the download thread, so the list refresh is posted to the UI thread by
     * reloadListView.
     */
    private void didCancelDownload() {
        // プログレスバーを消す
        mArrayData.get(mSelectedNum).progress = 0.0f;
        reloadListView();
        mIsDownloading = false;
    }
    
    /**
     * Called on the download thread after the streams close normally, so saveDB's file and
     * database work also runs off the UI thread.
     */
    private void didFinishDownload() {
        AddListBean ab = mArrayData.get(mSelectedNum);
        
        if (saveDB() == true) {
            ab.progress = 1.0f;
        } else {
            // 失敗したら選び直せるように戻す (ダウンロードのスレッドから呼ばれるのでトーストはUIスレッドで)
            ab.progress = 0.0f;
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, 
                            "データの取得に失敗しました", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        reloadListView();
        mIsDownloading = false;
    }
    
    private boolean saveDB() {
        String s;
        byte[] b;
        String str;
        String[] result;
        
        AddListBean ab = mArrayData.get(mSelectedNum);
        File file = new File(getCsvDir() + ab.filename);
        if (file.exists() == false) {
            return false;
        }
        
        ArrayList<String> array = new ArrayList<String>();
        try {
            FileInputStream in = new FileInputStream(file);
            BufferedReader reader = 
                    new BufferedReader(new InputStreamReader(in, "SJIS"));
            
            while (true) {
                str = reader.readLine();
                if (str == null) {
                    reader.close();
                    break;
                }
                b = str.getBytes();
                s = new String(b, "UTF-8");
                array.add(s);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        
        CompanyBean cb = new CompanyBean();
        
        for (int i = 0; i < array.size(); i++) {
            // A limit of 0 drops trailing empty fields, so a line such as "x," gives one field and
            // is skipped by the length check.
            result = array.get(i).split(",", 0);
            if (result.length >= 2) {
                if (i == 0) {
                    cb.setCOMPANY_NAME(result[1]);
                } else if (i == 1) {
                    cb.setABB_NAME(result[1]);
                } else if (i == 2) {
                } else {
                    try {
                        if((4 <= i) && (i <= 27)){
                            int num = Integer.parseInt(result[0]);
                            // An index outside the table aborts the whole import before anything
                            // is written to the database.
                            if ((num < 0) || (num >= cb.getUSE_YEN().length)) {
                                return false;
                            }
                            cb.getUSE_YEN()[num] = Double.parseDouble(result[1]);
                        } else if ((29 <= i) && (i <= 52)){
                            int num = Integer.parseInt(result[0]);
                            if ((num < 0) || (num >= cb.getGEN_YEN().length)) {
                                return false;
                            }
                            cb.getGEN_YEN()[num] = Double.parseDouble(result[1]);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
        
        SQLiteDatabase db = new DBHelper(getActivity()).getWritableDatabase();
        DBCompanyDao daoCompany = new DBCompanyDao(getActivity(), db);
        // The company insert result is used as COMPANY_ID for the rate row; -1 is treated as
        // failure.
        int num =(int) daoCompany.insertCompany(cb.getCOMPANY_NAME(), cb.getABB_NAME());
        if (num  == -1){
            db.close(); return false;
        }
        cb.setCOMPANY_ID(num);
        Calendar c = Calendar.getInstance();
        // Stamps the rate row with the current local time.
        cb.setENTRY_DATE(Common.getDateString(c, "yyyy-MM-dd HH:mm:ss"));
        num = (int)daoCompany.insertMoney(cb);
        db.close();
        if (num == -1){ return false; }
        
        return true;
    }
    
    /**
     * Posts the refresh to the UI thread because callers run on the download thread.
     */
    private void reloadListView() {
        // 閉じた後に止まったダウンロードからも呼ばれる (もう画面がない)
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Invalidating the data set makes the ListView rebuild every row, so getView reads
                // the new progress values.
                mAdapter.notifyDataSetInvalidated();
                mListView.invalidate();
            }
        });
    }
    
    private void startDownload(int num) {
        AddListBean ab = mArrayData.get(num);
        
        // If the folder cannot be created, only a toast is shown; the task then fails to open its
        // output file and ends through the cancel path.
        File dir = new File(getCsvDir());
        if (dir.exists() == false) {
            // 保存用フォルダーの作成
            if (dir.mkdir() == false) {
                Toast.makeText(getActivity(), 
                        R.string.setting_100, Toast.LENGTH_SHORT).show();
            }
        }
        
        mIsDownloading = true;
        // 0.1 falls in the in-progress range, so getView shows the progress bar for this row.
        ab.progress = 0.1f;
        reloadListView();
        
        File outputFile = new File(dir, ab.filename);
        // The preference, or WATTNOW_URL when it is unset, is joined directly to the file name, so
        // the base must end with a slash.
        String url = Setting.getStringPref(getActivity(), Setting.KEY_DOWNLOAD_URL, WATTNOW_URL) + ab.filename;
        
        mAsyncFileDownload = new AsyncFileDownload(getActivity(), url, outputFile);
        mAsyncFileDownload.execute();
    }
    
    private String getCsvDir() {
        File dataDir = getActivity().getFilesDir();
        // The trailing slash lets saveDB append the file name directly.
        return dataDir.getAbsolutePath() + "/csv/";
    }
    
    private class AddListBean {
        public String name;
        public float progress;
        public String filename;
    }
    
    private class CompanyAdapter extends ArrayAdapter<AddListBean> {
        private LayoutInflater inflater;

        public CompanyAdapter(Context context, int textViewResourceId, 
                ArrayList<AddListBean> array) {
            super(context, textViewResourceId, array);
            inflater =
                    (LayoutInflater)context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the same list that was passed to the super constructor, so rows added to
            // mArrayData are counted.
            return mArrayData.size();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // 再利用可能なViewがない場合
            if (convertView == null) {
                // ViewのLayoutをXMLから生成
                convertView =
                        inflater.inflate(
                                R.layout.list_setting_add, null, false);

                // ViewHolder の生成
                holder = new ViewHolder(convertView);

                // Viewにタグをつける
                convertView.setTag(holder);
            } 
            // 再利用可能なViewがある場合
            else {
                // Viewからタグを取得する
                holder = (ViewHolder) convertView.getTag();
            }
            
            AddListBean ab = mArrayData.get(pos);
            
            // Exactly one of three states is shown: nothing at 0, the progress bar between 0 and
            // 1, and the check image at 1 or above.
            if (ab.progress == 0.0f) {
                holder.progress.setVisibility(View.INVISIBLE);
                holder.imageView.setVisibility(View.INVISIBLE);
            } else if ((0.0f < ab.progress) && (ab.progress < 1.0f)) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.INVISIBLE);
            } else {
                holder.progress.setVisibility(View.INVISIBLE);
                holder.imageView.setVisibility(View.VISIBLE);
            }
            
            holder.textView.setText(ab.name);

            return convertView;
        }

        // ViewHolder の実装
        private class ViewHolder {
            public TextView textView;   // 名前
            public ProgressBar progress;    // プログレスバー
            public ImageView imageView; // 完了

            public ViewHolder(View v) {
                this.textView = (TextView) v.findViewById(R.id.money_list_text);
                this.progress = (ProgressBar) v.findViewById(R.id.money_list_progress);
                this.imageView = (ImageView) v.findViewById(R.id.money_list_checkimage);
            }
        }
    }

    /**
     * Streams a URL into a file with a fixed buffer and calls the fragment's finish or cancel
     * callbacks directly from doInBackground, so they run on the worker thread. onPreExecute,
     * onProgressUpdate and onPostExecute do nothing.
     */
    private class AsyncFileDownload extends AsyncTask<String, Void, Boolean> { 

            private final String TAG = "AsyncFileDownload";
            
            /**
             * The read timeout limits the wait for each read; the connect timeout limits only the
             * connection setup.
             */
            private final int TIMEOUT_READ = 5 * 1000;     // 5sec
            private final int TIMEOUT_CONNECT = 15 * 1000; // 15sec
            private final int BUFFER_SIZE = 1024;
            
            private URL mUrl;
            private URLConnection mUrlConnection;
            private InputStream mInputStream;
            private BufferedInputStream mBufferedInputStream;
            private FileOutputStream mOutputStream;
            /**
             * One buffer is reused for every read.
             */
            private byte[] mBuffer = new byte[BUFFER_SIZE]; 
            private String mUrlString;
            private File mOutputFile; 
            
            public AsyncFileDownload(Context context, String url, File file) { 
                super(); 
                mUrlString = url;
                mOutputFile = file;
            } 
             
            @Override 
            protected void onPreExecute() {
            } 

            /** 
             * バックグラウンドで非同期処理を行う。 
             */ 
            @Override 
            protected Boolean doInBackground(String... params) { 
                
                // connect
                try {
                    connect();
                } catch (IOException e) {
                    Log.v(TAG, "ConnectError:" + e.toString());
                    // Marking the task cancelled sends control into the isCancelled branch below,
                    // which calls didCancelDownload again; both calls set the same values.
                    cancel(true);
                    didCancelDownload();
                }
                
                if (isCancelled()) {
                    // a cancel after connect, or a file that could not be opened, leaves streams open
                    try {
                        close();
                    } catch (IOException e) {
                        Log.v(TAG, "CloseError:" + e.toString());
                    }
                    didCancelDownload();
                    return false;
                }
                
                // download
                int length = -1;                    // 取得バイト数
                if (mBufferedInputStream == null) {
                    Log.v(TAG, "BufferedInputStream is null");
                } else {
                    try {
                        // read returns -1 at the end of the stream. Cancellation is checked after
                        // each write, so at most one more buffer is written after a cancel.
                        while ((length = mBufferedInputStream.read(mBuffer)) != -1) {
                            
                            mOutputStream.write(mBuffer, 0, length);
                            
                            if (isCancelled()) {
                                break;
                            }
                        }
                    } catch (IOException e) {
                        Log.v(TAG, e.toString());
                        // 途中で読めなくなったファイルは保存しない
                        cancel(true);
                    }
                }
                
                // close (cancelled or cut short: the file is not saved)
                try {
                    // Flushing and closing before the decision makes sure the whole file is on
                    // disk before saveDB reads it.
                    close();
                    if (isCancelled()) {
                        didCancelDownload();
                    } else {
                        didFinishDownload();
                    }
                } catch (IOException e) {
                    Log.v(TAG, "CloseError:" + e.toString());
                    didCancelDownload();
                }
                // Neither return value is read, because onPostExecute does nothing.
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... progress) {
            }

            @Override
            protected void onPostExecute(Boolean result) {
            }

            /**
             * The output file is opened only after the input stream is obtained, so a failed
             * connection does not create or truncate the file.
             */
            private void connect() throws IOException {
                mUrl = new URL(mUrlString);
                mUrlConnection = mUrl.openConnection(); 
                mUrlConnection.setReadTimeout(TIMEOUT_READ);
                mUrlConnection.setConnectTimeout(TIMEOUT_CONNECT);
                mInputStream = mUrlConnection.getInputStream();
                mBufferedInputStream = new BufferedInputStream(
                        mInputStream, BUFFER_SIZE);
                mOutputStream = new FileOutputStream(mOutputFile);
            }

            private void close() throws IOException {
                // Each stream is checked for null because connect can fail part-way through.
                if (mOutputStream != null) {
                    mOutputStream.flush();
                    mOutputStream.close();
                }
                if (mBufferedInputStream != null) {
                    mBufferedInputStream.close();
                }
            }
     } 
}
