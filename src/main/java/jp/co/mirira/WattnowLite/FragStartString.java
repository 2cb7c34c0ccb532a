package jp.co.mirira.WattnowLite;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

//フラグメントクラスを継承したFragStartStringを定義
public class FragStartString extends Fragment {

	@Override
	//フラグメントに表示するViewを作る
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//フラグメントに表示するViewを生成
		View view = View.inflate(getActivity(),
				R.layout.frag_start_string, null);

		// The arguments bundle must be set: STRING1 is the page text, STRING2 the text below it.
		Bundle bundle = getArguments();
		TextView textDetail = (TextView) view.findViewById(R.id.start_string_detail);
		textDetail.setText(bundle.getString("STRING1", ""));
		TextView textUnder = (TextView) view.findViewById(R.id.start_string_under);
		textUnder.setText(bundle.getString("STRING2", ""));

		return view;
	}

}
