/*
 * Reads and writes company records and their money rows through an SQLiteDatabase supplied by the
 * caller, and maps them to CompanyBean. A company lives in company_tbl. Its money data is split
 * over money_tbl rows that share its COMPANY_ID and are told apart by UG_TYPE, each row holding 24
 * values in columns YEN_01 to YEN_24. The public single-company read calls getCompanyData and then
 * getMoneyData, and insertMoney writes the matching pair of rows. No method here closes mDB; each
 * query closes its own cursor.
 */
package jp.co.mirira.WattnowLite.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;



public class DBCompanyDao {
	private static final String COMPANY_ID = "COMPANY_ID";
	private static final String COMPANY_NAME = "COMPANY_NAME";
	private static final String ABB_NAME = "ABB_NAME";
	private static final String MONEY_ID = "MONEY_ID";
	private static final String ENTRY_DATE = "ENTRY_DATE";
	
	private static final String UG_TYPE = "UG_TYPE";
	/**
	 * Prefix for the 24 amount columns; the number is zero-padded to two digits, so slot 7 becomes
	 * YEN_07 and maps to array index 6.
	 */
	private static final String YEN = "YEN_";
	
	public static final String TAG = "DBCommandDao";
	private static final String TABLE_NAME_COMPANY = "company_tbl";
	private static final String TABLE_NAME_MONEY = "money_tbl";
	
	private SQLiteDatabase mDB = null;
	
	public DBCompanyDao(Context context, SQLiteDatabase db){
		mDB = db;
	}
	
	/**
	 * Returns null unless both a company row and at least one money row exist for the id. The
	 * arrays are taken from the temporary bean without copying; if only one UG_TYPE row was found,
	 * the other array keeps the default 24 zeros.
	 */
	public CompanyBean getCompanyAllData(int company_id){
		CompanyBean cb = null;
		
		CompanyBean wk_cb = getCompanyData(company_id);
		if(wk_cb != null){
			CompanyBean all_cb = new CompanyBean();
			all_cb.setCOMPANY_ID(company_id);
			all_cb.setCOMPANY_NAME(wk_cb.getCOMPANY_NAME());
			all_cb.setABB_NAME(wk_cb.getABB_NAME());

			wk_cb = getMoneyData(company_id);
			if(wk_cb != null){
				all_cb.setMONEY_ID(wk_cb.getMONEY_ID());
				all_cb.setENTRY_DATE(wk_cb.getENTRY_DATE());
				all_cb.setUSE_YEN(wk_cb.getUSE_YEN());
				all_cb.setGEN_YEN(wk_cb.getGEN_YEN());
				cb = all_cb;
			}
		}
		return cb;
	}
	
	/**
	 * Lists every row of company_tbl with only the id and names filled in; money fields stay at
	 * their defaults. Returns an empty list, not null, when the table has no rows.
	 */
	public ArrayList<CompanyBean> getCompanyAllData(){
		ArrayList<CompanyBean> al = new ArrayList<CompanyBean>();
		
		Cursor c = mDB.query(true, TABLE_NAME_COMPANY, null, null, null, null, null, null, null);
		while(c.moveToNext()){
			CompanyBean cb = new CompanyBean();
			int cid = c.getInt(c.getColumnIndex(COMPANY_ID));
			cb.setCOMPANY_ID(cid);
			cb.setCOMPANY_NAME(c.getString(c.getColumnIndex(COMPANY_NAME)));
			cb.setABB_NAME(c.getString(c.getColumnIndex(ABB_NAME)));
			al.add(cb);
		}
		c.close();
		return al;
		
	}

	/**
	 * With a limit of 1 the loop body runs at most once; null means no row has this COMPANY_ID.
	 */
	private CompanyBean getCompanyData(int company_id){
		CompanyBean cb = null;
	
		String where = COMPANY_ID + " = ?";
		String[] where_a = {String.valueOf(company_id)};
		String order = null;
		String limit = "1";
		
		
		
		Cursor c = mDB.query(true, TABLE_NAME_COMPANY, null, where, where_a, null, null, order, limit);
		while(c.moveToNext()){
			cb = new CompanyBean();
			
			cb.setCOMPANY_ID(company_id);
			cb.setCOMPANY_NAME(c.getString(c.getColumnIndex(COMPANY_NAME)));
			cb.setABB_NAME(c.getString(c.getColumnIndex(ABB_NAME)));

		}
		c.close();


		return cb;
	}
	
