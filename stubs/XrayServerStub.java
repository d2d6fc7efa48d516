/*
 * Checks Basic credentials from the data file on every request, then serves import, a narrow JQL
 * search and issue linking on Estado, which holds issues from the data file plus runs created in
 * memory.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in de Jira Server/DC con Xray Server: POST /rest/raven/1.0/import/execution (Xray JSON),
 * GET /rest/api/2/search (JQL por proyecto, tipo y resumen) y POST /rest/api/2/issueLink, con
 * autenticacion basica. Las incidencias (tests, test plans, test executions) vienen del fichero de
 * datos; lo importado y enlazado queda en memoria (campo estado). Estado tambien sirve a XrayCloudStub.
 */
public final class XrayServerStub {

	/** Estado del ultimo stand-in arrancado. */
	public static Estado estado;

	private XrayServerStub() {
	}

	/** Incidencias, ejecuciones de test (runs) y enlaces de un Xray; el formato de import es comun a Server y Cloud. */
	public static class Estado {
		public final List<JSONObject> issues = new ArrayList<>();
		/** runs: id, testExecutionKey, testKey, status, comment, defects, evidencias (nombres de fichero). */
		public final List<JSONObject> runs = new ArrayList<>();
		/** enlaces: type, inward, outward. */
		public final List<JSONObject> enlaces = new ArrayList<>();
		public final String proyecto;
		private final List<Object> estados;
		private final String campoEvidencias;
		private int numRuns;

		public Estado(JSONObject datos, List<Object> estados, String campoEvidencias) {
			proyecto = datos.getString("proyecto");
			datos.getJSONArray("issues").forEach(i -> issues.add((JSONObject) i));
			this.estados = estados;
			this.campoEvidencias = campoEvidencias;
		}

		public JSONObject issue(String key, String tipo) {
			return issues.stream().filter(i -> i.getString("key").equals(key) && i.getString("issuetype").equals(tipo)).findFirst().orElse(null);
		}

		public JSONObject run(String id) {
			return runs.stream().filter(r -> r.getString("id").equals(id)).findFirst().orElse(null);
		}

		/** Incidencias del tipo (o del issuetype de la JQL) cuyo resumen contiene el texto de summary ~. */
		public List<JSONObject> buscar(String jql, String tipo) {
			// Only project =, issuetype = and summary ~ are read from the JQL and all other
			// clauses are ignored, and with no quoted project nothing matches, unlike Jira, which
			// runs the full query.
			String proy = valor(jql, "project\\s*=");
			String t = tipo != null ? tipo : valor(jql, "issuetype\\s*=");
			String texto = valor(jql, "summary\\s*~");
			List<JSONObject> res = new ArrayList<>();
			for (JSONObject i : issues) {
				if (proyecto.equals(proy) && i.getString("issuetype").equals(t)
						&& (texto == null || i.getString("summary").toLowerCase().contains(texto.toLowerCase()))) {
					res.add(i);
				}
			}
			return res;
		}

		private static String valor(String jql, String campo) {
			Matcher m = Pattern.compile(campo + "\\s*[\"']((?:\\\\.|[^\"'\\\\])*)[\"']", Pattern.CASE_INSENSITIVE).matcher(jql);
			return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
		}

