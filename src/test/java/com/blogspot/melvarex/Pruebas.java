/*
 * Shared test helpers that put the app into a known state and drive it under Robolectric.
 * abrirMain writes three saved cities to private files before starting Main; pestana and cargada
 * then find a tab and wait on its loading panel through esperar, which idles the main looper in a
 * loop. colocarWidget and configurarWidget place a widget in Robolectric's AppWidgetManager and
 * open its settings the way the launcher would. They then call servicios, which runs each service
 * the app asked to start, and vistaWidget reads the drawn result.
 */
package com.blogspot.melvarex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import servicio.ServidorTiempo;

/**
 * Lo que hace el sistema en las pruebas: arrancar Main con ciudades guardadas, buscar sus pestañas
 * y dejar correr el hilo principal mientras llegan las descargas del sustituto del servicio.
 */
class Pruebas {

	static void iniciarServicio() throws Exception {
		// ServidorTiempo.iniciar returns early once a server exists, so every test class can call
		// this from its @BeforeClass without clashing on the port.
		ServidorTiempo.iniciar();
	}

	static Main abrirMain(String c1, String c2, String c3) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String[] ciudades = {c1, c2, c3};
		// The files are named ciudad1.txt to ciudad3.txt, the index shifted by one. They are
		// written before the activity is built, so they already exist when setup() runs its
		// lifecycle.
		for (int i = 0; i < 3; i++) {
			FileOutputStream fos = context.openFileOutput("ciudad" + (i + 1) + ".txt", Context.MODE_PRIVATE);
			// A null argument throws here on getBytes; an empty string writes an empty file.
			fos.write(ciudades[i].getBytes());
			fos.close();
		}
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static Meteo pestana(Main main, int indice) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Only a Meteo fragment whose view exists counts, since callers go on to read views
			// inside it.
			if (f instanceof Meteo && f.getArguments().getInt("TABINDEX") == indice && f.getView() != null)
				return (Meteo) f;
		}
		// Thrown as AssertionError so that a missing tab fails the test with the index in the
		// message.
		throw new AssertionError("sin pestaña " + indice);
	}

	// Deja correr el hilo principal hasta que se cumpla la condicion (10 s como mucho)
	static void esperar(BooleanSupplier condicion) throws InterruptedException {
		long fin = System.currentTimeMillis() + 10000;
		// The condition is checked before each pass. Each pass runs pending main-thread work, then
		// sleeps 20 ms so that background download threads can progress.
		while (!condicion.getAsBoolean() && System.currentTimeMillis() < fin) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop, so a result that arrives right at the
		// 10000 ms deadline still passes.
		assertTrue("tiempo agotado", condicion.getAsBoolean());
	}

	// Entrega al servicio cada intent que se le ha pedido, como haria el sistema
	static void servicios() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		// Idling first delivers start requests that are still queued on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		// The loop re-reads the queue, so a service started by another service while it runs is
		// delivered in the same call.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String clase = i.getComponent().getClassName();
			// UpdateReloj is only created, while the two update services also run handleIntent on
			// this thread. Any other class name falls to the last branch and is built as
			// WidgetSmall.UpdateService.
			if (clase.equals(WidgetBig.UpdateReloj.class.getName()))
				Robolectric.buildService(WidgetBig.UpdateReloj.class, i).create();
			else if (clase.equals(WidgetBig.UpdateServiceBig.class.getName()))
				Robolectric.buildIntentService(WidgetBig.UpdateServiceBig.class, i).create().handleIntent();
			else
				Robolectric.buildIntentService(WidgetSmall.UpdateService.class, i).create().handleIntent();
			// Idling after each service lets its posted work, such as view updates and toasts,
			// finish before the next one runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static int colocarWidget(Class<? extends AppWidgetProvider> widget, int capa) {
		int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(widget, capa);
		// Runs the updates the placement triggered, so the returned widget already has its first
		// view.
		servicios();
		return id;
	}

	static <T extends Activity> T ajustesWidget(Class<T> ajustes, int id) {
		// This is the intent a launcher sends to a widget's configure activity: the configure
		// action with the widget id.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(ajustes, intent).setup().get();
	}

	// Coloca un widget, lo configura como lo haria el usuario y devuelve su id
	static int configurarWidget(Class<? extends AppWidgetProvider> widget, int capa, Class<? extends Activity> ajustes,
			String ciudad, boolean transparente, boolean atajos) {
		int id = colocarWidget(widget, capa);
		Activity a = ajustesWidget(ajustes, id);
		((EditText) a.findViewById(R.id.nombreCiudad)).setText(ciudad);
		// Each option is clicked only when requested, and only once, so the other case leaves the
		// control in its initial state.
		if (transparente) a.findViewById(R.id.themes).performClick();
		if (atajos) a.findViewById(R.id.shortcuts).performClick();
		a.findViewById(R.id.botonConfirmarWidget).performClick();
		// Runs the updates started by the confirmation, so the caller can read the drawn widget
		// straight away.
		servicios();
		return id;
	}

	static View vistaWidget(int id) {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
	}

	static void sinRed() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the app see no connection for the rest of the test.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// Espera a que la pestaña deje el panel de carga
	static Meteo cargada(Main main, int indice) throws InterruptedException {
		// pestana is looked up on every pass and throws if the tab is not there yet, so this waits
		// only for loading to finish, not for the tab to appear.
		esperar(() -> pestana(main, indice).getView().findViewById(R.id.loading).getVisibility() != View.VISIBLE);
		return pestana(main, indice);
	}
}
