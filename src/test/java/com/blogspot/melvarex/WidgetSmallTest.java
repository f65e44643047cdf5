/*
 * Exercises WidgetSmall the same way WidgetBigTest exercises WidgetBig. Each test places and
 * configures widgets through Pruebas, lets the local server answer, runs the queued services, and
 * reads the view from Robolectric's AppWidgetManager. The small widget has no shortcuts, shows
 * condition, humidity and wind, and keeps its per-widget settings through AjustesWidgetSmall.
 */
package com.blogspot.melvarex;

import static com.blogspot.melvarex.Pruebas.texto;
import static com.blogspot.melvarex.Pruebas.vistaWidget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * El widget pequeño (trabajos 20 a 22), con el AppWidgetManager de Robolectric como escritorio.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetSmallTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Used to read the alarm the widget schedules.
	 */
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@BeforeClass
	public static void servicio() throws Exception {
		// Starts the local server once per JVM; repeated calls from other test classes do nothing.
		Pruebas.iniciarServicio();
	}

	private int colocar() {
		return Pruebas.colocarWidget(WidgetSmall.class, R.layout.widgetsmall);
	}

	private AjustesWidgetSmall ajustes(int id) {
		return Pruebas.ajustesWidget(AjustesWidgetSmall.class, id);
	}

	private int configurar(String ciudad, boolean transparente) {
		// Shortcuts are always off here, since this widget's settings screen hides that option.
		return Pruebas.configurarWidget(WidgetSmall.class, R.layout.widgetsmall, AjustesWidgetSmall.class, ciudad, transparente, false);
	}

	@Test
	public void configurarGuardaYDibuja() {
		// colores "4" is set before placing, so the first drawing already uses it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("colores", "4").commit();
		int id = colocar();
		AjustesWidgetSmall a = ajustes(id);
		// The shortcuts option is hidden from the small widget's settings.
		assertEquals(View.GONE, a.findViewById(R.id.shortcuts).getVisibility());
		// With the city empty, confirming only shows a toast and the screen stays open.
		a.findViewById(R.id.botonConfirmarWidget).performClick();
		assertEquals("Type a city", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		((EditText) a.findViewById(R.id.nombreCiudad)).setText("Madrid");
		a.findViewById(R.id.themes).performClick();
		a.findViewById(R.id.botonConfirmarWidget).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("Madrid", AjustesWidgetSmall.loadCiudad(app, id));
		assertTrue(AjustesWidgetSmall.loadTheme(app, id));
		assertFalse(AjustesWidgetSmall.loadGeo(app, id));

		Pruebas.servicios();
		View v = vistaWidget(id);
		assertEquals("Madrid", texto(v, R.id.widgetsmall_ciudad));
		assertEquals("21°", texto(v, R.id.widgetsmall_temperatura_actual));
		// Condition, humidity and wind come from the same download as the temperature.
		assertEquals("Sunny", texto(v, R.id.widgetsmall_condicion));
		assertEquals("Humidity: 40%", texto(v, R.id.widgetsmall_humedad));
		assertEquals("Wind: 10 km/h", texto(v, R.id.widgetsmall_viento));
		assertEquals("", texto(v, R.id.widgetsmall_error));
		assertEquals(R.drawable.weather_clear, shadowOf(((ImageView) v.findViewById(R.id.widgetsmall_imagen)).getDrawable()).getCreatedFromResId());
		// The transparent theme with colores "4" draws the city in 0xFF34BCED.
		assertEquals(0xFF34BCED, ((TextView) v.findViewById(R.id.widgetsmall_ciudad)).getCurrentTextColor());
	}

	@Test
	public void cancelarNoGuardaYSinPermisoNoHayGeolocalizacion() {
		int id = colocar();
		AjustesWidgetSmall a = ajustes(id);
		// No location permission, so geolocation is disabled.
		assertFalse(a.findViewById(R.id.geo).isEnabled());
		((EditText) a.findViewById(R.id.nombreCiudad)).setText("Madrid");
		a.findViewById(R.id.botonCancelarWidget).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// Cancelling stores nothing: the id reads back as an empty city and null data.
		assertEquals("", AjustesWidgetSmall.loadCiudad(app, id));
		assertNull(AjustesWidgetSmall.loadDatos(app, id));
	}

	@Test
	public void fahrenheitYFondoOpaco() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("unidades", true).putString("colores", "4").commit();
		View v = vistaWidget(configurar("Madrid", false));
		// 21 °C is 69.8 °F, truncated to 69°.
		assertEquals("69°", texto(v, R.id.widgetsmall_temperatura_actual));
		// With the opaque theme the city stays 0xFFFFFFFF even with colores "4", the other half of
		// the check in configurarGuardaYDibuja.
		assertEquals(0xFFFFFFFF, ((TextView) v.findViewById(R.id.widgetsmall_ciudad)).getCurrentTextColor());
	}

	@Test
	public void erroresDeBusquedaYUltimoDatoBueno() {
		// An unknown name gets the server's error, which the widget shows as "City not found".
		assertEquals("City not found", texto(vistaWidget(configurar("Atlantis", false)), R.id.widgetsmall_error));

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		int id = colocar();
		AjustesWidgetSmall a = ajustes(id);
		// The permission granted above enables geolocation; no city is typed.
		a.findViewById(R.id.geo).performClick();
		a.findViewById(R.id.botonConfirmarWidget).performClick();
		Pruebas.servicios();
		// With no known position, the widget shows this error.
		assertEquals("Your location could not be found", texto(vistaWidget(id), R.id.widgetsmall_error));

		int madrid = configurar("Madrid", false);
		// Only the city changes; the Madrid data cached earlier stays.
		AjustesWidgetSmall.saveCiudad(app, madrid, "Atlantis");
		app.startService(new Intent(app, WidgetSmall.UpdateService.class));
		Pruebas.servicios();
		assertEquals("Madrid", texto(vistaWidget(madrid), R.id.widgetsmall_ciudad));
		// The failed search keeps the last good data drawn.
		assertEquals("21°", texto(vistaWidget(madrid), R.id.widgetsmall_temperatura_actual));
	}

	@Test
	public void sinRedDatosGuardadosOAviso() {
		int madrid = configurar("Madrid", false);
		// Madrid was downloaded while online, and Paris is configured after the network goes, so
		// only Madrid has data.
		Pruebas.sinRed();
		int paris = configurar("Paris", false);
		assertEquals("21°", texto(vistaWidget(madrid), R.id.widgetsmall_temperatura_actual));
		assertEquals("No Internet connection", texto(vistaWidget(paris), R.id.widgetsmall_error));
	}

	@Test
	public void alarmaSegunElRefresco() {
		configurar("Madrid", false);
		// Changed after configuring, so it applies from the next update.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("refresco", "1800000").commit();
		// Sent straight to onReceive without a component, unlike the broadcast in WidgetBigTest.
		new WidgetSmall().onReceive(app, new Intent("ActionWidgetActualizar"));
		Pruebas.servicios();
		ScheduledAlarm alarma = shadowOf(am).getNextScheduledAlarm();
		// 1800000 ms is thirty minutes. The exact equality relies on the elapsed clock not moving.
		assertEquals(SystemClock.elapsedRealtime() + 1800000, alarma.triggerAtTime);
		assertEquals(new ComponentName(app, WidgetSmall.class), shadowOf(alarma.operation).getSavedIntent().getComponent());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("refresco", "0").commit();
		app.startService(new Intent(app, WidgetSmall.UpdateService.class));
		Pruebas.servicios();
		// A refresh value of 0 leaves no alarm after the update.
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void tocarActualiza() {
		int id = configurar("Madrid", false);
		// Cached data with temperature 0, in seven fields for this widget against nine for the big
		// one.
		AjustesWidgetSmall.saveDatos(app, id, "x,,,0,,,x,,,x,,,x,,,0,,,null");
		// Touching the widget root shows a toast and downloads again, replacing 0 with 21°.
		vistaWidget(id).findViewById(R.id.widgetsmall).performClick();
		Pruebas.servicios();
		assertEquals("Updating forecast…", ShadowToast.getTextOfLatestToast());
		assertEquals("21°", texto(vistaWidget(id), R.id.widgetsmall_temperatura_actual));
	}

	@Test
	public void arranqueEsperaLaRedYProgramaLaAlarma() {
		// onReceive is called directly with the boot action.
		new WidgetSmall().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// El servicio de telefonia avisa al que escucha
		shadowOf(tm).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		ScheduledAlarm alarma = shadowOf(am).getNextScheduledAlarm();
		// After data connects, the alarm is set 1000 ms ahead on the elapsed clock.
		assertEquals(SystemClock.elapsedRealtime() + 1000, alarma.triggerAtTime);
		assertEquals(WidgetSmall.class.getName(), shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void borrarQuitaSusAjustes() {
		int borrado = configurar("Madrid", true);
		int otro = configurar("Paris", false);
		// Unlike WidgetBigTest, this deletion test does not touch the clock service.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, WidgetSmall.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, borrado));
		Pruebas.servicios();

		// No key ending in an underscore plus the deleted id may remain in the small widget's
		// preference file.
		for (String clave : app.getSharedPreferences("com.blogspot.melvarex.WidgetSmall", 0).getAll().keySet())
			assertFalse(clave, clave.endsWith("_" + borrado));
		// The other widget's settings survive the deletion.
		assertEquals("Paris", AjustesWidgetSmall.loadCiudad(app, otro));
	}
}
