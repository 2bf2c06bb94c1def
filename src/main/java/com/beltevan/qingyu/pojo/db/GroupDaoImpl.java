/*
 * DAO for Group that turns insert into an upsert keyed on cg_id.
 */
package com.beltevan.qingyu.pojo.db;

import android.content.Context;

import com.beltevan.qingyu.tools.db.DBHelper;
import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

import java.util.List;

public class GroupDaoImpl extends BaseDaoImpl<Group> {

	public GroupDaoImpl(Context context) {
		super(new DBHelper(context));
	}

	/**
	 * If a row with this cg_id exists, its id is copied into the group, the row is updated and
	 * that id is returned; otherwise the base insert runs. For example, a group with cg_id 42
	 * already stored at id 7 returns 7 and adds no new row.
	 */
	@Override
	public long insert(Group group) {
		List<Group> existing = find(new String[] { "id" }, " cg_id= ? ",
				new String[] { "" + group.getCg_id() }, null, null, null, null);
		long id = 0;
		if (existing != null && existing.size() > 0) {
			group.setId(existing.get(0).getId());
			update(group);
			id = group.getId();
		} else {
			id = super.insert(group);
		}
		return id;
	}

}
