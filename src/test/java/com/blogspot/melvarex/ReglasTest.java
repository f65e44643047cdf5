/*
 * Checks three rules on their own: a city edit that changes only case counts as a change, unknown
 * settings fall back to defaults, and Celsius to Fahrenheit truncates.
 */
package com.blogspot.melvarex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.blogspot.melvarex.tiempo.Conversion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Las reglas en las que se apoyan los trabajos.
 */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

	@Test
	public void cambiarSoloMayusculasCuentaComoCambio() {
		Intent intent = new Intent().putExtra("CIUDAD1", "Madrid").putExtra("CIUDAD2", "").putExtra("CIUDAD3", "");
		EditarCiudad editor = Robolectric.buildActivity(EditarCiudad.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.nombreCiudad1)).setText("MADRID");
		editor.findViewById(R.id.botonConfirmarCiudad).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The editor receives the cities under CIUDAD1 to CIUDAD3 but returns them under lowercase
		// keys such as ciudad1.
		assertEquals("MADRID", shadowOf(editor).getResultIntent().getStringExtra("ciudad1"));
	}

	@Test
	public void coloresYRefrescoDesconocidosVuelvenAlPorDefecto() {
		assertEquals(0xFF00008B, Widgets.getColor("3"));
		assertEquals(0xFFFFFFFF, Widgets.getColor("9"));
		assertEquals(1800000, Widgets.getRefresco("1800000"));
		// 5400000 is not an accepted refresh value, so it yields 3600000, just as colour "9"
		// yields 0xFFFFFFFF.
		assertEquals(3600000, Widgets.getRefresco("5400000"));
	}

	@Test
	public void conversionTrunca() {
		// 37 °C is 98.6 °F, kept as 98. -21 °C is -5.8 °F, kept as -5, so the conversion truncates
		// toward zero rather than rounding down to -6.
		assertEquals(98, Conversion.celsiusAFahrenheit(37));
		assertEquals(-5, Conversion.celsiusAFahrenheit(-21));
	}
}
