package tools.mantis;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.TeckelCom;

/**
 * Cliente del API REST de MantisBT (/api/rest) para un proyecto. Se autentica con el token del
 * API en la cabecera Authorization (PASSMANTIS); el usuario solo se registra en las trazas.
 */
public class MantisManager {

	private TeckelCom teckel;

	private String url;
	private String user;
	private String token;
	private String proyecto;

	public MantisManager(TeckelCom teckel, String url, String user, String pass, String proyecto) throws Exception {
		this.teckel = teckel;
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => url=" + url + " - user=" + user + " - proyecto=" + proyecto);

		// quitar el '/' final si lo hubiera
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.user = user;
		this.token = pass;
		this.proyecto = proyecto;
	}

	/**
	 * Crea la incidencia en el proyecto con el titulo y las trazas como descripcion, adjunta los
	 * ficheros que no son .log de rutaEvidencias y devuelve su id.
	 * @param titulo
	 * @param trazas
	 * @param datos				Info adicional (no se envia a Mantis)
	 * @param rutaEvidencias
	 * @return id de la incidencia creada
	 */
	public String reportaDefecto(String titulo, String trazas, HashMap<String, String> datos, String rutaEvidencias) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => titulo=" + titulo + " - rutaEvidencias=" + rutaEvidencias + " - datos=" + datos + " - trazas=(omitido)");

		JSONObject issue = new JSONObject()
				.put("summary", titulo)
				.put("description", trazas)
				.put("category", new JSONObject().put("name", "General"))
				.put("project", new JSONObject().put("name", proyecto));

		// Evidencias: los ficheros que no sean .log van en base64 en la propia peticion
		JSONArray ficheros = new JSONArray();
		File[] listaFicheros = new File(rutaEvidencias).listFiles();
		if (listaFicheros != null) {
			for (File fichero : listaFicheros) {
				if (fichero.isFile() && !fichero.getName().endsWith(".log")) {
					teckel.getVerbose().reportMsg(thisMethod + " => adjuntando fichero=" + fichero);
					ficheros.put(new JSONObject().put("name", fichero.getName())
							.put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(fichero.toPath()))));
				}
			}
		}
		if (ficheros.length() > 0) {
			issue.put("files", ficheros);
		}

		JSONObject respuesta = new JSONObject(peticion("POST", "/api/rest/issues", issue.toString()));
		String idDefecto = String.valueOf(respuesta.getJSONObject("issue").get("id"));
		teckel.getVerbose().reportMsg(thisMethod + " => incidencia creada con id=" + idDefecto);
		return idDefecto;
	}

	/**
	 * Devuelve el nombre del estado de la incidencia, o "" si no se puede leer.
	 * @param idDefecto
	 */
	public String getStatusIssue(String idDefecto) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + idDefecto);
		try {
			return getIssue(idDefecto).getJSONObject("status").getString("name");
		} catch (Exception e) {
			teckel.getVerbose().reportMsg(thisMethod + " => no se puede leer la incidencia " + idDefecto + ": " + e.getMessage());
			return "";
		}
	}

	/**
	 * Devuelve el numero de lineas de la descripcion de la incidencia, contadas como las trazas en
	 * Report (split("\n")).
	 * @param idDefecto
	 */
	public int getCountDescriptionIssue(String idDefecto) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + idDefecto);

		String description = getIssue(idDefecto).optString("description", "");
		return description.isEmpty() ? 0 : description.split("\n").length;
	}

	// GET /api/rest/issues/{id}: la incidencia es el primer elemento de "issues"
	private JSONObject getIssue(String idDefecto) throws Exception {
		return new JSONObject(peticion("GET", "/api/rest/issues/" + idDefecto, null)).getJSONArray("issues").getJSONObject(0);
	}

	// Peticion al API con el token en Authorization; un codigo distinto de 2xx lanza excepcion
	private String peticion(String metodo, String ruta, String cuerpo) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url + ruta).openConnection();
		con.setRequestMethod(metodo);
		con.setRequestProperty("Authorization", token);
		con.setRequestProperty("Accept", "application/json");
		if (cuerpo != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = con.getOutputStream()) {
				os.write(cuerpo.getBytes(StandardCharsets.UTF_8));
			}
		}
		int codigo = con.getResponseCode();
		InputStream in = codigo < 400 ? con.getInputStream() : con.getErrorStream();
		StringBuilder sb = new StringBuilder();
		if (in != null) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String linea;
				while ((linea = br.readLine()) != null) {
					sb.append(linea);
				}
			}
		}
		if (codigo < 200 || codigo >= 300) {
			throw new Exception("Mantis respondio " + codigo + " a " + metodo + " " + ruta + ": " + sb);
		}
		return sb.toString();
	}
}
