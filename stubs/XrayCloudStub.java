/*
 * Authenticates with the data file's client_id and client_secret, then serves the Xray JSON import
 * and a small GraphQL subset on a shared in-memory Estado, with queries recognised by substring
 * rather than parsed.
 */
package stubs;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in de Xray Cloud (API v2): POST /api/v2/authenticate (client_id y client_secret del fichero
 * de datos -> token), POST /api/v2/import/execution (Xray JSON, con el Estado comun de
 * XrayServerStub) y POST /api/v2/graphql con las consultas getTestPlans y getTestExecutions (por la
 * JQL de la variable jql) y la mutacion addDefectsToTestRun (solo los campos addedDefects y
 * warnings). Lo importado y enlazado queda en memoria (campo estado).
 */
public final class XrayCloudStub {

	/** Estado del ultimo stand-in arrancado. */
	public static XrayServerStub.Estado estado;

	private XrayCloudStub() {
	}

	public static HttpServer arrancar(int puerto, String ficheroDatos) throws Exception {
		JSONObject datos = StubServer.leerDatos(ficheroDatos);
		XrayServerStub.Estado e = new XrayServerStub.Estado(datos, List.of("PASSED", "FAILED", "TODO", "EXECUTING"), "evidence");
		estado = e;
		// The token is fixed for the server's life and never expires, while Xray Cloud tokens
		// expire.
		String token = UUID.randomUUID().toString();
		return StubServer.arrancar(puerto, exchange -> {
			String ruta = exchange.getRequestURI().getPath();
			if (!exchange.getRequestMethod().equals("POST")) {
				StubServer.responder(exchange, 404, "No encontrado: " + ruta);
			} else if (ruta.equals("/api/v2/authenticate")) {
				JSONObject cred = new JSONObject(StubServer.leerCuerpo(exchange));
				boolean ok = datos.getString("client_id").equals(cred.optString("client_id")) && datos.getString("client_secret").equals(cred.optString("client_secret"));
				StubServer.responder(exchange, ok ? 200 : 401, ok ? "\"" + token + "\"" : "Credenciales no validas", "application/json");
			} else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				StubServer.responder(exchange, 401, "No autorizado");
			} else if (ruta.equals("/api/v2/import/execution")) {
				try {
					JSONObject ej = e.importar(new JSONObject(StubServer.leerCuerpo(exchange)));
					StubServer.responderJson(exchange, 200, new JSONObject().put("id", ej.getString("key").replaceAll(".*-", "1000")).put("key", ej.getString("key")));
				} catch (RuntimeException ex) {
					StubServer.responderJson(exchange, 400, new JSONObject().put("error", ex.getMessage()));
				}
			} else if (ruta.equals("/api/v2/graphql")) {
				JSONObject peticion = new JSONObject(StubServer.leerCuerpo(exchange));
				String query = peticion.getString("query");
				JSONObject vars = peticion.optJSONObject("variables", new JSONObject());
				JSONObject data = new JSONObject();
				if (query.contains("addDefectsToTestRun")) {
					// Como la validacion de la consulta, antes que nada: AddDefectsResult solo tiene addedDefects y warnings
					JSONObject resultado = new JSONObject();
					Matcher campos = Pattern.compile("addDefectsToTestRun\\([^)]*\\)\\s*\\{([^}]*)\\}").matcher(query);
					for (String campo : campos.find() ? campos.group(1).trim().split("\\s+") : new String[] { "" }) {
						if (!campo.matches("addedDefects|warnings")) {
							StubServer.responderJson(exchange, 400, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", "Cannot query field \"" + campo + "\" on type \"AddDefectsResult\""))));
							return;
						}
						resultado.put(campo, campo.equals("warnings") ? new JSONArray() : vars.getJSONArray("issues"));
					}
					JSONObject run = e.run(vars.getString("id"));
					if (run == null) {
						StubServer.responderJson(exchange, 200, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", "Test run " + vars.getString("id") + " no existe"))));
						return;
					}
					vars.getJSONArray("issues").forEach(d -> run.getJSONArray("defects").put(d));
					data.put("addDefectsToTestRun", resultado);
				} else {
					String consulta = query.contains("getTestPlans") ? "getTestPlans" : "getTestExecutions";
					JSONArray res = new JSONArray();
					// Pagination arguments such as limit and start are ignored here, so every
					// match comes back in one page.
					for (JSONObject i : e.buscar(vars.optString("jql"), consulta.equals("getTestPlans") ? "Test Plan" : "Test Execution")) {
						JSONArray runs = new JSONArray();
						e.runs.stream().filter(r -> r.getString("testExecutionKey").equals(i.getString("key")))
								.forEach(r -> runs.put(new JSONObject().put("id", r.getString("id")).put("test", new JSONObject().put("jira", new JSONObject().put("key", r.getString("testKey"))))));
						res.put(new JSONObject().put("issueId", i.getString("key").replaceAll(".*-", "1000"))
								.put("jira", new JSONObject().put("key", i.getString("key")).put("summary", i.getString("summary")))
								.put("testRuns", new JSONObject().put("results", runs)));
					}
					data.put(consulta, new JSONObject().put("total", res.length()).put("results", res));
				}
				StubServer.responderJson(exchange, 200, new JSONObject().put("data", data));
			} else {
				StubServer.responder(exchange, 404, "No encontrado: " + ruta);
			}
		});
	}

	public static void main(String[] args) throws Exception {
		arrancar(Integer.parseInt(args[0]), args[1]);
	}
}
