/*
 * Exercises WidgetBig end to end. Each test places and configures widgets through Pruebas, lets
 * the local weather server answer the downloads, runs the queued services, and reads the view that
 * Robolectric's AppWidgetManager holds for the widget id. App-wide settings that change the
 * drawing, such as units, colours and refresh, go into default SharedPreferences before
 * configuring. Per-widget settings and cached data are read and written through AjustesWidgetBig's
 * static load and save methods. Several tests place more than one widget and check that each keeps
 * its own state.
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
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * El widget grande (trabajos 16 a 19), con el AppWidgetManager de Robolectric como escritorio.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetBigTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Used to inspect the alarms the widget schedules; getNextScheduledAlarm reads the first
	 * pending one.
	 */
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@BeforeClass
	public static void servicio() throws Exception {
		// Static because JUnit runs @BeforeClass without an instance; the server stays up for the
		// whole JVM.
		Pruebas.iniciarServicio();
	}

	private int colocar() {
		// Places the widget without configuring it, for tests that drive the settings screen by
		// hand.
		return Pruebas.colocarWidget(WidgetBig.class, R.layout.widgetbig);
	}

	private AjustesWidgetBig ajustes(int id) {
		return Pruebas.ajustesWidget(AjustesWidgetBig.class, id);
	}

	private int configurar(String ciudad, boolean transparente, boolean atajos) {
		return Pruebas.configurarWidget(WidgetBig.class, R.layout.widgetbig, AjustesWidgetBig.class, ciudad, transparente, atajos);
	}

	@Test
	public void configurarGuardaYDibuja() {
		int id = colocar();
		AjustesWidgetBig a = ajustes(id);
		// With the city field empty, confirming only shows a toast and keeps the screen open.
		a.findViewById(R.id.botonConfirmarWidget).performClick();
		assertEquals("Type a city", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		((EditText) a.findViewById(R.id.nombreCiudad)).setText("Madrid");
		a.findViewById(R.id.themes).performClick();
		a.findViewById(R.id.shortcuts).performClick();
		a.findViewById(R.id.botonConfirmarWidget).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("Madrid", AjustesWidgetBig.loadCiudad(app, id));
		assertTrue(AjustesWidgetBig.loadTheme(app, id));
		assertTrue(AjustesWidgetBig.loadShortcut(app, id));
		// Geolocation stays off because its control was never clicked.
		assertFalse(AjustesWidgetBig.loadGeo(app, id));

		// Confirming only starts the update; the widget is drawn once the queued services run.
		Pruebas.servicios();
		View v = vistaWidget(id);
		assertEquals("Madrid", texto(v, R.id.widgetbig_ciudad));
		// 21° and 12°/25° are what the test expects from the local server for Madrid, in Celsius
		// because units were not set.
		assertEquals("21°", texto(v, R.id.widgetbig_temperatura_actual));
		assertEquals("12°/25°", texto(v, R.id.widgetbig_temperatura_maxmin));
		assertEquals("", texto(v, R.id.widgetbig_error));
		assertEquals(R.drawable.weather_clear, shadowOf(((ImageView) v.findViewById(R.id.widgetbig_imagen)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void cancelarNoGuardaYSinPermisoNoHayGeolocalizacion() {
		int id = colocar();
		AjustesWidgetBig a = ajustes(id);
		// No location permission was granted in this test, so the geolocation option is disabled.
		assertFalse(a.findViewById(R.id.geo).isEnabled());
		((EditText) a.findViewById(R.id.nombreCiudad)).setText("Madrid");
		a.findViewById(R.id.botonCancelarWidget).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		// An id with nothing saved reads back as an empty city and null cached data.
		assertEquals("", AjustesWidgetBig.loadCiudad(app, id));
		assertNull(AjustesWidgetBig.loadDatos(app, id));
	}

	@Test
	public void capaYColorSegunTemaYAtajos() {
		// Set once before the loop, so every combination is drawn with colores "2".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("colores", "2").commit();
		boolean[][] opciones = {{false, false}, {true, false}, {false, true}, {true, true}};
		for (boolean[] o : opciones) {
			// Each pass places a new widget and reads only that widget's view.
			View v = vistaWidget(configurar("Madrid", o[0], o[1]));
			assertEquals(o[1], v.findViewById(R.id.widgetbig_ls) != null);
			int color = ((TextView) v.findViewById(R.id.widgetbig_ciudad)).getCurrentTextColor();
			// With the transparent theme, the city and time text take 0xFFFF8C00; with the opaque
			// theme both stay 0xFFFFFFFF.
			assertEquals(o[0] ? 0xFFFF8C00 : 0xFFFFFFFF, color);
			assertEquals(o[0] ? 0xFFFF8C00 : 0xFFFFFFFF, ((TextView) v.findViewById(R.id.widgetbig_hora)).getCurrentTextColor());
		}
	}

	@Test
	public void fahrenheitHoraYFecha() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("unidades", true).commit();
		View v = vistaWidget(configurar("Madrid", false, false));
		// Fahrenheit truncates: 21 °C is 69.8 and shows as 69°. 12 and 25 become 53.6 and 77,
		// shown as 53°/77°.
		assertEquals("69°", texto(v, R.id.widgetbig_temperatura_actual));
		assertEquals("53°/77°", texto(v, R.id.widgetbig_temperatura_maxmin));
		// The expected date is today in the default locale's medium date format.
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()), texto(v, R.id.widgetbig_fecha));
		assertFalse(texto(v, R.id.widgetbig_hora).isEmpty());
	}

	@Test
	public void erroresDeBusquedaYUltimoDatoBueno() {
		// A name the server does not know gets its plain-text error, which the widget shows in the
		// error field.
		assertEquals("City not found", texto(vistaWidget(configurar("Atlantis", false, false)), R.id.widgetbig_error));

		// Geolocalizacion sin posicion conocida
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		int id = colocar();
		AjustesWidgetBig a = ajustes(id);
		// The permission granted above enables the geolocation option; no city is typed.
		a.findViewById(R.id.geo).performClick();
		a.findViewById(R.id.botonConfirmarWidget).performClick();
		// A geolocated widget stores the text "null" as its city.
		assertEquals("null", AjustesWidgetBig.loadCiudad(app, id));
		Pruebas.servicios();
		assertEquals("Your location could not be found", texto(vistaWidget(id), R.id.widgetbig_error));

		// Si la busqueda falla se queda con el ultimo dato bueno
		int madrid = configurar("Madrid", false, false);
		// Only the city is overwritten; the data cached from the Madrid download stays.
		AjustesWidgetBig.saveCiudad(app, madrid, "Atlantis");
		// Started directly, as an alarm would, to force a refresh with the unknown city.
		app.startService(new Intent(app, WidgetBig.UpdateServiceBig.class));
		Pruebas.servicios();
		// The failed lookup leaves the last good data drawn, both the name and the temperature.
		assertEquals("Madrid", texto(vistaWidget(madrid), R.id.widgetbig_ciudad));
		assertEquals("21°", texto(vistaWidget(madrid), R.id.widgetbig_temperatura_actual));
	}

	@Test
	public void sinRedDatosGuardadosOAviso() {
		// Madrid is configured while the network is up, so it has cached data before the
		// connection goes.
		int madrid = configurar("Madrid", false, false);
		Pruebas.sinRed();
		int paris = configurar("Paris", false, false);
		assertEquals("21°", texto(vistaWidget(madrid), R.id.widgetbig_temperatura_actual));
		// Paris never had data, so without a network it can only show the warning.
		assertEquals("No Internet connection", texto(vistaWidget(paris), R.id.widgetbig_error));
	}

	@Test
	public void alarmaSegunElRefresco() {
		configurar("Madrid", false, false);
		// Changed after configuring, so it takes effect only on the next update, which the
		// broadcast below starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("refresco", "7200000").commit();
		app.sendBroadcast(new Intent("ActionWidgetActualizar").setComponent(new ComponentName(app, WidgetBig.class)));
		Pruebas.servicios();
		ScheduledAlarm alarma = shadowOf(am).getNextScheduledAlarm();
		// 7200000 ms is two hours. The exact equality relies on Robolectric's elapsed clock not
		// moving during the test.
		assertEquals(SystemClock.elapsedRealtime() + 7200000, alarma.triggerAtTime);
		assertEquals(new ComponentName(app, WidgetBig.class), shadowOf(alarma.operation).getSavedIntent().getComponent());
		// The alarm sends WidgetBig the same refresh action that the broadcast above used.
		assertEquals("ActionWidgetActualizar", shadowOf(alarma.operation).getSavedIntent().getAction());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("refresco", "0").commit();
		app.startService(new Intent(app, WidgetBig.UpdateServiceBig.class));
		Pruebas.servicios();
		// A refresh value of 0 leaves no alarm pending after the update.
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void tocarActualiza() {
		int id = configurar("Madrid", false, false);
		// Cached data with temperature 0, so a real download shows up as a change to 21°.
		AjustesWidgetBig.saveDatos(app, id, "x,,,0,,,0,,,0,,,x,,,x,,,x,,,0,,,null");
		// Touching the widget root gives a toast and a new download rather than a redraw from the
		// cache.
		vistaWidget(id).findViewById(R.id.widgetbig).performClick();
		Pruebas.servicios();
		assertEquals("Updating forecast…", ShadowToast.getTextOfLatestToast());
		assertEquals("21°", texto(vistaWidget(id), R.id.widgetbig_temperatura_actual));
	}

	@Test
	public void arranqueEsperaLaRedYProgramaLaAlarma() {
		// onReceive is called directly, so no broadcast routing is involved.
		new WidgetBig().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// El servicio de telefonia avisa al que escucha
		shadowOf(tm).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		// Once data is connected, the widget schedules an alarm 1000 ms ahead on the elapsed
		// clock.
		ScheduledAlarm alarma = shadowOf(am).getNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 1000, alarma.triggerAtTime);
		assertEquals(WidgetBig.class.getName(), shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void relojRedibujaDesdeLaCache() {
		int id = configurar("Madrid", false, false);
		// The cache says 30 while the server would give 21, so the result shows which source was
		// drawn.
		AjustesWidgetBig.saveDatos(app, id, "Madrid,,,30,,,20,,,31,,,40%,,,10 km/h,,,Sunny,,,32,,,null");
		// The service is created first so that it exists to receive the time tick.
		Robolectric.buildService(WidgetBig.UpdateReloj.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		Pruebas.servicios();
		// The tick redraws from the cache; a download would have shown 21°.
		assertEquals("30°", texto(vistaWidget(id), R.id.widgetbig_temperatura_actual));
	}

	@Test
	public void atajos() {
		View v = vistaWidget(configurar("Madrid", false, true));
		v.findViewById(R.id.widgetbig_ls).performClick();
		Pruebas.servicios();
		// Without the LockScreen package installed, the lock shortcut opens LS.
		assertEquals(LS.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		PackageInfo lockScreen = new PackageInfo();
		lockScreen.packageName = "com.blogspot.melvarex.LockScreen";
		// Once a package with that name is installed, the same shortcut sends the lock broadcast
		// instead. Only the last broadcast is checked.
		shadowOf(app.getPackageManager()).installPackage(lockScreen);
		v.findViewById(R.id.widgetbig_ls).performClick();
		Pruebas.servicios();
		List<Intent> difundidos = shadowOf(app).getBroadcastIntents();
		assertEquals("com.blogspot.melvarex.intent.action.bloquear", difundidos.get(difundidos.size() - 1).getAction());

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Compared with the state before the click, so the test holds whether Wi-Fi starts on or
		// off.
		boolean antes = wifi.isWifiEnabled();
		v.findViewById(R.id.widgetbig_wifi).performClick();
		Pruebas.servicios();
		assertEquals(!antes, wifi.isWifiEnabled());
		assertEquals(antes ? "Wifi off" : "Wifi on", ShadowToast.getTextOfLatestToast());

		v.findViewById(R.id.widgetbig_bt).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees the activity
		// from the click just before it.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		v.findViewById(R.id.widgetbig_2g3g).performClick();
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		v.findViewById(R.id.widgetbig_imagen).performClick();
		// The weather image opens Main.
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void borrarQuitaSusAjustesYRedibujaLosDemas() throws Exception {
		int borrado = configurar("Madrid", true, true);
		int otro = configurar("Paris", false, false);
		// A known cache for the surviving widget, so its redraw after the deletion shows 30° and
		// not the server's value.
		AjustesWidgetBig.saveDatos(app, otro, "Paris,,,30,,,20,,,31,,,40%,,,10 km/h,,,Sunny,,,32,,,null");
		// Como tras reiniciarse el proceso, sin el intent del reloj de una actualizacion anterior
		Field reloj = WidgetBig.class.getDeclaredField("reloj");
		// getDeclaredField throws if the field is renamed, hence the throws clause; setAccessible
		// allows the write whatever the field's access.
		reloj.setAccessible(true);
		// The first null is the instance argument, which is ignored for a static field.
		reloj.set(null, null);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, WidgetBig.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, borrado));
		Pruebas.servicios();
		// Deleting a widget stops the clock service even with reloj cleared.
		assertEquals(WidgetBig.UpdateReloj.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		for (String clave : app.getSharedPreferences("com.blogspot.melvarex.WidgetBig", 0).getAll().keySet())
			assertFalse(clave, clave.endsWith("_" + borrado));
		// The remaining widget is redrawn from its own cache.
		assertEquals("30°", texto(vistaWidget(otro), R.id.widgetbig_temperatura_actual));
	}
}
