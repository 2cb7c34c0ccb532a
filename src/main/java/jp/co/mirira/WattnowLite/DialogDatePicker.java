/*
 * Builds a DatePickerDialog from the YEAR, MONTH and DATE arguments and reports the picked date to
 * a listener. When the fragment is recreated through the no-argument constructor, the listener
 * falls back to the host activity, which must then implement OnDateSetListener.
 */
package jp.co.mirira.WattnowLite;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class DialogDatePicker extends DialogFragment {
    private DatePickerDialog.OnDateSetListener mListener;

    public DialogDatePicker(DatePickerDialog.OnDateSetListener listener) {
        mListener = listener;
    }

    // 画面の再生成 (回転など) で作り直される時に使われる
    public DialogDatePicker() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstenceState) {

        Bundle b = getArguments();
        int year = b.getInt("YEAR");
        int month = b.getInt("MONTH");
        int day = b.getInt("DATE");

        if (mListener == null) {
            // 作り直された時は、開いたアクティビティ (リスナー) に渡す
            mListener = (DatePickerDialog.OnDateSetListener) getActivity();
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), mListener, year, month, day);
        return dialog;
    }

}
