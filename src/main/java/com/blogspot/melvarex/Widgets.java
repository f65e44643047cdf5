package com.blogspot.melvarex;

import android.graphics.Color;

/**
 * Clase para ajustar las preferencias y configuraciones de los widgets.
 * 
 */
public class Widgets
{
	/**
	 * Devuelve el codigo de color según el color recibido.
	 * 
	 * @param String ajustes_color_leido
	 * @return int color
	 */
	public static int getColor(String ajustes_color_leido)
	{
		// Ajustes por defecto: blanco
		int color_widget = Integer.parseInt(ajustes_color_leido), color = Color.WHITE;
		// The setting is parsed as a number and throws on non-numeric text. 1, or any value not
		// listed, gives white.
		switch (color_widget)
		{
			case 2:
				// Ajuste: naranja
				color = 0xFFFF8C00;	// Color.rgb(255, 140, 0)
				break;
			case 3: 
				// Ajuste: azul
				color = 0xFF00008B;	// Color.rgb(0, 0, 139)
				break;
			case 4:
				// Ajuste: celeste
				color = 0xFF34BCED;	// Color.rgb(52, 188, 237)
				break;
			case 5: 
				// Ajuste: verde
				color = 0xFF008000;	// Color.rgb(0, 128, 0)
				break;
			case 6:
				// Ajuste: gris
				color = 0xFF808080;	// Color.rgb(128, 128, 128)
				break;
			case 7: 
				// Ajuste: marron
				color = 0xFF8B4513;	// Color.rgb(139, 69, 19)
				break;
			case 8:
				// Ajuste: negro
				color = Color.BLACK;
				break;
			default: 
				// Ajuste por defecto: blanco
				color = Color.WHITE;
				break;
		}
		return color;
	}
	
	/**
	 * Devuelve el tiempo de refresco según el tiempo recibido.
	 * 
	 * @param String refresco
	 * @return long tiempo_refresco
	 */
	public static long getRefresco(String refresco)
	{ 
		// Values are in milliseconds, and any value not listed falls back to one hour. Example:
		// "5400000" gives 3600000. The setting is parsed as a number and throws on non-numeric
		// text.
		long tiempo_refresco = 3600000;
		int nrefresco_ajustes = Integer.parseInt(refresco);
		
		// Queremos actualizar los widgets (de 30 min. a 6 horas)
		switch (nrefresco_ajustes)
		{
			case 1800000: 
				// Ajuste: 30 minutos (1800000 milisegundos)
				tiempo_refresco = 1800000;
				break;
			case 3600000: 
				// Ajuste: 1 hora (3600000 milisegundos)
				tiempo_refresco = 3600000;
				break;						
			case 7200000: 
				// Ajuste: 2 horas (7200000 milisegundos)
				tiempo_refresco = 7200000;
				break;
			case 14400000: 
				// Ajuste: 4 horas (14400000 milisegundos)
				tiempo_refresco = 14400000;
				break;
			case 21600000: 
				// Ajuste: 6 horas (21600000 milisegundos)
				tiempo_refresco = 21600000;
				break;
			case 0: 
				// Ajuste: No actualizar
				tiempo_refresco = 0;
				break;
		}
		return tiempo_refresco;
	}
}
