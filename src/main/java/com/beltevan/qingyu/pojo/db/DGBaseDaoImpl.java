/*
 * Generic DAO that opens a new DBHelper from the given Context and passes the entity class
 * explicitly to the base implementation.
 */
package com.beltevan.qingyu.pojo.db;

import android.content.Context;

import com.beltevan.qingyu.tools.db.DBHelper;
import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

public class DGBaseDaoImpl<T> extends BaseDaoImpl<T> {

	public DGBaseDaoImpl(Context context,Class<T> clazz) {
		super(new DBHelper(context),clazz);
	}

}
