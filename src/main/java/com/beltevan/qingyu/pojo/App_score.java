package com.beltevan.qingyu.pojo;

/**
 * The app's rating: the sum of all scores (each 0-100) and how many users gave one.
 */
public class App_score {

	/** 评分总和 */
	private float score;

	/** 评分人数 */
	private int number;

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

}
