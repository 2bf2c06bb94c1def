package com.beltevan.qingyu;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.alipay.android.app.sdk.AliPay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * For the tests alone: the payment stand-in answers as it does (unpaid), unless a test has set
 * paid, when it answers that the order was paid. It keeps the order that the app handed it.
 */
@Implements(AliPay.class)
public class ShadowAliPay {
	static boolean paid;
	static String order;

	@RealObject
	private AliPay realAliPay;

	@Implementation
	protected String pay(String orderInfo) {
		order = orderInfo;
		if (!paid) {
			return reflector(AliPayReflector.class, realAliPay).pay(orderInfo);
		}
		return "resultStatus={9000};memo={};result={" + orderInfo + "}";
	}

	@ForType(AliPay.class)
	interface AliPayReflector {
		@Direct
		String pay(String orderInfo);
	}
}
