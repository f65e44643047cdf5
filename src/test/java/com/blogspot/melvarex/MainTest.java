package com.blogspot.melvarex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void primeraVezAbreEditarCiudad() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(EditarCiudad.class.getName(), editor.getComponent().getClassName());
		assertEquals(1, editor.getIntExtra("PRIMERAVEZ", 0));
	}
}
