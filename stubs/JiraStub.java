/*
 * Keeps Jira issues in memory from one server start to the next. Answers create, get, attach and
 * transition calls under /rest/api/2 and /rest/api/3 once the basic credentials match the data
 * file.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in de Jira (Server: REST v2, texto plano; Cloud: REST v3, descripcion en ADF) para los
 * defectos: POST /rest/api/{2|3}/issue, POST .../issue/{clave}/attachments (multipart "file",
 * cabecera X-Atlassian-Token: no-check), GET .../issue/{clave} (estado y descripcion) y
 * POST .../issue/{clave}/transitions {"transition":{"id":"31"}} para cambiar el estado. Usuarios,
 * proyectos (clave y tipos de issue), estado inicial y transiciones salen del fichero de datos;
 * las issues se guardan en memoria.
 */
public class JiraStub implements HttpHandler {

	/** Una issue creada: lo enviado, su estado y sus adjuntos (nombre de fichero -> contenido). */
	public static class Issue {
		public String id, clave, proyecto, tipo, titulo, estado;
		public Object descripcion;
		public Map<String, byte[]> adjuntos = new LinkedHashMap<>();

		/** La descripcion como texto (ADF: parrafos y hardBreak como saltos de linea). */
		public String texto() {
			if (!(descripcion instanceof JSONObject)) {
				return descripcion == null || descripcion == JSONObject.NULL ? "" : descripcion.toString();
			}
			StringBuilder sb = new StringBuilder();
			JSONArray parrafos = ((JSONObject) descripcion).getJSONArray("content");
			for (int p = 0; p < parrafos.length(); p++) {
				sb.append(p > 0 ? "\n" : "");
				JSONArray nodos = parrafos.getJSONObject(p).optJSONArray("content");
				for (int i = 0; nodos != null && i < nodos.length(); i++) {
					JSONObject n = nodos.getJSONObject(i);
					sb.append(n.getString("type").equals("hardBreak") ? "\n" : n.optString("text"));
				}
			}
			return sb.toString();
		}
	}

	/** Issues por clave, en orden de creacion. Se vacia en cada arranque. */
	public static final Map<String, Issue> ISSUES = new LinkedHashMap<>();

	private static final Pattern RUTA = Pattern.compile("/rest/api/([23])/issue(?:/([^/]+)(?:/(attachments|transitions))?)?");
	private final JSONObject datos;

	private JiraStub(JSONObject datos) {
		this.datos = datos;
	}

	public static HttpServer arrancar(int puerto, String ficheroDatos) throws Exception {
		synchronized (ISSUES) {
			ISSUES.clear();
		}
		return StubServer.arrancar(puerto, new JiraStub(StubServer.leerDatos(ficheroDatos)));
	}

	public static void main(String[] args) throws Exception {
		arrancar(Integer.parseInt(args[0]), args[1]);
	}

