/*
 * Plain holder for one large emoji: a name, a drawable resource id that EmojiBigAdapter decodes
 * into a bitmap, and a numeric field kept as a nullable Integer.
 */
package com.beltevan.qingyu.talk.emojibig;

public class EmojiBigBean {
    private String drawableName;  //名称
    private int drawableID; //图片id

    private Integer nameLastNum;  //编号

    public String getDrawableName() {
        return drawableName;
    }

    public void setDrawableName(String drawableName) {
        this.drawableName = drawableName;
    }

    public int getDrawableID() {
        return drawableID;
    }

    public void setDrawableID(int drawableID) {
        this.drawableID = drawableID;
    }

    public Integer getNameLastNum() {
        return nameLastNum;
    }

    public void setNameLastNum(Integer nameLastNum) {
        this.nameLastNum = nameLastNum;
    }
}
