/*
 * Shows one weather entry as a LinearLayout with four children added in a fixed order: day label,
 * icon, temperature text and precipitation text. Callers fill it through the setters, where
 * setRemoteImage turns a sky code into an icon and resizes it. reset clears the view for reuse.
 * The icon table and the daytime test repeat those in FijarImagen's static helpers.
 */
package com.blogspot.melvarex.tiempo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.melvarex.R;

import java.util.Calendar;

public class InfoParticular extends LinearLayout {
	/**
	 * These are inclusive day hours, 7 through 19, so hour 20 and hour 6 count as night.
	 */
	private static final int HORA_COMIENZO_DIA = 7, HORA_FINAL_DIA = 19;
	private ImageView imagen = null;
	private TextView texto = null, diaTemp = null, probabilidad = null;
	private String TAG = "InfoParticular";
	
	/**
	 * Builds the same child views as the constructor used by layouts.
	 */
	public InfoParticular( Context contexto ) {
		this( contexto, null );
	}
	
	/**
	 * All children are created here, so every setter relies on this constructor having run. The
	 * typeface is loaded once from the app assets and shared by all three text views.
	 */
	public InfoParticular( Context contexto, AttributeSet attrs ) {
		super( contexto, attrs );
		
		diaTemp = new TextView( contexto );
		diaTemp.setText( "" );
		diaTemp.setTextColor(Color.WHITE);
        Typeface tf = Typeface.createFromAsset(contexto.getAssets(), "Roboto-Regular.ttf");
		diaTemp.setTypeface(tf);
				
		imagen = new ImageView( contexto );
		
		// This placeholder is shown until setRemoteImage supplies a real icon.
		imagen.setImageDrawable(getResources().getDrawable(R.drawable.noencontrado));
		
		DisplayMetrics metrics = contexto.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int tamano = 0;
		if(width < height) {
			//el ancho dividido entre 3
			tamano = width/3;
		} else {
			//mejor el alto dividido entre 4
			tamano =height/4;
		}
		
		// The size is in raw pixels, not dp, so the icon starts at 12 by 12 px; the same params
		// object is passed to addView below.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(12, 12);
		imagen.setLayoutParams(lp);
		
		texto = new TextView( contexto );
		texto.setText( "" );
		texto.setTextColor(Color.BLACK);
		texto.setTypeface(tf);
		
		probabilidad = new TextView( contexto );
		probabilidad.setText( "" );
		probabilidad.setTextColor(Color.BLACK);
		probabilidad.setTypeface(tf);

		// The order of the addView calls fixes the on-screen order of the four children.
		addView( diaTemp, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		addView( imagen, lp);
		addView( texto, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		addView(probabilidad , new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
	}
	
	/**
	 * Clears the texts and the icon but keeps the icon's current layout size and the day label's
	 * colour.
	 */
	public void reset( ) {
		texto.setText( "" );
		probabilidad.setText("");
		diaTemp.setText( "" );
		imagen.setImageDrawable(null);
	}
	
	/* FUNCIÓN PARA AJUSTAR LA IMAGEN (ICONO) DEL TIEMPO */
	// remoteImgName es el código numérico del estado del cielo (skycode)
	public void setRemoteImage ( int remoteImgName ) {
		// Uses the same code-to-icon table as FijarImagen: 32 gives weather_clear, 45 gives
		// weather_chance_of_rain_night, and unmatched codes such as 8 fall through to the
		// severe-alert icon.
		int icono;
		
		if (remoteImgName == 32 || remoteImgName == 36 || remoteImgName == 34){
			icono = R.drawable.weather_clear;
		} else if (remoteImgName == 31 || remoteImgName == 33){
			icono = R.drawable.weather_clear_night;
		} else if (remoteImgName == 28){
			icono = R.drawable.weather_clouds;
		} else if (remoteImgName == 27){
			icono = R.drawable.weather_clouds_night;
		} else if (remoteImgName == 30){
			icono = R.drawable.weather_few_clouds;
		} else if (remoteImgName == 29){
            icono = R.drawable.weather_few_clouds_night;
		} else if (remoteImgName == 26){
			icono = R.drawable.weather_mostly_cloudy;
		} else if (remoteImgName == 39){
			icono = R.drawable.weather_chance_of_rain;
		} else if (remoteImgName == 45){
			icono = R.drawable.weather_chance_of_rain_night;
		} else if (remoteImgName == 11){
			icono = R.drawable.weather_showers_scattered;
		} else if (remoteImgName == 18 || remoteImgName == 40 || remoteImgName == 12){
			icono = R.drawable.weather_showers;
		} else if (remoteImgName == 0 || remoteImgName == 1 || remoteImgName == 2 || remoteImgName == 3 ||
				remoteImgName == 4 || remoteImgName == 17 || remoteImgName == 35){
			icono = R.drawable.weather_storm;
		} else if (remoteImgName == 41){
			icono = R.drawable.weather_chance_of_snow;
		} else if (remoteImgName == 46){
            icono = R.drawable.weather_chance_of_snow_night;
        } else if (remoteImgName == 13 || remoteImgName == 14 || remoteImgName == 16 ||
				remoteImgName == 42 || remoteImgName == 43){
			icono = R.drawable.weather_snow;
		} else if (remoteImgName == 5 || remoteImgName == 6 || remoteImgName == 7 || remoteImgName == 10){
			icono = R.drawable.weather_sleet;
		} else if (remoteImgName == 37 || remoteImgName == 38){
            icono = R.drawable.weather_chance_of_tstorm;
        } else if (remoteImgName == 47){
            icono = R.drawable.weather_chance_of_tstorm_night;
        } else if (remoteImgName == 20){
			icono = R.drawable.weather_fog;
		} else if (remoteImgName == 9){
			icono = R.drawable.weather_drizzle;
		} else if (remoteImgName == 44) {
            icono = R.drawable.weather_none;
        } else {
			//si no se reconoce entonces el icono de alerta
			icono = R.drawable.weather_severe_alert;
		}

        imagen.setImageDrawable(getResources().getDrawable(icono));
		// Replaces the initial 12 px params with a fixed 78 by 78 px size, regardless of screen
		// density.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(78, 78);
		this.imagen.setLayoutParams(lp);

	}

    public void setTempCelcius( String diaSemana, int aTemp ) {
        // Produces two lines, each with two leading spaces, so ("Mon", 21) shows "  Mon" above "
        // 21 °C".
        texto.setText("  " + diaSemana +"\n  "+aTemp+" °C");
    }

    public void setTempCelciusMinMax( int aMinTemp, int aMaxTemp ) {
        // Produces a single line with min before max, so (12, 25) shows 12/25 °C; nothing checks
        // that min is at most max.
        texto.setText( aMinTemp + "/" + aMaxTemp + " °C");
    }


    public void setTempFahrenheit( String diaSemana, int aTemp ) {
        texto.setText("  " + diaSemana +"\n  "+ aTemp + " °F");
    }

    public void setTempFahrenheitMinMax( int aMinTemp, int aMaxTemp ) {
        texto.setText( aMinTemp + "/" + aMaxTemp + " °F");
    }
    
    public void setTempString( String aTempString ) {
	    texto.setText(aTempString);
	}
    
    public void setDayofWeek(String dayofWeek){
		// The colour is applied on every call, so the label keeps the constructor's white until a
		// day is first set.
		diaTemp.setTextColor(Color.parseColor("#44B2D7"));
    	// Concatenating with an empty string turns a null day into the text null.
    	diaTemp.setText(""+dayofWeek);

    }
    
    public void setProbabilidad(String prob){
    	// The size is in scaled pixels (sp), the unit that setTextSize(float) uses.
    	probabilidad.setTextSize(12);
    	probabilidad.setText(prob);
    }

    /**
     * Static and independent of the view; returns true without reading the clock when ahoramismo
     * is false.
     */
    public static boolean esDeDia (boolean ahoramismo){
        if ( ahoramismo ) {
            int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            if (hora < HORA_COMIENZO_DIA || hora > HORA_FINAL_DIA) {
                return false;
            }
        }

        return true;
    }
}
