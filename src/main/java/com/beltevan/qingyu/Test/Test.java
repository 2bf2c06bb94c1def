/*
 * Android test cases that trace nested loop control flow with printed output and log a fixed
 * string together with its HelperUtil.md5_B result.
 */
package com.beltevan.qingyu.Test;

import android.test.AndroidTestCase;
import android.util.Log;

import com.beltevan.qingyu.tools.HelperUtil;
import com.beltevan.qingyu.tools.Logger;

public class Test extends AndroidTestCase {
	private static final String TAG = "Test";

	/**
	 * Nothing is asserted; the printed trace shows that the outer loop stops at i == 8 and that
	 * the inner loop is skipped for i equal to 2, 3 and 7.
	 */
	public void testNull() {
		Logger.d(TAG, "testNull-------------------");
		int i;
		for (i = 0; i < 10; i++) {
			System.out.println("i = " + i);
			if (i == 2) {
				System.out.println("continue");
				continue;
			}
			if (i == 3) {
				System.out.println("break");
				continue;
			}
			if (i == 7) {
				System.out.println("continue outer");
				continue;
			}
			if (i == 8) {
				System.out.println("break outer");
				break;
			}
			for (int k = 0; k < 5; k++) {
				if (k == 3) {
					System.out.println("continue inner");
					break;
				}
			}
		}
	}

	public void testmd5() {
		String S = "AAff123456";
		Log.i(TAG, "S:" + S);
		Logger.i(TAG, "S:" + S);
		String S2 = HelperUtil.md5_B(S);
		Logger.i(TAG, "S2:" + S2);
	}

	public void testContinue() {
		for (int i = 0; i < 5; ++i) {
			for (int j = 0; j < 5; ++j) {
				// Holds because the inner loop breaks as soon as j reaches i, so j never exceeds
				// i.
				assertTrue(j <= i);
				if (i == j) {
					break;
				}
			}
		}
	}
}
