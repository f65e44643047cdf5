/*
 * Holds the forecast for one day as plain mutable fields with a setter each and no derived values.
 * Temperatures are kept only in Celsius, as a minimum and a maximum, so any Fahrenheit figure for
 * a forecast day has to be computed by the caller. String fields stay null until set.
 */
package com.blogspot.melvarex.tiempo;

/**
 * Prevision de un dia: los atributos de un elemento forecast que GoogleWeatherHandler lee.
 */
public class Prevision {
	private String dayofWeek = null;
	private String iconURL = null;
	private String condition = null;
	/**
	 * Numeric condition code for the day; 0 until setCode is called.
	 */
	private int code;
	/**
	 * Minimum and maximum are set independently; nothing checks that the minimum is not above the
	 * maximum.
	 */
	private int tempMinCelsius;
	private int tempMaxCelsius;
	/**
	 * Probabilidad de precipitacion con el signo %, p. ej. "40%".
	 */
	private String probabilidad = null;

	public String getDayofWeek() {
		return dayofWeek;
	}

	public void setDayofWeek(String dayofWeek) {
		this.dayofWeek = dayofWeek;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getTempMinCelsius() {
		return tempMinCelsius;
	}

	public void setTempMinCelsius(int tempMinCelsius) {
		this.tempMinCelsius = tempMinCelsius;
	}

	public int getTempMaxCelsius() {
		return tempMaxCelsius;
	}

	public void setTempMaxCelsius(int tempMaxCelsius) {
		this.tempMaxCelsius = tempMaxCelsius;
	}

	public String getProbabilidad() {
		return probabilidad;
	}

	public void setProbabilidad(String probabilidad) {
		this.probabilidad = probabilidad;
	}
}
