/*
 * Drives a home-screen weather and clock widget. Widget callbacks, alarms, taps and boot
 * broadcasts reach this receiver, which hands most of the work to the UpdateServiceBig intent
 * service. That service decides for each widget id whether to fetch fresh weather or reuse the
 * saved data, draws RemoteViews through buildUpdate, and sets the next refresh alarm. getInfo
 * fetches XML weather, parses it with GoogleWeatherHandler and saves it per widget as one string
 * of nine fields joined by ",,,"; buildUpdate splits that string back by position. UpdateReloj
 * redraws the clock on every time tick, and the static fields primeraVez, freloj, reloj and
 * contexto carry state between these pieces.
 */
package com.blogspot.melvarex;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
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
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WidgetBig extends AppWidgetProvider {
	
	/**
	 * onReceive matches these action strings with equals, and buildUpdate and schedule_update set
	 * them on their PendingIntents, so both sides must keep the same values.
	 */
	private static String ACTION_WIDGET_LANZARAPP = "ActionLanzaApp";
	private static String ACTION_WIDGET_ACTUALIZAR = "ActionWidgetActualizar";
	private static String ACTION_WIDGET_ACTUALIZAR_MANUAL = "ActionWidgetActualizarManual";
	private static String ACTION_WIDGET_BLOQUEAR = "ActionWidgetBloquear";
	private static String ACTION_WIDGET_WIFI = "ActionSwitchWifi";
	
	/**
	 * esDeDia compares the hour, 0 to 23, inclusively against both bounds, so 21:59 counts as day
	 * and 22:00 does not.
	 */
	private static final int HORA_COMIENZO_DIA = 7;
	private static final int HORA_FINAL_DIA = 21;

	/**
	 * These formats are built once, when the class loads, so they keep the default locale in
	 * effect at that moment.
	 */
	private static DateFormat formato_hora = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault() );
	private static DateFormat formato_fecha = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault() );
	
	/**
	 * Becomes true after the first all-widget pass. From then on, a request carrying "reinicio"
	 * skips drawing. Being static, it starts as false again in a new process.
	 */
	private static boolean primeraVez = false;
	/**
	 * Is true while UpdateReloj is running, so buildUpdate starts that service only when it is not
	 * already running.
	 */
	private static Boolean freloj = false;
	/**
	 * Holds the last intent buildUpdate built for UpdateReloj, so onDisabled can stop it.
	 */
	private static Intent reloj;
	
	protected static int appWidgetBigId;
	
	/**
	 * Is stored on boot because phoneStateListener gets no Context of its own and needs one to
	 * reach the alarm and telephony services.
	 */
	protected static Context contexto;
	protected PackageManager packageManager;
    protected PackageInfo packageInfo;
	
	private static String TAG = "WidgetBig";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// The "reinicio" extra limits this request to the first pass after the process starts (see
		// primeraVez), so repeated system update calls do not refetch the weather each time.
		Intent intent=new Intent(context, UpdateServiceBig.class);
		intent.putExtra("reinicio", true);
		context.startService(intent);
	}
	
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Drops the stored preference of each deleted id, stops the clock service, then asks for a
        // redraw with "boolean" set to true. That redraw reuses saved data and sets no new alarm.
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            AjustesWidgetBig.deleteTitlePref(context, appWidgetIds[i]);
        }
        // If widgets remain, the next buildUpdate starts the clock service again whenever freloj
        // is false.
        context.stopService(new Intent(context, UpdateReloj.class));
        Intent refresco = new Intent(context, UpdateServiceBig.class);
        refresco.putExtra("boolean", true);
        context.startService(refresco);
    }
	
	@Override
	public void onEnabled(Context context) {
		
		PackageManager pm = context.getPackageManager();
	    // DONT_KILL_APP keeps the process running while the component state changes. The service
	    // then starts with no extras, which means a full fetch for every widget followed by a new
	    // alarm.
	    pm.setComponentEnabledSetting(new ComponentName(context, WidgetBig.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		
	    context.startService(new Intent(context, UpdateServiceBig.class));
	}
	
	@Override
    public void onDisabled(Context context) {
		
		PackageManager pm = context.getPackageManager();
	    pm.setComponentEnabledSetting(new ComponentName(context, WidgetBig.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	    
        // Stops both services, and the clock intent too if buildUpdate ever built one.
        context.stopService(new Intent(context, UpdateReloj.class));
		context.stopService(new Intent(context, UpdateServiceBig.class));
		if (reloj != null)
			context.stopService(reloj);
    }
	
	/**
	 * Keeps a receiver for time broadcasts registered for as long as the service runs.
	 * ACTION_TIME_TICK reaches only receivers registered at runtime, so a running service is
	 * needed to keep the clock current.
	 */
	public static final class UpdateReloj extends Service {
		
		static final String ACTION_UPDATE = "com.blogspot.melvarex.action.UPDATECLOCK";
		
		private static final IntentFilter sIntentFilter = new IntentFilter();

	    static {
	        sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
	        sIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	        sIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
	    }

	    private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
	    	@Override
			public void onReceive(Context context, Intent intent){
	    		// Each tick or time change asks for a redraw with "boolean" set to true. The
	    		// minute update therefore reuses saved weather and never touches the network or
	    		// the refresh alarm.
	    		Intent refresco = new Intent(context, UpdateServiceBig.class);
	    		refresco.putExtra("boolean", true);
	    		context.startService(refresco);
			}
		};
	    
	    @Override
	    public void onCreate(){
	    	super.onCreate();
	    	
	    	// Registering the receiver and setting freloj happen together here and are undone
	    	// together in onDestroy.
	    	registerReceiver(mTimeChangedReceiver, sIntentFilter); 
	    	freloj = true;
	    }
	    
	    @Override
	    public void onDestroy(){
	    	super.onDestroy();
	    	
	    	unregisterReceiver(mTimeChangedReceiver);
	    	freloj = false;
	    }

		/**
		 * Returns null because the service is only ever started, never bound.
		 */
		public IBinder onBind(Intent intent) {
			return null;
		}
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent){
		
		// The network state matters only for the manual refresh. With no connection, a tap on the
		// widget does nothing and shows no toast.
		ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean inet = false;
		
		if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
			inet = true;
		}
		
		if (intent.getAction().equals(ACTION_WIDGET_ACTUALIZAR)){
			// This action comes from the schedule_update alarm. Starting the service with no
			// extras fetches every widget and sets the next alarm.
			context.startService(new Intent(context, UpdateServiceBig.class));
		}
		if (intent.getAction().equals(ACTION_WIDGET_ACTUALIZAR_MANUAL)){
			if (inet){
				Toast.makeText(context,
					context.getString(R.string.toastactualizarprevision), Toast.LENGTH_SHORT).show();
				context.startService(new Intent(context, UpdateServiceBig.class));
			}
		}
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			// After boot, the first refresh waits until mobile data connects. phoneStateListener
			// then stops listening once it has fired.
			contexto = context;
			TelephonyManager tm = (TelephonyManager)contexto.getSystemService(Service.TELEPHONY_SERVICE);
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
		if (intent.getAction().equals(ACTION_WIDGET_BLOQUEAR)){
			
			packageManager = context.getPackageManager();
			
	        try {
				// getPackageInfo throws NameNotFoundException when the named package is absent.
				// That exception selects the fallback that opens the LS activity instead of
				// broadcasting the lock action.
				packageInfo = packageManager.getPackageInfo("com.blogspot.melvarex.LockScreen", PackageManager.GET_UNINSTALLED_PACKAGES);
				
		        Intent bloqueo = new Intent("com.blogspot.melvarex.intent.action.bloquear");
		        PendingIntent pbloqueo = PendingIntent.getBroadcast(context, 0, bloqueo, 0);
				pbloqueo.send();
				
			} catch (NameNotFoundException e) {
				
				Intent lockscreen = new Intent(context, LS.class);
		        PendingIntent plockscreen = PendingIntent.getActivity(context, 0, lockscreen, 0);
		        
				try {
					plockscreen.send();
				} catch (CanceledException e1) {
					e1.printStackTrace();
				}
			} catch (CanceledException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (intent.getAction().equals(ACTION_WIDGET_WIFI)){
			
			try {
				final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				boolean wifiEnabled = wifiManager.isWifiEnabled();
				
				// A radio that is still turning on counts as on. A tap while it is ENABLING
				// therefore turns it off and shows "Wifi off".
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
					wifiEnabled = true;
				}
				
				wifiManager.setWifiEnabled(!wifiEnabled);
				
				Toast.makeText(context, wifiEnabled ? "Wifi off" : "Wifi on", Toast.LENGTH_SHORT).show();
				
			} catch (Exception e) {
				
			}
		}
		
		// The superclass still sends the standard widget broadcasts on to onUpdate, onDeleted,
		// onEnabled and onDisabled.
		super.onReceive(context, intent);
	}
	
	/**
	 * Sets a single, non-repeating alarm; each normal service run calls this again to set the next
	 * one. The delay is added to elapsedRealtime, so it is in milliseconds, and 0 turns automatic
	 * refresh off. AlarmManager.set with an equal PendingIntent replaces the pending alarm, and
	 * ELAPSED_REALTIME does not wake a sleeping device.
	 */
	private static void schedule_update(Context context){
		
		String refresco_ajustes = Ajustes.getRefresco(context);
		long refresco = Widgets.getRefresco(refresco_ajustes);
		
		if (refresco != 0){
					
			Intent iweather = new Intent(context, WidgetBig.class);
			iweather.setAction(ACTION_WIDGET_ACTUALIZAR);
			PendingIntent pweather = PendingIntent.getBroadcast(context, 0, iweather, 0);
			long triggerAtTime = SystemClock.elapsedRealtime() + (refresco);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, pweather);
		}
	}
	
	private final PhoneStateListener phoneStateListener = new PhoneStateListener(){
		@Override
		public void onDataConnectionStateChanged(int state){
			switch(state){
	    		case TelephonyManager.DATA_CONNECTED: 
					Intent iweather = new Intent(contexto, WidgetBig.class);
					iweather.setAction(ACTION_WIDGET_ACTUALIZAR);
					PendingIntent pweather = PendingIntent.getBroadcast(contexto, 0, iweather, 0);
					long triggerAtTime = SystemClock.elapsedRealtime() + (1000);
					AlarmManager am = (AlarmManager)contexto.getSystemService(Context.ALARM_SERVICE);
					am.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, pweather);
					TelephonyManager tm = (TelephonyManager)contexto.getSystemService(Service.TELEPHONY_SERVICE);
					tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
					break;
	    			
	    		default:
	    			break;
			}		
			super.onDataConnectionStateChanged(state);
			
		}
	};
	
	public static boolean esDeDia(){
		
		Time time = new Time();
		time.setToNow();

		return (time.hour >= HORA_COMIENZO_DIA && time.hour <= HORA_FINAL_DIA);
	}
	
	/**
	 * Starts the service with a city and a widget id, which redraws only that widget after a fresh
	 * fetch and sets no new alarm.
	 */
	public static void updateAppWidgetBig(Context context, String ciudad, int appWidgetId) {
		
		Intent intent=new Intent(context, UpdateServiceBig.class);
		intent.putExtra("ciudad", ciudad);
		intent.putExtra("id", appWidgetId);
		context.startService(intent);
		
	}
	
	/**
	 * IntentService handles one intent at a time on a worker thread, so the blocking network call
	 * inside getInfo stays off the main thread.
	 */
	public static class UpdateServiceBig extends  IntentService{
		
		public UpdateServiceBig() {
			super("WidgetBig$UpdateServiceBig");
		}
		
		@Override
		public void onCreate(){
	    	super.onCreate();
	    }
	
		/**
		 * Reads three extras. "boolean" means reuse the saved data and set no alarm, "ciudad" with
		 * "id" targets one widget, and "reinicio" draws only on the first pass. Without a network,
		 * each widget that has a city is redrawn from its saved data, or with the no-internet
		 * message when nothing is saved.
		 */
		@Override
		public void onHandleIntent(Intent intent) {
			
			ComponentName me=new ComponentName(this, WidgetBig.class);
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			
			ConnectivityManager conMgr = (ConnectivityManager)getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean inet = false;
			
			if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
				inet = true;
			}
			
			boolean flag = intent.getBooleanExtra("boolean", false);
			String ciudad_leida = intent.getStringExtra("ciudad");
			boolean reinicio = intent.getBooleanExtra("reinicio", false);
			
			if (inet){
				if (ciudad_leida != null){
					
					// If the "id" extra is missing, the id defaults to 0.
					int appWidgetBigId_leido = intent.getIntExtra("id", 0);
					
					boolean transparente = false;
					boolean shortcut = false;
				
					// The loaders return Boolean values that can be null, and null counts as
					// false. Each loader is called twice: once for the check and once for the
					// value.
					if (AjustesWidgetBig.loadTheme(this, appWidgetBigId_leido) != null){
				    	transparente = AjustesWidgetBig.loadTheme(this, appWidgetBigId_leido);
				    }
					if (AjustesWidgetBig.loadShortcut(this, appWidgetBigId_leido) != null){
						shortcut = AjustesWidgetBig.loadShortcut(this, appWidgetBigId_leido);
					}
					
					mgr.updateAppWidget(appWidgetBigId_leido,
							buildUpdate(this, ciudad_leida, appWidgetBigId_leido, false, true, transparente, shortcut));
					
				}
				else{
						
					// The list of ids is fetched again from AppWidgetManager on every loop
					// iteration.
					int N = AppWidgetManager.getInstance(this).getAppWidgetIds(me).length;
					for (int i = 0; i < N; i++) {
						
						int appWidgetBigId = AppWidgetManager.getInstance(this).getAppWidgetIds(me)[i];
						String ciudad = AjustesWidgetBig.loadCiudad(this, appWidgetBigId);
						
						// A widget with an empty city has not been set up and is skipped. Without
						// "reinicio" it always draws; with "reinicio" it draws only while
						// primeraVez is still false.
						if (!ciudad.equals("") && ((!primeraVez && reinicio) || (!reinicio))) {
							
							boolean transparente = false;
							boolean shortcut = false;
						
							if (AjustesWidgetBig.loadTheme(this, appWidgetBigId) != null){
						    	transparente = AjustesWidgetBig.loadTheme(this, appWidgetBigId);
						    }
							if (AjustesWidgetBig.loadShortcut(this, appWidgetBigId) != null){
								shortcut = AjustesWidgetBig.loadShortcut(this, appWidgetBigId);
							}
							
							mgr.updateAppWidget(appWidgetBigId, buildUpdate(this, ciudad, appWidgetBigId, flag, true, transparente, shortcut));
						}
					}
					// Is set after the loop even when no widget was drawn, which ends any further
					// "reinicio" passes in this process.
					primeraVez = true;
				}
			}
			else{
				int N = AppWidgetManager.getInstance(this).getAppWidgetIds(me).length;
				for (int i = 0; i < N; i++) {
					
					int appWidgetBigId = AppWidgetManager.getInstance(this).getAppWidgetIds(me)[i];
					String ciudad = AjustesWidgetBig.loadCiudad(this, appWidgetBigId);
					String datos = AjustesWidgetBig.loadDatos(this, appWidgetBigId);
					
					boolean transparente = false;
					boolean shortcut = false;
				
					if (AjustesWidgetBig.loadTheme(this, appWidgetBigId) != null){
				    	transparente = AjustesWidgetBig.loadTheme(this, appWidgetBigId);
				    }
					if (AjustesWidgetBig.loadShortcut(this, appWidgetBigId) != null){
						shortcut = AjustesWidgetBig.loadShortcut(this, appWidgetBigId);
					}
					
					if (!ciudad.equals("")) {
						
						// With saved data, the widget is drawn as if online and with flag true, so
						// getInfo is never called offline. Without saved data, inet false shows
						// the no-internet text.
						if ((datos != null) && !datos.equals("")){
			
							mgr.updateAppWidget(appWidgetBigId, buildUpdate(this, ciudad, appWidgetBigId, true, true, transparente, shortcut));
						}
						else{
		
							mgr.updateAppWidget(appWidgetBigId, buildUpdate(this, ciudad, appWidgetBigId, true, false, transparente, shortcut));
						}
					}
				}
			}
		
			// Only a normal refresh sets the next alarm. Clock ticks and deletions carry flag true
			// and must not keep pushing the pending alarm later, and single-widget requests carry
			// a city.
			if (!flag && ciudad_leida == null) {
				schedule_update(this);
			}
			
		}
		
		/**
		 * Chooses a layout from the two settings: both flags give the transparent shortcut layout,
		 * one flag gives its own layout, and neither gives the plain layout. The combo flag stops
		 * the later blocks from replacing the combined layout. The method then fills in weather,
		 * clock, date and click actions.
		 */
		private RemoteViews buildUpdate(Context context, String ciudad, int appWidgetBigId, boolean flag, boolean inet, boolean transparente, boolean shortcut){
			
			String datos = AjustesWidgetBig.loadDatos(context, appWidgetBigId);
			RemoteViews remoteViews = null;
			boolean combo = false;
			
			reloj = new Intent(context, UpdateReloj.class);
			if (freloj == false)
				context.startService(reloj);
			
			if (transparente && shortcut){
				
				combo = true;
				
				remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.widgetbig_shortcuts_transparente);
				
			}
			
			if (shortcut){
				
				if (!combo){
					
					remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.widgetbig_shortcuts);
				
				}
				
				// All these PendingIntents use request code 0, but their intents differ in action
				// or component, so they do not overwrite each other.
				Intent lock = new Intent(context, WidgetBig.class);
				lock.setAction(ACTION_WIDGET_BLOQUEAR);
		        PendingIntent plock = PendingIntent.getBroadcast(context, 0, lock, 0);
		        remoteViews.setOnClickPendingIntent(R.id.widgetbig_ls, plock);
		        
				Intent switchWifi = new Intent(context, WidgetBig.class);
				switchWifi.setAction(ACTION_WIDGET_WIFI);
				PendingIntent pWifi = PendingIntent.getBroadcast(context, 0, switchWifi, 0);
				remoteViews.setOnClickPendingIntent(R.id.widgetbig_wifi, pWifi);
				
			    // The Bluetooth and data buttons open system settings screens, while the lock and
			    // Wi-Fi buttons broadcast back to this receiver.
			    Intent switchBT = new Intent();
			    switchBT.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
			    PendingIntent pBT = PendingIntent.getActivity(context, 0, switchBT, 0);
			    remoteViews.setOnClickPendingIntent(R.id.widgetbig_bt, pBT);
			    
			    Intent switch3G = new Intent(Intent.ACTION_VIEW);
			    switch3G.setAction("com.android.phone");
			    ComponentName c = new ComponentName("com.android.phone", "com.android.phone.Settings");
			    switch3G.setComponent(c);
			    PendingIntent p3G = PendingIntent.getActivity(context, 0, switch3G, 0);
			    Log.d(TAG,"PendingIntent p3G" + p3G);
			    // The data button is wired to the roaming settings screen.
			    Intent alternative = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
			    PendingIntent s3G = PendingIntent.getActivity(context, 0, alternative, 0);
			    remoteViews.setOnClickPendingIntent(R.id.widgetbig_2g3g, s3G);
			}
			
			if (transparente){
				
				if (!combo){
					remoteViews = new RemoteViews(context.getPackageName(),
				        R.layout.widgetbig_transparente);
				}
				
				// The text colour from the app settings applies only to the six text views of the
				// transparent layouts.
				int color = Widgets.getColor(Ajustes.getColores(context));
				
				remoteViews.setTextColor(R.id.widgetbig_ciudad, color);
				remoteViews.setTextColor(R.id.widgetbig_error, color);
				remoteViews.setTextColor(R.id.widgetbig_temperatura_actual, color);
				remoteViews.setTextColor(R.id.widgetbig_temperatura_maxmin, color);
				remoteViews.setTextColor(R.id.widgetbig_hora, color);
				remoteViews.setTextColor(R.id.widgetbig_fecha, color);
			}
			
			if (remoteViews == null){
				remoteViews = new RemoteViews(context.getPackageName(),
		        		R.layout.widgetbig);
			}
	        
	        if (inet){
	        	
	        	// With flag false, the data is fetched now; getInfo also saves it. Otherwise the
	        	// string loaded at the top of the method is used as is.
	        	if (!flag){
			        datos = getInfo(context, ciudad, appWidgetBigId);	
	        	}
				
				// The field positions are 0 city, 1 temperature, 2 minimum, 3 maximum, 4 humidity,
				// 5 wind, 6 condition, 7 code and 8 error. The text "null" marks a missing value,
				// so "Paris,,,20,,,12,,,25,,,..." draws 20° and 12°/25°.
				String[] arrayDatos = datos.split(",,,");
				
				ciudad = arrayDatos[0];
				
				String temp = arrayDatos[1];
				String temp_min = arrayDatos[2];
				String temp_max = arrayDatos[3];
				String humedad = arrayDatos[4];
				String viento = arrayDatos[5];
				String condicion = arrayDatos[6];
				String code = arrayDatos[7];
				String error = arrayDatos[8];
				
				if(!error.equals("null")){
		        	remoteViews.setTextViewText(R.id.widgetbig_error, error);
	        	}
	        	else{
	        		remoteViews.setTextViewText(R.id.widgetbig_error, "");
	        	}
				
				// Stored temperatures are in Celsius, because getInfo requests that unit. They are
				// converted only for display when the units setting is true, and the minimum is
				// shown before the maximum.
				if (!temp.equals("null")) {
					if (Ajustes.getUnidades(context)) {
						int temp_f = Conversion.celsiusAFahrenheit(Integer.parseInt(temp));
						int temp_fmax = Conversion.celsiusAFahrenheit(Integer.parseInt(temp_max));
						int temp_fmin = Conversion.celsiusAFahrenheit(Integer.parseInt(temp_min));
						remoteViews.setTextViewText(R.id.widgetbig_temperatura_actual, temp_f + "\u00B0");
						remoteViews.setTextViewText(R.id.widgetbig_temperatura_maxmin, temp_fmin + "\u00B0" + "/" + temp_fmax + "\u00B0");
					} else {
						remoteViews.setTextViewText(R.id.widgetbig_temperatura_actual, temp + "\u00B0");
						remoteViews.setTextViewText(R.id.widgetbig_temperatura_maxmin, temp_min + "\u00B0" + "/" + temp_max + "\u00B0");
					}
				}
				else{
					remoteViews.setTextViewText(R.id.widgetbig_temperatura_actual, "");
					remoteViews.setTextViewText(R.id.widgetbig_temperatura_maxmin, "");
				}

				if (!condicion.equals("null")) {
					// The icon comes from the numeric code only when a condition is known;
					// otherwise the no-weather image is used.
					remoteViews.setImageViewResource(R.id.widgetbig_imagen, FijarImagen.setRemoteImage(Integer.parseInt(code)));
				}
				else{
					remoteViews.setImageViewResource(R.id.widgetbig_imagen, R.drawable.weather_none);
				}
	        }
	        else{
	        	
	        	// Offline, only the current temperature is cleared here and the no-internet
	        	// message goes into the error field.
	        	String error = context.getString(R.string.widget_nointernet);
	        	
	        	remoteViews.setTextViewText(R.id.widgetbig_temperatura_actual, "");
	        	remoteViews.setTextViewText(R.id.widgetbig_error, error);
	        	remoteViews.setImageViewResource(R.id.widgetbig_imagen, R.drawable.weather_none);
	        }
	        
	        // A city of "null" leaves whatever text the layout already has.
	        if (!ciudad.equals("null")) {
				remoteViews.setTextViewText(R.id.widgetbig_ciudad, ciudad);
			}
			
			String hora_actual = formato_hora.format(new Date());
			remoteViews.setTextViewText(R.id.widgetbig_hora, hora_actual);
			
			// A Spanish display language gets a fixed pattern with weekday, day number, "de" and
			// short month. Every other language uses the shared medium date format.
			if (Locale.getDefault().getDisplayLanguage().equals("español")){
				SimpleDateFormat formato =  new SimpleDateFormat("EEEE, d 'de' MMM");
				remoteViews.setTextViewText(R.id.widgetbig_fecha, formato.format(new Date()));
			}
			else{
				String fecha_actual = formato_fecha.format(new Date());
				remoteViews.setTextViewText(R.id.widgetbig_fecha, fecha_actual);
			}
			
	        // A tap anywhere on the widget asks for a manual refresh, while a tap on the weather
	        // icon opens the Main activity.
	        Intent refrescar = new Intent(context, WidgetBig.class);
	        refrescar.setAction(ACTION_WIDGET_ACTUALIZAR_MANUAL);
	        PendingIntent prefrescar = PendingIntent.getBroadcast(context, 0, refrescar, 0);
	        remoteViews.setOnClickPendingIntent(R.id.widgetbig, prefrescar);
	        
	        Intent lanzaApp = new Intent(context, Main.class);
	        lanzaApp.setAction(ACTION_WIDGET_LANZARAPP);
	        PendingIntent lanzaAppIntent = PendingIntent.getActivity(context, 0, lanzaApp, 0);
	        remoteViews.setOnClickPendingIntent(R.id.widgetbig_imagen, lanzaAppIntent);

			return(remoteViews);
		}
	}
	
	/**
	 * Optionally replaces the city with the device's last known location, fetches and parses the
	 * weather for it, and saves the result as the nine-field string. On any failure it keeps the
	 * saved string if that string's temperature is usable; otherwise it saves a placeholder in
	 * which every field is "null" except the city and an error message.
	 */
	private static String getInfo(Context context, String ciudad, int appWidgetBigId) {
		
		String datos = "";
		String temp = null;
		boolean geo = false;
		
		if (AjustesWidgetBig.loadGeo(context, appWidgetBigId) != null){
		    geo = AjustesWidgetBig.loadGeo(context, appWidgetBigId);
		}
		
		if (geo) {
			
			try {
				Double lat = null, lon = null;

				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				List<String> providers = lm.getProviders(true);
				Location l = null;

				// Providers are tried from last to first, and the first one with a cached fix
				// wins.
				for (int i = providers.size() - 1; i >= 0; i--) {
					l = lm.getLastKnownLocation(providers.get(i));
					if (l != null) {
						break;
					}
				}

				if (l != null) {
					lat = l.getLatitude();
					lon = l.getLongitude();
				}
				
				Geocoder geoCoder = new Geocoder(context);
				// If no provider had a fix, lat and lon stay null. Unboxing them throws here, and
				// the outer catch leaves the city unchanged.
				try {
					List<Address> addresses = geoCoder.getFromLocation(lat, lon, 2);

					Address address = Utils.getCorrectAddress(addresses);
					
					String localidad = address.getLocality();
					
					String postalcode = address.getPostalCode();
					String pais = address.getCountryName();
					
					// A locality gives "locality, country"; without a locality, the postal code is
					// used as the city.
					if (localidad != null){
						ciudad = localidad + ", " + pais;
					}
					else{
						ciudad = postalcode;
					}
					
				} catch (IOException e) {
				}
			} catch (Exception r) {
			}
			
		}
		
		try {
			Locale locale = Locale.getDefault();
			String localizacion = locale.getDisplayLanguage();
			
			// The query asks for degrees Celsius, with the en-US culture unless the display
			// language is Spanish.
			String queryString = "http://weather.service.msn.com/data.aspx?weadegreetype=C&culture=en-US&src=outlook&weasearchstr=" + URLEncoder.encode(ciudad, "UTF-8");
			
			if (localizacion.equals("español")){
				queryString = "http://weather.service.msn.com/data.aspx?weadegreetype=C&culture=es-ES&src=outlook&weasearchstr=" + URLEncoder.encode(ciudad, "UTF-8");
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // External entities in the downloaded XML resolve to nothing
	        xr.setEntityResolver(new EntityResolver() {
	        	@Override
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });
	        GoogleWeatherHandler gwh = new GoogleWeatherHandler();
	        xr.setContentHandler(gwh);
	        HttpClient httpclient = new DefaultHttpClient();
	        
	        // The city is URL-encoded in the query, so it holds no spaces.
	        HttpGet httpget = new HttpGet(queryString.replace(" ", "%20"));

	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        String responseBody = httpclient.execute(httpget, responseHandler);
	        // Each call creates its own client and shuts its connection manager down after this
	        // one request.
	        httpclient.getConnectionManager().shutdown();
	        
	        // A UTF-8 byte order mark read as Latin-1 means the body must be decoded again
	        if (responseBody.startsWith("ï»¿")) {
	        	byte[] theByteArray = responseBody.getBytes();
	        	byte[] utf8 = new String(theByteArray, HTTP.UTF_8).getBytes(HTTP.ISO_8859_1);
	            responseBody = new String(utf8,HTTP.UTF_8);
	        }
	        
	        ByteArrayInputStream is = new ByteArrayInputStream(responseBody.getBytes()); 
	        xr.parse(new InputSource(is));
	        
	        FijarInfo ws = gwh.getWeatherSet();

	        InfoActual ahora  = ws.getInfoActual();

			temp = String.valueOf(ahora.getTempCelcius());	
			
			// A temperature of 404 is sent to the catch block, so it goes through the same
			// fallback as a failed request.
			if (temp.equals("404")){
				throw new Exception();
			}
			
			String humedad = String.valueOf(ahora.getHumidity());
			String viento = String.valueOf(ahora.getWindCondition());
			String condicion = String.valueOf(ahora.getCondition());
			String code = String.valueOf(ahora.getCode());
			String error = "null";
			
			// The forecast at index 1 supplies the minimum and maximum, and a fallback condition.
			Prevision hoy = ws.getPrevisions().get(1);

			String temp_min =  String.valueOf(hoy.getTempMinCelsius());
			String temp_max =  String.valueOf(hoy.getTempMaxCelsius());
			
			// When the current condition is empty, the icon code and text come from that forecast
			// instead.
			if (Utils.isCurrentConditionEmpty(condicion)) {
				code = String.valueOf(hoy.getCode());
				condicion = String.valueOf(hoy.getCondition());
			}
			
			datos = ciudad + ",,," + temp + ",,," + temp_min + ",,," + temp_max + ",,," + humedad + ",,," + viento + ",,,"
					+ condicion + ",,," + code + ",,," + error;
			
			// Saving here lets clock redraws, deletion redraws and offline redraws show this data
			// without fetching.
			AjustesWidgetBig.saveDatos(context, appWidgetBigId, datos);

		} catch (Exception e) {

			datos = "";
			
			// The temperature is read from field 1 of the saved string, to decide whether the old
			// data is still worth showing.
			if(AjustesWidgetBig.loadDatos(context, appWidgetBigId) != null){
	        	datos = AjustesWidgetBig.loadDatos(context, appWidgetBigId);
	        	temp = datos.split(",,,")[1];
	        }
			
			if (temp == null || temp.equals("") || temp.equals("null") || temp.equals("404")) {
				
				temp = "null";
				String temp_min = "null";
				String temp_max = "null";
				String humedad = "null";
				String viento = "null";
				String condicion = "null";
				String code = "null";
				String error;
				
				// A city of "null" gets the geolocation error message; any other city gets the
				// location error message.
				if (ciudad.equals("null")){
					error = context.getString(R.string.widget_errorgeolocalizacion);
				}
				else{
					error = context.getString(R.string.widget_errorlocalizacion);
				}
				
				datos = ciudad + ",,," + temp + ",,," + temp_min + ",,," + temp_max + ",,," + humedad +",,," + viento + ",,,"
						+ condicion + ",,,"+ code + ",,," + error;
				
				AjustesWidgetBig.saveDatos(context, appWidgetBigId, datos);
			}
		}

		return datos;
	}
}
