/*
 * DAO for SaveAdd whose insert reuses an existing row for the same current user and add type
 * instead of adding another one.
 */
package com.beltevan.qingyu.pojo.db;

import android.content.Context;

import com.beltevan.qingyu.tools.db.DBHelper;
import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

import java.util.List;

public class SaveAddDaoImpl extends BaseDaoImpl<SaveAdd> {

	public SaveAddDaoImpl(Context context) {

		super(new DBHelper(context));
	}

	/**
	 * Looks up rows that match both uid_current and add_type. If one exists, its id is copied into
	 * saveAdd and that row is updated; otherwise the base insert runs and its result is returned.
	 */
	@Override
	public long insert(SaveAdd saveAdd) {
		List<SaveAdd> existing = find(new String[] { "id" },
				" uid_current= ? and add_type = ? ", new String[] {
						"" + saveAdd.getUid_current(),
						"" + saveAdd.getAdd_type() }, null, null, null, null);
		long id = 0;
		if (existing != null && existing.size() > 0) {
			saveAdd.setId(existing.get(0).getId());
			update(saveAdd);
			id = saveAdd.getUid_current();
		} else {
			id = super.insert(saveAdd);
		}
		return id;
	}

}
