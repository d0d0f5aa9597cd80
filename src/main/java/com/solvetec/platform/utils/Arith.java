/*
 * Each operand goes through BigDecimal.valueOf, which uses the double's shortest decimal string,
 * so add(0.1, 0.2) gives 0.3 rather than 0.30000000000000004. Methods without a scale return the
 * exact result converted back to double.
 */
package com.solvetec.platform.utils;

import java.math.BigDecimal;

/**
 * 金额运算: 以BigDecimal计算, 避免浮点误差; scale为保留的小数位(四舍五入)。
 */
public class Arith {

	public static double add(double v1, double v2) {
		return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
	}

	public static double add(double v1, double v2, int scale) {
		return round(BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)), scale);
	}

	public static double sub(double v1, double v2) {
		return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
	}

	public static double mul(double v1, double v2, int scale) {
		return round(BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)), scale);
	}

	public static double div(double v1, double v2, int scale) {
		// Rounds half up to scale places, so div(1, 3, 2) gives 0.33. A zero divisor throws
		// ArithmeticException.
		return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	private static double round(BigDecimal v, int scale) {
		return v.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