		/** Importa un resultado Xray JSON; devuelve la test execution o lanza IllegalArgumentException. */
		public synchronized JSONObject importar(JSONObject json) {
			JSONObject ejecucion;
			if (json.has("testExecutionKey")) {
				ejecucion = issue(json.getString("testExecutionKey"), "Test Execution");
				if (ejecucion == null) {
					throw new IllegalArgumentException("Test Execution " + json.getString("testExecutionKey") + " no existe");
				}
			} else {
				JSONObject info = json.getJSONObject("info");
				if (!proyecto.equals(info.optString("project"))) {
					throw new IllegalArgumentException("Proyecto " + info.optString("project") + " no existe");
				}
				String plan = info.optString("testPlanKey", null);
				if (plan != null && issue(plan, "Test Plan") == null) {
					throw new IllegalArgumentException("Test Plan " + plan + " no existe");
				}
				int n = issues.stream().mapToInt(i -> Integer.parseInt(i.getString("key").replaceAll(".*-", ""))).max().orElse(0) + 1;
				ejecucion = new JSONObject().put("key", proyecto + "-" + n).put("issuetype", "Test Execution")
						.put("summary", info.getString("summary")).put("testPlanKey", plan);
				issues.add(ejecucion);
			}
			for (Object o : json.getJSONArray("tests")) {
				JSONObject test = (JSONObject) o;
				if (issue(test.getString("testKey"), "Test") == null || !estados.contains(test.getString("status"))) {
					throw new IllegalArgumentException("Test " + test.getString("testKey") + " o estado " + test.getString("status") + " no validos");
				}
				JSONArray evidencias = new JSONArray();
				for (Object e : test.optJSONArray(campoEvidencias, new JSONArray())) {
					Base64.getDecoder().decode(((JSONObject) e).getString("data"));
					evidencias.put(((JSONObject) e).getString("filename"));
				}
				String clave = ejecucion.getString("key");
				runs.removeIf(r -> r.getString("testExecutionKey").equals(clave) && r.getString("testKey").equals(test.getString("testKey")));
				runs.add(new JSONObject().put("id", String.valueOf(++numRuns))
						.put("testExecutionKey", clave).put("testKey", test.getString("testKey"))
						.put("status", test.getString("status")).put("comment", test.optString("comment"))
						.put("defects", test.optJSONArray("defects", new JSONArray())).put("evidencias", evidencias));
			}
			return ejecucion;
		}
	}

	public static HttpServer arrancar(int puerto, String ficheroDatos) throws Exception {
		JSONObject datos = StubServer.leerDatos(ficheroDatos);
		Estado e = new Estado(datos, List.of("PASS", "FAIL", "TODO", "EXECUTING", "ABORTED"), "evidences");
		estado = e;
		String basica = "Basic " + Base64.getEncoder().encodeToString((datos.getString("usuario") + ":" + datos.getString("password")).getBytes(StandardCharsets.UTF_8));
		return StubServer.arrancar(puerto, exchange -> {
			String ruta = exchange.getRequestURI().getPath();
			String metodo = exchange.getRequestMethod();
			if (!basica.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				StubServer.responder(exchange, 401, "No autorizado");
			} else if (metodo.equals("POST") && ruta.equals("/rest/raven/1.0/import/execution")) {
				try {
					JSONObject ej = e.importar(new JSONObject(StubServer.leerCuerpo(exchange)));
					StubServer.responderJson(exchange, 200, new JSONObject().put("testExecIssue", new JSONObject()
							.put("id", ej.getString("key").replaceAll(".*-", "1000")).put("key", ej.getString("key"))));
				} catch (RuntimeException ex) {
					StubServer.responderJson(exchange, 400, new JSONObject().put("error", ex.getMessage()));
				}
			} else if (metodo.equals("GET") && ruta.equals("/rest/api/2/search")) {
				JSONArray res = new JSONArray();
				for (JSONObject i : e.buscar(StubServer.parametros(exchange.getRequestURI().getRawQuery()).getOrDefault("jql", ""), null)) {
					res.put(new JSONObject().put("key", i.getString("key")).put("fields", new JSONObject().put("summary", i.getString("summary"))));
				}
				// startAt is always 0 and maxResults is ignored, so every match is returned in one
				// page.
				StubServer.responderJson(exchange, 200, new JSONObject().put("startAt", 0).put("total", res.length()).put("issues", res));
			} else if (metodo.equals("POST") && ruta.equals("/rest/api/2/issueLink")) {
				JSONObject cuerpo = new JSONObject(StubServer.leerCuerpo(exchange));
				String test = cuerpo.getJSONObject("outwardIssue").getString("key");
				// Only the outward issue is checked and it must be a Test, while Jira also rejects
				// a missing inward issue or link type.
				if (e.issue(test, "Test") == null) {
					StubServer.responderJson(exchange, 404, new JSONObject().put("errorMessages", new JSONArray().put("No existe " + test)));
					return;
				}
				e.enlaces.add(new JSONObject().put("type", cuerpo.getJSONObject("type").getString("name"))
						.put("inward", cuerpo.getJSONObject("inwardIssue").getString("key")).put("outward", test));
				StubServer.responder(exchange, 201, "");
			} else {
				StubServer.responder(exchange, 404, "No encontrado: " + metodo + " " + ruta);
			}
		});
	}

	public static void main(String[] args) throws Exception {
		arrancar(Integer.parseInt(args[0]), args[1]);
	}
}
