/*
 * Clamps int or float values into the range low to high, so constrain(15, 0, 10) gives 10; a float
 * NaN passes through unchanged.
 */
package com.blogspot.melvarex.tiempo;

public final class MathUtils {
	private MathUtils() {}

    public static int constrain(int amount, int low, int high) {
        return amount < low ? low : (amount > high ? high : amount);
    }

    public static float constrain(float amount, float low, float high) {
        return amount < low ? low : (amount > high ? high : amount);
    }
}
