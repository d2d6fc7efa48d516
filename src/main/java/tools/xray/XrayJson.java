package tools.xray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pieza comun de Xray Server y Xray Cloud: el resultado en formato Xray JSON (el mismo en los dos,
 * salvo los nombres de estado y el campo de evidencias) y el envio de las peticiones REST.
 */
public final class XrayJson {

	private XrayJson() {
	}

	/**
	 * Resultado de un test en formato Xray JSON. Con testExecutionKey se importa en esa ejecucion;
	 * sin ella, "info" crea una ejecucion nueva en el proyecto, asociada al test plan si lo hay.
	 * Las trazas van como comentario, bugId (si lo hay) como defecto y los ficheros de
	 * rutaEvidencias que no son .log como evidencias en base64.
	 */
	public static JSONObject resultado(String testExecutionKey, String proyecto, String resumen, String testPlanKey,
			String testKey, String status, String trazas, String bugId, String rutaEvidencias, String campoEvidencias) throws IOException {
		JSONObject json = new JSONObject();
		if (testExecutionKey != null) {
			json.put("testExecutionKey", testExecutionKey);
		} else {
			JSONObject info = new JSONObject().put("project", proyecto).put("summary", resumen);
			if (testPlanKey != null) {
				info.put("testPlanKey", testPlanKey);
			}
			json.put("info", info);
		}
		JSONObject test = new JSONObject().put("testKey", testKey).put("status", status).put("comment", trazas);
		if (bugId != null && !bugId.isEmpty()) {
			test.put("defects", new JSONArray().put(bugId));
		}
		JSONArray evidencias = new JSONArray();
		File[] ficheros = new File(rutaEvidencias).listFiles(File::isFile);
		if (ficheros != null) {
			Arrays.sort(ficheros);
			for (File f : ficheros) {
				if (!f.getName().toLowerCase().endsWith(".log")) {
					String tipo = URLConnection.guessContentTypeFromName(f.getName());
					evidencias.put(new JSONObject().put("filename", f.getName())
							.put("contentType", tipo == null ? "application/octet-stream" : tipo)
							.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()))));
				}
			}
		}
		if (evidencias.length() > 0) {
			test.put(campoEvidencias, evidencias);
		}
		return json.put("tests", new JSONArray().put(test));
	}

	/** Estado Xray del resultado: OK y KO dan el de paso y fallo; cualquier otro, TODO. */
	public static String estado(String resultado, String ok, String ko) {
		return "OK".equals(resultado) ? ok : "KO".equals(resultado) ? ko : "TODO";
	}

	/** Envia una peticion (cuerpo JSON o ninguno) y devuelve la respuesta; un codigo de error se lanza. */
	public static String enviar(String metodo, String url, String autorizacion, String cuerpo) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(metodo);
		con.setRequestProperty("Accept", "application/json");
		if (autorizacion != null) {
			con.setRequestProperty("Authorization", autorizacion);
		}
		if (cuerpo != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = con.getOutputStream()) {
				os.write(cuerpo.getBytes(StandardCharsets.UTF_8));
			}
		}
		try {
			int codigo = con.getResponseCode();
			InputStream in = codigo < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(out);
			}
			String respuesta = out.toString(StandardCharsets.UTF_8);
			if (codigo >= 300) {
				throw new IOException("Error HTTP " + codigo + " en " + metodo + " " + url + ": " + respuesta);
			}
			return respuesta;
		} finally {
			con.disconnect();
		}
	}
}
