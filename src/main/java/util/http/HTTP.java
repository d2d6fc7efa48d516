package util.http;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Peticiones al servidor de la suite. La respuesta se lee linea a linea y se une sin saltos de
 * linea. Un error de conexion o una respuesta de error se lanzan como excepcion.
 */
public class HTTP {

	public String get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("GET");
		return leerRespuesta(con);
	}

	/**
	 * @param params cuerpo del formulario ya codificado, p.ej. "s=servicio&a=1"
	 */
	public String post(String url, String params) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = con.getOutputStream()) {
			os.write(params.getBytes(StandardCharsets.UTF_8));
		}
		return leerRespuesta(con);
	}

	private String leerRespuesta(HttpURLConnection con) throws Exception {
		StringBuilder respuesta = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
			String linea;
			while ((linea = br.readLine()) != null) {
				respuesta.append(linea);
			}
		} finally {
			con.disconnect();
		}
		return respuesta.toString();
	}
}
