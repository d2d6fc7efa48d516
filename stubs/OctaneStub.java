/*
 * Imitates an Octane workspace REST API. sign_in checks the client id and secret and sets a
 * session cookie, and every other call needs that cookie. Paths under the configured shared space
 * and workspace lead to the workspace itself, test-results, attachments or the entity collections
 * loaded from the data file. Unknown requests and queries are recorded in desconocidas and get 404
 * or no match. One counter, starting at 9001, supplies both tokens and new ids.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in de ALM Octane (REST API de un shared space y un workspace) para el SDK de Octane y las
 * peticiones de OctaneManager: sign_in con cookies, el workspace, GET de entidades con fields y
 * query, POST y PUT de entidades, attachments multipart y test-results. Entidades del fichero de
 * datos y de lo enviado; work_items son los defects. Lo desconocido va a desconocidas (404).
 */
public class OctaneStub implements HttpHandler {

	/**
	 * Only EQ on a plain value or on a reference id is understood, unlike Octane, whose queries
	 * also take operators such as LT, GT and IN.
	 */
	private static final Pattern CONDICION = Pattern.compile("(\\w+) EQ (?:\\{\\(id EQ '((?:[^'\\\\]|\\\\.)*)'\\)\\}|'((?:[^'\\\\]|\\\\.)*)')");

	public final JSONObject datos;
	public final Map<String, List<JSONObject>> entidades = new LinkedHashMap<>();
	public final List<JSONObject> adjuntos = new ArrayList<>();
	public final Map<String, JSONObject> resultados = new LinkedHashMap<>();
	public final List<String> desconocidas = new ArrayList<>();
	private final Set<String> tokens = new HashSet<>();
	private int siguienteId = 9001;

	public OctaneStub(JSONObject datos) {
		this.datos = datos;
		JSONObject ent = datos.getJSONObject("entidades");
		for (String coleccion : ent.keySet()) {
			List<JSONObject> lista = new ArrayList<>();
			ent.getJSONArray(coleccion).forEach(e -> lista.add((JSONObject) e));
			entidades.put(coleccion, lista);
		}
	}

	public static HttpServer arrancar(int puerto, String ficheroDatos) throws IOException {
		return StubServer.arrancar(puerto, new OctaneStub(StubServer.leerDatos(ficheroDatos)));
	}

	public static void main(String[] args) throws IOException {
		arrancar(Integer.parseInt(args[0]), args[1]);
	}

