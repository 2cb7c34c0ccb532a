package jp.co.mirira.WattnowLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest extends AppHost {

    @Test
    public void firstRunAgreementStartsSetupAndBackAsksBeforeClosing() {
        TopActivity.ignoreStartup = false;
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        waitFor(() -> top.getFragmentManager().findFragmentByTag("agree") != null, 1000);

        DialogFragment agree = (DialogFragment) top.getFragmentManager().findFragmentByTag("agree");
        assertNotNull(agree);
        assertNull(shadowOf(top).getNextStartedActivity());
        ((CheckBox) agree.getDialog().findViewById(R.id.agree_check)).setChecked(true);
        agree.getDialog().findViewById(R.id.agree_button_ok).performClick();
        waitFor(() -> false, 100);

        assertEquals("1", Setting.getStringPref(top, Setting.KEY_AGREEMENT, "0"));
        assertEquals(HajimeActivity.class.getName(),
                shadowOf(top).getNextStartedActivity().getComponent().getClassName());

        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getString(R.string.top_menu_16), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(top::isFinishing, 1000));
    }
}
