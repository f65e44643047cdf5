/*
 * Hosts the weather screen, where three saved city names plus a location tab become four swipeable
 * Meteo pages, each tied to a TabHost tab through TabsAdapter. Start-up asks for the fine location
 * permission, reads the cities from three private files and builds the tabs. With no files it
 * opens the city editor instead, whose result is written back to the files and rebuilds the tabs.
 * A one-shot network location listener fills the static LATITUD, LONGITUD and PRECISION fields and
 * rebuilds the tabs on its first fix. A navigation drawer, with a Spanish menu when the device
 * country is Spain, routes its items through onOptionsItemSelected.
 */
package com.blogspot.melvarex;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public class Main extends AppCompatActivity implements Meteo.MeteoInterface {

	/**
	 * Static so that the static nested TabsAdapter can log with it too.
	 */
	private static String TAG = "Meteo";
	
	// Variables staticas para referenciar a los menus
	 
	public static final int AJUSTES = Menu.FIRST+1;
	public static final int TABS = Menu.FIRST;
	public static final int MAS_INFO = Menu.FIRST+2;
	public static final int AYUDA = Menu.FIRST+3;
	
    /**
     * Request code matched in onRequestPermissionsResult, which handles only this one.
     */
    private final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;

	// Variables globales
	
	private String FILENAME1 = "ciudad1.txt";
	/**
	 * With FILENAME1 above, these are the private files for tabs one to three; each holds only
	 * that city's name as plain text, read by readCities and rewritten after the city editor
	 * returns.
	 */
	private String FILENAME2 = "ciudad2.txt";
	private String FILENAME3 = "ciudad3.txt";
		
	/**
	 * Index of the favourite tab parsed in onCreate; it is copied into mCurrentTab so the rebuilt
	 * tabs open on it.
	 */
	static int pestanaFav;
	/**
	 * The three city names are also the tab tags, so onSaveInstanceState saves one of them (or
	 * "geo") as the current tab.
	 */
	public static String ciudad1="";
    public static String ciudad2="";
    public static String ciudad3="";

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	
	// Variables para las Localizacion del dispositivo
	
	private LocationManager locManager;
	private LocationListener locListener;
	/**
	 * Device position, static so other classes can read it; it stays 0.0 until a cached or live
	 * location is obtained.
	 */
	protected static double LATITUD;
	protected static double LONGITUD;
	protected static float PRECISION;
		
	/**
	 * Set to 1 only between a missing city file and the editor's result, and passed to the editor
	 * as PRIMERAVEZ.
	 */
	private int primeraVez;
	/**
	 * Static, so it outlives this activity instance; onPageSelected updates it on every page
	 * change and actualizarTabs selects it after rebuilding.
	 */
	private static int mCurrentTab=0;
	
	private TabHost mTabHost;
	private ViewPager  mViewPager;
	private TabsAdapter mTabsAdapter;
	/**
	 * Three-letter ISO 3166 country code of the default locale; "esp" selects the Spanish drawer
	 * menu and promotion.
	 */
	private String localizacion;

	// Codigo de inicializacion de la aplicacion

	private boolean readCities()
	{
		// Intentamos abrir ficheros de las ciudades seleccionadas

		boolean hayCiudades = true;
		// Returns true only when all three files were read. Because the reads share one try, a
		// missing file at any point resets every city to empty, marks the first run and opens the
		// city editor; the caller then skips building tabs and onActivityResult builds them
		// instead. Other I/O errors just return false without opening the editor.
		try {
			//Leemos de nuevo los ficheros con las ciudades seleccionadas en las pestañas
			
			FileInputStream fIn = openFileInput(FILENAME1);
			InputStreamReader isr = new InputStreamReader(fIn);
			// An empty file yields an empty name, which still counts as a successful read here.
			ciudad1 = leerCadena(isr);
			isr.close();

			fIn = openFileInput(FILENAME2);
			isr = new InputStreamReader(fIn);
			ciudad2 = leerCadena(isr);
			isr.close();

			fIn = openFileInput(FILENAME3);
			isr = new InputStreamReader(fIn);
			ciudad3 = leerCadena(isr);
			isr.close();

		} catch (FileNotFoundException exc) {
			exc.printStackTrace();
			// Primera vez que se esta ejecutando la aplicacion desde
			// terminal.
			ciudad1 = "";
			ciudad2 = "";
			ciudad3 = "";
			// Must be set before admintabs, which passes it to the editor.
			primeraVez = 1;
			admintabs();
			hayCiudades = false;
		} catch (IOException e) {
			e.printStackTrace();
			hayCiudades = false;
		}
		return hayCiudades;
	}
	
	/**
	 * Order matters here: the tabs must be wired through TabsAdapter before readCities, whose
	 * success path calls actualizarTabs. The permission check runs before the layout exists, but
	 * the listener it may register only rebuilds the tabs on a later fix.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

		checkLocationPermissions();

    	// Reset before readCities, which sets it to 1 on a missing file; the next line needs
    	// Ajustes.getPestanaFav to return a decimal integer string, since parseInt throws
    	// otherwise.
    	primeraVez=0;
    	
    	// Cargamos la pestaña como favorita
    	
    	pestanaFav = Integer.parseInt(Ajustes.getPestanaFav(getBaseContext()));
    	
    	setContentView(R.layout.main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
			// Removes the toolbar's own navigation icon; the drawer toggle created below supplies
			// the hamburger.
			toolbar.setNavigationIcon(null);
		}

        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mViewPager = findViewById(R.id.pager);
        // A limit of 4 keeps all four pages alive, so swiping back does not recreate a Meteo
        // fragment.
        mViewPager.setOffscreenPageLimit(4);

        // The constructor registers the adapter as tab listener, page listener and the pager's
        // adapter.
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
        
        Locale locale = Locale.getDefault();
	    localizacion = locale.getISO3Country();
	    
        // The saved tag is applied here, but actualizarTabs later selects mCurrentTab, which the
        // next step sets to the favourite tab.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        mCurrentTab = pestanaFav;

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open_drawer,R.string.close_drawer) {
				/** Called when a drawer has settled in a completely closed state. */
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
				}
				
				/** Called when a drawer has settled in a completely open state. */
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
				}
			};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		//Este metodo se llama tambien desde onCreate para sincronizar el estado
		mDrawerToggle.syncState();
		//En la action bar mostramos el icono de hamburguesa para desplegar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		//Habilitamos la navegacion por iconos
		getSupportActionBar().setHomeButtonEnabled(true);


		// Listener del menu descripcion...
		NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
		// Cleared first so that only the menu inflated below for the locale remains.
		navigationView.getMenu().clear();

		boolean espanol = false;

		if (localizacion.equalsIgnoreCase("esp"))
			espanol = true;

		if (espanol)
			navigationView.inflateMenu(R.menu.menu_es);
		else
			navigationView.inflateMenu(R.menu.menu);

		// Drawer items reuse the options-menu handler, so their ids must match the cases in
		// onOptionsItemSelected.
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				onOptionsItemSelected(menuItem);
				mDrawerLayout.closeDrawers();
				return true;
			}
		});

		// Tabs and promotion appear only when the cities were read; on first run the editor's
		// result builds the tabs instead.
		if (readCities()) {
			// Actualizamos las tabs
			actualizarTabs();

			// Promocion de otras aplicaciones. Se mostrara solo 1 vez

			final SharedPreferences prefs = getSharedPreferences("PM_Preferences", Context.MODE_PRIVATE);
			Boolean firstTime = prefs.getBoolean("promoRadarAuto", true);

			// The flag is stored before the dialog shows, so the promotion appears at most once
			// even if the dialog is dismissed; commit writes it synchronously.
			if (firstTime) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("promoRadarAuto", false); // Ponemos la promocion a false para que no la muestre mas
				editor.commit();
				showPromoPopup();
			}			
		}
	}

	/**
	 * Builds a one-time dialog whose text, title, icon and store link depend on whether the
	 * country code is "esp". The negative button only dismisses, since the flag is already
	 * cleared.
	 */
	private void showPromoPopup() {

		boolean espanol = false;

		if (localizacion.equalsIgnoreCase("esp"))
			espanol = true;

		final String finalURI;

		if (espanol)
        	finalURI = "market://details?id=com.blogspot.melvarex.radarauto";
        else
        	finalURI = "market://details?id=com.melvarex.otgviewer";

		AlertDialog.Builder alt_bld= new AlertDialog.Builder(this);
		alt_bld
		.setMessage((espanol ? getString(R.string.texto_promoradarauto) : getString(R.string.texto_promokuki)) )
		.setNegativeButton(R.string.novolveramostrar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		})
		.setPositiveButton(R.string.abrir_market, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Without an app store nothing opens.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalURI) ) );
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.setTitle((espanol ? getString(R.string.titulo_promoradarauto) : getString(R.string.titulo_promokuki)) );
		alert.setIcon((espanol ? R.drawable.ic_radarauto : R.drawable.ic_otgviewer));

		alert.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The tag is a city name or "geo"; onCreate restores it with setCurrentTabByTag.
	    outState.putString("tab", mTabHost.getCurrentTabTag());
	}
	
	/**
	 * The positive button opens the city editor; negative and any other button do nothing.
	 */
	public void onClick(DialogInterface dialog, int i)
	{
		switch(i)
		{
			case DialogInterface.BUTTON_POSITIVE:
				admintabs();
			break;
			case DialogInterface.BUTTON_NEGATIVE:
			break;
			default:
			break;
		}
	}

	@Override
	public void onDestroy() {
	    // Location updates stop here as well as in onStop; removeLocationUpdates does nothing once
	    // locListener is null.
	    super.onDestroy();

	  	// Se limpia la cache
	  	
	  	trimCache(getBaseContext());
	  	
	  	// Se paran las actualizaciones de localizacion
		removeLocationUpdates();

	  	
	}

	/**
	 * Deletes the app cache directory recursively; any exception is swallowed so onDestroy carries
	 * on.
	 */
	private static void trimCache(Context context) {

		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Depth-first: children are deleted before their directory, and the first failed delete stops
	 * the walk and returns false, leaving the remaining entries. The passed directory itself is
	 * deleted last, so trimCache removes the cache directory as well as its contents.
	 */
	private static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No items are inflated, so the action bar has no overflow menu; the items arrive from the
		// drawer instead.
		return true;
	}
	
	/**
	 * Returns true for the five handled ids; any other id goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case (R.id.admintabs):
				admintabs();
				result = true; break;
			case (R.id.ajustes):
				ajustes();
				result = true; break;
			case (R.id.masinfo):
				masinfo();
				result = true; break;
			case (R.id.privacy):
				showPrivacy();
				result = true; break;
			case (R.id.ayuda):
				ayuda();
				result = true; break;
			default:
				result = super.onOptionsItemSelected(item); break;
		}
		return result;
	}
	
	private void showPrivacy() {
		Intent showPrivacyIntent = new Intent(this, PrivacyActivity.class);
		startActivity(showPrivacyIntent);
	}
		
	private void masinfo()
	{
		// The tapped list index (0 for the first entry of listamasinfo) is passed on as the
		// MasInfo option.
		new AlertDialog.Builder(this).setTitle(R.string.titulo_ventana_masinfo).setItems(R.array.listamasinfo,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				masinfo2(which);
			}
		}).show();

	}
	
	/**
	 * Request code 0 is the one onActivityResult handles; the editor receives the current names
	 * and the first-run flag.
	 */
	public void admintabs()
	{
		Intent intent =  new Intent().setClass(this,EditarCiudad.class );
        Bundle b = new Bundle();
		b.putString("CIUDAD1", ciudad1);
		b.putString("CIUDAD2", ciudad2);
		b.putString("CIUDAD3", ciudad3);
		b.putInt("PRIMERAVEZ", primeraVez);
        intent.putExtras(b);
        startActivityForResult(intent,0);
	}
	
	private void ajustes()
	{
		Intent intent =  new Intent().setClass(this,Ajustes.class );
		startActivity(intent);
		
	}

	private void ayuda()
	{
		Intent intent =  new Intent().setClass(this,Ayuda.class );
		startActivity(intent);
		
	}
	
	private void masinfo2(int i)
	{
		Intent intent =  new Intent().setClass(this,MasInfo.class );
        Bundle b = new Bundle();
	    // Stored as a long; MasInfo reads it with getLong and casts it back to int.
	    b.putLong("OPCION", i); 
        intent.putExtras(b);
        startActivity(intent);
	}
	
	/**
	 * Only request 0 is handled, and primeraVez is reset whatever the result. On RESULT_OK the
	 * three returned names replace the statics and are saved. The tabs are rebuilt even if saving
	 * threw, so the screen shows the new names while the files may keep the old ones.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		 switch (requestCode) {
	     case 0 :
	    	 primeraVez=0;
	    	 if (resultCode == RESULT_OK)
	    	 {
                 // Ejecutar cada vez que se devuelve algo
                 // justo antes de actualizar las ciudades se anota en texto sin formato las mismas
	    		 ciudad1 = data.getStringExtra("ciudad1");
	 		     ciudad2 = data.getStringExtra("ciudad2");
	 		     ciudad3 = data.getStringExtra("ciudad3");	 		     
                 try {
                	    // Files are written in order, so an exception on the first skips the other
                	    // two.
                	    guardarCadena(FILENAME1, ciudad1);	

	 	 		     	guardarCadena(FILENAME2, ciudad2);
	 	 		     	
	 	 		     	guardarCadena(FILENAME3, ciudad3);
	 	 		     	
	 	 		     } catch (FileNotFoundException exc) {
	 	 		            exc.printStackTrace(); 
	 	 		     } catch (IOException exc) {
	 		            exc.printStackTrace();
	 		     } 
 
	 	 		 actualizarTabs();
	    	 } // De si han cambiado las localizaciones 
	     break;
	     default:
	     break;
		 }
	}
	
	/**
	 * Tears down and rebuilds all four tabs. The pager's adapter is detached first so it drops its
	 * pages before the adapter's list is emptied, then the TabHost tabs are cleared. Four tabs are
	 * then added with TABINDEX 0 to 3: three city tabs tagged and labelled by name, and a "geo"
	 * tab showing an image. Reattaching the adapter and then selecting mCurrentTab brings tab and
	 * page to that index through onTabChanged.
	 */
	private void actualizarTabs()
	{
         Log.d(TAG,"Ciudad1: " + ciudad1);
         Log.d(TAG,"Ciudad2: " + ciudad2);
         Log.d(TAG,"Ciudad3: " + ciudad3);
         
         Bundle b1 = new Bundle();
         b1.putInt("TABINDEX", 0);

         Bundle b2 = new Bundle();
         b2.putInt("TABINDEX", 1);

         Bundle b3 = new Bundle();
         b3.putInt("TABINDEX", 2);

         Bundle b4 = new Bundle();
         b4.putInt("TABINDEX", 3);
         
         mViewPager.setAdapter(null);
         
         mTabsAdapter.clearData();
         
         mTabHost.clearAllTabs();
         
         View tabview1 = createTabView(mTabHost.getContext(), ciudad1,false);
         View tabview2 = createTabView(mTabHost.getContext(), ciudad2,false);
         View tabview3 = createTabView(mTabHost.getContext(), ciudad3,false);
         View tabview4 = createTabView(mTabHost.getContext(), "",true);
         
         
         mTabsAdapter.addTab(mTabHost.newTabSpec(ciudad1).setIndicator(tabview1), Meteo.class, b1);
         mTabsAdapter.addTab(mTabHost.newTabSpec(ciudad2).setIndicator(tabview2), Meteo.class, b2);
         mTabsAdapter.addTab(mTabHost.newTabSpec(ciudad3).setIndicator(tabview3), Meteo.class, b3);
         mTabsAdapter.addTab(mTabHost.newTabSpec("geo").setIndicator(tabview4), Meteo.class, b4);
         
         mViewPager.setAdapter(mTabsAdapter);
 
         mTabHost.setCurrentTab(mCurrentTab);
 	    
	}
	
	/**
	 * Inflates tabs_bg and makes visible either its image (location tab) or its text upper-cased
	 * with the default locale, so "paris" shows PARIS.
	 */
	private static View createTabView(final Context context, final String text,boolean geo) {
	    final View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);

	    if (geo)
	    {
	    	ImageView iv = view.findViewById(R.id.tabsImage);
	    	iv.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	TextView tv = view.findViewById(R.id.tabsText);
	    	tv.setText(text.toUpperCase());
	    	tv.setVisibility(View.VISIBLE);
	    }
	    return view;
	}

	/**
	 * Reads one char at a time until read returns -1, appending each; an empty file gives "".
	 * Decoding uses the platform default charset, the same one the writer in guardarCadena uses.
	 */
	private String leerCadena(InputStreamReader isr) throws IOException {

		String cadenaLeida = "";

		int nuevoCar = 0;
		while (1 == 1) {
			nuevoCar = isr.read();
			if (nuevoCar == -1)  break;

			char inputBuffer = (char) nuevoCar;

			cadenaLeida = cadenaLeida + inputBuffer;
		}
		return cadenaLeida;
	}
	
	/**
	 * MODE_PRIVATE replaces any earlier content, so the file holds exactly the given string with
	 * no newline added.
	 */
	private void guardarCadena(String filename,String ciudad) throws IOException {
      
	  FileOutputStream fos = openFileOutput(filename,Context.MODE_PRIVATE);
	  OutputStreamWriter osw = new OutputStreamWriter(fos);
	  
      osw.write(ciudad);
          
          osw.flush();
          osw.close();
	}

	
    /**
     * Keeps a TabHost and a ViewPager in step: a tab click reaches onTabChanged and moves the
     * pager, and a swipe reaches onPageSelected and selects the tab. mTabs holds one TabInfo per
     * page in the same order as the TabHost tabs, so a tab's index equals its page position.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
    		implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    	
        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * TabHost needs content for each tab; this one is an empty zero-size view because the
         * pager shows the real page.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager  mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager  pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Tabs must be added in page order, since getItem and onTabChanged map tab index and page
         * position one to one.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            
            if (mTabHost!=null && tabSpec!=null)
            	mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Always builds a Meteo, whatever class the TabInfo holds, with that tab's bundle (its
            // TABINDEX) as arguments. FragmentPagerAdapter calls this only for positions it has
            // not already created.
            TabInfo info = mTabs.get(position);
            Meteo fragment = new Meteo();
            fragment.setArguments(info.args);
            return fragment;
        }
       
		// Con este metodo digo que se ha pulsado en una nueva pestaña y pinto la correspondiente fragment
		   // de esta pestaña
		   
		@Override
        public void onTabChanged(String tabId) {
            // The index, not the tag, is used, because tab index and page position match.
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
        }
        
        /**
         * Empties the page list and tells the pager the count changed; actualizarTabs detaches the
         * adapter before calling this.
         */
        public void clearData()
        {
               Log.d(TAG,"clearData");
        	   mTabs.clear();
               notifyDataSetChanged();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Para las swipes, cargo el correspondiente fragment de la pestaña
        
        @Override
        public void onPageSelected(int position) {
            // When TabHost changes the current tab, it also puts focus on it
            // when not in touch mode.
            // This hack tries to prevent this from pulling focus out of our
            // ViewPager.
            mCurrentTab=position;
            	
            // mCurrentTab is updated first so that actualizarTabs reopens the last viewed page;
            // the onTabChanged fired by setCurrentTab asks for the page already shown.
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(mCurrentTab);
            widget.setDescendantFocusability(oldFocusability);

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
    
    // metodos de localizacion
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	// Updates that onStop removed before any fix arrived are requested again.
    	if (locListener != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    		locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
    }
    
    @Override
	protected void onStop()
	{
    	// Stops updates while the activity is not visible; onStart requests them again while
    	// locListener still waits for its first fix.
    	super.onStop();
		removeLocationUpdates();
	}
    
    private void removeLocationUpdates() {
   	    // Removing updates needs the permission check; locListener stays null if the permission was
   	    // never granted, and is cleared once a fix has arrived.
   	    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    	if (permissionCheck== PackageManager.PERMISSION_GRANTED && locListener != null)
    		locManager.removeUpdates(locListener);
	}

	/**
	 * Called at the start of onCreate. Without the permission it asks for it, and location starts
	 * from onRequestPermissionsResult; otherwise it starts now.
	 */
	private void checkLocationPermissions() {
         if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                  requestPermissions();
         else
         	comenzarLocalizacion();
    }

	/**
	 * Implements the Meteo.MeteoInterface method, so pages can also trigger the request; the
	 * answer arrives in onRequestPermissionsResult under request code 1.
	 */
	@Override
    public void requestPermissions() {
		Log.d(TAG, "Request permissions");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            ACCESS_FINE_LOCATION_REQUEST_CODE);
     }

    /**
     * Seeds the static position from the last cached network fix, if any, then registers a
     * listener with no minimum time or distance. On its first fix the listener stores the
     * position, unregisters and nulls itself, and rebuilds the tabs, so at most one live fix is
     * used per registration.
     */
    private void comenzarLocalizacion()
    {
		 locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		 
		 int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

		 
		 // Checked again because the location calls below require the permission at runtime.
		 if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		 {

			 Location loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			 if (loc != null) {
				 LATITUD = loc.getLatitude();
				 LONGITUD = loc.getLongitude();
				 PRECISION = loc.getAccuracy();
			 }
		 
			 locListener = new LocationListener() {
				 public void onLocationChanged(Location location) {
					 Log.d("Meteo","onLocationChanged");
					 LATITUD = location.getLatitude();
					 LONGITUD = location.getLongitude();
					 PRECISION = location.getAccuracy();
					 removeLocationUpdates();
					 // Cleared after removal, so later removeLocationUpdates calls skip it and
					 // onStart no longer re-registers.
					 locListener = null;
					 // Rebuilds every tab so the pages can use the new coordinates.
					 actualizarTabs();
				 }
			
				 public void onProviderDisabled(String provider) {
				 }
			
				 public void onProviderEnabled(String provider) {
				 }
	
				 public void onStatusChanged(String provider, int status, Bundle extras) {
				 }
			 } ;
		
			 // onStart, which follows onCreate, requests again with this same listener;
			 // LocationManager replaces an existing registration for a listener rather than adding
			 // a second one.
			 locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
		 }

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case ACCESS_FINE_LOCATION_REQUEST_CODE:
                // Only the first result is checked, as one permission was requested; on denial
                // location never starts and the coordinates keep their defaults.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                	comenzarLocalizacion();
				break;   		 
        }
    }

	
}
