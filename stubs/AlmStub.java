/*
 * Serves ALM session and entity calls from in-memory lists, which are loaded from a data file and
 * grown by POSTs.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in de la API REST de ALM QC (/qcbin): autenticacion basica en
 * authentication-point/authenticate (usuarios del fichero de datos), rest/site-session,
 * authentication-point/logout, y bajo rest/domains/{d}/projects/{p}/ las colecciones tests,
 * test-sets, test-instances, runs y defects: GET de la coleccion (con query={campo[valor];...}),
 * GET de una entidad por id y POST de runs y defects (JSON de ALM: Type y Fields). Tests, test
 * sets e instancias salen del fichero de datos; runs y defects, de lo enviado. Un run actualiza el
 * estado de su instancia. Sin las cookies LWSSO_COOKIE_KEY y QCSession de una sesion abierta
 * responde 401.
 */
public class AlmStub implements HttpHandler {

	/** Entidades por coleccion (tests, test-sets, test-instances, runs, defects), en memoria. */
	public static final Map<String, List<Map<String, String>>> entidades = new LinkedHashMap<>();
	private static final Set<String> lwsso = new HashSet<>();
	private static final Set<String> sesiones = new HashSet<>();
	private static JSONObject datos;
	private static int siguienteId = 1000;

	public static HttpServer arrancar(int puerto, String ficheroDatos) throws Exception {
		datos = StubServer.leerDatos(ficheroDatos);
		entidades.clear();
		lwsso.clear();
		sesiones.clear();
		for (String col : new String[] { "tests", "test-sets", "test-instances", "runs", "defects" }) {
			List<Map<String, String>> lista = new ArrayList<>();
			JSONArray arr = datos.optJSONArray(col);
			for (int i = 0; arr != null && i < arr.length(); i++) {
				Map<String, String> e = new LinkedHashMap<>();
				JSONObject o = arr.getJSONObject(i);
				for (String k : o.keySet()) e.put(k, o.get(k).toString());
				lista.add(e);
			}
			entidades.put(col, lista);
		}
		return StubServer.arrancar(puerto, new AlmStub());
	}

	public static List<Map<String, String>> runs() {
		return entidades.get("runs");
	}

	public static List<Map<String, String>> defects() {
		return entidades.get("defects");
	}

