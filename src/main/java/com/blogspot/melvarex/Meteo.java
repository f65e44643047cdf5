/*
 * Shows the weather for one tab. onStart picks a city from the tab index in the arguments, or a
 * geolocation marker, and if a network is up starts a thread. That thread geocodes when needed,
 * queries the weather service and parses the XML reply into ws. When the thread finishes it posts
 * _showInUI to a Handler made on the main thread, which fills the current and forecast views or
 * switches to an error panel. ws, geo and geoloc are written by the thread and read on the UI
 * side, so that post must come after the download.
 */
package com.blogspot.melvarex;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.melvarex.tiempo.Conversion;
import com.blogspot.melvarex.tiempo.FijarInfo;
import com.blogspot.melvarex.tiempo.GoogleWeatherHandler;
import com.blogspot.melvarex.tiempo.InfoActual;
import com.blogspot.melvarex.tiempo.InfoParticular;
import com.blogspot.melvarex.tiempo.Prevision;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Meteo extends Fragment
{
	private static String TAG = "Meteo";

	private FragmentActivity fa;
	/**
	 * Parsed weather set written by the background thread; null means no usable data, which
	 * _showInUI turns into an error panel.
	 */
	private FijarInfo ws;
	/**
	 * Device display language name; when it equals "español" the query asks for the es-ES culture
	 * instead of en-US.
	 */
	private String localizacion = null;
	/**
	 * City of this tab as set in onStart; _doInBackgroundPost works on its own parameter, so a
	 * geocoded name ends up in geo and this field keeps the ",,," marker.
	 */
	private String ciudad;
	private FrameLayout ll;
	private String sensacion = null;
	/**
	 * Unit setting from Ajustes; when true, temperatures are converted to Fahrenheit before
	 * display, otherwise Celsius values are shown.
	 */
	private boolean celsius;

	//Vistas
	private RelativeLayout loading;
	/**
	 * Panels swapped by setNewView: noinfo for a blank city or failed geolocation, eltiempo for
	 * weather data, errorciudad for an unrecognised city.
	 */
	private RelativeLayout noinfo;
	private RelativeLayout eltiempo;
	private RelativeLayout errorciudad;


	//Geolocalizacion
	private Address address;

	/**
	 * Host activity cast in onCreate; used to ask for location permission from the geolocation
	 * error panel.
	 */
	private MeteoInterface mMainActivity;

	private String localidad;
	/**
	 * Name built from the geocoded address; it stays null when the locality and postal code are
	 * both missing or geocoding fails, and then no name is written over the current weather.
	 */
	private String geo = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView");
		// All four panels live in this one inflated layout; references are kept so setNewView can
		// toggle them.
		ll = (FrameLayout) inflater.inflate(R.layout.tab, container, false);
		loading = (RelativeLayout) ll.findViewById(R.id.loading);
		noinfo = (RelativeLayout) ll.findViewById(R.id.noinfo);
		eltiempo = (RelativeLayout) ll.findViewById(R.id.weather);
		errorciudad = (RelativeLayout) ll.findViewById(R.id.wrongcity);
		Log.d(TAG, "Devolvemos vista");
		return ll;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// The fragment is attached by onCreate, so the activity is available here; it is reused
		// for system services, settings and display metrics.
		this.fa = super.getActivity();
		Locale locale=Locale.getDefault();
		localizacion = locale.getDisplayLanguage();
		celsius = Ajustes.getUnidades(fa);

		//Nos asociamos a la activity para poder invocar sus metodos
		mMainActivity = (MeteoInterface) getActivity();
	}


	private void setNewView(RelativeLayout view)
	{
		// getView is null before onCreateView or after the view is gone, for example when the
		// background result arrives late; then no visibility changes.
		if (getView() != null)
		{
			this.loading.setVisibility(View.GONE);
			this.noinfo.setVisibility(View.GONE);
			this.eltiempo.setVisibility(View.GONE);
			this.errorciudad.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Maps the tab index to a city: 0 to 2 read the cities stored in Main, 3 returns the ",,,"
	 * marker that _doInBackgroundPost treats as a request to geolocate, and any other index, such
	 * as -1, yields an empty string.
	 */
	private String getCityName(int tabIndex) {
		String ciudad_selected = "";

		switch (tabIndex)
		{
			case 0: ciudad_selected = Main.ciudad1; break;
			case 1: ciudad_selected = Main.ciudad2; break;
			case 2: ciudad_selected = Main.ciudad3; break;
			case 3: ciudad_selected = ",,,"; break;
		}

		return ciudad_selected;
	}


	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");
		// Stays -1 without arguments, which getCityName turns into an empty city and so into the
		// noinfo panel.
		int index = -1;
		Bundle b = getArguments();

		if (b != null)
		{
			Log.d(TAG, "Bundle != null" );
			// A bundle without TABINDEX yields 0 from getInt, which selects the first city.
			index = b.getInt("TABINDEX");
		}


		ciudad = getCityName(index);
		Log.d(TAG, "Ciudad: "+ciudad );

		//Hay internet?
		ConnectivityManager conMgr = (ConnectivityManager) fa.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connectedInternet = false;
		// All three checks must pass; getActiveNetworkInfo is called anew each time and returns
		// null when no network is active.
		if ((conMgr.getActiveNetworkInfo() != null)
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			connectedInternet = true;
		}


		// A blank city, empty or a single space, shows the noinfo panel with a button to tab
		// administration and returns before any download starts.
		if (ciudad.equals("") || ciudad.equals(" ") ) //ciudad vacía
		{
			Log.d(TAG, "Ciudad vacía" );
			setNewView(noinfo);
			// onStart runs after onCreateView, so getView returns the inflated layout here.
			TextView t = (TextView) getView().findViewById(R.id.texto_error);
			t.setText(R.string.nociudaddefinida);

			ImageView promoKuki = (ImageView) getView().findViewById(R.id.ad_promokuki);
			setPromoBanner(promoKuki);

			BotonPlus ciudadBtn = (BotonPlus) getView().findViewById(R.id.botonEditarCiudad);
			// The button reaches admintabs by casting the activity, so this panel relies on the
			// host being Main.
			ciudadBtn.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					((Main) fa).admintabs();
				}
			});
			return;
		}

		if (connectedInternet)
		{
			Log.d(TAG, "Hay internet. Queremos descargar info si previousCity!=ciudad ");
			// Created here on the main thread, so the posted runnable runs there; _showInUI
			// touches views and must not run on the worker.
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable()
			{
				public void run()
				{
					_showInUI();
				}
			};

			Thread thread = new Thread()
			{
				public void run()
				{
					_doInBackgroundPost(ciudad);
					// Posting only after _doInBackgroundPost returns means ws and geo are settled
					// when _showInUI reads them; that method catches its own exceptions, so the
					// post happens even after a failed download and the error panels still appear.
					uiThreadCallback.post(runInUIThread);
				}
			};
			thread.start();
		}
		else
		{
			// Without a connection only a toast appears; no panel is switched, so the layout keeps
			// the visibility it was inflated with.
			Toast.makeText(fa, getString(R.string.nointernet), Toast.LENGTH_LONG).show();
		}
	}



	private void setPromoBanner(ImageView promoKuki)
	{
		final String s;
		// ISO3 country "esp" picks one banner and store link, any other country the other; the
		// link is final so the click listener can capture it.
		if (Locale.getDefault().getISO3Country().equalsIgnoreCase("esp"))
		{
			promoKuki.setImageResource(R.drawable.banner_radarauto2);
			s = "market://details?id=com.blogspot.melvarex.radarauto";
		}
		else
		{
			promoKuki.setImageResource(R.drawable.banner_otgviewer);
			s = "market://details?id=com.melvarex.otgviewer";
		}

		promoKuki.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without an app store nothing opens.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Runs on the worker thread: turns the ",,," marker into a place name from the coordinates in
	 * Main, builds the query URL, downloads and parses the XML, and leaves the result in ws. ws
	 * becomes null when the reply contains "not found"; any other exception is printed and leaves
	 * ws as it was.
	 */
	private void _doInBackgroundPost(String ciudad)
	{
		Log.d(TAG, "_doInBackgroundPost. Ciudad: "+ciudad);
		try
		{
			/* GEOLOCALIZACION */
			if (ciudad.equals(",,,"))
			{
				// Marks this fragment as geolocating, so resetWeatherInfoViews shows location
				// errors instead of the wrong-city panel.
				geoloc = true;
				try {
					try {

						Double lat = Main.LATITUD ;
						Double lon = Main.LONGITUD;

						Log.d(TAG, "LATITUD: "+lat);
						Log.d(TAG, "LONGITUD: "+lon);


						Geocoder geoCoder = new Geocoder(getActivity());
						// Up to two candidates are requested; getCorrectAddress picks one, and a
						// null pick makes the next line throw, which the outer handler turns into
						// geo = null and a return with no weather query.
						address = Utils.getCorrectAddress(geoCoder.getFromLocation(lat,lon, 2));

						localidad = address.getLocality() ;
						String postalcode = address.getPostalCode();
						String pais = address.getCountryName();

						// Locality with country is preferred, then the postal code alone; with
						// neither, ciudad stays ",,," and is still sent as the search text.
						if (localidad!=null)
						{
							ciudad = localidad + ", " + pais;
							geo = ciudad;
						}
						else if (postalcode!=null)
						{
							ciudad = postalcode;
							geo = ciudad;
						}
						else
						{
							geo = null;
						}

					} catch (IOException ex2) {
						// An IOException from the geocoder only clears geo; the method goes on and
						// queries with ciudad still set to the marker.
						geo = null;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.d(TAG, "Error al localizar");
					geo = null;
					return;
				}


			}
			/* FIN GEOLOCALIZACION*/

			String cityParamString = URLEncoder.encode(ciudad, "UTF-8");
			String queryString = "http://weather.service.msn.com/data.aspx?weadegreetype=C&culture=en-US&src=outlook&weasearchstr=" + cityParamString;

			if (localizacion.equals("español"))
			{
				queryString = "http://weather.service.msn.com/data.aspx?weadegreetype=C&culture=es-ES&src=outlook&weasearchstr=" + cityParamString;
			}

			Log.e("Error", queryString);


			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();

			GoogleWeatherHandler gwh = new GoogleWeatherHandler();

			xr.setContentHandler(gwh);

			HttpClient httpclient = new DefaultHttpClient();
			// The city name was URL-encoded above, so it holds no spaces.
			HttpGet httpget = new HttpGet(queryString.replace(" ", "%20"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			String responseBody = httpclient.execute(httpget, responseHandler);
			// The connection manager is shut down once the body is read, so this client cannot be
			// reused.
			httpclient.getConnectionManager().shutdown();
			Log.d("Meteo", responseBody);

			// Respuesta con BOM mal decodificado: se vuelve a interpretar como UTF-8
			if (responseBody.startsWith("\u00ef\u00bb\u00bf"))
			{
				byte [] utfbytes = responseBody.getBytes();
				byte [] isobytes = new String(utfbytes, "UTF-8").getBytes("ISO-8859-1");
				responseBody = new String(isobytes, "UTF-8");
			}

			// A reply containing "not found" anywhere counts as an unknown place; ws null then
			// leads _showInUI to an error panel.
			if (responseBody.contains("not found"))
			{
				ws = null;
			}
			else
			{
				// The parser reads the bytes of the string in the platform default charset.
				ByteArrayInputStream is = new ByteArrayInputStream(responseBody.getBytes());
				xr.parse(new InputSource(is));
				ws = gwh.getWeatherSet();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}



	/**
	 * Runs on the main thread after the download. eltiempo is shown first and then replaced by an
	 * error panel when ws is null or filling any view throws, such as on a missing forecast entry
	 * or a non-numeric value.
	 */
	private void _showInUI()
	{
		setNewView(eltiempo);

		try
		{
			// geo is set only by the geolocation path, so city tabs leave the name text untouched.
			if (geo != null) // Geolocalizador
			{
				Log.d(TAG, "geo != null");
				TextView nowc = (TextView) getView().findViewById(R.id.now_text);
				nowc.setText(geo);
				nowc.setVisibility(View.VISIBLE);
			}


			// Null here means the place was not found, or the download or geocoding failed before
			// ws was set.
			if (ws == null)
			{
				Log.d(TAG, "ws is null");
				resetWeatherInfoViews();
			}
			else
			{
				//Datos tiempo actual
				updateWeatherInfoView(ws.getInfoActual());

				//Datos tiempo FUTURO
				updateWeatherInfoView(R.id.weather_1, ws.getPrevisions().get(1));
				// Forecast entries 1 to 4 fill the four small views in order; get throws when
				// fewer entries exist, and the catch below then shows the error panel.
				updateWeatherInfoView(R.id.weather_2, ws.getPrevisions().get(2));
				updateWeatherInfoView(R.id.weather_3, ws.getPrevisions().get(3));
				updateWeatherInfoView(R.id.weather_4, ws.getPrevisions().get(4));
				// The ad is requested only after every view is filled, so a failed update shows no
				// ad.
				showAd(R.id.adView);
			}
		} catch (Exception e) {
			resetWeatherInfoViews();
			e.printStackTrace();
		}

	}


	private void showAd(int viewId)
	{
		AdView mAdView = (AdView) getView().findViewById(viewId);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * Fills one forecast view with the icon for the condition code, the weekday, the rain chance
	 * with a localized prefix, and the min/max pair. The Celsius pair is set first and then either
	 * replaced by the Fahrenheit pair or set again, depending on the unit setting.
	 */
	private void updateWeatherInfoView(int aResourceID , Prevision aWFIS) throws MalformedURLException
	{
		int CODE = aWFIS.getCode();

		((InfoParticular) getView().findViewById(aResourceID)).setRemoteImage(CODE);

		int TEMPCELCIUS_MIN = aWFIS.getTempMinCelsius();
		int TEMPCELCIUS_MAX = aWFIS.getTempMaxCelsius();
		String DAYOFWEEK = aWFIS.getDayofWeek();
		String prob = aWFIS.getProbabilidad();


		((InfoParticular) getView().findViewById(aResourceID)).setDayofWeek(DAYOFWEEK);
		((InfoParticular) getView().findViewById(aResourceID)).setTempCelciusMinMax(TEMPCELCIUS_MIN, TEMPCELCIUS_MAX);
		((InfoParticular) getView().findViewById(aResourceID)).setProbabilidad(this.getString(R.string.prob) + " " + prob);
		if (celsius)
		{
			TEMPCELCIUS_MIN = Conversion.celsiusAFahrenheit(TEMPCELCIUS_MIN);
			TEMPCELCIUS_MAX = Conversion.celsiusAFahrenheit(TEMPCELCIUS_MAX);
			((InfoParticular) getView().findViewById(aResourceID)).setTempFahrenheitMinMax(TEMPCELCIUS_MIN, TEMPCELCIUS_MAX);
		}
		else
		{
			((InfoParticular) getView().findViewById(aResourceID)).setTempCelciusMinMax(TEMPCELCIUS_MIN, TEMPCELCIUS_MAX);
		}


	}

	/**
	 * Fills the current-conditions block; it also reads forecast entry 1 for the range and rain
	 * chance, so ws must hold at least two forecasts.
	 */
	private void updateWeatherInfoView(InfoActual aWCIS) throws MalformedURLException
	{
		RelativeLayout image = (RelativeLayout) getView().findViewById(R.id.now_background);
		TextView condition = (TextView) getView().findViewById(R.id.condition);
		TextView temp = (TextView) getView().findViewById(R.id.temp_now);
		TextView humidity = (TextView) getView().findViewById(R.id.humidity);
		TextView wind = (TextView) getView().findViewById(R.id.wind);
		TextView feeltemp = (TextView) getView().findViewById(R.id.feeltemp);
		TextView temprange = (TextView) getView().findViewById(R.id.temp_range);
		TextView probabilidad = (TextView) getView().findViewById(R.id.prec_chance);
		// 404 in either temperature marks missing current data: only the humidity text changes, to
		// an error message, and the other fields keep their layout defaults.
		if (aWCIS.getTempCelcius() == 404 || aWCIS.getTempFahrenheit() == 404)
		{
			humidity.setText(R.string.errornoinfoactual);
			return;
		}

		String condicion = aWCIS.getCondition();
		int codigo = aWCIS.getCode();

		// If the service reports no current condition, today's forecast (1) supplies both the text
		// and the code used for the background.
		if (Utils.isCurrentConditionEmpty(condicion))
		{
			condicion = ws.getPrevisions().get(1).getCondition();
			codigo = ws.getPrevisions().get(1).getCode();
		}
		condition.setText(condicion);


		// Screen width sizes the background at a 2:1 ratio, for example a 1080 px wide display
		// gives 1080 by 540.
		Display display = fa.getWindowManager().getDefaultDisplay();
		int x = display.getWidth();
		int y = display.getHeight();
		Log.d(TAG , "Resolución de pantalla");
		Log.d(TAG , "x: "+x);
		Log.d(TAG , "y: "+y);
		LinearLayout.LayoutParams rel_size = new LinearLayout.LayoutParams(x, x/2);
		image.setLayoutParams(rel_size);
		image.setBackgroundResource(getCurrentBackground(codigo));

		this.humedad = aWCIS.getHumidity();
		this.viento = aWCIS.getWindCondition();

		humidity.setText(this.getString(R.string.humedad) + " " + humedad);
		wind.setText(this.getString(R.string.viento) + " " + viento);

		//Temperaturas en Celsius y otras cosas
		int TEMPCELCIUS = aWCIS.getTempCelcius();
		this.sensacion = aWCIS.getSensacionTermica();
		// parseInt throws on a non-numeric feels-like value; the exception reaches _showInUI,
		// which switches to the error panel.
		int SENSACION = Integer.parseInt(sensacion);
		int max = ws.getPrevisions().get(1).getTempMaxCelsius();
		int min = ws.getPrevisions().get(1).getTempMinCelsius();
		String prob = ws.getPrevisions().get(1).getProbabilidad();
		probabilidad.setText(getString(R.string.prob) + " " + prob);

		if (celsius)
		{
			int TEMPFARENHEIT = Conversion.celsiusAFahrenheit(TEMPCELCIUS);
			int SENSACIONF = Conversion.celsiusAFahrenheit(SENSACION);
			temp.setText(TEMPFARENHEIT + " °F");
			feeltemp.setText(getString(R.string.sensacion) + " " + SENSACIONF + " °F");
			int maxF = Conversion.celsiusAFahrenheit(max);
			int minF = Conversion.celsiusAFahrenheit(min);
			temprange.setText(minF+"/"+maxF+" °F");
		}
		else
		{
			temp.setText(TEMPCELCIUS + " °C");
			feeltemp.setText(getString(R.string.sensacion) + " " + SENSACION + " °C");
			temprange.setText(min+"/"+max+" °C");
		}

	}



	/**
	 * Maps a condition code to a background drawable by fixed groups; for example 31 gives the
	 * clear-night photo, 45 the cloudy-night photo like 27, and any code not listed, such as 25,
	 * falls to the no-weather photo, same as 44.
	 */
	private int getCurrentBackground(int CODE) {
		int background;

		//info_despejado, codigos 32,36, 34
		if (CODE == 32 || CODE == 36 || CODE == 34) {
			background = R.drawable.weather_clear_photo;
		}

		//info_despejado_de_noche, codigos 31 y 33
		else if (CODE == 31 || CODE == 33) {
			background = R.drawable.weather_clear_night_photo;
		}
		//nubes, codigo 28
		else if (CODE == 28) {
			background = R.drawable.weather_clouds_photo;
		}
		//nubes noche, codigo 27
		else if (CODE == 27) {
			background = R.drawable.weather_clouds_night_photo;
		}
		//algunas nubes, codigo 30
		else if (CODE == 30) {
			background = R.drawable.weather_few_clouds_photo;
		}
		//algunas nubes noche, codigo 29
		else if (CODE == 29) {
			background = R.drawable.weather_few_clouds_night_photo;
		}
		//bastante nuboso (intervalos) o Sin sol, codigos 26 y 39
		else if (CODE == 26) {
			background = R.drawable.weather_mostly_cloudy_photo;
		}
		else if (CODE == 39) {
			background = R.drawable.weather_mostly_cloudy_photo;
		}
		//bastante nuboso noche, codigo 45
		else if (CODE == 45) {
			background = R.drawable.weather_clouds_night_photo;
		}
		//lluvia ligera con intervalos, codigo 11
		else if (CODE == 11) {
			background = R.drawable.weather_rain_photo;
		}
		//lluvia fuerte con intervalos / fuerte tormenta & rayo, codigos 18, 40 y 12
		else if (CODE == 18 || CODE == 40 || CODE == 12) {
			background = R.drawable.weather_rain_photo;
		}
		//tormenta & rayo, codigos 0-4, 17 y 35
		else if (CODE == 0 || CODE == 1 || CODE == 2 || CODE == 3 || CODE == 4 || CODE == 17 || CODE == 35) {
			background = R.drawable.weather_storm_photo;
		}
		//cod 41
		else if (CODE == 41) {
			background = R.drawable.weather_snow_photo;
		}

		//cod 46
		else if (CODE == 46) {
			background = R.drawable.weather_snow_photo;
		}

		//Nieve, codigos: 13,14,16,42,43
		else if (CODE == 13 || CODE == 14 || CODE == 16 || CODE == 42 || CODE == 43) {
			background = R.drawable.weather_snow_photo;
		}

		//aguanieve, codigos: 5,6,7,10
		else if (CODE == 5 || CODE == 6 || CODE == 7 || CODE == 10) {
			background = R.drawable.weather_sleet_photo;
		}
		//tormenta, codigos: 37 y 38
		else if (CODE == 37 || CODE == 38) {
			background = R.drawable.weather_storm_photo;
		}

		//tormenta "2", cod 47
		else if (CODE == 47) {
			background = R.drawable.weather_storm_photo;
		}
		//niebla ligera, cod 20
		else if (CODE == 20) {
			background = R.drawable.weather_fog_photo;
		}
		//chubascolicos (ligero), cod 9
		else if (CODE == 9) {
			background = R.drawable.weather_drizzle_photo;
		}
		//cod 44
		else if (CODE == 44) {
			background = R.drawable.weather_none_photo;
		}
		//Resto de codigos
		else
		{
			background = R.drawable.weather_none_photo;
		}

		return background;
	}


	/**
	 * Set only by animateWindIcon; onDestroy stops its animation if one was started.
	 */
	private ImageView wind_iv;

	private String humedad = null;

	private String viento = null;

	/**
	 * Set to true by the worker when the tab geolocates and not reset in this class; it chooses
	 * which error panel resetWeatherInfoViews shows.
	 */
	private boolean geoloc = false;


	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		if (wind_iv != null)
		{
			wind_iv.clearAnimation();
		}
	}

	/**
	 * Shows an error panel chosen by geoloc. For geolocation, with location permission granted it
	 * shows a geolocation error and hides the button; without it the button asks the host for
	 * permission through MeteoInterface. For a city tab it shows the unrecognised-city panel,
	 * whose button opens tab administration.
	 */
	private void resetWeatherInfoViews()
	{
		Log.d(TAG, "resetWeatherInfoViews. Ciudad: "+ciudad);
		// Guards every findViewById below; setNewView checks the view itself but cannot stop the
		// lookups that follow it.
		if (getView() == null) return;

		if (geoloc) {
			Log.d(TAG, "resetWeatherInfoViews() for geoloc");
			setNewView(noinfo);
			BotonPlus ciudadBtn = (BotonPlus) getView().findViewById(R.id.botonEditarCiudad);

			TextView t = (TextView) getView().findViewById(R.id.texto_error);
			t.setVisibility(View.VISIBLE);

			int permissionCheck = ContextCompat.checkSelfPermission(this.getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION);

			if (permissionCheck == PackageManager.PERMISSION_GRANTED)
			{
				Log.d(TAG, "PERMISSION_GRANTED");
				t.setText(R.string.widget_errorgeolocalizacionapp);
				ciudadBtn.setVisibility(View.GONE);
			}
			else
			{
				Log.d(TAG, "PERMISSION_NOT_GRANTED");
				t.setText(R.string.widget_errorgeolocalizacion_permissions);
				ciudadBtn.setText(R.string.permissions_askbutton);

				ciudadBtn.setOnClickListener(new OnClickListener()
				{

					public void onClick(View v)
					{
						mMainActivity.requestPermissions();
					}
				});
			}

			ImageView promoKuki = (ImageView) getView().findViewById(R.id.ad_promokuki);
			setPromoBanner(promoKuki);
		}
		else
		{
			setNewView(errorciudad);
			BotonPlus ciudadBtn = (BotonPlus) getView().findViewById(R.id.botonEditarCiudadBis);

			TextView t = (TextView) getView().findViewById(R.id.texto_error_ciudad);
			t.setText(R.string.ciudadnoreconocida);
			ciudadBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					((Main) getActivity()).admintabs();
				}
			});

			ImageView promoKuki = (ImageView) getView().findViewById(R.id.ad_promokuki2);
			setPromoBanner(promoKuki);
		}
	}


	/**
	 * Starts an endless rotation on the wind icon and keeps the view in wind_iv so onDestroy can
	 * clear it.
	 */
	private void animateWindIcon()
	{
		wind_iv = (ImageView) getView().findViewById(R.id.wind_iv);
		wind_iv.startAnimation(getRotateAnimation());
	}

	/**
	 * One full turn about the view's centre every 700 ms at constant speed, repeated without end.
	 */
	private RotateAnimation getRotateAnimation() {

		RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(700);

		return anim;

	}


	/**
	 * The host activity must implement this, since onCreate casts to it; it is used to request
	 * location permission.
	 */
	public interface MeteoInterface {
		void requestPermissions();
	}
}
