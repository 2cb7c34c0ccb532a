/*
 * Runs the firmware update from TopActivity against the shared device and reads back the S_FW
 * requests it logged. setUp puts the device and the stored version at v112 and clears rejected and
 * lost chunks. Each test then opens the top screen and usually confirms the update dialog through
 * startUpdate. fwCommands cuts each request's value out, so a test can compare the sequence @VER,
 * @BEGIN, hex chunk serials and @END. assetLines reads the firmware asset line by line to check
 * what the device assembled. The cases are: full success with the new version stored, not being on
 * the device's Wi-Fi, one rejected chunk, repeated rejections, Wi-Fi lost mid-update, and a lost
 * chunk.
 */
package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Firmware update from the top screen against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends AppHost {

    /**
     * The asset whose lines the device must end up holding; assetLines reads it from the app's
     * assets.
     */
    private static final String FW_FILE = "FW_v1.14_LO.log";

    private TopActivity top;
    private View button;

    @Before
    public void setUp() {
        configureDevice();
        device.setFirmwareVersion("v112");
        Setting.setStringKeyPref(app, Setting.KEY_VERSION, device.firmwareVersion()); // as setup's G_STAT leaves it
        // The device is shared between tests, so chunk rejection and loss are set back to -1
        // before each test.
        device.rejectChunk(-1);
        device.loseChunk(-1);
        TopActivity.ignoreStartup = false;
    }

    private void openTop() {
        top = Robolectric.buildActivity(TopActivity.class).setup().get();
        // The condition is never true, so this only lets the new screen run its start work for 200
        // ms.
        waitFor(() -> false, 200);
        button = top.findViewById(R.id.top_button_11);
    }

    /** Clicks the update button and confirms; returns the progress dialog. */
    private ProgressDialog startUpdate() {
        button.performClick();
        waitFor(() -> false, 50);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 50);
        // The latest dialog after confirming is expected to be the progress dialog; the cast fails
        // if another dialog came up.
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> fwRequests() {
        // Keeps only S_FW requests, dropping G_STAT and any other traffic.
        return device.requests().stream().filter(r -> r.startsWith("{\"S_FW\"")).collect(Collectors.toList());
    }

    /** The S_FW values sent: @VER=.., @BEGIN, the chunk serials, @END. */
    private List<String> fwCommands() {
        // The prefix {"S_FW":" is 9 characters, so the value runs from index 9 to the next quote;
        // {"S_FW":"@BEGIN"} gives @BEGIN.
        return fwRequests().stream().map(r -> r.substring(9, r.indexOf('"', 9))).collect(Collectors.toList());
    }

    private List<String> assetLines() throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(app.getAssets().open(FW_FILE)))) {
            // readLine drops line endings, so the comparison with receivedFirmware is by line
            // content.
            for (String l; (l = br.readLine()) != null; ) lines.add(l);
        }
        return lines;
    }

    private boolean successShown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Success means the latest alert is showing with the dialog_update_06 title.
        return d != null && d.isShowing()
                && top.getString(R.string.dialog_update_06).equals(shadowOf(d).getTitle().toString());
    }

    @Test
    public void updateSendsTheFileInChunksAndStoresTheNewVersion() throws Exception {
        openTop();
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        waitFor(() -> false, 50);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(ask).getMessage().toString();
        // The confirmation must name both the device's current version and the new one.
        assertTrue(msg, msg.contains("v112") && msg.contains("v114"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 50);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        List<Integer> seen = new ArrayList<>();
        assertTrue(waitFor(() -> {
            // Samples the progress on each poll but records a value only when it differs from the
            // last, so seen holds the successive changes.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != progress.getProgress()) seen.add(progress.getProgress());
            return successShown();
        }, 10000));
        assertFalse(progress.isShowing());

        List<String> sent = fwRequests(), cmds = fwCommands();
        // The first S_FW carries the device's current version.
        assertEquals("{\"S_FW\":\"@VER=v112\"}", sent.get(0));
        assertEquals(List.of("@BEGIN", "@END"), List.of(cmds.get(1), cmds.get(cmds.size() - 1)));
        // Dropping @VER and @BEGIN at the front and @END at the back leaves only the chunk
        // requests.
        List<String> chunks = sent.subList(2, sent.size() - 1);
        assertTrue(chunks.size() >= 3);
        for (int i = 0; i < chunks.size(); i++) {
            // Serials are the chunk index in four uppercase hex digits; for example i = 10 gives
            // 000A.
            assertEquals(String.format("%04X", i), cmds.get(2 + i));
            assertTrue(chunks.get(i).getBytes("UTF-8").length <= 1000);      // MAX_SEND_BYTE
        }
        assertEquals(assetLines(), device.receivedFirmware());
        // Progress must change at least once per chunk and end above 150.
        assertTrue(seen.toString(), seen.size() >= chunks.size() && seen.get(seen.size() - 1) > 150);

        // The version is stored and the button hidden only after the success dialog is closed with
        // its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 50);
        assertEquals("v114", Setting.getStringPref(top, Setting.KEY_VERSION, ""));
        assertEquals(View.INVISIBLE, button.getVisibility());

        // a new connection: its G_STAT reports the version the device took from the image
        service.destroy();
        // Tearing down the service and setting up the host again gives a fresh connection, whose
        // G_STAT must report v114.
        setUpHost();
        ActivityController<ConnectActivity> link = Robolectric.buildActivity(ConnectActivity.class).setup();
        assertTrue(waitFor(() -> device.requests().size() >= 2, 5000));    // G_STAT answered, then G_COM
        link.pause().stop().destroy();
        assertEquals("v114", Setting.getStringPref(top, Setting.KEY_VERSION, ""));
        openTop();
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    @Test
    public void offTheDeviceWifiTheButtonOnlyToasts() {
        setWifi("home_ap", true);
        openTop();
        button.performClick();
        waitFor(() -> false, 300);
        // Off the device's network the button only toasts: no dialog and no request at all.
        assertEquals(top.getString(R.string.top_menu_44), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        assertTrue(device.requests().isEmpty());
    }

    @Test
    public void anE71IsCountedAndTheUpdateGoesOn() throws Exception {
        openTop();
        device.rejectChunk(5);                                  // the last of the file's 6 chunks
        startUpdate();
        // One rejected chunk does not stop the update, which still ends in the success dialog.
        assertTrue(waitFor(this::successShown, 10000));
        List<String> cmds = fwCommands();
        // The rejected last chunk is not sent again; @END follows it straight away.
        assertEquals(List.of("0005", "@END"), cmds.subList(cmds.size() - 2, cmds.size()));
        List<String> lines = assetLines();
        assertTrue(device.receivedFirmware().size() < lines.size());
        // The device holds only the file's leading lines, without those of the rejected chunk.
        assertEquals(lines.subList(0, device.receivedFirmware().size()), device.receivedFirmware());
    }

    @Test
    public void threeE71InARowFailTheUpdate() {
        openTop();
        device.rejectChunk(0);                  // the stand-in then answers E71 to 0001, 0002... too
        ProgressDialog progress = startUpdate();
        assertTrue(waitFor(() -> top.getString(R.string.update_04).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Gives the progress dialog 300 ms to close after the failure toast.
        waitFor(() -> false, 300);
        assertFalse(progress.isShowing());
        // Nothing after 0003 is sent, and there is no @END.
        assertEquals(List.of("@VER=v112", "@BEGIN", "0000", "0001", "0002", "0003"), fwCommands());
    }

    @Test
    public void leavingTheDeviceWifiMidUpdateGivesTheErrorDialog() {
        openTop();
        ProgressDialog progress = startUpdate();
        // Waits until chunk 0002 has gone out, so the Wi-Fi switch lands in the middle of the
        // transfer.
        waitFor(() -> device.requests().stream().anyMatch(r -> r.startsWith("{\"S_FW\":\"0002\"")), 10000);
        setWifi("home_ap", true);
        assertTrue(waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && top.getString(R.string.top_menu_47).equals(shadowOf(d).getTitle().toString());
        }, 5000));
        assertFalse(progress.isShowing());
        // The transfer stops before @END.
        assertFalse(fwCommands().contains("@END"));
    }

    @Test
    public void aLostChunkTimesOutAndIsSentAgain() throws Exception {
        openTop();
        // The device gives no reply to chunk 1, so the app must wait for its timeout.
        device.loseChunk(1);
        startUpdate();
        assertTrue(waitFor(this::successShown, 15000));
        // 0001 appears twice, once before the timeout and once after, and the transfer then goes
        // on with 0002.
        assertEquals(List.of("0000", "0001", "0001", "0002"), fwCommands().subList(2, 6));
        // The resent chunk does not duplicate lines: the device ends with the file exactly.
        assertEquals(assetLines(), device.receivedFirmware());
    }
}
