/*
 * Stand-in for the ad service's request (com.google.android.gms.ads.AdRequest): only the
 * builder that Meteo uses. It carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