	@Override
	public void handle(HttpExchange ex) throws java.io.IOException {
		String ruta = ex.getRequestURI().getPath();
		String metodo = ex.getRequestMethod();
		Map<String, String> cookies = cookies(ex);
		if (ruta.equals("/qcbin/authentication-point/authenticate")) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String[] up = auth == null || !auth.startsWith("Basic ") ? new String[0]
					: new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			if (up.length < 2 || !up[1].equals(datos.getJSONObject("usuarios").optString(up[0], null))) {
				StubServer.responder(ex, 401, "Authentication failed");
				return;
			}
			String token = UUID.randomUUID().toString();
			lwsso.add(token);
			ex.getResponseHeaders().add("Set-Cookie", "LWSSO_COOKIE_KEY=" + token + "; Path=/");
			StubServer.responder(ex, 200, "");
		} else if (ruta.equals("/qcbin/rest/site-session") && metodo.equals("POST")) {
			if (!lwsso.contains(cookies.get("LWSSO_COOKIE_KEY"))) {
				StubServer.responder(ex, 401, "No autenticado");
				return;
			}
			String sesion = UUID.randomUUID().toString();
			sesiones.add(sesion);
			ex.getResponseHeaders().add("Set-Cookie", "QCSession=" + sesion + "; Path=/");
			ex.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + UUID.randomUUID() + "; Path=/");
			StubServer.responder(ex, 201, "");
		} else if (ruta.equals("/qcbin/authentication-point/logout")) {
			lwsso.remove(cookies.get("LWSSO_COOKIE_KEY"));
			sesiones.remove(cookies.get("QCSession"));
			StubServer.responder(ex, 200, "");
		} else if (ruta.startsWith("/qcbin/rest/domains/")) {
			if (!lwsso.contains(cookies.get("LWSSO_COOKIE_KEY")) || !sesiones.contains(cookies.get("QCSession"))) {
				StubServer.responder(ex, 401, "Sesion no valida");
				return;
			}
			entidadesProyecto(ex, ruta.substring("/qcbin/rest/domains/".length()).split("/"), metodo);
		} else {
			StubServer.responder(ex, 404, "No encontrado: " + ruta);
		}
	}

	// partes: dominio, "projects", proyecto, coleccion[, id]
	private static void entidadesProyecto(HttpExchange ex, String[] partes, String metodo) throws java.io.IOException {
		JSONArray proyectos = partes.length >= 4 ? datos.getJSONObject("proyectos").optJSONArray(partes[0]) : null;
		List<Map<String, String>> lista = partes.length >= 4 ? entidades.get(partes[3]) : null;
		if (proyectos == null || !proyectos.toList().contains(partes[2]) || lista == null) {
			StubServer.responder(ex, 404, "Proyecto o coleccion desconocidos");
			return;
		}
		String col = partes[3];
		if (metodo.equals("GET") && partes.length == 5) {
			for (Map<String, String> e : lista) {
				if (e.get("id").equals(partes[4])) {
					StubServer.responderJson(ex, 200, json(col, e));
					return;
				}
			}
			StubServer.responder(ex, 404, "No existe " + col + "/" + partes[4]);
		} else if (metodo.equals("GET")) {
			Map<String, String> filtro = new LinkedHashMap<>();
			String query = StubServer.parametros(ex.getRequestURI().getRawQuery()).getOrDefault("query", "");
			// Only exact field[value] pairs joined by semicolons are applied, with surrounding
			// quotes stripped. ALM query operators such as >, OR or * are taken literally here,
			// and no page-size paging is done.
			Matcher m = Pattern.compile("([\\w-]+)\\[([^\\]]*)\\]").matcher(query);
			while (m.find()) filtro.put(m.group(1), m.group(2).replaceAll("^['\"]|['\"]$", ""));
			JSONArray res = new JSONArray();
			for (Map<String, String> e : lista) {
				if (filtro.entrySet().stream().allMatch(f -> f.getValue().equals(e.get(f.getKey())))) res.put(json(col, e));
			}
			StubServer.responderJson(ex, 200, new JSONObject().put("entities", res).put("TotalResults", res.length()));
		} else if (metodo.equals("POST") && (col.equals("runs") || col.equals("defects"))) {
			Map<String, String> e = new LinkedHashMap<>();
			JSONArray campos = new JSONObject(StubServer.leerCuerpo(ex)).getJSONArray("Fields");
			for (int i = 0; i < campos.length(); i++) {
				JSONArray v = campos.getJSONObject(i).getJSONArray("values");
				e.put(campos.getJSONObject(i).getString("Name"), v.isEmpty() ? "" : v.getJSONObject(0).optString("value"));
			}
			if (col.equals("runs")) {
				Map<String, String> instancia = entidades.get("test-instances").stream().filter(i -> i.get("id").equals(e.get("testcycl-id"))).findFirst().orElse(null);
				if (instancia == null || !instancia.get("test-id").equals(e.get("test-id")) || !instancia.get("cycle-id").equals(e.get("cycle-id"))) {
					StubServer.responder(ex, 400, "Run sin instancia de test valida");
					return;
				}
				instancia.put("status", e.getOrDefault("status", "No Run"));
			} else {
				e.putIfAbsent("status", "New");
			}
			// Runs and defects draw ids from one counter starting at 1000, unlike ALM, which
			// numbers each entity type separately.
			e.put("id", String.valueOf(siguienteId++));
			lista.add(e);
			StubServer.responderJson(ex, 201, json(col, e));
		} else {
			// PUT and DELETE answer 405 here, unlike ALM, which updates and deletes entities by id
			// with them.
			StubServer.responder(ex, 405, "Metodo no admitido");
		}
	}

	private static JSONObject json(String col, Map<String, String> e) {
		JSONArray campos = new JSONArray();
		e.forEach((k, v) -> campos.put(new JSONObject().put("Name", k).put("values", new JSONArray().put(new JSONObject().put("value", v)))));
		return new JSONObject().put("Type", col.substring(0, col.length() - 1)).put("Fields", campos);
	}

	private static Map<String, String> cookies(HttpExchange ex) {
		Map<String, String> c = new LinkedHashMap<>();
		for (String cab : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String par : cab.split(";")) {
				int igual = par.indexOf('=');
				if (igual > 0) c.put(par.substring(0, igual).trim(), par.substring(igual + 1).trim());
			}
		}
		return c;
	}

	public static void main(String[] args) throws Exception {
		arrancar(Integer.parseInt(args[0]), args[1]);
	}
}
