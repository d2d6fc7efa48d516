package stubs;

import java.io.ByteArrayInputStream;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in de ALM Octane (REST API de un shared space y un workspace): /authentication/sign_in con
 * sus cookies; el workspace; GET de entidades con fields y query (EQ, ';' para "y", {id EQ '..'}
 * para una referencia); POST y PUT de entidades; attachments multipart; y test-results, cuyo XML crea
 * una Automated Run. Las entidades salen del fichero de datos y de lo que se envia; work_items es
 * la coleccion de defects. Lo que no conoce lo anota en desconocidas y responde 404.
 */
public class OctaneStub implements HttpHandler {

	private static final Pattern CONDICION = Pattern.compile("\\(?\\s*(\\w+)\\s+EQ\\s+(?:\\{\\(?id\\s+EQ\\s+'(.*)'\\)?\\}|'(.*)')\\s*\\)?");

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

	public static HttpServer arrancar(int puerto, String ficheroDatos) throws Exception {
		return StubServer.arrancar(puerto, new OctaneStub(StubServer.leerDatos(ficheroDatos)));
	}

	public static void main(String[] args) throws Exception {
		arrancar(Integer.parseInt(args[0]), args[1]);
	}

	/** Entidad de una coleccion por su id, o null. */
	public synchronized JSONObject entidad(String coleccion, String id) {
		return entidades.getOrDefault(coleccion, new ArrayList<>()).stream().filter(e -> id.equals(e.optString("id"))).findFirst().orElse(null);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws java.io.IOException {
		String ruta = ex.getRequestURI().getPath();
		String metodo = ex.getRequestMethod();
		if (ruta.endsWith("/authentication/sign_in")) {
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
		if (!autenticado(ex)) {
			StubServer.responder(ex, 401, "{\"description\":\"sin sesion\"}", "application/json");
			return;
		}
		String prefijo = "/api/shared_spaces/" + datos.getString("sharedSpace") + "/workspaces/" + datos.getString("workspace");
		String resto = ruta.startsWith(prefijo) ? ruta.substring(prefijo.length()).replaceAll("^/+|/+$", "") : null;
		if (resto == null) {
			desconocida(ex, metodo + " " + ex.getRequestURI());
		} else if (resto.isEmpty() && metodo.equals("GET")) {
			StubServer.responderJson(ex, 200, new JSONObject().put("id", datos.getString("workspace")).put("type", "workspace").put("name", datos.getString("workspaceName")));
		} else if (resto.equals("test-results") && metodo.equals("POST")) {
			testResults(ex);
		} else if (resto.startsWith("test-results/") && resultados.containsKey(resto.substring(13))) {
			StubServer.responderJson(ex, 200, resultados.get(resto.substring(13)));
		} else if (resto.equals("attachments") && metodo.equals("POST")) {
			adjunto(ex);
		} else if (entidades.containsKey(resto.replace("work_items", "defects"))) {
			String coleccion = resto.replace("work_items", "defects");
			switch (metodo) {
				case "GET": consultar(ex, coleccion); break;
				case "POST": escribir(ex, coleccion, true); break;
				case "PUT": escribir(ex, coleccion, false); break;
				default: desconocida(ex, metodo + " " + ex.getRequestURI());
			}
		} else {
			desconocida(ex, metodo + " " + ex.getRequestURI());
		}
	}

	private boolean autenticado(HttpExchange ex) {
		for (String cabecera : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String c : cabecera.split(";")) {
				if (c.trim().startsWith("LWSSO_COOKIE_KEY=") && tokens.contains(c.trim().substring(17))) {
					return true;
				}
			}
		}
		return false;
	}

	private void desconocida(HttpExchange ex, String peticion) throws java.io.IOException {
		desconocidas.add(peticion);
		System.out.println("OctaneStub: peticion desconocida " + peticion);
		StubServer.responder(ex, 404, "desconocida");
	}

	private void consultar(HttpExchange ex, String coleccion) throws java.io.IOException {
		Map<String, String> params = StubServer.parametros(ex.getRequestURI().getRawQuery());
		String query = params.getOrDefault("query", "").replaceAll("^\"|\"$", "");
		JSONArray data = new JSONArray();
		for (JSONObject e : entidades.get(coleccion)) {
			if (cumple(e, query)) {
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
		StubServer.responderJson(ex, 200, coleccion(data));
	}

	// Condiciones separadas por ';' fuera de comillas: todas deben cumplirse
	private boolean cumple(JSONObject e, String query) {
		List<String> condiciones = new ArrayList<>();
		StringBuilder actual = new StringBuilder();
		boolean enComillas = false;
		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);
			if (c == '\\' && i + 1 < query.length()) {
				actual.append(c).append(query.charAt(++i));
				continue;
			}
			if (c == '\'') enComillas = !enComillas;
			if (c == ';' && !enComillas) {
				condiciones.add(actual.toString());
				actual.setLength(0);
			} else {
				actual.append(c);
			}
		}
		condiciones.add(actual.toString());
		for (String cond : condiciones) {
			if (cond.isBlank()) continue;
			Matcher m = CONDICION.matcher(cond.trim());
			if (!m.matches()) {
				desconocidas.add("query " + cond);
				return false;
			}
			String valor = m.group(2) != null ? m.group(2) : desescapar(m.group(3));
			Object campo = e.opt(m.group(1));
			boolean ok;
			if (campo instanceof JSONObject && ((JSONObject) campo).has("data")) {
				ok = ((JSONObject) campo).getJSONArray("data").toList().stream().anyMatch(r -> valor.equals(String.valueOf(((Map<?, ?>) r).get("id"))));
			} else if (campo instanceof JSONObject) {
				ok = valor.equals(((JSONObject) campo).optString("id"));
			} else {
				ok = campo != null && valor.equals(String.valueOf(campo));
			}
			if (!ok) return false;
		}
		return true;
	}

	private static String desescapar(String v) {
		return v.replace("\\q", "'").replace("\\l", "<").replace("\\g", ">").replaceAll("\\\\(.)", "$1");
	}

	// Una Suite Run lleva calculadas las runs cuya parent_suite es ella
	private JSONObject completar(String coleccion, JSONObject e) {
		JSONObject r = new JSONObject(e.toMap());
		if (coleccion.equals("suite_run")) {
			JSONArray runs = new JSONArray();
			for (String tipo : new String[] { "manual_runs", "automated_runs" }) {
				for (JSONObject run : entidades.get(tipo)) {
					JSONObject padre = run.optJSONObject("parent_suite");
					if (padre != null && e.getString("id").equals(padre.optString("id"))) {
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

	private void escribir(HttpExchange ex, String coleccion, boolean crear) throws java.io.IOException {
		JSONArray data = new JSONObject(StubServer.leerCuerpo(ex)).getJSONArray("data");
		JSONArray respuesta = new JSONArray();
		for (int i = 0; i < data.length(); i++) {
			JSONObject enviada = data.getJSONObject(i);
			JSONObject e = crear ? null : entidad(coleccion, enviada.optString("id"));
			if (crear) {
				e = new JSONObject().put("id", String.valueOf(siguienteId++)).put("type", coleccion.equals("defects") ? "defect" : "run");
				entidades.get(coleccion).add(e);
			} else if (e == null) {
				StubServer.responder(ex, 404, "no existe " + coleccion + " id=" + enviada.optString("id"));
				return;
			}
			for (String campo : enviada.keySet()) {
				if (!campo.equals("id")) e.put(campo, enviada.get(campo));
			}
			respuesta.put(e);
		}
		StubServer.responderJson(ex, crear ? 201 : 200, coleccion(respuesta));
	}

	private void adjunto(HttpExchange ex) throws java.io.IOException {
		JSONObject adjunto = new JSONObject().put("id", String.valueOf(siguienteId++)).put("type", "attachment");
		for (StubServer.Parte p : StubServer.partes(ex, StubServer.leerBytes(ex))) {
			if ("entity".equals(p.nombre)) {
				JSONObject e = new JSONObject(new String(p.contenido, StandardCharsets.UTF_8));
				e = e.has("data") ? e.getJSONArray("data").getJSONObject(0) : e;
				for (String campo : e.keySet()) {
					Object v = e.get(campo);
					adjunto.put(campo, v instanceof JSONObject ? new JSONObject().put("type", ((JSONObject) v).opt("type")).put("id", ((JSONObject) v).opt("id")) : v);
				}
			} else if ("content".equals(p.nombre)) {
				adjunto.put("size", p.contenido.length);
			}
		}
		adjuntos.add(adjunto);
		StubServer.responderJson(ex, 201, coleccion(new JSONArray().put(adjunto)));
	}

	// Cada test_run del XML crea una Automated Run con su run_name para el test de ese nombre
	private void testResults(HttpExchange ex) throws java.io.IOException {
		String id = String.valueOf(siguienteId++);
		String estado = "success";
		try {
			Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(StubServer.leerBytes(ex)));
			for (int i = 0; i < xml.getElementsByTagName("test_run").getLength(); i++) {
				Element tr = (Element) xml.getElementsByTagName("test_run").item(i);
				JSONObject test = entidades.get("tests").stream().filter(t -> tr.getAttribute("name").equals(t.optString("name"))).findFirst().orElse(null);
				if (test == null) {
					estado = "failed";
					continue;
				}
				String desc = tr.getElementsByTagName("description").getLength() > 0 ? tr.getElementsByTagName("description").item(0).getTextContent() : "";
				entidades.get("automated_runs").add(new JSONObject().put("id", String.valueOf(siguienteId++)).put("type", "run").put("subtype", "run_automated")
						.put("name", tr.getAttribute("run_name")).put("test_name", test.getString("name"))
						.put("test", new JSONObject().put("type", "test").put("id", test.getString("id")))
						.put("native_status", new JSONObject().put("type", "list_node").put("id", "list_node.run_native_status." + tr.getAttribute("status").toLowerCase()))
						.put("description", desc));
			}
		} catch (Exception e) {
			estado = "failed";
		}
		resultados.put(id, new JSONObject().put("id", Integer.parseInt(id)).put("status", estado));
		StubServer.responderJson(ex, 202, new JSONObject().put("id", Integer.parseInt(id)).put("status", "queued"));
	}
}