	/** Entidad de una coleccion por su id, o null. */
	public synchronized JSONObject entidad(String coleccion, String id) {
		return entidades.get(coleccion).stream().filter(e -> e.optString("id").equals(id)).findFirst().orElse(null);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String ruta = ex.getRequestURI().getPath();
		String metodo = ex.getRequestMethod();
		if (ruta.equals("/authentication/sign_in")) {
			JSONObject cuerpo = new JSONObject(StubServer.leerCuerpo(ex));
			if (!datos.getString("clientId").equals(cuerpo.optString("client_id")) || !datos.getString("clientSecret").equals(cuerpo.optString("client_secret"))) {
				StubServer.responder(ex, 401, "credenciales no validas");
				return;
			}
			String token = "tk" + (siguienteId++);
			tokens.add(token);
			ex.getResponseHeaders().add("Set-Cookie", "LWSSO_COOKIE_KEY=" + token + "; Path=/");
			ex.getResponseHeaders().add("Set-Cookie", "OCTANE_USER=" + cuerpo.optString("client_id") + "; Path=/");
			StubServer.responder(ex, 200, "");
			return;
		}
		Matcher cookie = Pattern.compile("LWSSO_COOKIE_KEY=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().get("Cookie")));
		if (!cookie.find() || !tokens.contains(cookie.group(1))) {
			StubServer.responder(ex, 401, "sin sesion");
			return;
		}
		String prefijo = "/api/shared_spaces/" + datos.getString("sharedSpace") + "/workspaces/" + datos.getString("workspace");
		String resto = ruta.startsWith(prefijo) ? ruta.substring(prefijo.length()).replaceAll("^/+|/+$", "") : "?";
		// work_items is served only from defects, so stories and other work item subtypes never
		// appear here.
		String coleccion = resto.equals("work_items") ? "defects" : resto;
		String peticion = metodo + " " + resto;
		if (peticion.equals("GET ")) {
			StubServer.responderJson(ex, 200, new JSONObject().put("id", datos.getString("workspace")).put("type", "workspace").put("name", datos.getString("workspaceName")));
		} else if (peticion.equals("POST test-results")) {
			testResults(ex);
		} else if (resto.startsWith("test-results/") && resultados.containsKey(resto.substring(13))) {
			StubServer.responderJson(ex, 200, resultados.get(resto.substring(13)));
		} else if (peticion.equals("POST attachments")) {
			adjunto(ex);
		} else if (entidades.containsKey(coleccion) && metodo.equals("GET")) {
			consultar(ex, coleccion);
		} else if (entidades.containsKey(coleccion) && metodo.matches("POST|PUT")) {
			escribir(ex, coleccion, metodo.equals("POST"));
		} else {
			desconocidas.add(metodo + " " + ex.getRequestURI());
			System.out.println("OctaneStub: desconocida " + desconocidas);
			StubServer.responder(ex, 404, "desconocida");
		}
	}

	private void consultar(HttpExchange ex, String coleccion) throws IOException {
		Map<String, String> params = StubServer.parametros(ex.getRequestURI().getRawQuery());
		JSONArray data = new JSONArray();
		for (JSONObject e : entidades.get(coleccion)) {
			if (cumple(e, params.getOrDefault("query", ""))) {
				JSONObject r = completar(coleccion, e);
				if (params.containsKey("fields")) {
					JSONObject f = new JSONObject().put("id", r.get("id")).put("type", r.opt("type"));
					for (String campo : params.get("fields").split(",")) {
						f.put(campo, r.opt(campo));
					}
					r = f;
				}
				data.put(r);
			}
		}
		// Every match comes back in one answer with exceeds_total_count false; limit, offset and
		// order_by are ignored here, unlike Octane's paging.
		StubServer.responderJson(ex, 200, coleccion(data));
	}

	// Condiciones (campo EQ 'valor' o campo EQ {(id EQ 'valor')}) unidas por ';': todas deben cumplirse
	private boolean cumple(JSONObject e, String query) {
		Matcher m = CONDICION.matcher(query);
		boolean ok = true;
		while (m.find()) {
			String valor = (m.group(2) != null ? m.group(2) : m.group(3)).replace("\\q", "'").replace("\\l", "<").replace("\\g", ">").replaceAll("\\\\(.)", "$1");
			Object campo = e.opt(m.group(1));
			if (campo instanceof JSONObject && ((JSONObject) campo).has("data")) {
				ok &= ((JSONObject) campo).getJSONArray("data").toList().stream().anyMatch(r -> valor.equals(((Map<?, ?>) r).get("id")));
			} else {
				ok &= valor.equals(campo instanceof JSONObject ? ((JSONObject) campo).optString("id") : String.valueOf(campo));
			}
		}
		if (!m.replaceAll("").matches("[\\s\"();]*")) {
			desconocidas.add("query " + query);
			return false;
		}
		return ok;
	}

	// Una Suite Run lleva calculadas las runs cuya parent_suite es ella; la descripcion (campo memo)
	// se devuelve envuelta en <html><body>...</body></html>, como hace Octane
	private JSONObject completar(String coleccion, JSONObject e) {
		JSONObject r = new JSONObject(e.toMap());
		if (r.opt("description") instanceof String && !r.getString("description").startsWith("<html>")) {
			r.put("description", "<html><body>" + r.getString("description") + "</body></html>");
		}
		if (coleccion.equals("suite_run")) {
			JSONArray runs = new JSONArray();
			for (String tipo : new String[] { "manual_runs", "automated_runs" }) {
				for (JSONObject run : entidades.get(tipo)) {
					if (run.has("parent_suite") && e.getString("id").equals(run.getJSONObject("parent_suite").optString("id"))) {
						runs.put(new JSONObject().put("type", "run").put("id", run.getString("id")));
					}
				}
			}
			r.put("runs_in_suite", coleccion(runs));
		}
		return r;
	}

	private static JSONObject coleccion(JSONArray data) {
		return new JSONObject().put("total_count", data.length()).put("exceeds_total_count", false).put("data", data);
	}

	private void escribir(HttpExchange ex, String coleccion, boolean crear) throws IOException {
		JSONArray data = new JSONObject(StubServer.leerCuerpo(ex)).getJSONArray("data");
		JSONArray respuesta = new JSONArray();
		for (int i = 0; i < data.length(); i++) {
			JSONObject enviada = data.getJSONObject(i);
			// A created entity gets type defect in defects and run in every other collection,
			// whatever that collection holds.
			JSONObject e = crear ? new JSONObject().put("type", coleccion.equals("defects") ? "defect" : "run") : entidad(coleccion, enviada.optString("id"));
			if (e == null) {
				StubServer.responder(ex, 404, "no existe " + enviada.optString("id"));
				return;
			}
			for (String campo : enviada.keySet()) {
				e.put(campo, enviada.get(campo));
			}
			if (crear) {
				entidades.get(coleccion).add(e.put("id", String.valueOf(siguienteId++)));
			}
			respuesta.put(e);
			System.out.println("OctaneStub: " + (crear ? "creada " : "actualizada ") + coleccion + " " + e);
		}
		StubServer.responderJson(ex, crear ? 201 : 200, coleccion(respuesta));
	}

	// Partes "entity" (nombre y owner_run u owner_work_item) y "content" (el fichero)
	private void adjunto(HttpExchange ex) throws IOException {
		JSONObject adjunto = new JSONObject().put("id", String.valueOf(siguienteId++)).put("type", "attachment");
		for (StubServer.Parte p : StubServer.partes(ex, StubServer.leerBytes(ex))) {
			if ("entity".equals(p.nombre)) {
				JSONObject e = new JSONObject(new String(p.contenido, StandardCharsets.UTF_8));
				e = e.has("data") ? e.getJSONArray("data").getJSONObject(0) : e;
				for (String campo : e.keySet()) {
					JSONObject ref = e.optJSONObject(campo);
					adjunto.put(campo, ref == null ? e.get(campo) : new JSONObject().put("type", ref.opt("type")).put("id", ref.opt("id")));
				}
			} else if ("content".equals(p.nombre)) {
				adjunto.put("size", p.contenido.length);
			}
		}
		adjuntos.add(adjunto);
		System.out.println("OctaneStub: adjunto " + adjunto);
		StubServer.responderJson(ex, 201, coleccion(new JSONArray().put(adjunto)));
	}

	// Cada test_run crea una Automated Run run_name del test de ese nombre (si no existe: "failed")
	private void testResults(HttpExchange ex) throws IOException {
		int id = siguienteId++;
		String estado = "success";
		try {
			NodeList testRuns = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(StubServer.leerBytes(ex))).getElementsByTagName("test_run");
			for (int i = 0; i < testRuns.getLength(); i++) {
				Element tr = (Element) testRuns.item(i);
				JSONObject test = entidades.get("tests").stream().filter(t -> tr.getAttribute("name").equals(t.optString("name"))).findFirst().orElse(null);
				if (test == null) {
					estado = "failed";
					continue;
				}
				NodeList desc = tr.getElementsByTagName("description");
				entidades.get("automated_runs").add(new JSONObject().put("id", String.valueOf(siguienteId++)).put("type", "run").put("subtype", "run_automated")
						.put("name", tr.getAttribute("run_name")).put("test_name", test.getString("name"))
						.put("test", new JSONObject().put("type", "test").put("id", test.getString("id")))
						.put("native_status", new JSONObject().put("type", "list_node").put("id", "list_node.run_native_status." + tr.getAttribute("status").toLowerCase()))
						.put("description", desc.getLength() > 0 ? desc.item(0).getTextContent() : ""));
			}
		} catch (Exception e) {
			estado = "failed";
		}
		resultados.put(String.valueOf(id), new JSONObject().put("id", id).put("status", estado));
		System.out.println("OctaneStub: test-results " + id + " " + estado + " automated_runs=" + entidades.get("automated_runs"));
		// Results are already processed when 202 queued is sent, so a later GET shows the final
		// status at once rather than after background processing.
		StubServer.responderJson(ex, 202, new JSONObject().put("id", id).put("status", "queued"));
	}
}
