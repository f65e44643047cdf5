/*
 * Stand-in for the weather service that the app reads (weather.service.msn.com/data.aspx), which
 * no longer exists. It serves GET /data.aspx on 127.0.0.1:80 from the places in lugares.txt; the
 * tests and the README's start point the service's host name at this machine with
 * -Djdk.net.hosts.file=stubs/weather/hosts.
 */
package servicio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServidorTiempo {

	private static HttpServer servidor;

	// Texto del cielo por codigo: ingles y español
	private static final Map<Integer, String[]> CIELO = new HashMap<>();
	static {
		CIELO.put(4, new String[] {"T-Storms", "Tormentas"});
		CIELO.put(11, new String[] {"Light Rain", "Lluvia ligera"});
		CIELO.put(12, new String[] {"Rain", "Lluvia"});
		CIELO.put(14, new String[] {"Snow", "Nieve"});
		CIELO.put(16, new String[] {"Heavy Snow", "Nevadas"});
		CIELO.put(20, new String[] {"Fog", "Niebla"});
		CIELO.put(26, new String[] {"Cloudy", "Nublado"});
		CIELO.put(28, new String[] {"Mostly Cloudy", "Mayormente nublado"});
		CIELO.put(30, new String[] {"Partly Sunny", "Parcialmente soleado"});
		CIELO.put(32, new String[] {"Sunny", "Soleado"});
		CIELO.put(42, new String[] {"Snow Showers", "Chubascos de nieve"});
		CIELO.put(44, new String[] {"Not Available", "No disponible"});
	}

	/**
	 * Arranca el servidor una vez por JVM; las llamadas siguientes no hacen nada.
	 */
	public static synchronized void iniciar() throws IOException {
		if (servidor != null) return;
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		servidor.createContext("/data.aspx", ServidorTiempo::responder);
		servidor.start();
	}

	private static void responder(HttpExchange peticion) throws IOException {
		Map<String, String> parametros = new HashMap<>();
		String consulta = peticion.getRequestURI().getRawQuery();
		if (consulta != null) {
			for (String par : consulta.split("&")) {
				int igual = par.indexOf('=');
				if (igual > 0)
					parametros.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
			}
		}
		boolean espanol = "es-ES".equals(parametros.get("culture"));
		String[] lugar = buscar(parametros.getOrDefault("weasearchstr", ""));
		String cuerpo = lugar == null ? "Error: location not found" : xml(lugar, espanol);
		byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
		peticion.getResponseHeaders().set("Content-Type", (lugar == null ? "text/plain" : "text/xml") + "; charset=utf-8");
		peticion.sendResponseHeaders(200, bytes.length);
		try (OutputStream salida = peticion.getResponseBody()) {
			salida.write(bytes);
		}
	}

	// El nombre, "nombre, pais" o el codigo postal, sin distinguir mayusculas
	private static String[] buscar(String busqueda) throws IOException {
		List<String> lineas = Files.readAllLines(Paths.get("stubs/weather/lugares.txt"), StandardCharsets.UTF_8);
		for (String linea : lineas) {
			if (linea.startsWith("#") || linea.isBlank()) continue;
			String[] campos = linea.split(";");
			String b = busqueda.trim();
			if (b.equalsIgnoreCase(campos[0]) || b.equalsIgnoreCase(campos[0] + ", " + campos[1]) || b.equalsIgnoreCase(campos[2]))
				return campos;
		}
		return null;
	}

	private static String xml(String[] lugar, boolean espanol) {
		Locale idioma = espanol ? new Locale("es", "ES") : Locale.US;
		LocalDate hoy = LocalDate.now();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><weatherdata>");
		xml.append("<weather weatherlocationname=\"").append(escapar(lugar[0] + ", " + lugar[1])).append("\" degreetype=\"C\">");
		xml.append("<current temperature=\"").append(lugar[3])
			.append("\" skycode=\"").append(lugar[4])
			.append("\" skytext=\"").append(escapar(cielo(lugar[4], espanol)))
			.append("\" day=\"").append(dia(hoy, idioma))
			.append("\" humidity=\"").append(lugar[5])
			.append("\" winddisplay=\"").append(lugar[6]).append(" km/h")
			.append("\" feelslike=\"").append(lugar[7]).append("\"/>");
		String[] previsiones = lugar[8].split(" ");
		for (int i = 0; i < previsiones.length; i++) {
			// La primera es la de ayer
			String[] p = previsiones[i].split("/");
			xml.append("<forecast low=\"").append(p[0])
				.append("\" high=\"").append(p[1])
				.append("\" skycodeday=\"").append(p[2])
				.append("\" skytextday=\"").append(escapar(cielo(p[2], espanol)))
				.append("\" day=\"").append(dia(hoy.plusDays(i - 1), idioma))
				.append("\" precip=\"").append(p[3]).append("\"/>");
		}
		return xml.append("</weather></weatherdata>").toString();
	}

	private static String cielo(String codigo, boolean espanol) {
		String[] textos = CIELO.get(Integer.parseInt(codigo));
		return textos == null ? "" : textos[espanol ? 1 : 0];
	}

	private static String dia(LocalDate fecha, Locale idioma) {
		return fecha.getDayOfWeek().getDisplayName(TextStyle.FULL, idioma);
	}

	private static String escapar(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
