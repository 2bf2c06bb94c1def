/*
 * Lets the user pick phone numbers from the device contacts and send them an invitation SMS.
 * onCreate sets up the list and starts a GetContacts thread. That thread reads the visible
 * contacts and their phone rows, adds one "name\nnumber" string per number to contactsList, and
 * then posts UPDATE_LIST to updateListHandler. On the main thread, updateListHandler closes the
 * loading dialog and shows contactsList in an adapter. Row clicks and the select-all box keep
 * getcontactsList, which holds the bare numbers, in step with the checked rows, and the count
 * label is refreshed after each change.
 */
package com.beltevan.qingyu.friendadd;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.SystemUtil;

import java.util.ArrayList;

public class PhoneContactsActivity extends ListActivity implements View.OnClickListener {
	private static final String TAG = PhoneContactsActivity.class.getSimpleName();
	public MainApplication mainApplication;
	public ProgressDialogFragment progressDialogFragment;
	
	private int type = 0;
	private TextView text_selectNum;
	private CheckedTextView checkBox_all;
	private ListView listView;
	private ArrayList<String> contactsList;
	private ArrayList<String> getcontactsList;
	
	private Thread getcontacts;
	private boolean destroyed;
	private Dialog proDialog;
	/**
	 * Message code that GetContacts posts once the contact query has finished.
	 */
	private final int UPDATE_LIST = 1;
	private int selectnum = 0;
	Handler updateListHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// destroyed is set in onDestroy, so a message that arrives after the screen is gone
			// does not touch the dialog or set an adapter.
			if (destroyed) return;
			switch (msg.what)
			{
			case UPDATE_LIST:
				if (proDialog != null)
					proDialog.dismiss();
				updateList();
				break;
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_phonecontacts);
		ExitApp.getInstance().addActivity(this);
		
		mainApplication = MainApplication.getInstance();
		if(progressDialogFragment == null){
			progressDialogFragment = new ProgressDialogFragment(this);
		}
		
