/*
 * Stores user records through the base DAO, turning insert into an upsert keyed on uid: a stored
 * row with the same uid takes the new data under its existing id, otherwise a new row is inserted.
 */
package com.beltevan.qingyu.pojo.db;

import android.content.Context;

import com.beltevan.qingyu.tools.db.DBHelper;
import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

import java.util.List;

public class UserInfoDaoImpl extends BaseDaoImpl<UserInfo> {
    public UserInfoDaoImpl(Context context) {
        super(new DBHelper(context));

    }

    @Override
    public long insert(UserInfo entity) {
        long numb=0;
        List<UserInfo> userInfos = find(null,
                " uid= ? ",
                new String[]{entity.getUid() + ""},
                null, null, null,null);

        if(userInfos!=null && userInfos.size()>0) {
            entity.setId(userInfos.get(0).getId());
            update(entity);
            // On the update path the uid is returned, while a fresh insert returns whatever
            // super.insert gives.
            numb = entity.getUid();
        }else{
            numb = super.insert(entity);
        }
        return numb;
    }
}
