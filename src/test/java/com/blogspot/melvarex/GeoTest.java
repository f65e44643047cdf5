/*
 * Exercises the location tab, index 3, by granting or withholding the fine location permission,
 * setting or simulating a device position, and letting SombraGeocoder return a prepared address
 * list while recording the coordinates it was asked for. Each test checks both what reached the
 * geocoder and what the page shows: the weather, an error panel, or the permission button.
 * SombraGeocoder's fields are static and shared, so sinDirecciones empties the list before every
 * test. The last test checks the choice Utils.getCorrectAddress makes among several addresses.
 */
package com.blogspot.melvarex;

import static com.blogspot.melvarex.Pruebas.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * La pestaña de localizacion (trabajo 7). El LocationManager de Robolectric hace de dispositivo;
 * el Geocoder, la sombra de abajo, porque la de Robolectric solo responde a la instancia que se
 * le da y Meteo crea la suya.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeoTest.SombraGeocoder.class)
public class GeoTest {

	@Implements(Geocoder.class)
	public static class SombraGeocoder {
		/**
		 * Static, so it outlives one test; sinDirecciones replaces it before each test to keep
		 * earlier addresses out.
		 */
		static List<Address> direcciones = new ArrayList<>();
		/**
		 * Last coordinates passed to getFromLocation; the tests compare them with delta 0 to prove
		 * the position is passed unchanged.
		 */
		static double latitud, longitud;

		@Implementation
		protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
			SombraGeocoder.latitud = latitud;
			SombraGeocoder.longitud = longitud;
			return direcciones;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@BeforeClass
	public static void servicio() throws Exception {
		// Runs once, before any test of the class.
		Pruebas.iniciarServicio();
	}

	@Before
	public void sinDirecciones() {
		SombraGeocoder.direcciones = new ArrayList<>();
	}

	private static Location posicion(double latitud, double longitud) {
		// Uses the network provider, the same one setLastKnownLocation is given, so the position
		// is found under that provider.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitud);
		l.setLongitude(longitud);
		return l;
	}

	private static Address direccion(String localidad, String cp) {
		// Country name is fixed to Spain, which is why the expected place text ends in ", Spain";
		// the postal code is set but never appears in that text.
		Address a = new Address(Locale.US);
		a.setLocality(localidad);
		a.setPostalCode(cp);
		a.setCountryName("Spain");
		return a;
	}

	@Test
	public void ubicacionMuestraElTiempoDelLugar() throws Exception {
		// The permission must be granted before Main opens, or the tab shows the permission
		// request panel instead.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, posicion(40.4, -3.7));
		SombraGeocoder.direcciones.add(direccion("Madrid", "28001"));
		// Empty city names leave only the location tab with data to load.
		Main main = Pruebas.abrirMain("", "", "");
		View v = Pruebas.cargada(main, 3).getView();

		assertEquals(40.4, SombraGeocoder.latitud, 0);
		assertEquals(-3.7, SombraGeocoder.longitud, 0);
		assertEquals(View.VISIBLE, v.findViewById(R.id.weather).getVisibility());
		assertEquals("Madrid, Spain", texto(v, R.id.now_text));
		assertEquals("Sunny", texto(v, R.id.condition));
	}

	@Test
	public void sinDireccionConPermisoSoloAvisa() throws Exception {
		// Permission is granted but no position and no address are set up, so only the "not found"
		// message appears and the edit button stays hidden.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Main main = Pruebas.abrirMain("", "", "");
		View v = Pruebas.cargada(main, 3).getView();

		assertEquals(View.VISIBLE, v.findViewById(R.id.noinfo).getVisibility());
		assertEquals("Your location could not be found", texto(v, R.id.texto_error));
		assertEquals(View.GONE, v.findViewById(R.id.botonEditarCiudad).getVisibility());
	}

	@Test
	public void sinPermisoSePideYUnaPosicionReconstruyeLasPestanas() throws Exception {
		// With no permission, the location tab's button asks for it instead of editing cities.
		Main main = Pruebas.abrirMain("", "", "");
		View v = Pruebas.cargada(main, 3).getView();
		assertEquals("The location permission is needed for this tab", texto(v, R.id.texto_error));
		assertEquals("Allow location", texto(v, R.id.botonEditarCiudad));

		v.findViewById(R.id.botonEditarCiudad).performClick();
		String[] pedidos = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedidos[0]);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Delivers the grant back to Main as the system would after the dialog.
		main.onRequestPermissionsResult(1, pedidos, new int[] {PackageManager.PERMISSION_GRANTED});
		// The address is added after the grant but before a position arrives, because the lookup
		// is only expected once a position is delivered.
		SombraGeocoder.direcciones.add(direccion("Barcelona", "08001"));
		shadowOf(lm).simulateLocation(posicion(41.4, 2.2));
		// Runs the posted main-thread work so the simulated position reaches the listener.
		shadowOf(Looper.getMainLooper()).idle();

		// Fetches the page again through pestana instead of reusing v, since the tabs are rebuilt
		// after the position arrives.
		Pruebas.esperar(() -> Pruebas.pestana(main, 3).getView().findViewById(R.id.weather).getVisibility() == View.VISIBLE);
		v = Pruebas.pestana(main, 3).getView();
		assertEquals(41.4, SombraGeocoder.latitud, 0);
		assertEquals("Barcelona, Spain", texto(v, R.id.now_text));
		assertEquals("Mostly Cloudy", texto(v, R.id.condition));
	}

	@Test
	public void primeraVezLaPosicionLlegaAlVolverDelEditor() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SombraGeocoder.direcciones.add(direccion("Madrid", "28001"));
		// Sin ciudades Main abre el editor y se para antes de tener posicion
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		// Pausing, stopping, restarting and resuming stand in for leaving to the city editor and
		// coming back; the position is only delivered afterwards.
		main.pause().stop();
		main.restart().resume();
		shadowOf(lm).simulateLocation(posicion(43.3, -8.4));
		shadowOf(Looper.getMainLooper()).idle();

		View v = Pruebas.cargada(main.get(), 3).getView();
		// The latitude is that of the simulated position while the text shows Madrid, showing the
		// place name comes from the geocoder result, not from the coordinates.
		assertEquals(43.3, SombraGeocoder.latitud, 0);
		assertEquals("Madrid, Spain", texto(v, R.id.now_text));
	}

	@Test
	public void direccionCorrecta() {
		// Addresses with no locality test the fallback to postal code; nada has neither.
		Address cp1 = direccion(null, "1"), cp2 = direccion(null, "2"), nada = direccion(null, null), madrid = direccion("Madrid", null);
		// An address with a locality is chosen over an earlier one that only has a postal code;
		// assertSame requires the very same object.
		assertSame(madrid, Utils.getCorrectAddress(Arrays.asList(cp1, madrid, cp2)));
		// With no locality anywhere, the later postal-code address cp2 wins over cp1 and the empty
		// one is skipped.
		assertSame(cp2, Utils.getCorrectAddress(Arrays.asList(cp1, cp2, nada)));
		// Null when no address has a locality or a postal code.
		assertNull(Utils.getCorrectAddress(Arrays.asList(nada)));
	}
}
