/*
 * Drives Main and the screens it opens through Robolectric: the navigation menu starts an intent,
 * the test builds the target activity from it, acts on its views or dialogs, and, where Main
 * expects a result, feeds the result back with receiveResult. Shared state is the default
 * SharedPreferences, the app's private city files and Main's static city fields, which some tests
 * set before opening Main. The class also covers the first-run flow, tab and pager sync, the
 * preference getters in Ajustes, the web pages, the promotion dialog, cleanup on destroy and the
 * LS dialog.
 */
package com.blogspot.melvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Los trabajos de Main y de sus pantallas (1, 2 y 8 a 15).
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Same default preferences that Ajustes reads, so writes here are seen by the code under test.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@BeforeClass
	public static void servicio() throws Exception {
		Pruebas.iniciarServicio();
	}

	/**
	 * Triggers a navigation menu item the way a tap would, without opening the drawer.
	 */
	private static void menu(Main main, int id) {
		((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
	}

	// Robolectric guarda las pestañas en la sombra de TabHost, no en TabWidget
	private static String pestanaTexto(Main main, String tag) {
		TabHost th = main.findViewById(android.R.id.tabhost);
		View indicador = shadowOf(shadowOf(th).getSpecByTag(tag)).getIndicatorAsView();
		return ((TextView) indicador.findViewById(R.id.tabsText)).getText().toString();
	}

	/**
	 * Handles both the support and the framework AlertDialog, since screens here use either; the
	 * main looper is then idled so posted click work runs before the test checks results.
	 */
	private static void pulsar(Dialog dialogo, int boton) {
		Button b = dialogo instanceof AlertDialog ? ((AlertDialog) dialogo).getButton(boton) : ((android.app.AlertDialog) dialogo).getButton(boton);
		b.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads a file from the app's private storage as UTF-8; openFileInput throws if the file does
	 * not exist.
	 */
	private String fichero(String nombre) throws Exception {
		try (FileInputStream in = app.openFileInput(nombre)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Builds the city editor from the exact intent Main started, so its extras reach onCreate.
	 */
	private static EditarCiudad editor(Intent intent) {
		return Robolectric.buildActivity(EditarCiudad.class, intent).setup().get();
	}

	@Test
	public void primeraVezAbreEditarCiudad() {
		// Without saved cities, Main starts the editor at once with PRIMERAVEZ set to 1.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(EditarCiudad.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("PRIMERAVEZ", 0));

		editor(intent);
		// The first-run explanation dialog is already showing once the editor is set up.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Type up to three cities, one for each tab. The fourth tab shows the weather where you are.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// En Estados Unidos: grados F y sin "Más datos"
		assertTrue(prefs.getBoolean("unidades", false));
		assertFalse(prefs.getBoolean("masinfo", true));
	}

	@Test
	public void editarCiudadesGuardaYReconstruyeLasPestanas() throws Exception {
		// Opens Main with Madrid in tab one and the other two empty.
		Main main = Pruebas.abrirMain("Madrid", "", "");
		menu(main, R.id.admintabs);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The current city names travel to the editor as CIUDAD1, CIUDAD2 and CIUDAD3 extras.
		assertEquals("Madrid", intent.getStringExtra("CIUDAD1"));
		EditarCiudad editor = editor(intent);
		((EditText) editor.findViewById(R.id.nombreCiudad2)).setText("Paris");
		editor.findViewById(R.id.botonConfirmarCiudad).performClick();
		// A change to any field gives RESULT_OK; compare the unchanged case, which gives
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		// Delivers the editor's result to Main as the system would; Main then writes the files and
		// rebuilds the tabs.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertEquals("Paris", fichero("ciudad2.txt"));
		// The tab tag is the city name as typed, while its label is upper case.
		assertEquals("PARIS", pestanaTexto(main, "Paris"));

		// El siguiente arranque las lee de los ficheros
		Main.ciudad1 = Main.ciudad2 = "";
		// The static names were cleared above, so this Main can only show Paris and Madrid by
		// reading them from the files.
		Main otra = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("MADRID", pestanaTexto(otra, "Madrid"));
		assertEquals("PARIS", pestanaTexto(otra, "Paris"));
	}

	@Test
	public void sinCambiosOAtrasNoSeGuardaNada() throws Exception {
		Main main = Pruebas.abrirMain("Madrid", "", "");
		menu(main, R.id.admintabs);
		Intent intent = shadowOf(main).getNextStartedActivity();
		EditarCiudad editor = editor(intent);
		// Confirming without edits cancels rather than saving.
		editor.findViewById(R.id.botonConfirmarCiudad).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());

		EditarCiudad atras = editor(intent);
		((EditText) atras.findViewById(R.id.nombreCiudad1)).setText("Paris");
		// Back after an edit still cancels and finishes, dropping the typed name.
		atras.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(atras).getResultCode());
		assertTrue(atras.isFinishing());

		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, shadowOf(atras).getResultIntent());
		// The file and the tab keep Madrid after the cancelled result is delivered.
		assertEquals("Madrid", fichero("ciudad1.txt"));
		assertEquals("MADRID", pestanaTexto(main, "Madrid"));
	}

	@Test
	public void pestanasYPaginasVanALaPar() throws Exception {
		// Committed before Main opens, since the favourite tab is read when Main starts.
		prefs.edit().putString("pestanafav", "2").commit();
		Main main = Pruebas.abrirMain("", "", "");
		TabHost th = main.findViewById(android.R.id.tabhost);
		ViewPager pager = main.findViewById(R.id.pager);
		assertEquals(2, th.getCurrentTab());
		assertEquals(2, pager.getCurrentItem());

		// Changing the tab moves the pager, and changing the pager moves the tab.
		th.setCurrentTab(1);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertEquals(3, th.getCurrentTab());
	}

	@Test
	public void ajustesGuardaYDevuelveLasPreferencias() throws Exception {
		Main main = Pruebas.abrirMain("", "", "");
		menu(main, R.id.ajustes);
		// Ajustes is built from the intent the menu started, so it is the screen the menu really
		// opens.
		Ajustes ajustes = Robolectric.buildActivity(Ajustes.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((CheckBoxPreference) ajustes.findPreference("unidades")).setChecked(true);
		((ListPreference) ajustes.findPreference("pestanafav")).setValue("3");
		((ListPreference) ajustes.findPreference("refresco")).setValue("7200000");
		((ListPreference) ajustes.findPreference("colores")).setValue("5");

		// Each static getter reads the same key the preference screen wrote: "unidades",
		// "pestanafav", "refresco" and "colores".
		assertTrue(Ajustes.getUnidades(app));
		assertEquals("3", Ajustes.getPestanaFav(app));
		assertEquals("7200000", Ajustes.getRefresco(app));
		assertEquals("5", Ajustes.getColores(app));
	}

	@Test
	@Config(qualifiers = "es-rES")
	public void masInfoEnEspanaAbreCadaPagina() throws Exception {
		Main main = Pruebas.abrirMain("", "", "");
		// La promocion de España
		AlertDialog promo = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.texto_promoradarauto), ((TextView) promo.findViewById(android.R.id.message)).getText().toString());
		promo.dismiss();

		// Expected path endings, in list order, for the five menu entries.
		String[] paginas = {"radar", "rayos", "prediccion/precipitacion", "satelite/infra", "satelite/visible"};
		for (int i = 0; i < 5; i++) {
			menu(main, R.id.masinfo);
			ListView lista = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			// Taps entry i; each tap starts MasInfo, whose WebView must load the matching page.
			lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
			Intent intent = shadowOf(main).getNextStartedActivity();
			MasInfo masInfo = Robolectric.buildActivity(MasInfo.class, intent).setup().get();
			WebView wv = masInfo.findViewById(R.id.wv1);
			assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("/" + paginas[i]));
		}
	}

	@Test
	public void masInfoAtrasRecorreElHistorialYCierra() {
		// OPCION is passed as a long, selecting the first page.
		Intent intent = new Intent(app, MasInfo.class).putExtra("OPCION", 0L);
		MasInfo masInfo = Robolectric.buildActivity(MasInfo.class, intent).setup().get();
		WebView wv = masInfo.findViewById(R.id.wv1);
		// Two history entries, so one back press can go back and the next has nowhere to go.
		shadowOf(wv).pushEntryToHistory("http://www.aemet.es/es/eltiempo/observacion/radar");
		shadowOf(wv).pushEntryToHistory("http://www.aemet.es/es/eltiempo/otra");
		KeyEvent atras = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// First back goes back in the WebView and keeps the activity open; the second finishes it.
		masInfo.onKeyDown(KeyEvent.KEYCODE_BACK, atras);
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertFalse(masInfo.isFinishing());
		masInfo.onKeyDown(KeyEvent.KEYCODE_BACK, atras);
		assertTrue(masInfo.isFinishing());
	}

	@Test
	public void privacidadYAyudaMuestranSuTexto() throws Exception {
		Main main = Pruebas.abrirMain("", "", "");
		menu(main, R.id.privacy);
		Intent intent = shadowOf(main).getNextStartedActivity();
		Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
		assertTrue(texto(privacy).startsWith("This app sends the names of your cities"));

		menu(main, R.id.ayuda);
		intent = shadowOf(main).getNextStartedActivity();
		Activity ayuda = Robolectric.buildActivity(Ayuda.class, intent).setup().get();
		assertTrue(texto(ayuda).startsWith("The first three tabs show the weather"));
	}

	/**
	 * Follows the layout Ayuda builds: content view, then the ScrollView, then its single
	 * TextView.
	 */
	private static String texto(Activity a) {
		android.view.ViewGroup scroll = a.findViewById(android.R.id.content);
		return ((TextView) ((android.view.ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	@Test
	public void promocionUnaVezYAbreElMarket() throws Exception {
		Main main = Pruebas.abrirMain("", "", "");
		AlertDialog promo = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(promo.isShowing());
		// The positive button opens the app store page for the promoted app.
		pulsar(promo, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.melvarex.otgviewer", shadowOf(main).getNextStartedActivity().getDataString());

		// Dialogs are reset so the next check sees only what a second launch shows; no dialog
		// means the promotion appears once.
		ShadowDialog.reset();
		Robolectric.buildActivity(Main.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void alSalirSeParaLaLocalizacionYSeLimpiaLaCache() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		ActivityController<Main> parar = Robolectric.buildActivity(Main.class).setup();
		// With permission granted, setup registers at least one location listener.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		parar.pause().stop();
		ActivityController<Main> destruir = Robolectric.buildActivity(Main.class).setup();
		File cache = new File(app.getCacheDir(), "descarga");
		assertTrue(cache.createNewFile());
		// Destroying Main must remove location listeners and delete the cache file named descarga.
		destruir.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertFalse(cache.exists());
	}

	@Test
	public void lsOfreceInstalarLockScreen() {
		LS ls = Robolectric.buildActivity(LS.class).setup().get();
		// The positive button opens the store page for the lock screen app and closes LS.
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.blogspot.melvarex.LockScreen", shadowOf(ls).getNextStartedActivity().getDataString());
		assertTrue(ls.isFinishing());

		LS no = Robolectric.buildActivity(LS.class).setup().get();
		// The neutral button starts nothing but still closes LS.
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertNull(shadowOf(no).getNextStartedActivity());
		assertTrue(no.isFinishing());

		// Sin tienda de aplicaciones no se abre nada y se cierra igual
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		LS sinTienda = Robolectric.buildActivity(LS.class).setup().get();
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(sinTienda.isFinishing());
	}
}
