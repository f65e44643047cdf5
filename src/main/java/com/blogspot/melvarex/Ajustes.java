package com.blogspot.melvarex;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Ajustes de la aplicacion y de los widgets. Se guardan en las preferencias por defecto, las
 * mismas en las que EditarCiudad escribe "unidades" la primera vez.
 */
public class Ajustes extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ajustes);
	}

	// true: grados Fahrenheit
	public static boolean getUnidades(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unidades", false);
	}

	// Pestaña favorita, de "0" a "3" (la 3 es la de localizacion)
	public static String getPestanaFav(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("pestanafav", "0");
	}

	// Refresco de los widgets en milisegundos (ver Widgets.getRefresco); por defecto una hora
	public static String getRefresco(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("refresco", "3600000");
	}

	// Color del texto de los widgets transparentes, de "1" a "8" (ver Widgets.getColor); por defecto blanco
	public static String getColores(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("colores", "1");
	}
}
