/*
 * Holds one parse result: a current-conditions object, which stays null until set, and an ordered
 * list of forecasts that the parser appends to and then fills through the last entry.
 */
package com.blogspot.melvarex.tiempo;

import java.util.ArrayList;

public class FijarInfo {
	private InfoActual myCurrentCondition = null;
	private ArrayList<Prevision> myForecastConditions = new ArrayList<Prevision>(4);
	
	public FijarInfo() {
		
		
	}
	
	public InfoActual getInfoActual( ) { 
		return myCurrentCondition; 
	}   
	
	public void setInfoActual ( InfoActual myCurrentWeather ) { 
		this.myCurrentCondition = myCurrentWeather; 
	}  
	
	public ArrayList<Prevision> getPrevisions( ) {
		return myForecastConditions;
	}
	
	public Prevision getLastPrevision( ) {
		// Throws IndexOutOfBoundsException when no forecast has been added yet.
		return myForecastConditions.get(myForecastConditions.size()-1);
	}
	
}
