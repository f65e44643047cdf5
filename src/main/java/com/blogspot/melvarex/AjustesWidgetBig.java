package com.blogspot.melvarex;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Settings screen for one WidgetBig instance. It collects the city, transparent-theme, shortcuts
 * and geolocation choices, stores them per widget id and hands the id back to the widget host.
 */
public class AjustesWidgetBig extends AppCompatActivity {
	/**
	 * This file is separate from the small widget's, so both widget types can use the same keys
	 * and ids without overwriting each other.
	 */
	private static final String PREFS_NAME = "com.blogspot.melvarex.WidgetBig";
	/**
	 * Every key is a prefix plus the widget id, e.g. "ciudad_" + 42 gives "ciudad_42", so each
	 * placed widget keeps its own settings.
	 */
	private static final String PREF_CIUDAD_KEY = "ciudad_";
	private static final String PREF_DATOS_KEY = "data_";
	private static final String PREF_GEO_KEY = "geo_";
	private static final String PREF_THEME_KEY = "theme_";
	private static final String PREF_SHORTCUT_KEY = "shortcut_";
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	EditText mAppWidgetCiudad;
	CheckBox theme_transparente;
	CheckBox shortcuts_activos;
	CheckBox geolocalizacion;
	TextView texto_shortcuts;
	TextView texto_fondo;
	TextView texto_geo;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		// Set the view layout resource to use.
		setContentView(R.layout.ajusteswidget);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(getString(R.string.menu_ajustes));
		}

		// Find the EditText
		mAppWidgetCiudad = (EditText) findViewById(R.id.nombreCiudad);
		theme_transparente = (CheckBox) findViewById(R.id.themes);
		shortcuts_activos = (CheckBox) findViewById(R.id.shortcuts);
		geolocalizacion = (CheckBox) findViewById(R.id.geo);

		// Must run after the geo checkbox is looked up, because it disables that view. Without the
		// fine location permission, geolocation cannot be chosen on this screen.
		checkLocationPermissions();

		texto_shortcuts = (TextView) findViewById(R.id.texto_shortcuts);
		texto_fondo = (TextView) findViewById(R.id.texto_fondo);
		texto_geo = (TextView) findViewById(R.id.texto_geo);

		// Listeners are field initializers, created before onCreate, but they only read the views
		// when clicked, by which point these fields are assigned.
		geolocalizacion.setOnClickListener(geoOnClickListener);
		shortcuts_activos.setOnClickListener(shortcutsOnClickListener);
		theme_transparente.setOnClickListener(themeOnClickListener);

		// Bind the action for the save button.
		Button cmd_return = (Button) findViewById(R.id.botonConfirmarWidget);
		Button cancelar = (Button) findViewById(R.id.botonCancelarWidget);

		cmd_return.setOnClickListener(mOnClickListener);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		cancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
    private void checkLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            geolocalizacion.setEnabled(false);
        }
    }
	

	/**
	 * Save handler: validates the city, writes every setting for mAppWidgetId, pushes one widget
	 * update, then returns RESULT_OK.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Context context = AjustesWidgetBig.this;

			// When the button is clicked, save the settings in our prefs and return that they
			// clicked OK.
			String ciudad = mAppWidgetCiudad.getText().toString();
			// A city is required only while geolocation is unchecked. With geolocation on, an
			// empty field is accepted.
			if (ciudad.equals("") && !geolocalizacion.isChecked()) {
				Toast.makeText(context, context.getString(R.string.widget_introduce_ciudad),Toast.LENGTH_SHORT).show();
			} else {
				boolean theme_variable = false;
				boolean shortcuts_variable = false;
				boolean geo = false;

				if (theme_transparente.isChecked()) {
					theme_variable = true;
				}

				if (shortcuts_activos.isChecked()) {
					shortcuts_variable = true;
				}

				if (geolocalizacion.isChecked()) {
					geo = true;
				}

				saveTheme(context, mAppWidgetId, theme_variable);
				saveShortcut(context, mAppWidgetId, shortcuts_variable);
				saveGeo(context, mAppWidgetId, geo);

				if (!geolocalizacion.isChecked()) {
					saveCiudad(context, mAppWidgetId, ciudad);
				} else {
					// Si seleccionamos geolocalizacion automatica vamos a guardar en la ciudad el valor "null"
					ciudad = "null";
					// This is the four-letter string "null", not a null reference, so loadCiudad
					// will return "null" rather than "" for geolocated widgets.
					saveCiudad(context, mAppWidgetId, ciudad);
				}

				// Push widget update to surface with the new settings
				WidgetBig.updateAppWidgetBig(context, ciudad, mAppWidgetId);

				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				// RESULT_OK with this id keeps the widget. Any other exit leaves the
				// RESULT_CANCELED set in onCreate.
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		}
	};

	View.OnClickListener geoOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Si está marcado el checkbox de geolocalización desactivamos
			// la ciudad y mostramos el texto explicativo
			if (geolocalizacion.isChecked()) {
				mAppWidgetCiudad.setEnabled(false);
				texto_geo.setVisibility(View.VISIBLE);
			} else {
				mAppWidgetCiudad.setEnabled(true);
				texto_geo.setVisibility(View.GONE);
			}
		}
	};

	View.OnClickListener shortcutsOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Si el checkbox de shortcuts está marcado
			if (shortcuts_activos.isChecked()) {
				texto_shortcuts.setVisibility(View.VISIBLE);
			} else {
				texto_shortcuts.setVisibility(View.GONE);
			}
		}
	};

	View.OnClickListener themeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Si el checkbox está marcado
			if (theme_transparente.isChecked()) {
				texto_fondo.setVisibility(View.VISIBLE);
			} else {
				texto_fondo.setVisibility(View.GONE);
			}
		}
	};

	// Write the city to the SharedPreferences object for this widget
	static void saveCiudad(Context context, int appWidgetId, String text) {
		// commit() writes to disk synchronously on the calling thread.
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_CIUDAD_KEY + appWidgetId, text);
		prefs.commit();
	}

	// Read the city from the SharedPreferences object for this widget.
	// If there is no preference saved, return an empty string

	static String loadCiudad(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String ciudad = prefs.getString(PREF_CIUDAD_KEY + appWidgetId, null);
		if (ciudad != null) {
			return ciudad;
		} else {
			return "";
		}
	}

	static void saveDatos(Context context, int appWidgetId, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_DATOS_KEY + appWidgetId, text);
		prefs.commit();
	}

	/**
	 * Unlike loadCiudad, this returns null when nothing has been saved for the widget.
	 */
	static String loadDatos(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String datos = prefs.getString(PREF_DATOS_KEY + appWidgetId, null);
		if (datos != null) {
			return datos;
		} else {
			return null;
		}
	}
	
	/**
	 * Flags are stored as the strings "true" or "false", not as booleans. The argument must be
	 * non-null because toString() is called on it.
	 */
	static void saveTheme(Context context, int appWidgetId, Boolean theme) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_THEME_KEY + appWidgetId, theme.toString());
		prefs.commit();
	}
	
	/**
	 * Only the exact string "true" gives true. A missing key or any other text gives false.
	 */
	static Boolean loadTheme(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String theme = prefs.getString(PREF_THEME_KEY + appWidgetId, null);
		if (theme != null && theme.equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	static void saveShortcut(Context context, int appWidgetId, Boolean shortcut) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_SHORTCUT_KEY + appWidgetId, shortcut.toString());
		prefs.commit();
	}

	/**
	 * Same rule as loadTheme: a missing key reads as false.
	 */
	static Boolean loadShortcut(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String shortcut = prefs.getString(PREF_SHORTCUT_KEY + appWidgetId, null);
		if (shortcut != null && shortcut.equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	static void saveGeo(Context context, int appWidgetId, Boolean geo) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_GEO_KEY + appWidgetId, geo.toString());
		prefs.commit();
	}

	/**
	 * Same rule as loadTheme: a missing key reads as false.
	 */
	static Boolean loadGeo(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String geo = prefs.getString(PREF_GEO_KEY + appWidgetId, null);
		if (geo != null && geo.equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	// Borra todos los ajustes guardados del widget eliminado
	static void deleteTitlePref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.remove(PREF_CIUDAD_KEY + appWidgetId);
		prefs.remove(PREF_DATOS_KEY + appWidgetId);
		prefs.remove(PREF_GEO_KEY + appWidgetId);
		prefs.remove(PREF_THEME_KEY + appWidgetId);
		prefs.remove(PREF_SHORTCUT_KEY + appWidgetId);
		prefs.commit();
	}

	static void loadAllTitlePrefs(Context context, ArrayList<Integer> appWidgetIds,ArrayList<String> texts) {
	}
	
}
