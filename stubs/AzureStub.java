/*
 * Stand-in for the Azure DevOps REST API: the requests tools.azure.AzureManager sends to
 * http://localhost:{port}/{organization}/{project}/_apis/... with basic auth. Projects, plans,
 * suites, test points and test cases come from the data file (stubs/data/azure.json); runs,
 * results, work items and attachments are made from what is sent and kept in memory.
 */
package stubs;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AzureStub implements HttpHandler {

	// Runs (con su array "results") y work items (fields, relations) por id; adjuntos de work
	// items por id y de resultados (runId, resultId, fileName, bytes)
	public static final Map<Integer, JSONObject> runs = new LinkedHashMap<>();
	public static final Map<Integer, JSONObject> workItems = new LinkedHashMap<>();
	public static final Map<String, byte[]> adjuntosWit = new LinkedHashMap<>();
	public static final List<JSONObject> adjuntosResultados = new ArrayList<>();

	private static JSONObject datos;
	private static int siguienteId = 1;

	public static HttpServer arrancar(int puerto, String ficheroDatos) throws Exception {
		datos = StubServer.leerDatos(ficheroDatos);
		runs.clear();
		workItems.clear();
		adjuntosWit.clear();
		adjuntosResultados.clear();
		return StubServer.arrancar(puerto, new AzureStub());
	}

	public static void main(String[] args) throws Exception {
		arrancar(Integer.parseInt(args[0]), args[1]);
	}

	@Override
	public void handle(HttpExchange ex) throws java.io.IOException {
		atender(ex);
	}

	private static synchronized void atender(HttpExchange ex) throws java.io.IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Only an empty password is rejected, so any user with any non-empty token passes. Azure
		// DevOps, by contrast, validates the personal access token.
		if (auth == null || !auth.startsWith("Basic ") || new String(Base64.getDecoder().decode(auth.substring(6))).endsWith(":")) {
			StubServer.responder(ex, 401, "Falta la autenticacion basica con un token");
			return;
		}
		// /{organizacion}/{proyecto}/_apis/{area}/...
		String[] p = ex.getRequestURI().getPath().split("/");
		JSONObject proyecto = p.length > 4 && p[3].equals("_apis") ? datos.getJSONObject("proyectos").optJSONObject(p[2]) : null;
		if (proyecto == null) {
			StubServer.responder(ex, 404, "Proyecto no encontrado: " + (p.length > 2 ? p[2] : ""));
			return;
		}
		String raw = ex.getRequestURI().getRawPath();
		String base = "http://localhost:" + ex.getLocalAddress().getPort() + raw.substring(0, raw.indexOf("/_apis/") + 6);
		// The api-version query parameter is ignored here, while Azure DevOps rejects most REST
		// calls that lack it.
		String ruta = String.join("/", java.util.Arrays.copyOfRange(p, 4, p.length)).toLowerCase();
		String metodo = ex.getRequestMethod();
		Object respuesta;
		if (metodo.equals("GET") && ruta.equals("testplan/plans")) {
			JSONArray planes = new JSONArray();
			for (Object plan : proyecto.getJSONArray("planes")) {
				planes.put(new JSONObject((JSONObject) plan, "id", "name"));
			}
			respuesta = lista(planes);
		} else if (metodo.equals("GET") && ruta.matches("testplan/plans/\\d+/suites")) {
			JSONArray suites = new JSONArray();
			for (Object suite : plan(proyecto, p[6]).getJSONArray("suites")) {
				suites.put(new JSONObject((JSONObject) suite, "id", "name"));
			}
			respuesta = lista(suites);
		} else if (metodo.equals("GET") && ruta.matches("testplan/plans/\\d+/suites/\\d+/testpoint")) {
			JSONArray puntos = new JSONArray();
			for (Object suite : plan(proyecto, p[6]).getJSONArray("suites")) {
				if (id(suite).equals(p[8])) {
					for (Object punto : ((JSONObject) suite).getJSONArray("points")) {
						String tc = ((JSONObject) punto).get("testCase").toString();
						puntos.put(new JSONObject().put("id", ((JSONObject) punto).get("id"))
								.put("testCaseReference", new JSONObject().put("id", Integer.parseInt(tc)).put("name", proyecto.getJSONObject("testCases").optString(tc))));
					}
				}
			}
			respuesta = lista(puntos);
		} else if (metodo.equals("POST") && ruta.equals("test/runs")) {
			respuesta = crearRun(proyecto, new JSONObject(StubServer.leerCuerpo(ex)));
		} else if (ruta.matches("test/runs/\\d+/results") && runs.containsKey(Integer.parseInt(p[6]))) {
			JSONArray resultados = runs.get(Integer.parseInt(p[6])).getJSONArray("results");
			resultados = metodo.equals("PATCH") ? actualizar(resultados, new JSONArray(StubServer.leerCuerpo(ex))) : resultados;
			respuesta = resultados == null ? null : lista(resultados);
		} else if (metodo.equals("POST") && ruta.matches("test/runs/\\d+/results/\\d+/attachments") && resultado(p[6], p[8]) != null) {
			JSONObject cuerpo = new JSONObject(StubServer.leerCuerpo(ex));
			JSONObject adjunto = new JSONObject().put("id", siguienteId++).put("runId", Integer.parseInt(p[6])).put("resultId", Integer.parseInt(p[8]))
					.put("fileName", cuerpo.getString("fileName")).put("bytes", Base64.getDecoder().decode(cuerpo.getString("stream")));
			adjuntosResultados.add(adjunto);
			respuesta = new JSONObject().put("id", adjunto.get("id")).put("url", base + "/test/Runs/" + p[6] + "/Results/" + p[8] + "/attachments/" + adjunto.get("id"));
		} else if (metodo.equals("POST") && ruta.equals("wit/attachments") && StubServer.parametros(ex.getRequestURI().getRawQuery()).containsKey("fileName")) {
			String id = java.util.UUID.randomUUID().toString();
			adjuntosWit.put(id, StubServer.leerBytes(ex));
			respuesta = new JSONObject().put("id", id).put("url", base + "/wit/attachments/" + id);
		} else if (metodo.equals("POST") && ruta.matches("wit/workitems/\\$\\w+")) {
			respuesta = crearWorkItem(p[2], p[6].substring(1), new JSONArray(StubServer.leerCuerpo(ex)), ex);
		} else if (metodo.equals("GET") && ruta.matches("wit/workitems/\\d+") && workItems.containsKey(Integer.parseInt(p[6]))) {
			respuesta = workItems.get(Integer.parseInt(p[6]));
		} else {
			StubServer.responder(ex, 404, "No encontrado: " + metodo + " " + ex.getRequestURI());
			return;
		}
		if (respuesta == null) {
			StubServer.responder(ex, 400, "Peticion no valida: " + metodo + " " + ex.getRequestURI());
		} else {
			StubServer.responderJson(ex, 200, respuesta);
		}
	}

	private static String id(Object o) {
		return ((JSONObject) o).get("id").toString();
	}

	private static JSONObject lista(JSONArray valores) {
		return new JSONObject().put("count", valores.length()).put("value", valores);
	}

	private static JSONObject plan(JSONObject proyecto, String id) {
		for (Object plan : proyecto.getJSONArray("planes")) {
			if (id(plan).equals(id)) {
				return (JSONObject) plan;
			}
		}
		// An unknown plan id gives an empty suite list, so its suites and test points answer 200
		// with no values, where Azure DevOps answers 404.
		return new JSONObject().put("suites", new JSONArray());
	}

	// Una run con un resultado pendiente por cada test point del plan que se envia
	private static JSONObject crearRun(JSONObject proyecto, JSONObject cuerpo) {
		String idPlan = cuerpo.getJSONObject("plan").get("id").toString();
		JSONArray resultados = new JSONArray();
		for (Object idPunto : cuerpo.optJSONArray("pointIds", new JSONArray())) {
			JSONObject punto = null;
			for (Object suite : plan(proyecto, idPlan).getJSONArray("suites")) {
				for (Object pt : ((JSONObject) suite).getJSONArray("points")) {
					if (id(pt).equals(idPunto.toString())) {
						punto = (JSONObject) pt;
					}
				}
			}
			if (punto == null) {
				return null;
			}
			String tc = punto.get("testCase").toString();
			resultados.put(new JSONObject().put("id", 100000 + resultados.length()).put("outcome", "Unspecified").put("state", "Pending")
					.put("testPoint", new JSONObject().put("id", idPunto.toString()))
					.put("testCase", new JSONObject().put("id", tc).put("name", proyecto.getJSONObject("testCases").optString(tc))));
		}
		int id = siguienteId++;
		JSONObject run = new JSONObject().put("id", id).put("name", cuerpo.optString("name")).put("plan", new JSONObject().put("id", idPlan))
				.put("isAutomated", cuerpo.optBoolean("automated")).put("state", "InProgress").put("results", resultados);
		runs.put(id, run);
		return run;
	}

	// Aplica outcome, state, comment y associatedBugs a los resultados por su id; un id o un bug
	// desconocidos invalidan la peticion
	private static JSONArray actualizar(JSONArray resultados, JSONArray cambios) {
		JSONArray hechos = new JSONArray();
		for (Object c : cambios) {
			JSONObject cambio = (JSONObject) c;
			JSONObject res = null;
			for (Object r : resultados) {
				if (id(r).equals(id(cambio))) {
					res = (JSONObject) r;
				}
			}
			for (Object bug : cambio.optJSONArray("associatedBugs", new JSONArray())) {
				if (!workItems.containsKey(((JSONObject) bug).getInt("id"))) {
					res = null;
				}
			}
			if (res == null) {
				return null;
			}
			for (String campo : new String[] { "outcome", "state", "comment", "associatedBugs" }) {
				if (cambio.has(campo)) {
					res.put(campo, cambio.get(campo));
				}
			}
			hechos.put(res);
		}
		return hechos;
	}

	private static JSONObject resultado(String idRun, String idResultado) {
		JSONObject run = runs.get(Integer.parseInt(idRun));
		for (Object r : run == null ? new JSONArray() : run.getJSONArray("results")) {
			if (id(r).equals(idResultado)) {
				return (JSONObject) r;
			}
		}
		return null;
	}

	// Work item a partir de un JSON Patch: /fields/{campo} y /relations/- (adjuntos ya subidos)
	private static JSONObject crearWorkItem(String proyecto, String tipo, JSONArray operaciones, HttpExchange ex) {
		if (!String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json-patch+json")) {
			return null;
		}
		JSONObject campos = new JSONObject().put("System.TeamProject", proyecto).put("System.WorkItemType", tipo).put("System.State", datos.optString("estadoInicialBug", "New"));
		JSONArray relaciones = new JSONArray();
		for (Object o : operaciones) {
			JSONObject op = (JSONObject) o;
			String path = op.getString("path");
			if (path.startsWith("/fields/")) {
				campos.put(path.substring(8), op.get("value"));
			} else if (path.equals("/relations/-")) {
				String url = op.getJSONObject("value").getString("url");
				// Only relations whose URL ends in an uploaded attachment id are kept. A link to
				// another work item, which Azure DevOps accepts, makes this stub answer 400.
				if (!adjuntosWit.containsKey(url.substring(url.lastIndexOf('/') + 1))) {
					return null;
				}
				relaciones.put(op.getJSONObject("value"));
			}
		}
		if (!campos.has("System.Title")) {
			return null;
		}
		int id = siguienteId++;
		JSONObject item = new JSONObject().put("id", id).put("fields", campos).put("relations", relaciones);
		workItems.put(id, item);
		return item;
	}
}
