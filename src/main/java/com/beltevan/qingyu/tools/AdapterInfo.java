/*
 * Generic holder that keeps one BaseAdapter instance so it can be read back later through the
 * getter and setter.
 */
package com.beltevan.qingyu.tools;

import android.widget.BaseAdapter;

/**
 * 缓存 Adapter信息
 */
public class AdapterInfo<T extends BaseAdapter> {

    private T adapter;

    /**
     * 获取 adapter
     */
    public T getAdapter() {
        return adapter;
    }

    /**
     * 设置 adapter
     */
    public void setAdapter(T adapter) {
        this.adapter = adapter;
    }
    
    
}
