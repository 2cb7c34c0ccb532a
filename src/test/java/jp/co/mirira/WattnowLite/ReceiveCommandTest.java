/*
 * Feeds reply strings to one ReceiveCommand and checks three things: the kind getMode reports, the
 * fields parsed for each kind, and the result code with its number. Each assertion reads the
 * fields of the reply set just before it, since a single instance serves the whole test. The only
 * rejection checked is setData returning false for text that is not a reply.
 */
package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply's kind, found by searching the text, and its result code. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveCommandTest {

    /**
     * JUnit makes a new instance for each test method, so no test sees another test's reply.
     */
    private final ReceiveCommand rc = new ReceiveCommand();

    /**
     * Asserts that the reply is accepted before reading its kind, so a rejected reply fails here
     * instead of returning the mode of an earlier reply.
     */
    private int mode(String reply) {
        assertTrue(rc.setData(reply));
        return rc.getMode();
    }

    @Test
    public void kindIsTheFirstReplyNameFoundLongerNamesBeforeTheirPrefix() {
        // RG_PWDAC, RG_PWDSD and RG_PWDPR each begin with RG_PWD, and each must still report its
        // own kind rather than MODE_G_PWD.
        assertEquals(ReceiveCommand.MODE_G_PWDAC, mode("{\"RG_PWDAC\":\"OK\",\"USE\":[1],\"GEN\":[0]}"));
        assertEquals(ReceiveCommand.MODE_G_PWDSD, mode("{\"RG_PWDSD\":\"OK\",\"SIG\":\"1.5\"}"));
        assertEquals(ReceiveCommand.MODE_G_PWDPR, mode("{\"RG_PWDPR\":\"OK\",\"EXP\":\"3\",\"USE\":[1]}"));
        assertEquals(ReceiveCommand.MODE_G_PWD, mode("{\"RG_PWD\":\"OK\",\"USE\":[1],\"GEN\":[0]}"));
        assertEquals(ReceiveCommand.MODE_S_SM, mode("{\"RS_SM\":\"OK\",\"TBID\":\"0001\"}"));
        assertEquals("0001", rc.getTabID());
        assertEquals(ReceiveCommand.MODE_G_COM, mode("{\"RG_COM\":\"OK\",\"TYPE\":\"920\",\"STAT\":\"3\"}"));
        assertEquals("3", rc.getStat());
        assertEquals(ReceiveCommand.MODE_G_STAT, mode("{\"RG_STAT\":\"OK\",\"FWV\":\"v112\",\"IP\":\"10.0.0.9\",\"BSV\":\"v100\","
                + "\"PERIOD\":\"20150401+20160331\"}"));
        // FWV, IP and BSV come back as given. PERIOD is two yyyyMMdd dates joined by '+', which
        // become the start and end dates.
        assertEquals("v112 10.0.0.9 v100", rc.getFWversion() + " " + rc.getIP() + " " + rc.getBSV());
        assertEquals("2015/04/01-2016/03/31", Common.getDateString(rc.getPeriodStart(), "yyyy/MM/dd") + "-"
                + Common.getDateString(rc.getPeriodEnd(), "yyyy/MM/dd"));
        // DTIME yyyyMMdd, weekday, '.', HHmmss: midnight leaves no fraction
        assertEquals(ReceiveCommand.MODE_G_CUR, mode("{\"RG_CUR\":\"OK\",\"DTIME\":201501132.000000,\"USE\":300}"));
        // 201501132.000000 splits into date 20150113, weekday 2 and time 000000. getDate joins the
        // date and time into 14 digits.
        assertEquals("20150113000000 2 000000", rc.getDate() + " " + rc.getWeek() + " " + rc.getTime());
        // An unknown reply name is still accepted by setData and gives MODE_NON.
        assertEquals(ReceiveCommand.MODE_NON, mode("{\"XX\":\"OK\"}"));
        // Text that is not a reply is refused.
        assertFalse(rc.setData("タイムアウト"));
    }

    @Test
    public void resultCodesAndCorrectDataNeedsKindAndOk() {
        mode("{\"RS_FW\":\"OK\"}");
        // OK maps to RESULT_OK, and isCorrectData holds only for the reply's own kind.
        assertEquals(ReceiveCommand.RESULT_OK, rc.getResultNum());
        assertTrue(rc.isCorrectData(ReceiveCommand.MODE_S_FW));
        assertFalse(rc.isCorrectData(ReceiveCommand.MODE_G_STAT));

        // Each code pairs by index with its constant, and NG maps to RESULT_ELSE. getResultCode
        // returns the raw text, and isCorrectData is false for every code here even though the
        // kind matches.
        String[] codes = {"ERR=E1", "ERR=E2", "ERR=E3", "ERR=E4", "ERR=E10", "ERR=E70", "ERR=E71", "ERR=E99", "NG"};
        int[] nums = {ReceiveCommand.RESULT_E1, ReceiveCommand.RESULT_E2, ReceiveCommand.RESULT_E3,
                ReceiveCommand.RESULT_E4, ReceiveCommand.RESULT_E10, ReceiveCommand.RESULT_E70,
                ReceiveCommand.RESULT_E71, ReceiveCommand.RESULT_E99, ReceiveCommand.RESULT_ELSE};
        for (int i = 0; i < codes.length; i++) {
            mode("{\"RS_FW\":\"" + codes[i] + "\"}");
            assertEquals(codes[i], nums[i], rc.getResultNum());
            assertEquals(codes[i], rc.getResultCode());
            assertFalse(rc.isCorrectData(ReceiveCommand.MODE_S_FW));
        }
    }
}
