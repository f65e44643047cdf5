package com.blogspot.melvarex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;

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
		ServidorTiempo.iniciar();
	}

	static Main abrirMain(String c1, String c2, String c3) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String[] ciudades = {c1, c2, c3};
		for (int i = 0; i < 3; i++) {
			FileOutputStream fos = context.openFileOutput("ciudad" + (i + 1) + ".txt", Context.MODE_PRIVATE);
			fos.write(ciudades[i].getBytes());
			fos.close();
		}
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static Meteo pestana(Main main, int indice) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof Meteo && f.getArguments().getInt("TABINDEX") == indice && f.getView() != null)
				return (Meteo) f;
		}
		throw new AssertionError("sin pestaña " + indice);
	}

	// Deja correr el hilo principal hasta que se cumpla la condicion (10 s como mucho)
	static void esperar(BooleanSupplier condicion) throws InterruptedException {
		long fin = System.currentTimeMillis() + 10000;
		while (!condicion.getAsBoolean() && System.currentTimeMillis() < fin) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("tiempo agotado", condicion.getAsBoolean());
	}

	// Espera a que la pestaña deje el panel de carga
	static Meteo cargada(Main main, int indice) throws InterruptedException {
		esperar(() -> pestana(main, indice).getView().findViewById(R.id.loading).getVisibility() != android.view.View.VISIBLE);
		return pestana(main, indice);
	}
}
