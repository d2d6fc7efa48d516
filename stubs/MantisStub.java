/*
 * Imitates an issue tracker's REST API: every request needs the data file's token in
 * Authorization, POST /api/rest/issues checks project, category, summary and description and
 * stores the issue with its base64 files decoded, and GET /api/rest/issues/{id} returns it inside
 * an issues array. A static map keyed by port lets tests reach the state behind a running server.
 */
package stubs;

import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in de MantisBT: su API REST con las peticiones que envia MantisManager. POST
 * /api/rest/issues crea la incidencia (con los ficheros en base64 de "files") y GET
 * /api/rest/issues/{id} la devuelve. El token del API va en la cabecera Authorization. Proyectos,
 * categorias, estado inicial e incidencias previas salen del fichero de datos; las incidencias
 * creadas se guardan en memoria.
 */
public class MantisStub implements HttpHandler {

	private static final Map<Integer, MantisStub> INSTANCIAS = new HashMap<>();

	private final JSONObject datos;
	/** Incidencias por id, tal como las devuelve GET. */
	public final Map<Integer, JSONObject> issues = new LinkedHashMap<>();
	/** Ficheros adjuntos por id de incidencia: nombre -> bytes. */
	public final Map<Integer, Map<String, byte[]>> adjuntos = new HashMap<>();

	private MantisStub(JSONObject datos) {
		this.datos = datos;
		for (Object o : datos.getJSONArray("issues")) {
			JSONObject i = (JSONObject) o;
			// Issues loaded from the data file always get category General here, whatever category
			// the data holds.
			issues.put(i.getInt("id"), issue(i.getInt("id"), i.getString("proyecto"), "General", i.getString("summary"), i.getString("description"), i.getJSONObject("status")));
		}
	}

	public static HttpServer arrancar(int puerto, String ficheroDatos) throws Exception {
		MantisStub stub = new MantisStub(StubServer.leerDatos(ficheroDatos));
		HttpServer server = StubServer.arrancar(puerto, stub);
		INSTANCIAS.put(server.getAddress().getPort(), stub);
		return server;
	}

	/** Estado del stand-in que escucha en ese servidor. */
	public static MantisStub de(HttpServer server) {
		return INSTANCIAS.get(server.getAddress().getPort());
	}

	public static void main(String[] args) throws Exception {
		arrancar(Integer.parseInt(args[0]), args[1]);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws java.io.IOException {
		String ruta = exchange.getRequestURI().getPath();
		String metodo = exchange.getRequestMethod();
		if (!datos.getString("token").equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			StubServer.responderJson(exchange, 401, fallo(401, "API token not found"));
		} else if (metodo.equals("POST") && ruta.equals("/api/rest/issues")) {
			crear(exchange, new JSONObject(StubServer.leerCuerpo(exchange)));
		} else if (metodo.equals("GET") && ruta.matches("/api/rest/issues/[^/]+")) {
			String id = ruta.substring(ruta.lastIndexOf('/') + 1);
			JSONObject issue = id.matches("\\d+") ? issues.get(Integer.valueOf(id)) : null;
			if (issue == null) {
				StubServer.responderJson(exchange, 404, fallo(1100, "Issue #" + id + " not found"));
			} else {
				StubServer.responderJson(exchange, 200, new JSONObject().put("issues", new JSONArray().put(issue)));
			}
		} else {
			StubServer.responderJson(exchange, 404, fallo(404, "Ruta no atendida: " + metodo + " " + ruta));
		}
	}

	private void crear(HttpExchange exchange, JSONObject cuerpo) throws java.io.IOException {
		String proyecto = cuerpo.optJSONObject("project") == null ? null : cuerpo.getJSONObject("project").optString("name", null);
		String categoria = cuerpo.optJSONObject("category") == null ? null : cuerpo.getJSONObject("category").optString("name", null);
		if (proyecto == null || !datos.getJSONObject("proyectos").has(proyecto)) {
			StubServer.responderJson(exchange, 404, fallo(700, "Project '" + proyecto + "' not found"));
			return;
		}
		if (categoria == null || !datos.getJSONArray("categorias").toList().contains(categoria)) {
			StubServer.responderJson(exchange, 400, fallo(1401, "Category '" + categoria + "' not found"));
			return;
		}
		if (cuerpo.optString("summary").isEmpty() || cuerpo.optString("description").isEmpty()) {
			StubServer.responderJson(exchange, 400, fallo(11, "Summary and description are required"));
			return;
		}
		int id = issues.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
		JSONObject issue = issue(id, proyecto, categoria, cuerpo.getString("summary"), cuerpo.getString("description"), datos.getJSONObject("estadoInicial"));
		Map<String, byte[]> ficheros = new LinkedHashMap<>();
		JSONArray files = cuerpo.optJSONArray("files");
		for (int i = 0; files != null && i < files.length(); i++) {
			byte[] contenido = Base64.getDecoder().decode(files.getJSONObject(i).getString("content"));
			ficheros.put(files.getJSONObject(i).getString("name"), contenido);
			// Attachment ids here restart at 1 for each issue and count only the files sent in
			// this request.
			issue.getJSONArray("attachments").put(new JSONObject().put("id", i + 1).put("filename", files.getJSONObject(i).getString("name")).put("size", contenido.length));
		}
		issues.put(id, issue);
		adjuntos.put(id, ficheros);
		StubServer.responderJson(exchange, 201, new JSONObject().put("issue", issue));
	}

	private JSONObject issue(int id, String proyecto, String categoria, String summary, String description, JSONObject status) {
		return new JSONObject().put("id", id).put("summary", summary).put("description", description)
				.put("project", new JSONObject().put("id", datos.getJSONObject("proyectos").getInt(proyecto)).put("name", proyecto))
				.put("category", new JSONObject().put("name", categoria))
				.put("status", new JSONObject(status.toMap()).put("label", status.getString("name")))
				.put("attachments", new JSONArray());
	}

	private static JSONObject fallo(int codigo, String mensaje) {
		return new JSONObject().put("message", mensaje).put("code", codigo).put("localized", mensaje);
	}
}
