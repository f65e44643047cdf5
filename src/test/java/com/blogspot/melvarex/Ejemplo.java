package com.blogspot.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * El arranque del README: hace lo que haria el sistema (lanzar Main, y el usuario escribir las
 * ciudades de -Dciudades en el editor de la primera vez y poner los dos widgets con la primera) e
 * imprime los textos de cada pantalla.
 * Surefire no la pasa en su ejecucion normal: se lanza por su nombre.
 */
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {

	@Test
	public void arrancar() throws Exception {
		Pruebas.iniciarServicio();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (intent == null) return;
		EditarCiudad editor = Robolectric.buildActivity(EditarCiudad.class, intent).setup().get();
		imprimir("Editar ciudades", editor.getWindow().getDecorView());
		Dialog dialogo = ShadowDialog.getLatestDialog();
		imprimir("Primera vez", dialogo.getWindow().getDecorView());

		String[] ciudades = (System.getProperty("ciudades", "") + ",,,").split(",", -1);
		if (ciudades[0].isEmpty()) return;
		dialogo.dismiss();
		int[] campos = {R.id.nombreCiudad1, R.id.nombreCiudad2, R.id.nombreCiudad3};
		for (int i = 0; i < 3; i++)
			((EditText) editor.findViewById(campos[i])).setText(ciudades[i].trim());
		editor.findViewById(R.id.botonConfirmarCiudad).performClick();
		shadowOf(main).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		for (int i = 0; i < 3; i++) {
			if (ciudades[i].trim().isEmpty()) continue;
			imprimir("Pestaña " + (i + 1), Pruebas.cargada(main, i).getView());
		}

		// Los widgets, colocados en el escritorio y configurados con la primera ciudad
		int grande = Pruebas.configurarWidget(WidgetBig.class, R.layout.widgetbig, AjustesWidgetBig.class, ciudades[0].trim(), false, true);
		imprimir("Widget grande", Pruebas.vistaWidget(grande));
		int pequeno = Pruebas.configurarWidget(WidgetSmall.class, R.layout.widgetsmall, AjustesWidgetSmall.class, ciudades[0].trim(), false, false);
		imprimir("Widget pequeño", Pruebas.vistaWidget(pequeno));
	}

	static void imprimir(String titulo, View vista) {
		System.out.println("== " + titulo);
		textos(vista);
	}

	private static void textos(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("   " + ((TextView) v).getText().toString().replace("\n", " "));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				textos(((ViewGroup) v).getChildAt(i));
	}
}
