package jp.co.mirira.WattnowLite;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Terms of use dialog. OK works only while the check box is checked; it stores "1" under
 * Setting.KEY_AGREEMENT, which TopActivity reads (default "0" shows this dialog again). On a first
 * run (no device, first-run setup never opened) agreeing goes on to HajimeActivity.
 */
public class DialogFragAgreement extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTitleTheme);

        dialog.setTitle(R.string.agree_04);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_frag_agreement, null, false);

        final Button buttonOk = (Button) view.findViewById(R.id.agree_button_ok);
        CheckBox check = (CheckBox) view.findViewById(R.id.agree_check);

        // 同意にチェックしたときだけOKを押せる
        buttonOk.setEnabled(check.isChecked());
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonOk.setEnabled(isChecked);
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //同意を保存して閉じる
                Setting.setStringKeyPref(getActivity(), Setting.KEY_AGREEMENT, "1");
                if (!new WifiConnect(getActivity()).isConfiguredWattnow()
                        && Setting.getStringPref(getActivity(), Setting.KEY_HAJIMENI_FIRST, "0").equals("0")) {
                    startActivity(new Intent(getActivity(), HajimeActivity.class));
                }
                dismiss();
            }
        });

        return view;
    }

}
