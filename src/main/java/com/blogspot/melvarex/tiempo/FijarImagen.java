/*
 * Chooses a weather icon resource for a numeric sky code and decides whether the current hour
 * counts as daytime. Both methods are static and keep no state, so callers can combine them in any
 * order.
 */
package com.blogspot.melvarex.tiempo;

import com.blogspot.melvarex.R;

import java.util.Calendar;

public class FijarImagen {
	/**
	 * These are inclusive bounds on a 24-hour clock: hours 7 through 19 are day, so 19:45 is still
	 * day and 20:00 is night.
	 */
	private static final int HORA_COMIENZO_DIA = 7, HORA_FINAL_DIA = 19;


	/* FUNCIÓN PARA AJUSTAR LA IMAGEN (ICONO) DEL TIEMPO */
	// remoteImgName es el código numérico del estado del cielo (skycode)
    public static int setRemoteImage ( int remoteImgName ) {
        // The chain tests equality in order, and each code appears in one branch only, so
        // reordering branches does not change the result. For example, 32 picks weather_clear and
        // 27 picks weather_clouds_night.
        int imagen;

        if (remoteImgName == 32 || remoteImgName == 36 || remoteImgName == 34) {
            imagen = R.drawable.weather_clear;
        } else if (remoteImgName == 31 || remoteImgName == 33) {
            imagen = R.drawable.weather_clear_night;
        } else if (remoteImgName == 28) {
            imagen = R.drawable.weather_clouds;
        } else if (remoteImgName == 27) {
            imagen = R.drawable.weather_clouds_night;
        } else if (remoteImgName == 30) {
            imagen = R.drawable.weather_few_clouds;
        } else if (remoteImgName == 29) {
            imagen = R.drawable.weather_few_clouds_night;
        } else if (remoteImgName == 26) {
            imagen = R.drawable.weather_mostly_cloudy;
        } else if (remoteImgName == 39) {
            imagen = R.drawable.weather_chance_of_rain;
        } else if (remoteImgName == 45) {
            imagen = R.drawable.weather_chance_of_rain_night;
        } else if (remoteImgName == 11) {
            imagen = R.drawable.weather_showers_scattered;
        } else if (remoteImgName == 18 || remoteImgName == 40 || remoteImgName == 12) {
            imagen = R.drawable.weather_showers;
        } else if (remoteImgName == 0 || remoteImgName == 1 || remoteImgName == 2 || remoteImgName == 3 ||
                remoteImgName == 4 || remoteImgName == 17 || remoteImgName == 35) {
            imagen = R.drawable.weather_storm;
        } else if (remoteImgName == 41) {
            imagen = R.drawable.weather_chance_of_snow;
        } else if (remoteImgName == 46) {
            imagen = R.drawable.weather_chance_of_snow_night;
        } else if (remoteImgName == 13 || remoteImgName == 14 || remoteImgName == 16 ||
                remoteImgName == 42 || remoteImgName == 43) {
            imagen = R.drawable.weather_snow;
        } else if (remoteImgName == 5 || remoteImgName == 6 || remoteImgName == 7 || remoteImgName == 10) {
            imagen = R.drawable.weather_sleet;
        } else if (remoteImgName == 37 || remoteImgName == 38) {
            imagen = R.drawable.weather_chance_of_tstorm;
        } else if (remoteImgName == 47) {
            imagen = R.drawable.weather_chance_of_tstorm_night;
        } else if (remoteImgName == 20) {
            imagen = R.drawable.weather_fog;
        } else if (remoteImgName == 9) {
            imagen = R.drawable.weather_drizzle;
        } else if (remoteImgName == 44) {
            imagen = R.drawable.weather_none;
        } else {
            //si no se reconoce entonces el icono de alerta
            imagen = R.drawable.weather_severe_alert;
        }

        // Any code that no branch matches ends up as the severe-alert icon, for example 8, 19, 21
        // to 25, a negative value or anything above 47.
        return imagen;

    }

    /**
     * Returns true whenever ahoramismo is false, so callers can force the day variant; only when
     * it is true is the current hour checked.
     */
    public static boolean esDeDia (boolean ahoramismo){
        if ( ahoramismo ) {
            // Calendar.getInstance uses the default time zone and locale, so the answer follows
            // the device clock.
            int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            if (hora < HORA_COMIENZO_DIA || hora > HORA_FINAL_DIA) {
                return false;
            }
        }

        return true;
	}
}
