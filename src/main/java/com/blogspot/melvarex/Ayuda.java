/*
 * Shows one string resource as a scrollable page: onCreate puts the text from getTexto into a
 * padded TextView inside a ScrollView, so a subclass changes the text only by overriding getTexto.
 */
package com.blogspot.melvarex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Muestra el texto de ayuda. PrivacyActivity muestra asi el de privacidad.
 */
public class Ayuda extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView texto = new TextView(this);
		texto.setPadding(24, 24, 24, 24);
		texto.setText(getTexto());
		ScrollView scroll = new ScrollView(this);
		scroll.addView(texto);
		setContentView(scroll);
	}

	/**
	 * Subclasses override this to show another resource; onCreate calls it once, after
	 * super.onCreate.
	 */
	protected int getTexto() {
		return R.string.texto_ayuda;
	}
}
