/*
 * Carries one company's names together with one money entry: its id, its entry date and two
 * parallel arrays of 24 doubles, one for use and one for generation. Every field has a non-null
 * default, so a bean read before any setter returns 0, an empty string or 24 zeros.
 */
package jp.co.mirira.WattnowLite.Database;

public class CompanyBean {
	private int COMPANY_ID = 0;
	private String COMPANY_NAME = "";
	private String ABB_NAME = "";
	private int MONEY_ID = 0;
	private String ENTRY_DATE = "";
	/**
	 * The array setters store the caller's array itself, not a copy, so a later change through
	 * either reference is seen by both.
	 */
	private double USE_YEN[] = new double[24];
	private double GEN_YEN[] = new double[24];
	
	public int getCOMPANY_ID() {
		return COMPANY_ID;
	}
	public void setCOMPANY_ID(int cOMPANY_ID) {
		COMPANY_ID = cOMPANY_ID;
	}
	public String getCOMPANY_NAME() {
		return COMPANY_NAME;
	}
	public void setCOMPANY_NAME(String cOMPANY_NAME) {
		COMPANY_NAME = cOMPANY_NAME;
	}
	public String getABB_NAME() {
		return ABB_NAME;
	}
	public void setABB_NAME(String aBB_NAME) {
		ABB_NAME = aBB_NAME;
	}
	public int getMONEY_ID() {
		return MONEY_ID;
	}
	public void setMONEY_ID(int mONEY_ID) {
		MONEY_ID = mONEY_ID;
	}
	public String getENTRY_DATE() {
		return ENTRY_DATE;
	}
	public void setENTRY_DATE(String eNTRY_DATE) {
		ENTRY_DATE = eNTRY_DATE;
	}
	public double[] getUSE_YEN() {
		return USE_YEN;
	}
	public void setUSE_YEN(double[] uSE_YEN) {
		USE_YEN = uSE_YEN;
	}
	public double[] getGEN_YEN() {
		return GEN_YEN;
	}
	public void setGEN_YEN(double[] gEN_YEN) {
		GEN_YEN = gEN_YEN;
	}


}
