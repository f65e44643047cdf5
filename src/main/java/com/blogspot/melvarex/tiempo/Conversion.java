/*
 * Converts whole-degree temperatures between scales; the casts truncate toward zero, so 21 °C
 * gives 69 °F and 0 °F gives -17 °C.
 */
package com.blogspot.melvarex.tiempo;

public class Conversion {
    public static int fahrenheitACelsius(int tFahrenheit){
        return (int) (0.55555556f * (tFahrenheit - 32));
    }

    public static int celsiusAFahrenheit(int tCelsius){
        return (int) ((1.8f * tCelsius) + 32);
    }
}
