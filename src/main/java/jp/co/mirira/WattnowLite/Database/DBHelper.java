/*
 * Opens the app's SQLite database and, the first time the file has to be created, replaces it with
 * the prepared copy shipped in assets under the same file name. onCreate only raises
 * mCreatedDatabase. The next getReadableDatabase or getWritableDatabase call then closes the new
 * database, overwrites its file with the asset and reopens it for writing. Both getters are
 * synchronized, so two threads cannot run the copy at the same time.
 */
package jp.co.mirira.WattnowLite.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_FILE_NAME = "SmWattNowDB.db";
	private static final String DB_NAME = "SmWattNowDB.db";
	private static final int DB_VERSION = 1;

    /**
     * Set in onCreate and cleared only after a copy completes, so a copy that throws is tried
     * again on the next get call.
     */
    private boolean mCreatedDatabase = false;
    private File mDBPath;
    private Context mContext;

    public DBHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
        mContext = ctx;
        mDBPath = mContext.getDatabasePath(DB_FILE_NAME);
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        if (mCreatedDatabase) {
            try {
                db = copyDatabase(db);
            } catch (IOException e) {
            	Log.v("", "getReadableDatabaseエラー");
            }
        }
        return db;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        if (mCreatedDatabase) {
            try {
                db = copyDatabase(db);
            } catch (IOException e) {
            	Log.v("", "getWritableDatabaseエラー");
            }
        }
        return db;
    }

    /**
     * The handle must be closed before its file is overwritten. The result is always a writable
     * handle, even when the call comes through getReadableDatabase.
     */
    private SQLiteDatabase copyDatabase(SQLiteDatabase db) throws IOException {
    	db.close();

		    try (InputStream is = mContext.getAssets().open(DB_FILE_NAME);
		         OutputStream os = new FileOutputStream(mDBPath)) {
		        copy(is, os);
		    }
    	
    	
        mCreatedDatabase = false;
        return super.getWritableDatabase();
    }

    /**
     * Copies in 4 KB chunks until read returns -1 and returns the byte count; the caller's
     * try-with-resources closes both streams.
     */
    private static int copy(InputStream in, OutputStream out) throws IOException {
        int total = 0;
        byte[] buffer = new byte[1024 * 4];
        while (true) {
            int read = in.read(buffer);
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
    
    @Override
	public void onCreate(SQLiteDatabase db){
        super.onOpen(db);
        mCreatedDatabase = true;
    }

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // No version has changed the schema yet: the tables and their data stay as they are.
    }
}
