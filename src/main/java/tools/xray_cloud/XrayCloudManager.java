package tools.xray_cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import com.TeckelCom;

import tools.xray.XrayJson;

/**
 * Cliente de Xray Cloud (API v2): autenticacion con client id y secret, import del resultado en
 * formato Xray JSON y GraphQL para buscar test plan y test execution por nombre y para enlazar el
 * defecto a la ejecucion del test. La direccion es la de la propiedad de sistema xrayCloudUrl, por
 * defecto https://xray.cloud.getxray.app.
 */
public class XrayCloudManager {

	private TeckelCom teckel;
	private String url;
	private String autorizacion;
	private String projectName;
	private String testPlanName;
	private String testExecutionName;

	public XrayCloudManager(TeckelCom teckel, String clientId, String clientSecret, String projectName, String testPlanName, String testExecutionName) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		this.teckel = teckel;
		this.url = System.getProperty("xrayCloudUrl", "https://xray.cloud.getxray.app");
		this.projectName = projectName;
		this.testPlanName = testPlanName;
		this.testExecutionName = testExecutionName;
		teckel.getVerbose().reportMsg(thisMethod + " => url=" + url + " - proyecto=" + projectName + " - testPlan=" + testPlanName + " - testExecution=" + testExecutionName);
		JSONObject credenciales = new JSONObject().put("client_id", clientId).put("client_secret", clientSecret);
		// La respuesta es el token como cadena JSON (entre comillas)
		String token = XrayJson.enviar("POST", url + "/api/v2/authenticate", null, credenciales.toString()).trim().replace("\"", "");
		this.autorizacion = "Bearer " + token;
		teckel.getVerbose().reportMsg(thisMethod + " => autenticado en Xray Cloud");
	}

	/**
	 * Importa el resultado del test en la test execution de nombre testExecutionName; si no existe,
	 * el import crea una con ese nombre, asociada al test plan de nombre testPlanName.
	 */
	public void reportaResultado(String testCaseId, String trazas, String resultado, String rutaEvidencias, String bugId) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => testCaseId=" + testCaseId + " - resultado=" + resultado + " - rutaEvidencias=" + rutaEvidencias + " - bugId=" + bugId);
		JSONObject plan = buscar("getTestPlans", "", testPlanName);
		JSONObject ejecucion = buscar("getTestExecutions", "", testExecutionName);
		JSONObject json = XrayJson.resultado(ejecucion == null ? null : clave(ejecucion), projectName, testExecutionName, plan == null ? null : clave(plan),
				testCaseId, XrayJson.estado(resultado, "PASSED", "FAILED"), trazas, bugId, rutaEvidencias, "evidence");
		String respuesta = XrayJson.enviar("POST", url + "/api/v2/import/execution", autorizacion, json.toString());
		teckel.getVerbose().reportMsg(thisMethod + " => resultado importado en la test execution " + new JSONObject(respuesta).getString("key"));
	}

	/** Enlaza el defecto a la ejecucion del test en la test execution de nombre testExecutionName. */
	public void apiLinkDefectToTest(String testCaseId, String idDefecto) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => testCaseId=" + testCaseId + " - idDefecto=" + idDefecto);
		JSONObject ejecucion = buscar("getTestExecutions", " testRuns(limit: 100) { results { id test { jira(fields: [\"key\"]) } } }", testExecutionName);
		if (ejecucion == null) {
			throw new Exception("No existe la test execution '" + testExecutionName + "' en el proyecto " + projectName);
		}
		JSONArray runs = ejecucion.getJSONObject("testRuns").getJSONArray("results");
		for (int i = 0; i < runs.length(); i++) {
			JSONObject run = runs.getJSONObject(i);
			if (testCaseId.equals(run.getJSONObject("test").getJSONObject("jira").optString("key"))) {
				graphql("mutation($id: String!, $issues: [String]!) { addDefectsToTestRun(id: $id, issues: $issues) { addedDefects warnings } }",
						new JSONObject().put("id", run.getString("id")).put("issues", new JSONArray().put(idDefecto)));
				teckel.getVerbose().reportMsg(thisMethod + " => defecto " + idDefecto + " enlazado a la ejecucion " + run.getString("id") + " del test " + testCaseId);
				return;
			}
		}
		throw new Exception("El test " + testCaseId + " no tiene ejecucion en la test execution " + clave(ejecucion));
	}

	/** Test plan o test execution (segun consulta) cuyo resumen es exactamente nombre, o null si no hay. */
	private JSONObject buscar(String consulta, String camposExtra, String nombre) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		if (nombre == null || nombre.isEmpty()) {
			return null;
		}
		String jql = "project = '" + projectName + "' AND summary ~ '" + nombre.replace("'", "\\'") + "'";
		JSONObject datos = graphql("query($jql: String) { " + consulta + "(jql: $jql, limit: 100) { results { issueId jira(fields: [\"key\", \"summary\"])" + camposExtra + " } } }",
				new JSONObject().put("jql", jql));
		JSONArray resultados = datos.getJSONObject(consulta).getJSONArray("results");
		for (int i = 0; i < resultados.length(); i++) {
			if (nombre.equals(resultados.getJSONObject(i).getJSONObject("jira").optString("summary"))) {
				teckel.getVerbose().reportMsg(thisMethod + " => " + consulta + " '" + nombre + "' = " + clave(resultados.getJSONObject(i)));
				return resultados.getJSONObject(i);
			}
		}
		teckel.getVerbose().reportMsg(thisMethod + " => " + consulta + ": no existe '" + nombre + "' en el proyecto " + projectName);
		return null;
	}

	private JSONObject graphql(String query, JSONObject variables) throws Exception {
		JSONObject respuesta = new JSONObject(XrayJson.enviar("POST", url + "/api/v2/graphql", autorizacion,
				new JSONObject().put("query", query).put("variables", variables).toString()));
		if (respuesta.has("errors")) {
			throw new Exception("Error GraphQL de Xray Cloud: " + respuesta.get("errors"));
		}
		return respuesta.getJSONObject("data");
	}

	private static String clave(JSONObject issue) {
		return issue.getJSONObject("jira").getString("key");
	}
}
