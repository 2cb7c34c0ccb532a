package jp.co.mirira.WattnowLite;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Help dialog. Arguments: "TITLE" (shown at the top) and "FILE" (an asset text file shown below).
 */
public class DialogFragHelp extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTitleTheme);
        // The layout has its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_frag_help, null, false);

        // Read here and not earlier: some callers set the arguments after show().
        String title = "";
        String file = "";
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("TITLE", "");
            file = args.getString("FILE", "");
        }

        TextView textTitle = (TextView) view.findViewById(R.id.dialog_help_title);
        textTitle.setText(title);
        TextView textHelp = (TextView) view.findViewById(R.id.dialog_help_text);
        textHelp.setText(getAssetText(file));

        Button buttonClose = (Button) view.findViewById(R.id.dialog_help_button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Reads an asset text file (UTF-8) line by line. A missing file gives what was read, "" at
     * worst.
     */
    private String getAssetText(String filename) {
        InputStream is = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager am = getActivity().getAssets();
            is = am.open(filename);
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            while ((str = br.readLine()) != null) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(str);
            }
        } catch (Exception e) {
            // 読み込めたところまでを返す
        } finally {
            try {
                if (br != null) {
                    br.close();
                } else if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return sb.toString();
    }

}
