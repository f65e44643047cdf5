/*
 * Holds the current conditions for one place as plain mutable fields, each written by its own
 * setter; nothing is derived here. The Celsius and Fahrenheit temperatures are independent fields,
 * so whoever fills the object has to set both. String fields stay null and int fields stay 0 until
 * their setter is called.
 */
package com.blogspot.melvarex.tiempo;

/**
 * Condiciones actuales: los atributos del elemento current que GoogleWeatherHandler lee.
 */
public class InfoActual {
	private String dayofWeek = null;
	private String iconURL = null;
	private String condition = null;
	/**
	 * Numeric condition code kept beside the text in condition; 0 until setCode is called.
	 */
	private int code;
	/**
	 * Setting either temperature never changes the other; there is no conversion in this class.
	 */
	private int tempCelcius;
	private int tempFahrenheit;
	private String humidity = null;
	private String windCondition = null;
	/**
	 * Sensacion termica tal como llega del servicio (feelslike).
	 */
	private String sensacion = null;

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

	public int getTempCelcius() {
		return tempCelcius;
	}

	public void setTempCelcius(int tempCelcius) {
		this.tempCelcius = tempCelcius;
	}

	public int getTempFahrenheit() {
		return tempFahrenheit;
	}

	/**
	 * In the handler test a current temperature of 20 is read back here as 68, that is 20 × 9 / 5
	 * + 32.
	 */
	public void setTempFahrenheit(int tempFahrenheit) {
		this.tempFahrenheit = tempFahrenheit;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getWindCondition() {
		return windCondition;
	}

	public void setWindCondition(String windCondition) {
		this.windCondition = windCondition;
	}

	/**
	 * Returns exactly the string stored by setSensacion, or null if it was never set.
	 */
	public String getSensacionTermica() {
		return sensacion;
	}

	public void setSensacion(String sensacion) {
		this.sensacion = sensacion;
	}
}
