package jp.co.mirira.WattnowLite;

import android.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher, TopActivity, in its host (Robolectric) with ConnectService bound, the
 * phone on the device's Wi-Fi and the device stand-in answering on 127.0.0.1; prints what the
 * screen holds. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppHost {

    @Test
    public void start() {
        TopActivity.ignoreStartup = false;
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        waitFor(() -> false, 1500);
        System.out.println("=== " + top.getTitle());
        System.out.print(texts(top.findViewById(android.R.id.content)));
        DialogFragment agree = (DialogFragment) top.getFragmentManager().findFragmentByTag("agree");
        if (agree != null) {
            System.out.println("=== dialog: " + agree.getDialog().getWindow().getAttributes().getTitle());
            System.out.print(texts(agree.getDialog().getWindow().getDecorView()));
        }
    }
}
