package tools.xray;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import com.TeckelCom;

/**
 * Cliente de Xray Server/DC: la API REST de Xray (/rest/raven/1.0) y la de Jira (/rest/api/2) en la
 * URL base de Jira, con autenticacion basica. El test plan y la test execution se buscan por nombre
 * en el proyecto.
 */
public class XrayServerManager {

	private TeckelCom teckel;
	private String url;
	private String autorizacion;
	private String projectName;
	private String testPlanName;
	private String testExecutionName;

	public XrayServerManager(TeckelCom teckel, String url, String user, String pass, String projectName, String testPlanName, String testExecutionName) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		this.teckel = teckel;
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.autorizacion = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
		this.projectName = projectName;
		this.testPlanName = testPlanName;
		this.testExecutionName = testExecutionName;
		teckel.getVerbose().reportMsg(thisMethod + " => url=" + url + " - user=" + user + " - proyecto=" + projectName + " - testPlan=" + testPlanName + " - testExecution=" + testExecutionName);
	}

	/**
	 * Importa el resultado del test en la test execution de nombre testExecutionName; si no existe,
	 * el import crea una con ese nombre, asociada al test plan de nombre testPlanName.
	 */
	public void reportaResultado(String testCaseId, String trazas, String resultado, String rutaEvidencias, String bugId) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => testCaseId=" + testCaseId + " - resultado=" + resultado + " - rutaEvidencias=" + rutaEvidencias + " - bugId=" + bugId);
		String testPlanKey = buscarIssue("Test Plan", testPlanName);
		String testExecutionKey = buscarIssue("Test Execution", testExecutionName);
		JSONObject json = XrayJson.resultado(testExecutionKey, projectName, testExecutionName, testPlanKey, testCaseId,
				XrayJson.estado(resultado, "PASS", "FAIL"), trazas, bugId, rutaEvidencias, "evidences");
		String respuesta = XrayJson.enviar("POST", url + "/rest/raven/1.0/import/execution", autorizacion, json.toString());
		String clave = new JSONObject(respuesta).getJSONObject("testExecIssue").getString("key");
		teckel.getVerbose().reportMsg(thisMethod + " => resultado importado en la test execution " + clave);
	}

	/** Enlaza en Jira el defecto con el test ("Relates"). */
	public void apiLinkDefectToTest(String testCaseId, String idDefecto) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => testCaseId=" + testCaseId + " - idDefecto=" + idDefecto);
		JSONObject enlace = new JSONObject().put("type", new JSONObject().put("name", "Relates"))
				.put("inwardIssue", new JSONObject().put("key", idDefecto))
				.put("outwardIssue", new JSONObject().put("key", testCaseId));
		XrayJson.enviar("POST", url + "/rest/api/2/issueLink", autorizacion, enlace.toString());
		teckel.getVerbose().reportMsg(thisMethod + " => defecto " + idDefecto + " enlazado al test " + testCaseId);
	}

	/** Clave de la incidencia del tipo dado cuyo resumen es exactamente nombre, o null si no hay. */
	private String buscarIssue(String tipo, String nombre) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		if (nombre == null || nombre.isEmpty()) {
			return null;
		}
		String jql = "project = \"" + projectName + "\" AND issuetype = \"" + tipo + "\" AND summary ~ \"" + nombre.replace("\"", "\\\"") + "\"";
		String respuesta = XrayJson.enviar("GET", url + "/rest/api/2/search?fields=summary&jql=" + URLEncoder.encode(jql, "UTF-8"), autorizacion, null);
		JSONArray issues = new JSONObject(respuesta).getJSONArray("issues");
		for (int i = 0; i < issues.length(); i++) {
			if (nombre.equals(issues.getJSONObject(i).getJSONObject("fields").optString("summary"))) {
				teckel.getVerbose().reportMsg(thisMethod + " => " + tipo + " '" + nombre + "' = " + issues.getJSONObject(i).getString("key"));
				return issues.getJSONObject(i).getString("key");
			}
		}
		teckel.getVerbose().reportMsg(thisMethod + " => no existe " + tipo + " '" + nombre + "' en el proyecto " + projectName);
		return null;
	}
}
