package com.ralberex.chuanglian.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

	/** v1 / v2 to scale decimal places, rounded half up. */
	public static double div(double v1, double v2, int scale) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.divide(b2, scale, RoundingMode.HALF_UP).doubleValue();
	}
}
