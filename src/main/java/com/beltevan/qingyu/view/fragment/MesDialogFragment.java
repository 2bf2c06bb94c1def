/*
 * Long-press action dialog for one message. newInstance stores the message id in the arguments and
 * onAttach reads it back. onStart fixes the dialog's width, and onCreateView wires five buttons,
 * each of which shows a toast naming its action.
 */
package com.beltevan.qingyu.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;

/**
 * item 长按时 进一步操作
 *
 */
@SuppressLint("ValidFragment")
public class MesDialogFragment extends DialogFragment implements View.OnClickListener {
	private TextView delectBtn, transBtn, retryBtn, copyBtn, recallBtn;
	private Activity activity;
	private String mesId;

	/**
	 * The id travels in the arguments Bundle, which onAttach reads, so the dialog is meant to be
	 * built through this method.
	 */
	public static MesDialogFragment newInstance(String index) {
		MesDialogFragment f = new MesDialogFragment();

		Bundle args = new Bundle(1);
		args.putString("mesId", index);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onStart() {
		super.onStart();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 设置对话框宽度
		getDialog().getWindow().setLayout((int) getResources().getDimension(R.dimen.dialogWith), getDialog().getWindow().getAttributes().height);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		mesId = getArguments().getString("mesId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before the content is inflated, since window features are requested before
		// content is set.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.fragment_mesdialog, container);
		delectBtn = (TextView) view.findViewById(R.id.delectBtn);
		transBtn = (TextView) view.findViewById(R.id.transBtn);
		retryBtn = (TextView) view.findViewById(R.id.retryBtn);
		copyBtn = (TextView) view.findViewById(R.id.copyBtn);
		recallBtn = (TextView) view.findViewById(R.id.recallBtn);

		delectBtn.setOnClickListener(this);
		transBtn.setOnClickListener(this);
		retryBtn.setOnClickListener(this);
		copyBtn.setOnClickListener(this);
		recallBtn.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Each button only shows a long toast with its action's name.
		switch (v.getId()) {
			case R.id.delectBtn:
				Toast.makeText(activity, "删除", Toast.LENGTH_LONG).show();
				break;
			case R.id.transBtn:
				Toast.makeText(activity, "转发", Toast.LENGTH_LONG).show();
				break;
			case R.id.retryBtn:
				Toast.makeText(activity, "重发", Toast.LENGTH_LONG).show();
				break;
			case R.id.copyBtn:
				Toast.makeText(activity, "复制", Toast.LENGTH_LONG).show();
				break;
			case R.id.recallBtn:
				Toast.makeText(activity, "撤回", Toast.LENGTH_LONG).show();
				break;
		}
	}
}
