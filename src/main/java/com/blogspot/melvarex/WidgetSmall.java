/*
 * Keeps home-screen weather widgets current. The receiver turns alarm, boot, data-connection and
 * tap broadcasts into starts of UpdateService. On its worker thread, the service walks the widget
 * ids, fetches or reloads each widget's weather and pushes a RemoteViews. getInfo geolocates the
 * city when asked, queries the MSN weather service, parses the reply with a SAX handler and stores
 * a seven-field record joined by ",,," per widget through AjustesWidgetSmall; buildUpdate splits
 * that record back into views. After a run that was not for a single city, schedule_update sets a
 * one-shot alarm that broadcasts ACTION_WIDGET_ACTUALIZAR again, closing the refresh loop.
 */
package com.blogspot.melvarex;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.blogspot.melvarex.tiempo.Conversion;
import com.blogspot.melvarex.tiempo.FijarImagen;
import com.blogspot.melvarex.tiempo.FijarInfo;
import com.blogspot.melvarex.tiempo.GoogleWeatherHandler;
import com.blogspot.melvarex.tiempo.InfoActual;
import com.blogspot.melvarex.tiempo.Prevision;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WidgetSmall extends AppWidgetProvider
{    
	/**
	 * Inclusive hour bounds used by esDeDia; with 7 and 21, times from 07:00 through 21:59 count
	 * as daytime and 22:00 does not.
	 */
	private static final int HORA_COMIENZO_DIA = 7, HORA_FINAL_DIA = 21;
	
	protected static int appWidgetSmallId;
	/**
	 * Assigned only when BOOT_COMPLETED arrives; phoneStateListener reads it to reach the alarm
	 * and telephony services, so it must be set before the listener is registered.
	 */
	protected static Context contexto;
	
	/**
	 * Action names that onReceive compares against; the PendingIntents built below carry them back
	 * to this receiver.
	 */
	private static String ACTION_WIDGET_LANZARAPP = "ActionLanzaApp";
	private static String ACTION_WIDGET_ACTUALIZAR = "ActionWidgetActualizar";
	private static String ACTION_WIDGET_ACTUALIZAR_MANUAL = "ActionWidgetActualizarManual";

	/**
	 * Static, so it lives for the process: once an all-widget pass completes it turns true, and
	 * later runs started by onUpdate (extra reinicio) rebuild nothing.
	 */
	private static boolean primeraVezSmall = false;
	
	// Al arrancar el sistema actualizamos el widget
	private final PhoneStateListener phoneStateListener = new PhoneStateListener()
	{
    	@Override
		public void onDataConnectionStateChanged(int state)
    	{          
        	// On the first DATA_CONNECTED, an update broadcast is scheduled one second out and the
        	// listener unregisters itself with LISTEN_NONE, so the refresh fires once per
        	// registration; other states fall through untouched.
        	switch (state) 
    		{
        		case TelephonyManager.DATA_CONNECTED:
        			Intent iweather = new Intent(contexto, WidgetSmall.class);
        			iweather.setAction(ACTION_WIDGET_ACTUALIZAR);
        			// Request code 0 and flags 0 with the same action and component give the same
        			// PendingIntent as schedule_update, so setting it replaces any pending refresh
        			// alarm rather than adding a second one.
        			PendingIntent pweather = PendingIntent.getBroadcast(contexto, 0, iweather, 0);
    		        long triggerAtTime2 = SystemClock.elapsedRealtime() + 1000L;
    		        AlarmManager am = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
    		        am.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime2, pweather);
    	            TelephonyManager tm = (TelephonyManager) contexto.getSystemService(Context.TELEPHONY_SERVICE);
    		        tm.listen(WidgetSmall.this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            		break;
        	}
        	super.onDataConnectionStateChanged(state);
    	}
    	
	};
    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Marks the run as a restart; onHandleIntent then refreshes widgets only while
		// primeraVezSmall is still false, so only the first onUpdate in a process fetches data.
		Intent intent = new Intent(context, UpdateService.class);         
    	intent.putExtra("reinicio", true);
    	context.startService(intent);	
    }
	
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // Drops the stored preference of each removed id; other widgets keep their data.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++)
        {
        	AjustesWidgetSmall.deleteTitlePref(context, appWidgetIds[i]);
        }
    }  
	
    // Activamos el receptor al añadir el primer widget
    @Override
    public void onEnabled(Context context)
    {
        // Keeps this receiver's component enabled; the service then starts with no extras, which
        // takes the all-widgets path and schedules the next alarm.
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, WidgetSmall.class),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        context.startService(new Intent(context, UpdateService.class));
    }
    
    // Al eliminar el último widget dejamos el receptor activado
    @Override
    public void onDisabled(Context context)
    {
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, WidgetSmall.class),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
    
    // Programamos una acción al recibir una intención
    @Override
	public void onReceive(Context context, Intent intent)
	{   
		final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean conexion = true;
		
		// Requires an active network that is both available and connected; getActiveNetworkInfo
		// returns null when there is none, which the first test guards.
		if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())
			conexion = true;  		
		else
			conexion = false;
		
		// A scheduled refresh always starts the service, even offline; the service then shows
		// stored data or a no-internet message.
		if (intent.getAction().equals(ACTION_WIDGET_ACTUALIZAR))
		{
			Intent serviceIntent = new Intent(context, UpdateService.class);
			context.startService(serviceIntent);
		}
		// A tap on the widget is ignored entirely while offline: no toast and no service start.
		if (intent.getAction().equals(ACTION_WIDGET_ACTUALIZAR_MANUAL) && conexion)
		{
			String toast_actualizarprevision = context.getString(R.string.toastactualizarprevision);
			Toast.makeText(context, toast_actualizarprevision, Toast.LENGTH_SHORT).show();    	    				
			Intent serviceIntent = new Intent(context, UpdateService.class);
			context.startService(serviceIntent);
		}
		// At boot nothing is fetched here; the context is kept and the data-connection listener
		// registered, so the refresh waits for mobile data to come up.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
		{
			contexto = context;
            TelephonyManager tm = (TelephonyManager) contexto.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
		
		// Passing the intent on lets AppWidgetProvider dispatch the standard widget actions to
		// onUpdate, onDeleted, onEnabled and onDisabled.
		super.onReceive(context, intent);
	}    
    
    private static void schedule_update(Context context)
    {
    	// Obtenemos el tiempo de refresco de los ajustes y se lo pasamos a la clase "Widgets"
    	String refresco_ajustes = Ajustes.getRefresco(context);
    	long refresco;
    	// Widgets.getRefresco maps the stored setting to milliseconds: "0" gives 0 (no alarm),
    	// listed values pass through, any other number falls back to 3600000, and a non-numeric
    	// setting throws NumberFormatException.
    	refresco = Widgets.getRefresco(refresco_ajustes);
    	
    	if (refresco != 0)
    	{
    		Intent iweather = new Intent(context, WidgetSmall.class);
    		iweather.setAction(ACTION_WIDGET_ACTUALIZAR);
    		PendingIntent pweather = PendingIntent.getBroadcast(context, 0, iweather, 0);
    		// Uses the elapsed-realtime clock, so wall-clock changes do not shift the delay; e.g.
    		// the setting 1800000 puts the broadcast 30 minutes after now. This alarm type does
    		// not wake the device; it is delivered once the device is awake.
    		long triggerAtTime2 = SystemClock.elapsedRealtime() + refresco;
    		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    		am.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime2, pweather);	
    	}
    }
    
    /**
     * Devuelve true si son horas diurnas.
     * 
     * @return boolean
     */
	public static boolean esDeDia()
	{
        Time time = new Time();
    	time.setToNow();

    	// Devolvemos "true" o "false" si es de día o de noche
    	return time.hour >= HORA_COMIENZO_DIA && time.hour <= HORA_FINAL_DIA;
	}

    /**
     * Refreshes one widget for a newly chosen city; the service builds only that id and, because
     * the city extra is set, does not reschedule the alarm.
     */
    public static void updateAppWidgetSmall(Context context, String ciudad, int appWidgetId)
    {
    	Intent intent = new Intent(context, UpdateService.class);
		intent.putExtra("ciudad", ciudad);
		intent.putExtra("id", appWidgetId);
		context.startService(intent); 
    }	
    
	/**
	 * Obtiene la información a mostrar a través del servicio meteorológico.
	 * La información obtenida la guarda en ajustes.
	 * 
	 * @param context
	 * @param ciudad
	 * @return String contiene la ciudad, temperatura, humedad, viento, condicion, codigo y error a mostrar en el widget.
	 */
	private static String getInfo(Context context, String ciudad, int appWidgetSmallId)
	{
		// Obtenemos los ajustes de si queremos geolocalización o no
		boolean geo = false;
		// temp stays null unless the fetch reaches the temperature; the catch uses it to choose
		// between a reused record and an error record.
		String temp = null;
		
		// loadGeo returns a Boolean that may be null; null leaves geolocation off.
		if (AjustesWidgetSmall.loadGeo(context, appWidgetSmallId) != null)
			geo = AjustesWidgetSmall.loadGeo(context, appWidgetSmallId);
					   
		if (geo)
		{			
			// Obtenemos la ciudad actual según la ubicacion que nos aporte el dispositivo
			try
			{
				// Obtenemos coordenadas con el GPS o WiFi o Red
		    	Double lat = null, lon = null;
		    	LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		    	List<String> providers = lm.getProviders(true);
		    	Location l = null;				
				
		    	// Providers are tried from the end of the enabled list back to the start, and the
		    	// first with a last known fix wins; no fix leaves lat and lon null.
		    	for (int i = providers.size() - 1; i >= 0; i--)
		    	{
		    		l = lm.getLastKnownLocation(providers.get(i));
		    		if (l != null) 
		    			break;
		    	}
		    	if (l != null)
		    	{
		    		lat = l.getLatitude();
		    		lon = l.getLongitude();
		    	}
				
				// Obtenemos información de la localidad según sus coordenadas
	    		Geocoder geoCoder = new Geocoder(context);
	    		
	    		// A geocoder IOException leaves ciudad as it was passed in.
	    		try
				{
		    		// With null coordinates the unboxing here throws NullPointerException, which
		    		// the outer catch swallows, so ciudad again keeps its passed-in value.
		    		List<Address> addresses = geoCoder.getFromLocation(lat, lon, 2);
		    		
				    // Utils.getCorrectAddress picks from up to two results; the city becomes
				    // "locality, country", or the postal code when no locality is given.
				    Address address = Utils.getCorrectAddress(addresses);
				    
			    	String localidad = address.getLocality();
			    	String postalcode = address.getPostalCode();
			    	String pais = address.getCountryName();
			    	
			    	if (localidad != null)
			    		ciudad = localidad + ", " + pais;
			    	else
			    		ciudad = postalcode;
			    }
				catch (IOException e)
				{
				}
			    
			}
	    	catch(Exception e)
	    	{
	    	}
		}
 
		String datos;
		
		try
		{
			// Obtenemos el idioma que tenga el dispositivo en estos momentos
			Locale locale = Locale.getDefault();
			// getDisplayLanguage names the language in the default locale, so only a device set to
			// Spanish yields the Spanish name and switches the request culture to es-ES; all
			// others ask for en-US. Degrees are always requested in Celsius.
			String localizacion = locale.getDisplayLanguage();
			
			String queryString = "http://weather.service.msn.com/data.aspx?weadegreetype=C&culture=en-US&src=outlook&weasearchstr=" + URLEncoder.encode(ciudad, "UTF-8");
			if (localizacion.equals("espa\u00f1ol"))
				queryString = "http://weather.service.msn.com/data.aspx?weadegreetype=C&culture=es-ES&src=outlook&weasearchstr=" + URLEncoder.encode(ciudad, "UTF-8");
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
		    SAXParser sp = spf.newSAXParser();
		    XMLReader xr = sp.getXMLReader();
		    
		    // Desactivamos las entidades externas del XML recibido si el lector lo permite
		    try
		    {
		    	// Turns off external entity resolution where the reader supports these features; a
		    	// SAXException means unsupported, and parsing continues with the reader's
		    	// defaults.
		    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    }
		    catch (SAXException e)
		    {
		    }
		    
		    GoogleWeatherHandler gwh = new GoogleWeatherHandler();
		    xr.setContentHandler(gwh);
		    
		    // Queremos la previsión meteorológica de la ciudad seleccionada
			HttpClient httpclient = new DefaultHttpClient();
			// The city is URL-encoded in the query, so it holds no spaces.
			HttpGet httpget = new HttpGet(queryString.replace(" ", "%20"));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string and throws for a non-2xx status,
			// which lands in the catch below.
			String responseBody = httpclient.execute(httpget, responseHandler);
			httpclient.getConnectionManager().shutdown();
			
			// When the body begins with this three-character prefix, it is turned back into bytes,
			// decoded as UTF-8, re-encoded as ISO-8859-1 and decoded as UTF-8 again before
			// parsing.
			if (responseBody.startsWith("\u00ef\u00bb\u00bf")) 
			{
				byte[] theByteArray = responseBody.getBytes();
				byte[] utf8 = new String(theByteArray, "UTF-8").getBytes("ISO-8859-1");  
			    responseBody = new String(utf8, "UTF-8");
			}
			
			// Utilizamos SAX y la clase GoogleWeatherHandler para obtener los datos
			ByteArrayInputStream is = new ByteArrayInputStream(responseBody.getBytes());
		    // The parser reads bytes from getBytes in the platform default charset; results
		    // accumulate in gwh rather than in a return value.
		    xr.parse(new InputSource(is));
		    
			FijarInfo ws = gwh.getWeatherSet();
			InfoActual ahora = ws.getInfoActual();
			temp = String.valueOf(ahora.getTempCelcius());
			// A temperature of 404 counts as a failed lookup and forces the catch, so a stored
			// record is reused when there is one.
			if (temp.equals("404")) throw new Exception();		

			// Obtenemos la información para mostrarla
			String humedad = String.valueOf(ahora.getHumidity());
			String viento = String.valueOf(ahora.getWindCondition());
			String condicion = String.valueOf(ahora.getCondition());
			String code = String.valueOf(ahora.getCode());
		    // The text "null", not a null reference, marks "no error"; buildUpdate compares
		    // against that string.
		    String error = "null";
			
			// Si la condicion actual está vacía usamos la de la previsión
		    if (Utils.isCurrentConditionEmpty(condicion))
		    {
		    		// Falls back to the code and condition of the second forecast entry; a list
		    		// shorter than two throws into the catch.
		    		Prevision hoy = ws.getPrevisions().get(1);
		    		code = String.valueOf(hoy.getCode());
		    		condicion = String.valueOf(hoy.getCondition());
		    }
		    
			// Record order is city, temperature, humidity, wind, condition, code, error, e.g.
			// "A,,,18,,,H,,,W,,,C,,,32,,,null"; buildUpdate reads fields by these positions, so
			// the order must match.
			datos = ciudad + ",,," + temp + ",,," + humedad + ",,," + viento + ",,," + condicion + ",,," + code + ",,," + error;
			AjustesWidgetSmall.saveDatos(context, appWidgetSmallId, datos);
		}
		catch(Exception e)
		{	
			datos = "";	
			// On any failure, a saved record is returned as it is, without being rewritten, and
			// its second field decides whether it is usable.
			if (AjustesWidgetSmall.loadDatos(context, appWidgetSmallId) != null)
			{
				datos = AjustesWidgetSmall.loadDatos(context, appWidgetSmallId);
				temp = datos.split(",,,")[1];
			}
						
			// Si tenemos datos previos los utilizamos sino informamos de error
			if (temp == null || temp == "" || temp.equals("null") || temp.equals("404"))
			{
				temp = "null";
				String humedad = "null";
				String viento = "null";
				String condicion = "null";
				String code = "null";
				
				String error;
				// Informamos del error correspondiente
				// Si ciudad es el texto "null" no se pudo geolocalizar, si no la ciudad introducida es incorrecta o no está completa
				if (ciudad.equals("null"))
					error = context.getString(R.string.widget_errorgeolocalizacion);
				else
					error = context.getString(R.string.widget_errorlocalizacion);
				datos = ciudad + ",,," + temp + ",,," + humedad + ",,," + viento + ",,," + condicion + ",,," + code + ",,," + error;
				AjustesWidgetSmall.saveDatos(context, appWidgetSmallId, datos);
			}
		}
		
		return datos;
	}        

	/**
	 * Servicio para construir los widgets.
	 */
	public static class UpdateService extends IntentService
	{
	    /**
	     * The name labels the worker thread that IntentService creates; onHandleIntent runs there
	     * one intent at a time, so the network work in getInfo stays off the main thread.
	     */
	    public UpdateService()
	    {
	    	super("WidgetSmall$UpdateService");
	    }
	    
	    @Override
	    public void onCreate()
	    {
	        super.onCreate();
	    }

	    @Override
	    public void onHandleIntent(Intent intent)
	    {
	    	ComponentName me = new ComponentName(this, WidgetSmall.class);
	    	AppWidgetManager mgr = AppWidgetManager.getInstance(this);
	    	int appWidgetSmallId;
	    	boolean conexion = false, flag = false, reinicio;
	    	String ciudad = null, ciudad_leida, datos;
	    	
			final ConnectivityManager conMgr = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			
			if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected())
				conexion = true;  		
			else
				conexion = false;
			
    		// Obtenemos los extras de la intención
    		flag = intent.getBooleanExtra("boolean", false);
    		// The city extra comes only from updateAppWidgetSmall. The "boolean" extra, when true,
    		// makes online rebuilds reuse stored data instead of fetching, and also suppresses
    		// rescheduling.
    		ciudad_leida = intent.getStringExtra("ciudad");
    		reinicio = intent.getBooleanExtra("reinicio", false);
    		
    		if (conexion)
    		{
    			// El usuario ha introducido una ciudad nueva
    			if (ciudad_leida != null)
    			{
    				// Defaults to 0 when no id extra is sent.
    				int appWidgetSmallId_leido = intent.getIntExtra("id", 0);
    	    		
    	    		boolean transparente = false;

    	    		// loadTheme may return null, which means the opaque layout.
    	    		if (AjustesWidgetSmall.loadTheme(this, appWidgetSmallId_leido) != null)
    	    			transparente = AjustesWidgetSmall.loadTheme(this, appWidgetSmallId_leido);
    	    		
    				// flag false forces a fresh fetch for the new city.
    				mgr.updateAppWidget(appWidgetSmallId_leido, buildUpdate(this, ciudad_leida, appWidgetSmallId_leido, false, true, transparente));    			}
    			else
    			{
    				// Obtenemos todos los identificadores de los widgets
        	    	final int N = AppWidgetManager.getInstance(this).getAppWidgetIds(me).length;
        	        // Ids are fetched again on each pass; widgets whose stored city is empty are
        	        // skipped.
        	        for (int i = 0; i < N; i++)
        	        {
        	        	appWidgetSmallId = AppWidgetManager.getInstance(this).getAppWidgetIds(me)[i]; 
        	        	ciudad = AjustesWidgetSmall.loadCiudad(this, appWidgetSmallId);
        	        	
        	        	if (ciudad.equals("")) continue;
        	       
        	        	// && binds tighter than ||, so a widget is rebuilt on any non-restart run,
        	        	// or on a restart run before primeraVezSmall is set; e.g. reinicio true
        	        	// with primeraVezSmall true rebuilds nothing.
        	        	if (primeraVezSmall == false && reinicio == true || reinicio == false)	// Es la primera vez que entramos a onUpdate o los widgets antiguos (no "nuevos")
        	        	{
            	    		boolean transparente = false;
            	    		
            	    		if (AjustesWidgetSmall.loadTheme(this, appWidgetSmallId) != null)
            	    			transparente = AjustesWidgetSmall.loadTheme(this, appWidgetSmallId);
            	    		
        	        		mgr.updateAppWidget(appWidgetSmallId, buildUpdate(this, ciudad, appWidgetSmallId, flag, true, transparente));
        	        	}
        	        }
        	        // Set after the loop, even when every widget was skipped.
        	        primeraVezSmall = true;
            	}
    		}    	    
    		else
    		{
    			// Obtenemos todos los identificadores de los widgets
    	    	final int N = AppWidgetManager.getInstance(this).getAppWidgetIds(me).length;
    	        // Offline, nothing is fetched: flag true makes buildUpdate reuse the saved record,
    	        // and inet false (no saved record) shows the no-internet text.
    	        for (int i = 0; i < N; i++)
    	        {    	        	
    	        	appWidgetSmallId = AppWidgetManager.getInstance(this).getAppWidgetIds(me)[i]; 
    	        	ciudad = AjustesWidgetSmall.loadCiudad(this, appWidgetSmallId);
    	        	datos = AjustesWidgetSmall.loadDatos(this, appWidgetSmallId);
    	        	
            		boolean transparente = false;
            		
            		if (AjustesWidgetSmall.loadTheme(this, appWidgetSmallId) != null)
            			transparente = AjustesWidgetSmall.loadTheme(this, appWidgetSmallId);
            		
    	        	if (ciudad.equals("")) continue;
    	        	
    	        	if (datos != null && datos != "")
    	        		mgr.updateAppWidget(appWidgetSmallId, buildUpdate(this, ciudad, appWidgetSmallId, true, true, transparente));
    	        	else
    	        		mgr.updateAppWidget(appWidgetSmallId, buildUpdate(this, ciudad, appWidgetSmallId, true, false, transparente));
    	        }
    		}
    		
	    	// Only unflagged runs that are not tied to a single city reschedule, offline ones
	    	// included, so the alarm chain continues while the network is down.
	    	if (flag == false && ciudad_leida == null)
	    		schedule_update(this);    
	    }
	    
	    /**
	     * flag true uses the saved record instead of calling getInfo; inet false skips the record
	     * entirely and shows the no-internet text.
	     */
	    private RemoteViews buildUpdate(Context context, String ciudad, int appWidgetSmallId, boolean flag, boolean inet, boolean transparente)
	    {
	    	int temperatura, temp_f;
	    	
	    	RemoteViews remoteViews;
	    	
    		// Obtenemos los datos que hay guardados
    		String color_leido, datos = AjustesWidgetSmall.loadDatos(context, appWidgetSmallId);      		

	    	// The transparent layout takes its text colour from settings via Widgets.getColor,
	    	// e.g. "2" gives 0xFFFF8C00 and an unlisted number gives white; the opaque layout
	    	// keeps its own colours.
	    	if (transparente)
	    	{
	    		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetsmall_transparente);
	    		
	    		// Aplicamos el color elegido en los ajustes
    			color_leido = Ajustes.getColores(context);
    			int color = Widgets.getColor(color_leido);
    			remoteViews.setTextColor(R.id.widgetsmall_ciudad, color);
    			remoteViews.setTextColor(R.id.widgetsmall_error, color);
    			remoteViews.setTextColor(R.id.widgetsmall_temperatura_actual, color);
				remoteViews.setTextColor(R.id.widgetsmall_condicion, color);
				remoteViews.setTextColor(R.id.widgetsmall_humedad, color);
				remoteViews.setTextColor(R.id.widgetsmall_viento, color);	    		    		
	    	}
	    	else
	    		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetsmall);
	    	
			String temp, humedad, condicion, viento, code, error;
	    	
	    	if (inet == true)
	    	{   
	    		// Vemos si se ha actualizado la información por cambio de ubicación, sino obtenemos la información correspondiente
	    		if (flag == false)
	    		{
		    		datos = getInfo(context, ciudad, appWidgetSmallId);
	    		}
		    		
	    		// The record must hold seven ",,,"-separated fields; a shorter one makes the
	    		// indexing below throw ArrayIndexOutOfBoundsException.
	    		String[] arrayDatos = datos.split(",,,");

	    		ciudad = arrayDatos[0];
	    		temp = arrayDatos[1];
	    		humedad = arrayDatos[2];
	    		viento = arrayDatos[3];	    	
	    		condicion = arrayDatos[4];
	    		code = arrayDatos[5];
	    		error = arrayDatos[6];

				// Humidity and wind are set with their labels here and blanked again below when
				// the condition is missing.
				remoteViews.setTextViewText(R.id.widgetsmall_humedad, getString(R.string.humedad) + " " + humedad);
				remoteViews.setTextViewText(R.id.widgetsmall_viento, getString(R.string.viento) + " " + viento);
	    		
	    		// Si hay un error lo mostramos
	    		if (!error.equals("null"))
	    		{	    			
					remoteViews.setTextViewText(R.id.widgetsmall_error, error);
	    		}
	    		else
				{
					remoteViews.setTextViewText(R.id.widgetsmall_error, "");
				}
	    		// Si la temperatura actual no esta vacía la recuperamos
	    		if (!temp.equals("null"))
	    		{
	    			// getUnidades true selects Fahrenheit; temp must then parse as an int, the
	    			// Celsius value from the record, or parseInt throws.
	    			if (Ajustes.getUnidades(context))
		    		{
						// Traducimos la temperatura en grados ºC a grados ºF
			    		temperatura = Integer.parseInt(temp);
			    		temp_f = Conversion.celsiusAFahrenheit(temperatura);
						remoteViews.setTextViewText(R.id.widgetsmall_temperatura_actual, temp_f + "°");
		    		}
		    		else
						remoteViews.setTextViewText(R.id.widgetsmall_temperatura_actual, temp + "°");
	    		}
	    		else
	    		{	    			
					remoteViews.setTextViewText(R.id.widgetsmall_temperatura_actual, "");
	    		}
	    		// Si el objeto de la condicion no esta vacío (o es null) recuperamos la información de condicion y obtenemos el código de la imagen correspondiente
	    		if (!condicion.equals("null") && condicion != "")
	    		{
		    		remoteViews.setTextViewText(R.id.widgetsmall_condicion, condicion);
		    		// The numeric condition code picks the drawable through
		    		// FijarImagen.setRemoteImage; a non-numeric code throws.
		    		int idDrawable = FijarImagen.setRemoteImage(Integer.parseInt(code));
			    	remoteViews.setImageViewResource(R.id.widgetsmall_imagen, idDrawable);
	    		}
	    		else
	    		{	    			
					remoteViews.setTextViewText(R.id.widgetsmall_condicion, "");
					remoteViews.setTextViewText(R.id.widgetsmall_humedad, "");
					remoteViews.setTextViewText(R.id.widgetsmall_viento, "");
					remoteViews.setImageViewResource(R.id.widgetsmall_imagen, R.drawable.weather_none);
	    		}
	    	}   	    		  
	    	else
	    	{	    		
	    		// Offline with no saved record, the data views are cleared and the error view
	    		// shows the no-internet string; the temperature view is not set here.
	    		error = context.getString(R.string.widget_nointernet);
	    		remoteViews.setTextViewText(R.id.widgetsmall_condicion, "");
				remoteViews.setTextViewText(R.id.widgetsmall_humedad, "");
				remoteViews.setTextViewText(R.id.widgetsmall_viento, "");
				remoteViews.setTextViewText(R.id.widgetsmall_error, error);
	    		remoteViews.setImageViewResource(R.id.widgetsmall_imagen, R.drawable.weather_none);
	    	}
	    	
	    	// Si la ciudad no es null se actualiza
	    	if (!ciudad.equals("null"))
	    	{	    	
	    		remoteViews.setTextViewText(R.id.widgetsmall_ciudad, ciudad);
	    	}
	    	
	    	// Añadimos el evento para actualizar el widget manualmente al pulsarlo
	    	Intent refrescar = new Intent(context, WidgetSmall.class);
	    	refrescar.setAction(ACTION_WIDGET_ACTUALIZAR_MANUAL);
	    	// A click anywhere on the widget sends the manual-refresh broadcast, which onReceive
	    	// acts on only when online.
	    	PendingIntent prefrescar = PendingIntent.getBroadcast(context, 0, refrescar, 0);
	    	remoteViews.setOnClickPendingIntent(R.id.widgetsmall, prefrescar);	
			
			// Opción de lanzar la app al pulsar la imagen
			Intent lanzaApp = new Intent(context, Main.class);
			lanzaApp.setAction(ACTION_WIDGET_LANZARAPP);

			// The image has its own click intent, which opens Main instead of refreshing.
			remoteViews.setOnClickPendingIntent(R.id.widgetsmall_imagen, PendingIntent.getActivity(context, 0, lanzaApp, 0));
	    	
	    	return remoteViews;
	    } 
	}
}