	/**
	 * Reads at most two rows: a use row (UG_TYPE 0) and a generation row (any other value).
	 * MONEY_ID and ENTRY_DATE come from whichever row is read last, and if two rows have the same
	 * type only the second one's values remain. Returns null when no row matches.
	 */
	private CompanyBean getMoneyData(int company_id){
		CompanyBean cb = null;
		
		int i;
		String str = null;
		double[] wk_d = null;
		String[] select = null;
		
		String where = COMPANY_ID + " = ?";
		String[] where_a = {String.valueOf(company_id)};
		String order = null;
		String limit = "2";
		
		
		
		Cursor c = mDB.query(true, TABLE_NAME_MONEY, select, where, where_a, null, null, order, limit);
		if(c.getCount() != 0){
			cb = new CompanyBean();
			while(c.moveToNext()){
				cb.setMONEY_ID(c.getInt(c.getColumnIndex(MONEY_ID)));
				cb.setENTRY_DATE(c.getString(c.getColumnIndex(ENTRY_DATE)));
	
				if(c.getInt(c.getColumnIndex(UG_TYPE)) == 0){
					wk_d = new double[24];
					for(i=1; i<=24; i++){
						str = YEN + String.format("%02d", i);
						wk_d[i-1] = c.getDouble(c.getColumnIndex(str));
					}
					cb.setUSE_YEN(wk_d);
				}else{
					wk_d = new double[24];
					for(i=1; i<=24; i++){
						str = YEN + String.format("%02d", i);
						wk_d[i-1] = c.getDouble(c.getColumnIndex(str));
					}
					cb.setGEN_YEN(wk_d);
				}
					
			
			}
		}
		c.close();
		
		return cb;

	}

	/**
	 * COMPANY_ID is not put, so its value comes from the table definition; the result is the row
	 * ID from SQLiteDatabase.insert, or -1 if the insert failed.
	 */
	public long insertCompany(String company_name, String abb_name){

		ContentValues values = new ContentValues();
		values.put(COMPANY_NAME, company_name);
		values.put(ABB_NAME, abb_name);

        return mDB.insert(TABLE_NAME_COMPANY, null, values);
	}
	
	/**
	 * Writes two money_tbl rows with the same COMPANY_ID and ENTRY_DATE: UG_TYPE 0 from the use
	 * array and UG_TYPE 1 from the generation array, one YEN_nn column per element. The returned
	 * row ID belongs only to the second insert; the first insert's result is not kept.
	 */
	public long insertMoney(CompanyBean cb){
		
		ContentValues values_use = new ContentValues();
        values_use.put(COMPANY_ID, cb.getCOMPANY_ID());
        values_use.put(ENTRY_DATE, cb.getENTRY_DATE());
        values_use.put(UG_TYPE, 0);
		int i;
        for(i=1; i<=cb.getUSE_YEN().length; i++){
        	String yen = YEN + String.format("%02d", i);
        	values_use.put(yen, cb.getUSE_YEN()[i-1]);
        }
        mDB.insert(TABLE_NAME_MONEY, null, values_use);
        
        
		ContentValues values_gen = new ContentValues();
		values_gen.put(COMPANY_ID, cb.getCOMPANY_ID());
		values_gen.put(ENTRY_DATE, cb.getENTRY_DATE());
		values_gen.put(UG_TYPE, 1);
		for(i=1; i<=cb.getGEN_YEN().length; i++){
			String yen = YEN + String.format("%02d", i);
			values_gen.put(yen, cb.getGEN_YEN()[i-1]);
		}
        return mDB.insert(TABLE_NAME_MONEY, null, values_gen);
	}
	
}
