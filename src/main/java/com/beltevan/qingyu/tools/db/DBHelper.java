package com.beltevan.qingyu.tools.db;

import android.content.Context;

import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.pojo.db.Msg;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.pojo.db.SaveAdd;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.talk.emojibig.EmojiBigInstopBean;
import com.tgb.lk.ahibernate.util.MyDBHelper;

public class DBHelper extends MyDBHelper {

    private static final String DBNAME = "qingyu.db"; // 数据库的名字
    /**
     * Passed to the helper together with the entity list in clazz, so the version and that list
     * describe one schema.
     */
    private static final int DBVERSION = 5; // 数据库的版本

    // 配置数据库的类
    private static final Class<?>[] clazz = {UserInfo.class, Msg.class, Msg_session.class,Group.class,
            EmojiBigInstopBean.class, Msg.Msg_Voice.class, SaveAdd.class};

    public DBHelper(Context context) {
        super(context, DBNAME, null, DBVERSION, clazz);
    }
}
