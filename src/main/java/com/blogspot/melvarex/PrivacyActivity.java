package com.blogspot.melvarex;

/**
 * Muestra el texto de privacidad.
 */
public class PrivacyActivity extends Ayuda {

	@Override
	protected int getTexto() {
		return R.string.texto_privacy;
	}
}
