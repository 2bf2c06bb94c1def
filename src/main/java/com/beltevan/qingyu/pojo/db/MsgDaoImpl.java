/*
 * DAO for Msg over a new DBHelper. It adds no overrides, unlike GroupDaoImpl, so the base insert
 * behavior applies unchanged.
 */
package com.beltevan.qingyu.pojo.db;

import android.content.Context;

import com.beltevan.qingyu.tools.db.DBHelper;
import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

public class MsgDaoImpl extends BaseDaoImpl<Msg> {

	public MsgDaoImpl(Context context) {
		
		super(new DBHelper(context));
	}

}
