package jp.co.mirira.WattnowLite.Database;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.mirira.WattnowLite.BuildConfig;

/**
 * Debug builds only: copies the database file to the app's external files folder so it can be
 * pulled and inspected.
 */
public class DebugUtil {
    private static final String TAG = "DebugUtil";
    // same file as DBHelper's DB_NAME
    private static final String DB_NAME = "SmWattNowDB.db";

    /**
     * Does nothing in release builds. Never throws: a missing file or folder is skipped.
     */
    public static void debugDataCopy(Context context) {
        if (!BuildConfig.DEBUG) {
            return;
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            File src = context.getDatabasePath(DB_NAME);
            File dir = context.getExternalFilesDir(null);
            if (src == null || !src.exists() || dir == null) {
                return;
            }
            is = new FileInputStream(src);
            os = new FileOutputStream(new File(dir, DB_NAME));
            byte[] buffer = new byte[1024 * 4];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.v(TAG, "debugDataCopy failed: " + e);
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
            }
            try {
                if (os != null) os.close();
            } catch (Exception e) {
            }
        }
    }
}
