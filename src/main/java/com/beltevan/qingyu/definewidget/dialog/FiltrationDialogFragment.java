/*
 * Shows a caller-supplied BaseAdapter as a list inside a dialog, with an optional title and a
 * bottom button that only closes it. Every constructor chains to the three-argument one, which
 * wraps the adapter in an AdapterInfo; onCreateView later attaches that adapter to the ListView.
 * An item click is forwarded to the callback, and the dialog dismisses unless the callback returns
 * true. The public gravity, x and y fields are read in onCreateDialog, so set them before showing.
 */
package com.beltevan.qingyu.definewidget.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.tools.AdapterInfo;

@SuppressLint("ValidFragment")
public class FiltrationDialogFragment extends DialogFragment {

	/**
	 * When both x and y differ from -1, the window is placed at that offset from the top-right
	 * corner instead of using gravity.
	 */
	public int x = -1, y = -1;
	public int gravity = Gravity.BOTTOM;

	public String strTitle;
	public View view_title;
	public TextView title;
	public TextView bottom;

	public ListView listView;
	/**
	 * Every constructor creates this holder, so it starts non-null. The no-argument constructor
	 * stores a null adapter in it.
	 */
	public AdapterInfo adapterInfo;

	/**
	 * Public, so it can be set after construction. Clicks read it when they happen, and a null
	 * value makes every item click dismiss.
	 */
	public OnItemClick_Callback onItemClick_callback;

	public interface OnItemClick_Callback {

		boolean onItemClick(AdapterView<?> parent, View view, int position,
				long id);
	}

	public FiltrationDialogFragment(BaseAdapter adapter,
			OnItemClick_Callback onItemClick_callback, String strTitle) {
		adapterInfo = new AdapterInfo();
		adapterInfo.setAdapter(adapter);
		this.onItemClick_callback = onItemClick_callback;
		this.strTitle = strTitle;
	}

	public FiltrationDialogFragment(BaseAdapter adapter,
			OnItemClick_Callback onItemClick_callback) {
		this(adapter, onItemClick_callback, null);
	}

	public FiltrationDialogFragment(BaseAdapter adapter, String strTitle) {
		this(adapter, null, strTitle);
	}

	public FiltrationDialogFragment(BaseAdapter adapter) {
		this(adapter, null, null);
	}

	public FiltrationDialogFragment() {
		this(null, null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_get_img_StyleBottom);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialogfragment_filtertion,
				container, false);

		listView = (ListView) view.findViewById(R.id.listView);

		title = (TextView) view.findViewById(R.id.title);
		view_title = view.findViewById(R.id.view_title);
		bottom = (TextView) view.findViewById(R.id.bottom);

		// Each constructor sets adapterInfo, so this check only matters if a caller has set the
		// public field to null before the view is built.
		if (adapterInfo != null) {
			listView.setAdapter(adapterInfo.getAdapter());
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The condition means "no callback, or the callback returned false". A true return
				// keeps the list open after a choice.
				if ((onItemClick_callback != null && !onItemClick_callback
						.onItemClick(parent, view, position, id))
						|| onItemClick_callback == null) {
					dismiss();
				}
			}
		});

		// The bottom button closes the dialog without consulting the item callback.
		bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// A null title hides both the title text and view_title.
		if (strTitle != null) {
			title.setText(strTitle);
		} else {
			title.setVisibility(View.GONE);
			view_title.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window win = dialog.getWindow();
		win.setBackgroundDrawable((new ColorDrawable(0x00000000)));
		win.setGravity(gravity);
		if (x != -1 && y != -1) {
			WindowManager.LayoutParams params = win.getAttributes();
			params.x = x;
			params.y = y;
			// Switching to TOP|RIGHT makes params.x and params.y offsets from the right and top
			// edges. For example, x=0 and y=80 place the window flush right, 80 px below the top.
			win.setGravity(Gravity.TOP | Gravity.RIGHT);
			win.setAttributes(params);
		}

		return dialog;
	}

}