		type = getIntent().getIntExtra("type", 0);
		initTitelCustom();
		initWidget();
	}

	/**
	 * 标题栏
	 */
	private void initTitelCustom() {
		TitelCustom titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.tv_title_left.setOnClickListener(this);
		titelCustom.tv_title_right.setOnClickListener(this);
	}

	/**
	 * 组件
	 */
	private void initWidget() {
		listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		contactsList = new ArrayList<String>();
		getcontactsList = new ArrayList<String>();
		
		text_selectNum = (TextView) findViewById(R.id.text_select_num);
		updateTotalSelectNum();
		checkBox_all  = (CheckedTextView) findViewById(R.id.check_text_checkal);
		checkBox_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works on adapter rows by index; the adapter is built directly on contactsList,
				// so row i and contactsList.get(i) are the same entry.
				int total = listView.getAdapter().getCount();
				// The box is toggled by hand below, so isChecked here is the state before this
				// click; unchecked means "select everything".
				if(!((CheckedTextView)v).isChecked()){
					// Clearing first stops a repeated select-all from adding each number twice.
					getcontactsList.clear();
					for (int i = 0; i < total; i++) {
						listView.setItemChecked(i, true);
						String num = contactsList.get(i);
						// Keeps only the text after the first newline, e.g. "Ann\n13800001111" has
						// the newline at 3, so substring(4) gives "13800001111".
						num = num.substring(num.indexOf("\n")+1,num.length());
						getcontactsList.add(num);
					}
					updateTotalSelectNum();
					((CheckedTextView)v).setChecked(true);
				} else{
					((CheckedTextView)v).setChecked(false);
					for (int i = 0; i < total; i++) {
						listView.setItemChecked(i, false);
					}
					getcontactsList.clear();
					updateTotalSelectNum();
				}
			}
		});
		
		getcontacts = new Thread(new GetContacts());
		getcontacts.start();
		// The handler runs its message on the main thread only after initWidget returns, so
		// proDialog is already set when UPDATE_LIST is handled.
		proDialog = DialogUtil.loadingDialog(this, null, false);
	}

	class GetContacts implements Runnable {

		@Override
		public void run() {
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			String[] projection = new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.PHOTO_ID };
			// Only contacts in groups the user can see are read, sorted by display name with
			// localized collation.
			String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '"	+ ("1") + "'";// 显示用户可见的群组
			String[] selectionArgs = null;
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(uri, projection, selection, selectionArgs,sortOrder);
			Cursor phonecur = null;
			if (cursor != null) {

				while (cursor.moveToNext()) {
					int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
					String name = cursor.getString(nameFieldColumnIndex);
					String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					// One extra query per contact fetches all its phone rows, and each number
					// becomes its own list entry.
					phonecur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
					while (phonecur.moveToNext()) {
						String strPhoneNumber = phonecur.getString(phonecur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						// Numbers of four characters or fewer, such as "1234", are left out of the
						// list.
						if(strPhoneNumber.length() > 4){
							contactsList.add(name + "\n" + strPhoneNumber);
						}
					}
					phonecur.close();
				}

				cursor.close();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && phonecur != null)
				{
					phonecur.close();
				}

			}
			// Posted even when the contacts cursor is null, so the loading dialog is still
			// dismissed and an empty list is shown.
			Message msg1 = new Message();
			msg1.what = UPDATE_LIST;
			updateListHandler.sendMessage(msg1);

		}
	}
	
	private void updateList()
	{
		// Row text is the full "name\nnumber" string built by GetContacts.
		if (contactsList != null)
			setListAdapter(new ArrayAdapter<String>(PhoneContactsActivity.this,R.layout.activity_msg_phonecontacts_item,contactsList));
		
	}

	private void updateTotalSelectNum(){
		if(getcontactsList != null){
			// If getcontactsList is null, selectnum keeps its last value.
			selectnum = getcontactsList.size();
		}
		String nums = String.format(getString(R.string.selectPhoneContactsNum)	,selectnum+"");
		text_selectNum.setText(nums);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The view's checked state is read here as the state after this click.
		String num = ((CheckedTextView) v).getText().toString();
		String phonenum = num.substring(num.indexOf("\n")+1,num.length());
		if(((CheckedTextView) v).isChecked()){
			getcontactsList.add(phonenum);
		}else{
			// remove(Object) drops only the first matching number.
			if(getcontactsList.contains(phonenum)){
				getcontactsList.remove(phonenum);
			}
		}
		updateTotalSelectNum();
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	protected void onDestroy() {
		ExitApp.getInstance().removeActivity(this);
		destroyed = true;
		// Drops any UPDATE_LIST still queued.
		updateListHandler.removeCallbacksAndMessages(null);
		// contactsList is cleared only when the loader thread is not running, since GetContacts
		// may still be adding to it.
		if (getcontacts == null || !getcontacts.isAlive())
			contactsList.clear();
		getcontactsList.clear();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * 监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left://返回
			finish();
			break;
		case R.id.tv_title_right://发送
			String content = String.format(getString(R.string.whetherSureInvitetheseContacts),""+getcontactsList.size());
    		new DialogUtil(PhoneContactsActivity.this).commonDialog2(2, getString(R.string.prompt), getString(R.string.cancel), getString(R.string.sure), null, content, new DialogUtil.DialogCallBack() {
    			@Override
    			public void resulthandlerI(int button) {
    				// Only button 2 triggers the invitation SMS to every number in
    				// getcontactsList.
    				if(button == 2){
    					//发送邀请
    					SystemUtil.sendSMSTOMorePerson(PhoneContactsActivity.this,getcontactsList,getString(R.string.invite_friends_content));
    				}
    			}
    		});
			mainApplication.logUtil.d(getcontactsList.toString());
			break;
		} 
	}

}
