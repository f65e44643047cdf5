/*
 * Builds a FijarInfo from a SAX stream by reading element attributes only. Each current element
 * fills a fresh InfoActual, and each forecast element appends and fills a Prevision. startDocument
 * resets the result, and the weather end tag stops any further collection. Callers read
 * getWeatherSet once parsing has finished.
 */
package com.blogspot.melvarex.tiempo;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleWeatherHandler extends DefaultHandler {
	private FijarInfo myWeatherSet = null;

	private boolean in_forecast_information = false;
	private boolean in_current_conditions = false;
	private boolean in_forecast_conditions = false;
	private boolean usingSITemperature = false;
	/**
	 * Set when the first weather element closes. Any later weather, current or forecast elements
	 * of the same document are then skipped, so only the first block's data is kept.
	 */
	private boolean alreadyParsed = false;
	
	
	/**
	 * Returns null before the first parse; afterwards it returns the object built from the latest
	 * document.
	 */
	public FijarInfo getWeatherSet() {
		return myWeatherSet;
	}
	
    public void startDocument() throws SAXException {
        // A new container is created per document, so reusing the handler never mixes results from
        // two parses.
        myWeatherSet = new FijarInfo();
        alreadyParsed = false;
    }

    public void endDocument( ) throws SAXException {
        	
    }
    
    public void startElement( String namespaceURI, String localName,
            String qName, Attributes atts ) throws SAXException {
        // Matches on localName, which SAX fills in only for a namespace-aware parser, as the callers' are.
        if ( localName.equals( "weather" ) && alreadyParsed == false) {
            in_forecast_information = true;
            Log.e("Error", "Pasamos otra vez");
        } else if ( localName.equals( "current" ) && alreadyParsed == false ) {
        	// A second current element inside the same block replaces the data from the first one.
        	myWeatherSet.setInfoActual( new InfoActual( ) );
            in_current_conditions = true;
            
            myWeatherSet.getInfoActual( ).setDayofWeek(atts.getValue("day"));
            myWeatherSet.getInfoActual( ).setIconURL("");
            myWeatherSet.getInfoActual( ).setCondition(atts.getValue("skytext"));
            // Integer.parseInt throws NumberFormatException if skycode or temperature is missing
            // or not an integer, which aborts the parse.
            myWeatherSet.getInfoActual( ).setCode(Integer.parseInt(atts.getValue("skycode")));
	        // The feed supplies Celsius and the Fahrenheit value is derived from it, so
	        // temperature 21 stores 69 °F.
	        myWeatherSet.getInfoActual( ).setTempFahrenheit(Conversion.celsiusAFahrenheit(Integer.parseInt(atts.getValue("temperature"))));
            myWeatherSet.getInfoActual( ).setTempCelcius(Integer.parseInt(atts.getValue("temperature")));
            // String concatenation makes a missing humidity read as null%.
            myWeatherSet.getInfoActual( ).setHumidity(atts.getValue("humidity") + "%");    
            myWeatherSet.getInfoActual( ).setWindCondition(atts.getValue("winddisplay"));     
            myWeatherSet.getInfoActual( ).setSensacion(atts.getValue("feelslike")); 
            
        } else if ( localName.equals( "forecast" ) && alreadyParsed == false) {
            // The entry must be added before the setters run, because each setter reaches the new
            // entry through getLastPrevision. Forecasts keep document order and store only Celsius
            // extremes.
            myWeatherSet.getPrevisions( ).add( new Prevision( ) );
            in_forecast_conditions = true;
            
            myWeatherSet.getLastPrevision( ).setDayofWeek(atts.getValue("day"));
            myWeatherSet.getLastPrevision( ).setIconURL("");
            myWeatherSet.getLastPrevision( ).setCondition(atts.getValue("skytextday"));
            myWeatherSet.getLastPrevision( ).setCode(Integer.parseInt(atts.getValue("skycodeday")));
            myWeatherSet.getLastPrevision( ).setTempMinCelsius(Integer.parseInt(atts.getValue("low")));
            myWeatherSet.getLastPrevision( ).setTempMaxCelsius(Integer.parseInt(atts.getValue("high")));
            myWeatherSet.getLastPrevision( ).setProbabilidad(atts.getValue("precip")+ "%");
            
        }
    }

    public void endElement( String namespaceURI, String localName, String qName ) throws SAXException {
        if ( localName.equals( "weather" ) ) {
            in_forecast_information = false;
            alreadyParsed = true;
            Log.e("Error", "Se cierra");
        } else if ( localName.equals( "current" ) ) {
            in_current_conditions = false;
        } else if ( localName.equals( "forecast" ) ) {
            in_forecast_conditions = false;
        }
    }

    /**
     * Element text is ignored; every value comes from attributes.
     */
    public void characters( char ch[], int start, int length ) {
		
	}
	
}
