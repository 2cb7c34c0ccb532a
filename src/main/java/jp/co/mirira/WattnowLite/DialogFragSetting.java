/*
 * Presents a non-cancellable dialog listing the companies stored in the local database and passes
 * the user's choice to the host activity, which onAttach takes as the OnFragSettingListener. A
 * list tap, the cancel button and the input button each dismiss the dialog and then call one
 * listener method. The add button runs a network check first and stays open with a message while
 * offline or on the device's own Wi-Fi. onActivityCreated resizes the window to 90 percent of the
 * screen once the dialog exists.
 */
package jp.co.mirira.WattnowLite;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.mirira.WattnowLite.Database.CompanyBean;
import jp.co.mirira.WattnowLite.Database.DBCompanyDao;
import jp.co.mirira.WattnowLite.Database.DBHelper;

public class DialogFragSetting extends DialogFragment {

    private ListView mListView;

    private OnFragSettingListener mListener;
    /**
     * The adapter and the item click listener share this list, so a clicked position maps straight
     * to its bean.
     */
    private ArrayList<CompanyBean> mArrayData = new ArrayList<>();
    private ListAdapter mAdapter;

    public interface OnFragSettingListener {
        public void onClickInput();

        public void onClickAdd();

        public void onClickCancel();

        public void onSelectCompany(CompanyBean company);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnFragSettingListener, or this cast throws
        // ClassCastException.
        mListener = (OnFragSettingListener) activity;

    }


    /**
     * The value is stored in the arguments bundle under the key "parameter".
     */
    public static DialogFragSetting newInstance(String param) {
            DialogFragSetting self = new DialogFragSetting();
            Bundle args = new Bundle();
            args.putString("parameter", param);
            self.setArguments(args);
            return self;

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTitleTheme);

            dialog.setTitle(R.string.setting_98);
            // Back presses and outside touches do not close the dialog, so it ends only through
            // the buttons or a list tap.
            setCancelable(false);


            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflating with a null root ignores the layout's own size parameters; the window size
            // is set in onActivityCreated instead.
            View view = inflater.inflate(R.layout.dialog_frag_setting_money, null, false);

            Button buttonInput = (Button) view.findViewById(R.id.dialog_setting_button_self);
            buttonInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            Button buttonCancel = (Button) view.findViewById(R.id.dialog_setting_button_cancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //キャンセル
                    dismiss();
                    mListener.onClickCancel();
                }
            });

            Button buttonAdd = (Button) view.findViewById(R.id.dialog_setting_button_add);
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkNetwork();
                }
            });


            // All companies are copied into mArrayData and the database is closed; the adapter
            // works from these beans, not a cursor.
            DBHelper helper = new DBHelper(getActivity());
            SQLiteDatabase db = helper.getWritableDatabase();
            DBCompanyDao dao = new DBCompanyDao(getActivity(), db);

            mArrayData.addAll(dao.getCompanyAllData());

            db.close();
            mListView = (ListView)view.findViewById(R.id.dialog_setting_list);
            mAdapter = new ListAdapter(getActivity(), 0, mArrayData);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The bean is passed on before dismiss, so the listener gets the chosen
                    // company.
                    mListener.onSelectCompany(mArrayData.get(position));
                    dismiss();
                }
            });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        dialog.setTitle(R.string.setting_98);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The dialog takes 90 percent of each screen dimension, truncated to whole pixels; a
        // 1080-pixel-wide screen gives 972.
        int width = (int) (metrics.widthPixels * 0.9);
        int height = (int) (metrics.heightPixels * 0.9);
        lp.width = width;
        lp.height = height;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    public void close() {

        dismiss();
        mListener.onClickInput();
    }

    // Adding a company is refused while offline or connected to the device's own Wi-Fi
    private void checkNetwork() {

        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Any case not matched below, such as a network that is not connected or is neither Wi-Fi
        // nor mobile, leaves type empty, which the final check handles like WIFI or MOBILE.
        String type = "";
        if (info == null) {
            type = "NON";
        } else {
            if (info.isConnected()) {
                if (info.getTypeName().equalsIgnoreCase("WIFI")) {

                    WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wi = wm.getConnectionInfo();

                    // The match is a case-sensitive substring test on the SSID.
                    if (wi.getSSID().indexOf("wattnow") != -1) {
                        type = "WATTNOW";
                    } else {
                        type = "WIFI";
                    }
                } else if (info.getTypeName().equalsIgnoreCase("mobile")) {
                    type = "MOBILE";
                }
            }

        }

        if (type.equals("WATTNOW")) {
            Toast.makeText(getActivity(), R.string.start_string_27, Toast.LENGTH_SHORT).show();
        } else if (type.equals("NON")) {
            Toast.makeText(getActivity(), R.string.start_string_28, Toast.LENGTH_SHORT).show();
        } else {
            // For any other network type, the dialog closes before the add callback runs.
            dismiss();
            mListener.onClickAdd();
        }
    }

    /**
     * Rows are recycled through a ViewHolder kept in each row's tag, and the count comes from the
     * same list passed to the constructor.
     */
    private class ListAdapter extends ArrayAdapter<CompanyBean> {
        private ArrayList<CompanyBean> array;
        private LayoutInflater inflater;

        public ListAdapter(Context context, int textViewResourceId, ArrayList<CompanyBean> array) {
            super(context, textViewResourceId, array);
            this.array = array;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_setting_company_select, null, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CompanyBean cb = getItem(pos);
            holder.textView.setText(cb.getCOMPANY_NAME());
            // The detail text is cleared on every bind so a recycled row never shows text from an
            // earlier item.
            holder.detailView.setText("");

            return convertView;
        }

        @Override
        public int getCount() {
            return array.size();
        }

        private class ViewHolder {
            public TextView textView;
            public TextView detailView;

            public ViewHolder(View v) {
                textView = (TextView) v.findViewById(R.id.company_list_text);
                detailView = (TextView) v.findViewById(R.id.company_list_detail);
            }
        }

    }

}
