package jp.co.mirira.WattnowLite.Downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncFileDownload extends AsyncTask<String, Void, Boolean> {

	// Define Variables.
	private final String TAG = "AsyncFileDownload";
	
	private Context mContext;

	private BufferedInputStream mBufferedInputStream;
	private InputStream mInputStream;
	private FileOutputStream mOutputStream;

	private URL mUrl;
	private URLConnection mUrlConnection;

	private String mUrlString;
	private File mOutputFile;

	private final int TIMEOUT_READ = 5000;
	private final int TIMEOUT_CONNECT = 15000;
	private final int BUFFER_SIZE = 1024;

	private int mTotalByte = 0;
	private int mCurrentByte = 0;
	
	private byte[] mBuffer = new byte[BUFFER_SIZE];

	public AsyncFileDownload(Context context, String url, File file) {

		mContext = context;
		mUrlString = url;
		mOutputFile = file;
		
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}

	@Override
	protected Boolean doInBackground(String... params) {

		int numRead;

		try {
			connect();
		} catch (IOException e) {
			Log.v(TAG, "ConnectError" + ":" + e.toString());
			this.cancel(true);
		}
			
		// A failed connect cancels the task, so reading is skipped, what was opened is closed and
		// false is returned. A finished download returns true.
		if (isCancelled() != true) {
			
			if (mBufferedInputStream != null) {

				try {
					// Cancellation is checked only after a chunk is written, so one more buffer
					// may reach the file.
					while ((numRead = mBufferedInputStream.read(mBuffer)) != -1) {

						byte[] sutf = mBuffer.toString().getBytes("UTF-8");
						mOutputStream.write(mBuffer, 0, numRead);
						mCurrentByte += numRead;

						// Debug
						Log.v("AAAAAA", new String(sutf));
						// Debug
	
						if (isCancelled()) {
							break;
						}
					}
				} catch (IOException e) {
					Log.v(TAG, e.toString());
					// a read that fails part way leaves the file short: not a finished download
					this.cancel(true);
				}
			} else {
				Log.v(TAG, "BufferedInputStream is " + "null");
			}
	
			try {
				// Runs even after a read error, keeping what was written (the task is then
				// cancelled).
				close();
			} catch (IOException e) {
				Log.v(TAG, "CloseError" + ":" + e.toString());
			}
			
		} else {
			try {
				// a cancel after connect, or a file that could not be opened, leaves streams open
				close();
			} catch (IOException e) {
				Log.v(TAG, "CloseError" + ":" + e.toString());
			}
			return false;
		}
		return !isCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}

	/**
	 * Opens the connection and the output file.
	 * 
	 * @throws IOException
	 */
	private void connect() throws IOException {

		mUrl = new URL(mUrlString);
		mUrlConnection = mUrl.openConnection();

		// Timeouts.
		mUrlConnection.setReadTimeout(TIMEOUT_READ);
		// Milliseconds: 15 s to connect, 5 s per read.
		mUrlConnection.setConnectTimeout(TIMEOUT_CONNECT);

		mInputStream = mUrlConnection.getInputStream();
		mBufferedInputStream = new BufferedInputStream(mInputStream, BUFFER_SIZE);
		mOutputStream = new FileOutputStream(mOutputFile);

		// This is -1 when the server sends no length.
		mTotalByte = mUrlConnection.getContentLength();
		mCurrentByte= 0;
	}

	/**
	 * Flushes and closes the streams.
	 * 
	 * @throws IOException
	 */
	private void close() throws IOException {

		if (mOutputStream != null) {
			mOutputStream.flush();
			mOutputStream.close();
		}
		if (mBufferedInputStream != null) {
			mBufferedInputStream.close();
		}
		
	}

	/**
	 * 
	 * @return ダウンロード済みの割合（%）。
	 */
	public int getLoadedBytePer() {
		// The long cast keeps mCurrentByte * 100 from overflowing int; for example, 512 of 2048
		// bytes gives 25. An unknown (-1) or zero length gives 0.
		return mTotalByte <= 0 ? 0 : (int) Math.floor((long) mCurrentByte * 100
				/ mTotalByte);
	}

}
