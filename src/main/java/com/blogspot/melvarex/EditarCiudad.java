/*
 * Lets the user edit three city names passed in through intent extras and returns them to the
 * caller only when at least one differs from what was received. On a first-run launch (PRIMERAVEZ
 * equal to 1) it also hides the up arrow, writes locale-based defaults into the default shared
 * preferences and shows a welcome dialog that cannot be cancelled. Leaving by back key or toolbar
 * home never returns city names.
 */
package com.blogspot.melvarex;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

public class EditarCiudad extends AppCompatActivity {

	/**
	 * Original names as received; compruebaCambios compares the edited text against these, not
	 * against each other.
	 */
	private String c1;
	private String c2;
	private String c3;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.editarciudad);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getString(R.string.menu_admintabs));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

        }

		Bundle b = getIntent().getExtras();
		c1 = b.getString("CIUDAD1");
		c2 = b.getString("CIUDAD2");
		c3 = b.getString("CIUDAD3");
		// A missing PRIMERAVEZ extra reads as 0, so the first-run branch is skipped.
		int primeraVez = b.getInt("PRIMERAVEZ");

		if (primeraVez == 1) {
			// La primera vez que accedemos a esta actividad no
			// mostramos el icono de <- para volver.
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			// Si se trata de la primera vez, comprobamos el país. Si no es España, no mostramos la opción de "Más datos".
			// En country se devuelve el valor ES.
			String pais = Locale.getDefault().getCountry();
			// The two locale checks are independent: a US locale gets both masinfo false and
			// unidades true, while an ES locale writes nothing here.
			if (!pais.equals("ES")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("masinfo", false);
				editor.commit();
			}

			// En Estados Unidos seleccionamos por defecto las unidades imperiales. Si no se mostrará el clásico Cº y Km/h
			if (pais.equals("US")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("unidades", true);
				editor.commit();
			}

			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setMessage(getString(R.string.primeravez))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.aceptar_primeravez),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// nothing to do
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.setTitle(R.string.titulo_primeravez);
			alert.setIcon(R.drawable.icon);
			alert.show();
		}
		EditText nombreCiudad1 = (EditText) findViewById(R.id.nombreCiudad1);
		nombreCiudad1.setText(c1);
		EditText nombreCiudad2 = (EditText) findViewById(R.id.nombreCiudad2);
		nombreCiudad2.setText(c2);
		EditText nombreCiudad3 = (EditText) findViewById(R.id.nombreCiudad3);
		nombreCiudad3.setText(c3);
		Button cmd_return = (Button) findViewById(R.id.botonConfirmarCiudad);
		cmd_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText nombreCiudad1 = (EditText) findViewById(R.id.nombreCiudad1);
				EditText nombreCiudad2 = (EditText) findViewById(R.id.nombreCiudad2);
				EditText nombreCiudad3 = (EditText) findViewById(R.id.nombreCiudad3);
				String ciudad1 = nombreCiudad1.getText().toString();
				String ciudad2 = nombreCiudad2.getText().toString();
				String ciudad3 = nombreCiudad3.getText().toString();
				// Each field is compared with its own original by exact, case-sensitive equals, so
				// "Madrid" edited to "madrid" counts as changed.
				int i1 = compruebaCambios(1,ciudad1);
				int i2 = compruebaCambios(2,ciudad2);
				int i3 = compruebaCambios(3,ciudad3);
				Intent data = new Intent();

				// All three names are returned together even when only one changed, so the caller
				// receives every slot.
				if (i1 == 1 || i2 == 1 || i3 == 1) {
					data.putExtra("ciudad1", ciudad1);
					data.putExtra("ciudad2", ciudad2);
					data.putExtra("ciudad3", ciudad3);
					setResult(RESULT_OK, data);
					finish();
				} else {
					// Nothing changed, so the caller gets a cancel with an empty intent and no
					// city extras.
					setResult(RESULT_CANCELED, data);
					finish();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for every key consumes keys other than back too, so they never reach the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			setResult(RESULT_CANCELED, data);
			finish();
			super.onKeyDown(keyCode, event);
		}
		return true;
	}

	// Devuelve 1 si la ciudad indicada ha cambiado y 0 si no
	private int compruebaCambios(int i, String nombreCiudad) {
		// Returns 0 only when the name equals the original for slot i; if the original was null,
		// or i is outside 1 to 3, the result is always 1.
		if ((i == 1 && nombreCiudad.equals(c1)) || (i == 2 && nombreCiudad.equals(c2))
				|| (i == 3 && nombreCiudad.equals(c3))) {
			return 0;
		} else {
			return 1;
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes without calling setResult, so the caller gets the activity's default
                // cancelled result; true is returned for every item.
                finish();
                break;
            default:
                break;
        }

        return true;
    }

}
