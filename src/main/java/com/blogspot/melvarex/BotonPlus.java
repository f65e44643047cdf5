package com.blogspot.melvarex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Boton de los paneles de error de las pestañas (tab.xml): editar ciudades o pedir el permiso de
 * localizacion.
 */
public class BotonPlus extends Button {

	public BotonPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