	/** Cambia el estado de una issue (lo mismo que la peticion de transiciones). */
	public static void cambiarEstado(String clave, String estado) {
		synchronized (ISSUES) {
			ISSUES.get(clave).estado = estado;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws java.io.IOException {
		Matcher m = RUTA.matcher(ex.getRequestURI().getPath());
		if (!m.matches()) {
			StubServer.responder(ex, 404, "");
			return;
		}
		if (!autorizado(ex.getRequestHeaders().getFirst("Authorization"))) {
			StubServer.responder(ex, 401, "");
			return;
		}
		String metodo = ex.getRequestMethod(), clave = m.group(2), accion = m.group(3);
		synchronized (ISSUES) {
			if (clave == null && metodo.equals("POST")) {
				crear(ex, m.group(1), new JSONObject(StubServer.leerCuerpo(ex)).getJSONObject("fields"));
				return;
			}
			Issue issue = clave == null ? null : ISSUES.get(clave);
			if (issue == null) {
				StubServer.responderJson(ex, 404, error("Issue Does Not Exist"));
			} else if (accion == null && metodo.equals("GET")) {
				// Only summary, description, status, issuetype and project are returned, and the
				// fields and expand parameters are ignored. Jira returns all fields by default.
				JSONObject campos = new JSONObject().put("summary", issue.titulo).put("description", issue.descripcion == null ? JSONObject.NULL : issue.descripcion)
						.put("status", new JSONObject().put("name", issue.estado)).put("issuetype", new JSONObject().put("name", issue.tipo))
						.put("project", new JSONObject().put("key", issue.proyecto));
				StubServer.responderJson(ex, 200, new JSONObject().put("id", issue.id).put("key", issue.clave).put("fields", campos));
			} else if ("attachments".equals(accion) && metodo.equals("POST")) {
				if (!"no-check".equals(ex.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
					StubServer.responder(ex, 403, "XSRF check failed");
					return;
				}
				JSONArray resp = new JSONArray();
				for (StubServer.Parte parte : StubServer.partes(ex, StubServer.leerBytes(ex))) {
					if ("file".equals(parte.nombre) && parte.fichero != null) {
						issue.adjuntos.put(parte.fichero, parte.contenido);
						resp.put(new JSONObject().put("filename", parte.fichero).put("size", parte.contenido.length));
					}
				}
				StubServer.responderJson(ex, resp.isEmpty() ? 400 : 200, resp.isEmpty() ? error("No se ha enviado ningun fichero 'file'") : resp);
			} else if ("transitions".equals(accion) && metodo.equals("POST")) {
				String id = new JSONObject(StubServer.leerCuerpo(ex)).getJSONObject("transition").getString("id");
				// Any transition id listed in the data file is applied whatever the current
				// status. Jira only allows the transitions its workflow offers from the issue's
				// current status.
				if (!datos.getJSONObject("transiciones").has(id)) {
					StubServer.responderJson(ex, 400, error("Transicion no valida: " + id));
					return;
				}
				issue.estado = datos.getJSONObject("transiciones").getString(id);
				StubServer.responder(ex, 204, "");
			} else {
				StubServer.responder(ex, 405, "");
			}
		}
	}

	private void crear(HttpExchange ex, String version, JSONObject campos) throws java.io.IOException {
		String proyecto = campos.optJSONObject("project") == null ? "" : campos.getJSONObject("project").optString("key");
		String tipo = campos.optJSONObject("issuetype") == null ? "" : campos.getJSONObject("issuetype").optString("name");
		JSONObject p = null;
		for (Object o : datos.getJSONArray("proyectos")) {
			p = ((JSONObject) o).getString("key").equals(proyecto) ? (JSONObject) o : p;
		}
		Object descripcion = campos.opt("description");
		JSONObject errores = new JSONObject();
		if (p == null) {
			errores.put("project", "valid project is required");
		} else if (!p.getJSONArray("tiposIssue").toList().contains(tipo)) {
			errores.put("issuetype", "valid issue type is required");
		}
		if (campos.optString("summary").isEmpty()) {
			errores.put("summary", "You must specify a summary of the issue.");
		}
		// la version 2 espera texto; la 3, un documento ADF
		if (descripcion != null && (version.equals("3") != descripcion instanceof JSONObject)) {
			errores.put("description", "Operation value must be " + (version.equals("3") ? "an Atlassian Document" : "a string"));
		}
		if (!errores.isEmpty()) {
			StubServer.responderJson(ex, 400, new JSONObject().put("errorMessages", new JSONArray()).put("errors", errores));
			return;
		}
		Issue issue = new Issue();
		issue.id = String.valueOf(10000 + ISSUES.size());
		issue.clave = proyecto + "-" + (ISSUES.values().stream().filter(i -> i.proyecto.equals(proyecto)).count() + 1);
		issue.proyecto = proyecto;
		issue.tipo = tipo;
		issue.titulo = campos.getString("summary");
		issue.descripcion = descripcion;
		issue.estado = datos.getString("estadoInicial");
		ISSUES.put(issue.clave, issue);
		String self = "http://localhost:" + ex.getLocalAddress().getPort() + "/rest/api/" + version + "/issue/" + issue.id;
		StubServer.responderJson(ex, 201, new JSONObject().put("id", issue.id).put("key", issue.clave).put("self", self));
	}

	private boolean autorizado(String cabecera) {
		if (cabecera == null || !cabecera.startsWith("Basic ")) {
			return false;
		}
		String[] credenciales = new String(Base64.getDecoder().decode(cabecera.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return credenciales.length == 2 && credenciales[1].equals(datos.getJSONObject("usuarios").optString(credenciales[0], null));
	}

	private static JSONObject error(String mensaje) {
		return new JSONObject().put("errorMessages", new JSONArray().put(mensaje)).put("errors", new JSONObject());
	}
}
