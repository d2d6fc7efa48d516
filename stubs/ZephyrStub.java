/*
 * Stand-in de Zephyr for Jira (server): la API ZAPI (/rest/zapi/latest/: ciclos, carpetas,
 * ejecuciones, ejecucion con estado/comentario/defectos, adjuntos, pasos y step results) y las
 * rutas de Jira REST que usa ZephyrManager (/rest/api/2/project/{clave}, .../versions,
 * /rest/api/2/issue/{clave}). Proyectos, versiones, ciclos, carpetas, tests y sus pasos salen del
 * fichero de datos; ejecuciones, step results y adjuntos, de lo que se envia.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ZephyrStub {

	/** Ejecuciones por id (incluyen executionStatus, comment, executionDefects). */
	public static final Map<String, JSONObject> ejecuciones = new LinkedHashMap<>();
	/** Step results por id (incluyen stepId, status, defects). */
	public static final Map<String, JSONObject> stepResults = new LinkedHashMap<>();
	/** Nombres de los ficheros adjuntados, por id de ejecucion. */
	public static final Map<String, List<String>> adjuntos = new LinkedHashMap<>();

	private static JSONObject datos;
	private static int siguienteId = 1000;

	public static HttpServer arrancar(int puerto, String ficheroDatos) throws Exception {
		datos = StubServer.leerDatos(ficheroDatos);
		ejecuciones.clear();
		stepResults.clear();
		adjuntos.clear();
		return StubServer.arrancar(puerto, ZephyrStub::atender);
	}

	public static void main(String[] args) throws Exception {
		arrancar(Integer.parseInt(args[0]), args[1]);
	}

	private static synchronized void atender(HttpExchange ex) throws java.io.IOException {
		String metodo = ex.getRequestMethod();
		String ruta = ex.getRequestURI().getPath();
		Map<String, String> q = StubServer.parametros(ex.getRequestURI().getRawQuery());
		byte[] bytes = StubServer.leerBytes(ex);
		// Any Authorization header is accepted without checking credentials, unlike Jira, which
		// rejects wrong ones.
		if (ex.getRequestHeaders().getFirst("Authorization") == null) {
			StubServer.responder(ex, 401, "Sin credenciales");
			return;
		}
		String[] p = ruta.replaceFirst("^/rest/(api/2|zapi/latest)/", "").split("/");
		Object r = null;
		if (ruta.startsWith("/rest/api/2/project/")) {
			JSONObject proyecto = buscar("projects", "key", p[1]);
			if (proyecto != null && p.length == 3) {
				r = filtrar("versions", "projectId", proyecto.get("id"));
			} else {
				r = proyecto;
			}
		} else if (ruta.startsWith("/rest/api/2/issue/")) {
			JSONObject test = buscar("tests", "key", p[1]);
			r = test == null ? null : new JSONObject().put("id", "" + test.get("id")).put("key", test.get("key"))
					.put("fields", new JSONObject().put("summary", test.optString("summary")));
		} else if (ruta.equals("/rest/zapi/latest/cycle") && metodo.equals("GET")) {
			JSONObject ciclos = new JSONObject().put("-1", new JSONObject().put("name", "Ad hoc"));
			for (Object c : filtrar("cycles", "projectId", q.get("projectId"))) {
				if (("" + ((JSONObject) c).get("versionId")).equals(q.get("versionId"))) {
					ciclos.put("" + ((JSONObject) c).get("id"), c);
				}
			}
			r = ciclos.put("recordsCount", ciclos.length());
		} else if (p[0].equals("cycle") && p.length == 3 && p[2].equals("folders")) {
			JSONObject ciclo = buscar("cycles", "id", p[1]);
			r = ciclo == null ? null : ciclo.optJSONArray("folders", new JSONArray());
		} else if (ruta.equals("/rest/zapi/latest/execution") && metodo.equals("GET")) {
			JSONArray lista = new JSONArray();
			for (JSONObject e : ejecuciones.values()) {
				if (coincide(e, q, "issueId") && coincide(e, q, "cycleId") && coincide(e, q, "versionId") && coincide(e, q, "projectId")) {
					lista.put(e);
				}
			}
			r = new JSONObject().put("executions", lista).put("recordsCount", lista.length());
		} else if (ruta.equals("/rest/zapi/latest/execution") && metodo.equals("POST")) {
			JSONObject cuerpo = new JSONObject(new String(bytes, "UTF-8"));
			JSONObject test = buscar("tests", "id", cuerpo.optString("issueId"));
			JSONObject ciclo = buscar("cycles", "id", cuerpo.optString("cycleId"));
			if (test != null && ciclo != null) {
				// Executions and step results share this one counter, so their ids interleave
				// (execution 1000, its steps 1001 and 1002, next execution 1003), unlike ZAPI's
				// separate id sequences.
				String id = "" + siguienteId++;
				JSONObject e = new JSONObject().put("id", Integer.parseInt(id)).put("issueId", test.get("id")).put("issueKey", test.get("key"))
						.put("cycleId", ciclo.get("id")).put("versionId", ciclo.get("versionId")).put("projectId", ciclo.get("projectId"))
						.put("executionStatus", "-1").put("comment", "").put("executionDefects", new JSONArray());
				if (cuerpo.has("folderId")) {
					e.put("folderId", Integer.parseInt(cuerpo.get("folderId").toString()));
				}
				ejecuciones.put(id, e);
				r = new JSONObject().put(id, e);
			}
		} else if (p[0].equals("execution") && p.length == 2 && metodo.equals("GET")) {
			JSONObject e = ejecuciones.get(p[1]);
			if (e != null && "checksteps".equals(q.get("expand"))) {
				crearStepResults(e);
			}
			r = e == null ? null : new JSONObject().put("execution", e);
		} else if (p[0].equals("execution") && p.length == 3 && p[2].equals("execute") && metodo.equals("PUT")) {
			JSONObject e = ejecuciones.get(p[1]);
			JSONObject cuerpo = new JSONObject(new String(bytes, "UTF-8"));
			if (e != null) {
				if (cuerpo.has("status")) e.put("executionStatus", "" + cuerpo.get("status"));
				if (cuerpo.has("comment")) e.put("comment", cuerpo.get("comment"));
				if ("true".equals("" + cuerpo.opt("updateDefectList"))) {
					e.put("executionDefects", defectos(cuerpo.optJSONArray("defectList"), "defectKey"));
				}
				r = e;
			}
		} else if (ruta.equals("/rest/zapi/latest/attachment") && metodo.equals("POST")) {
			// Attachments are accepted only for executions here; any other entity type, or an
			// unknown execution id, gets a 404.
			if ("EXECUTION".equals(q.get("entityType")) && ejecuciones.containsKey(q.get("entityId"))) {
				for (StubServer.Parte parte : StubServer.partes(ex, bytes)) {
					adjuntos.computeIfAbsent(q.get("entityId"), k -> new ArrayList<>()).add(parte.fichero);
				}
				r = new JSONObject().put("success", "Adjunto guardado");
			}
		} else if (p[0].equals("teststep") && p.length == 2) {
			JSONObject test = buscar("tests", "id", p[1]);
			r = test == null ? null : new JSONObject().put("stepBeanCollection", test.getJSONArray("steps"));
		} else if (ruta.equals("/rest/zapi/latest/stepResult") && metodo.equals("GET")) {
			JSONArray lista = new JSONArray();
			for (JSONObject s : stepResults.values()) {
				if (("" + s.get("executionId")).equals(q.get("executionId"))) {
					lista.put(s);
				}
			}
			r = lista;
		} else if (p[0].equals("stepResult") && p.length == 2 && metodo.equals("PUT")) {
			JSONObject s = stepResults.get(p[1]);
			JSONObject cuerpo = new JSONObject(new String(bytes, "UTF-8"));
			if (s != null) {
				if (cuerpo.has("status")) s.put("status", "" + cuerpo.get("status"));
				if (cuerpo.has("comment")) s.put("comment", cuerpo.get("comment"));
				if ("true".equals("" + cuerpo.opt("updateDefectList"))) {
					s.put("defects", defectos(cuerpo.optJSONArray("defectList"), "key"));
				}
				r = s;
			}
		}
		if (r == null) {
			StubServer.responder(ex, 404, "No encontrado: " + metodo + " " + ruta);
		} else {
			StubServer.responderJson(ex, 200, r);
		}
	}

	/** Como ZAPI con expand=checksteps: un step result sin ejecutar por cada paso del test. */
	private static void crearStepResults(JSONObject e) {
		for (JSONObject s : stepResults.values()) {
			if (s.get("executionId").equals(e.get("id"))) {
				return;
			}
		}
		JSONArray pasos = buscar("tests", "id", "" + e.get("issueId")).getJSONArray("steps");
		for (int i = 0; i < pasos.length(); i++) {
			String id = "" + siguienteId++;
			stepResults.put(id, new JSONObject().put("id", Integer.parseInt(id)).put("executionId", e.get("id"))
					.put("stepId", pasos.getJSONObject(i).get("id")).put("status", "-1").put("comment", "").put("defects", new JSONArray()));
		}
	}

	private static JSONArray defectos(JSONArray claves, String campo) {
		JSONArray lista = new JSONArray();
		for (int i = 0; claves != null && i < claves.length(); i++) {
			lista.put(new JSONObject().put(campo, claves.getString(i)));
		}
		return lista;
	}

	private static boolean coincide(JSONObject e, Map<String, String> q, String campo) {
		return q.get(campo) == null || q.get(campo).equals("" + e.opt(campo));
	}

	private static JSONObject buscar(String lista, String campo, String valor) {
		JSONArray elementos = datos.getJSONArray(lista);
		for (int i = 0; i < elementos.length(); i++) {
			if (("" + elementos.getJSONObject(i).get(campo)).equals(valor)) {
				return elementos.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONArray filtrar(String lista, String campo, Object valor) {
		JSONArray res = new JSONArray();
		for (Object o : datos.getJSONArray(lista)) {
			if (("" + ((JSONObject) o).get(campo)).equals("" + valor)) {
				res.put(o);
			}
		}
		return res;
	}
}
