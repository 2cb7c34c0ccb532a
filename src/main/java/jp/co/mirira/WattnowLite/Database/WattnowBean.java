/*
 * Holds one device record as plain fields with getters and setters: eleven strings from WATT_NAME
 * to SM_PASSWD and three ints, WATT_ID, USE_MONEY_ID and GEN_MONEY_ID. No setter checks or
 * converts its value, so any format the address or version strings must follow has to be kept by
 * the code that fills the bean. Strings start as empty strings rather than null, so an untouched
 * bean's getters never return null.
 */
package jp.co.mirira.WattnowLite.Database;

public class WattnowBean {
	/**
	 * Defaults to -1 while USE_MONEY_ID and GEN_MONEY_ID default to 0, so a bean whose WATT_ID was
	 * never set reads back -1.
	 */
	private int WATT_ID = -1;
    private String WATT_NAME = "";
	private String SERIALNO = "";
	private String MAC_ADRS = "";
	private String IP_ADRS = "";
	private String CON_MODE = "";
	private String SMASK = "";
	private String GATEWAY = "";
	private String FW_VER = "";
	private String BASE_VER = "";
	private String SM_ID = "";
	private String SM_PASSWD = "";
	private int USE_MONEY_ID = 0;
	private int GEN_MONEY_ID = 0;
	
	
	public int getWATT_ID() {
		return WATT_ID;
	}
	public void setWATT_ID(int wATT_ID) {
		WATT_ID = wATT_ID;
	}
	public String getWATT_NAME() {
		return WATT_NAME;
	}
	public void setWATT_NAME(String wATT_NAME) {
		WATT_NAME = wATT_NAME;
	}
	public String getSERIALNO() {
		return SERIALNO;
	}
	public void setSERIALNO(String sERIALNO) {
		SERIALNO = sERIALNO;
	}
	
	public String getMAC_ADRS() {
		return MAC_ADRS;
	}
	public void setMAC_ADRS(String mAC_ADRS) {
		MAC_ADRS = mAC_ADRS;
	}
	
	public String getIP_ADRS() {
		return IP_ADRS;
	}
	public void setIP_ADRS(String iP_ADRS) {
		IP_ADRS = iP_ADRS;
	}
	
	public String getCON_MODE() {
		return CON_MODE;
	}
	public void setCON_MODE(String cON_MODE) {
		CON_MODE = cON_MODE;
	}
	
	
	public String getSMASK() {
		return SMASK;
	}
	public void setSMASK(String sMASK) {
		SMASK = sMASK;
	}
	public String getGATEWAY() {
		return GATEWAY;
	}
	public void setGATEWAY(String gATEWAY) {
		GATEWAY = gATEWAY;
	}
	public String getFW_VER() {
		return FW_VER;
	}
	public void setFW_VER(String fW_VER) {
		FW_VER = fW_VER;
	}
	public String getBASE_VER() {
		return BASE_VER;
	}
	public void setBASE_VER(String bASE_VER) {
		BASE_VER = bASE_VER;
	}
	public String getSM_ID() {
		return SM_ID;
	}
	public void setSM_ID(String sM_ID) {
		SM_ID = sM_ID;
	}
	public String getSM_PASSWD() {
		return SM_PASSWD;
	}
	public void setSM_PASSWD(String sM_PASSWD) {
		SM_PASSWD = sM_PASSWD;
	}
	public int getUSE_MONEY_ID() {
		return USE_MONEY_ID;
	}
	public void setUSE_MONEY_ID(int uSE_MONEY_ID) {
		USE_MONEY_ID = uSE_MONEY_ID;
	}
	public int getGEN_MONEY_ID() {
		return GEN_MONEY_ID;
	}
	public void setGEN_MONEY_ID(int gEN_MONEY_ID) {
		GEN_MONEY_ID = gEN_MONEY_ID;
	}
	
	
	
	
}
