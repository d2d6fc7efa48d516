package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Pieza comun de los stand-ins de stubs/: arranca un HttpServer del JDK en localhost, lee el
 * cuerpo de una peticion, sus parametros y sus partes multipart, y responde. Cada stand-in solo
 * aporta las rutas de su herramienta.
 */
public final class StubServer {

	private StubServer() {
	}

	/** Arranca el servidor en 127.0.0.1 (puerto 0 = uno libre); el handler atiende todas las rutas. */
	public static HttpServer arrancar(int puerto, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		server.createContext("/", exchange -> {
			try {
				handler.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				responder(exchange, 500, String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("Stand-in " + handler.getClass().getSimpleName() + " escuchando en http://localhost:" + server.getAddress().getPort());
		return server;
	}

	/** Fichero JSON de datos con el que arranca un stand-in. */
	public static JSONObject leerDatos(String fichero) throws IOException {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(fichero)), StandardCharsets.UTF_8));
	}

	public static byte[] leerBytes(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static String leerCuerpo(HttpExchange exchange) throws IOException {
		return new String(leerBytes(exchange), StandardCharsets.UTF_8);
	}

	/** Parametros de una query o de un cuerpo de formulario, decodificados. */
	public static Map<String, String> parametros(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) {
			return params;
		}
		for (String par : query.split("&")) {
			int igual = par.indexOf('=');
			String clave = igual < 0 ? par : par.substring(0, igual);
			String valor = igual < 0 ? "" : par.substring(igual + 1);
			params.put(URLDecoder.decode(clave, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** Parametros de la query sin decodificar, tal como llegan (la suite envia algunos ya codificados). */
	public static String query(HttpExchange exchange) {
		String q = exchange.getRequestURI().getRawQuery();
		return q == null ? "" : q;
	}

	/** Una parte de un cuerpo multipart/form-data. */
	public static class Parte {
		public String nombre;
		public String fichero;
		public byte[] contenido;
	}

	/** Partes de un cuerpo multipart/form-data, segun el boundary de su Content-Type. */
	public static List<Parte> partes(HttpExchange exchange, byte[] cuerpo) {
		List<Parte> partes = new ArrayList<>();
		String tipo = exchange.getRequestHeaders().getFirst("Content-Type");
		if (tipo == null || !tipo.contains("boundary=")) {
			return partes;
		}
		String boundary = tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		// ISO-8859-1 conserva cada byte en un caracter, asi el contenido binario sale intacto
		String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
		for (String bloque : texto.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int finCabecera = bloque.indexOf("\r\n\r\n");
			if (finCabecera < 0) {
				continue;
			}
			String cabecera = bloque.substring(0, finCabecera);
			Parte parte = new Parte();
			parte.nombre = atributo(cabecera, "name");
			parte.fichero = atributo(cabecera, "filename");
			String contenido = bloque.substring(finCabecera + 4);
			if (contenido.endsWith("\r\n")) {
				contenido = contenido.substring(0, contenido.length() - 2);
			}
			parte.contenido = contenido.getBytes(StandardCharsets.ISO_8859_1);
			partes.add(parte);
		}
		return partes;
	}

	private static String atributo(String cabecera, String nombre) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + nombre + "=\"([^\"]*)\"").matcher(cabecera);
		return m.find() ? m.group(1) : null;
	}

	public static void responder(HttpExchange exchange, int codigo, String cuerpo) throws IOException {
		responder(exchange, codigo, cuerpo, "text/plain; charset=UTF-8");
	}

	public static void responderJson(HttpExchange exchange, int codigo, Object json) throws IOException {
		responder(exchange, codigo, json.toString(), "application/json");
	}

	public static void responder(HttpExchange exchange, int codigo, String cuerpo, String contentType) throws IOException {
		byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(codigo, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		}
	}
}
