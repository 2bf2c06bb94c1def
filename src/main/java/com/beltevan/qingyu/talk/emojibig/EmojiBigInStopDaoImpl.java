/*
 * Data access for EmojiBigInstopBean rows through a DBHelper-backed BaseDaoImpl, where both insert
 * overloads act as an upsert keyed on id. Each first queries the id column for the bean's id. A
 * match triggers update and returns that id; otherwise the base insert runs and its result is
 * returned.
 */
package com.beltevan.qingyu.talk.emojibig;

import android.content.Context;

import com.beltevan.qingyu.tools.db.DBHelper;
import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

import java.util.List;

public class EmojiBigInStopDaoImpl extends BaseDaoImpl<EmojiBigInstopBean> {

    public EmojiBigInStopDaoImpl(Context context) {
        super(new DBHelper(context));
    }

    /**
     * 重写保存方法，如果ID存在直接更新
     */
    @Override
    public long insert(EmojiBigInstopBean emojiBigInstopBean) {
        long line = 0;
        // The id is passed as a string bind argument, and only the id column is read back.
        List<EmojiBigInstopBean> emojiBigInstopBeanList = find(new String[]{"id"}, " id= ? ", new String[]{"" + emojiBigInstopBean.getId()}, null, null, null, null);
        if (emojiBigInstopBeanList != null && emojiBigInstopBeanList.size() > 0) {
            emojiBigInstopBean.setId(emojiBigInstopBeanList.get(0).getId());
            update(emojiBigInstopBean);
            line = emojiBigInstopBean.getId();
        } else {
            line = super.insert(emojiBigInstopBean);
        }
        return line;
    }

    /**
     * 重写保存方法，如果ID存在直接更新
     */
    @Override
    public long insert(EmojiBigInstopBean emojiBigInstopBean, boolean flag) {
        long line = 0;
        List<EmojiBigInstopBean> emojiBigInstopBeanList = find(new String[]{"id"}, " id= ? ", new String[]{"" + emojiBigInstopBean.getId()}, null, null, null, null);
        if (emojiBigInstopBeanList != null && emojiBigInstopBeanList.size() > 0) {
            emojiBigInstopBean.setId(emojiBigInstopBeanList.get(0).getId());
            update(emojiBigInstopBean);
            line = emojiBigInstopBean.getId();
        } else {
            // The flag goes unchanged to the base insert; the update path does not use it.
            line = super.insert(emojiBigInstopBean, flag);
        }
        return line;
    }
}
