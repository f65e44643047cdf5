/*
 * Helpers for the weather fragment: one spots the service's placeholder for missing current
 * conditions, the other picks a geocoder address usable as a search query.
 */
package com.blogspot.melvarex;

import android.location.Address;

import java.util.List;

public class Utils {
    private static String TAG = "Utils";


    /**
     * Exact, case-sensitive match on the Spanish or English placeholder; a null condition throws.
     */
    public static boolean isCurrentConditionEmpty(String condition) {
        return condition.equals("No disponible") || condition.equals("Not Available");
    }

    // Prefiere la primera direccion con localidad; si no hay, la ultima con codigo postal
    public static Address getCorrectAddress(List<Address> addresses) {

        Address direccion_correcta = null;

        int cont = 0;
        // cont follows the loop, so addresses.get(cont) is ad itself; an empty list returns null.
        for (Address ad : addresses) {

            Address ad_actual = addresses.get(cont);
            String locality = ad_actual.getLocality();
            String postalcode = ad_actual.getPostalCode();

            if (locality != null) {
                direccion_correcta = ad_actual;
                break;
            }
            if (postalcode != null) {
                direccion_correcta = ad;
            }
            cont++;

        }
        return direccion_correcta;
    }
}
