/*
 * Checks the city tabs end to end: Main is opened with given city names, the test takes a loaded
 * page from Pruebas, and compares the texts, icons and backgrounds with values served for those
 * cities. Units come from the "unidades" preference, set before Main opens. Other cases cover an
 * unknown city, an empty tab, no network, a missing current condition and missing current data,
 * plus direct use of GoogleWeatherHandler and of InfoParticular built in code.
 */
package com.blogspot.melvarex;

import static com.blogspot.melvarex.Pruebas.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.melvarex.tiempo.GoogleWeatherHandler;
import com.blogspot.melvarex.tiempo.InfoParticular;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

/**
 * Pestañas de ciudad (trabajos 3 a 6) contra el sustituto del servicio (stubs/weather).
 */
@RunWith(RobolectricTestRunner.class)
public class MeteoTest {

	/**
	 * Runs once, before any test of the class.
	 */
	@BeforeClass
	public static void servicio() throws Exception {
		Pruebas.iniciarServicio();
	}

	/**
	 * Identifies a drawable by the resource id it was created from, so icons can be compared by
	 * id.
	 */
	private static int recurso(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/**
	 * Full weekday name in US English, counted from today, so expected day names follow the real
	 * date.
	 */
	private static String dia(int desdeHoy) {
		return LocalDate.now().plusDays(desdeHoy).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
	}

	@Test
	public void ciudadMuestraElTiempoEnCelsius() throws Exception {
		Main main = Pruebas.abrirMain("Madrid", "", "");
		View v = Pruebas.cargada(main, 0).getView();

		// The weather block is visible only once the data has loaded.
		assertEquals(View.VISIBLE, v.findViewById(R.id.weather).getVisibility());
		assertEquals("Sunny", texto(v, R.id.condition));
		assertEquals("21 °C", texto(v, R.id.temp_now));
		assertEquals("Humidity: 40%", texto(v, R.id.humidity));
		assertEquals("Wind: 10 km/h", texto(v, R.id.wind));
		assertEquals("Feels like: 20 °C", texto(v, R.id.feeltemp));
		assertEquals("12/25 °C", texto(v, R.id.temp_range));
		assertEquals("Precip.: 5%", texto(v, R.id.prec_chance));
		// The background photo is picked from the current condition; Sunny maps to the clear-sky
		// photo.
		assertEquals(R.drawable.weather_clear_photo, recurso(v.findViewById(R.id.now_background).getBackground()));

		// Casillas: dia, icono, minima/maxima y probabilidad, de hoy en adelante
		int[] casillas = {R.id.weather_1, R.id.weather_2, R.id.weather_3, R.id.weather_4};
		// Index 0 is today; each array lists the expected value for that day.
		int[] iconos = {R.drawable.weather_clear, R.drawable.weather_few_clouds, R.drawable.weather_clouds, R.drawable.weather_showers_scattered};
		String[] rangos = {"12/25 °C", "13/24 °C", "11/20 °C", "9/18 °C"};
		String[] probs = {"Precip.: 5%", "Precip.: 10%", "Precip.: 40%", "Precip.: 80%"};
		for (int i = 0; i < 4; i++) {
			InfoParticular casilla = v.findViewById(casillas[i]);
			// Child order in a forecast box is day, icon, min/max, chance.
			assertEquals(dia(i), ((TextView) casilla.getChildAt(0)).getText().toString());
			assertEquals(iconos[i], recurso(((ImageView) casilla.getChildAt(1)).getDrawable()));
			assertEquals(rangos[i], ((TextView) casilla.getChildAt(2)).getText().toString());
			assertEquals(probs[i], ((TextView) casilla.getChildAt(3)).getText().toString());
		}
		// Se pide un anuncio
		assertNotNull(v.findViewById(R.id.adView).getBackground());
	}

	@Test
	public void conUnidadesSeMuestraEnFahrenheit() throws Exception {
		// Saved before Main opens, since units are read when the pages load.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("unidades", true).commit();
		Main main = Pruebas.abrirMain("madrid", "", "");
		View v = Pruebas.cargada(main, 0).getView();

		// These are the readings of the Celsius test shown in °F: 21 °C as 69 °F, 12/25 as 53/77.
		assertEquals("69 °F", texto(v, R.id.temp_now));
		assertEquals("Feels like: 68 °F", texto(v, R.id.feeltemp));
		assertEquals("53/77 °F", texto(v, R.id.temp_range));
		assertEquals("53/77 °F", ((TextView) ((InfoParticular) v.findViewById(R.id.weather_1)).getChildAt(2)).getText().toString());
	}

	@Test
	public void ciudadDesconocidaMuestraElPanelDeError() throws Exception {
		// The unknown city is in tab two, index 1.
		Main main = Pruebas.abrirMain("", "Atlantis", "");
		View v = Pruebas.cargada(main, 1).getView();

		assertEquals(View.VISIBLE, v.findViewById(R.id.wrongcity).getVisibility());
		assertEquals("City not recognised", texto(v, R.id.texto_error_ciudad));
		v.findViewById(R.id.botonEditarCiudadBis).performClick();
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(EditarCiudad.class.getName(), editor.getComponent().getClassName());
		// The editor opens with the unrecognised name in CIUDAD2 so it can be corrected in place.
		assertEquals("Atlantis", editor.getStringExtra("CIUDAD2"));
	}

	@Test
	public void pestanaVaciaMuestraNoHayCiudad() throws Exception {
		Main main = Pruebas.abrirMain("Madrid", "", "Paris");
		// Uses pestana, not cargada, because an empty tab has nothing to load.
		View v = Pruebas.pestana(main, 1).getView();

		assertEquals(View.VISIBLE, v.findViewById(R.id.noinfo).getVisibility());
		assertEquals("No city defined for this tab", texto(v, R.id.texto_error));
		// The empty tab shows the promotion banner beside the message.
		assertEquals(R.drawable.banner_otgviewer, recurso(((ImageView) v.findViewById(R.id.ad_promokuki)).getDrawable()));
		v.findViewById(R.id.botonEditarCiudad).performClick();
		assertEquals(EditarCiudad.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sinRedAvisaYNoDescarga() throws Exception {
		Pruebas.sinRed();
		Main main = Pruebas.abrirMain("Madrid", "", "");
		// Gives background work time to post its toast before the main looper is idled.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
		View v = Pruebas.pestana(main, 0).getView();
		// Without network the loading view stays up and the weather block stays hidden.
		assertEquals(View.VISIBLE, v.findViewById(R.id.loading).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.weather).getVisibility());
	}

	@Test
	public void sinCondicionActualSeUsaLaDeHoy() throws Exception {
		// London's data has no current condition, so text and photo come from today's forecast.
		Main main = Pruebas.abrirMain("London", "", "");
		View v = Pruebas.cargada(main, 0).getView();

		assertEquals("Fog", texto(v, R.id.condition));
		assertEquals(R.drawable.weather_fog_photo, recurso(v.findViewById(R.id.now_background).getBackground()));
	}

	// El mismo manejador lee un segundo documento, y guarda la temperatura actual tambien en F
	@Test
	public void manejadorLeeCadaDocumentoYConvierteAFahrenheit() throws Exception {
		// Set up like a namespace-aware parser reading the weather documents.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		GoogleWeatherHandler gwh = new GoogleWeatherHandler();
		xr.setContentHandler(gwh);
		String xml = "<weatherdata><weather><current temperature=\"20\" skycode=\"32\" skytext=\"Sunny\"/></weather></weatherdata>";
		// Parses the same document twice with one handler; the second pass must give 68 again, so
		// a previous document's state must not change the result.
		for (int i = 0; i < 2; i++) {
			xr.parse(new InputSource(new StringReader(xml)));
			assertEquals(68, gwh.getWeatherSet().getInfoActual().getTempFahrenheit());
		}
	}

	@Test
	public void casillaCreadaEnCodigo() {
		// Built with only a context, not inflated from XML; its children must still exist.
		InfoParticular casilla = new InfoParticular(RuntimeEnvironment.getApplication());
		casilla.setDayofWeek("Friday");
		// Min and max are given as Celsius integers and shown as "min/max °C".
		casilla.setTempCelciusMinMax(12, 25);
		assertEquals("Friday", ((TextView) casilla.getChildAt(0)).getText().toString());
		assertEquals("12/25 °C", ((TextView) casilla.getChildAt(2)).getText().toString());
	}

	@Test
	public void temperatura404NoTieneDatosActuales() throws Exception {
		// Oslo's data has no current readings: the humidity line shows the notice and the current
		// temperature is left empty.
		Main main = Pruebas.abrirMain("Oslo", "", "");
		View v = Pruebas.cargada(main, 0).getView();

		assertEquals("No current data for this place", texto(v, R.id.humidity));
		assertEquals("", texto(v, R.id.temp_now));
	}
}
