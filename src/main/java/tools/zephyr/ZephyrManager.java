/*
 * Drives Zephyr for Jira through its ZAPI endpoints and the Jira REST API. The constructor turns
 * the project key, version name, cycle name and optional folder name into ids, and every later
 * call reuses them as shared state. Each public method first finds the test's execution in that
 * cycle and folder through getEjecucion, creating it when absent. It then updates the execution's
 * status, attachments, step results or defect list with a JSON PUT or a multipart POST. All
 * traffic goes through peticion, which adds Basic authentication and turns any non-2xx status into
 * an exception, so a failed lookup stops the whole operation.
 */
package tools.zephyr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.TeckelCom;

/**
 * Cliente de Zephyr for Jira (ZAPI, /rest/zapi/latest/) y de la API REST de Jira para el proyecto,
 * la version y el test. El constructor resuelve los ids de proyecto, version, ciclo y carpeta; cada
 * llamada busca la ejecucion del test en ese ciclo (y carpeta) y la crea si no existe.
 */
public class ZephyrManager {

	/**
	 * Path prefixes appended to the base url for the Zephyr (ZAPI) and Jira REST calls.
	 */
	private static final String ZAPI = "/rest/zapi/latest/";
	private static final String JIRA = "/rest/api/2/";

	private TeckelCom teckel;
	private String url;
	private String auth;
	/**
	 * Cycle name as given, used only in log and exception messages; the lookups use idCiclo.
	 */
	private String ciclo;

	/**
	 * Resolved once by the constructor and put into every execution query and creation. idFolder
	 * stays null when no folder was given, and getEjecucion then accepts an execution in any
	 * folder.
	 */
	private String idProyecto;
	private String idVersion;
	private String idCiclo;
	private String idFolder;

	public ZephyrManager(TeckelCom teckel, String url, String user, String pass, String proyecto, String ciclo, String version, String folder) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => url=" + url + " - proyecto=" + proyecto + " - ciclo=" + ciclo + " - version=" + version + " - folder=" + folder);
		this.teckel = teckel;
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		// Credentials are "user:pass" in UTF-8, Base64-encoded once here and sent as the
		// Authorization header on every request.
		this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
		this.ciclo = ciclo;

		// Jira returns the project's id; String.valueOf accepts it whether the JSON holds a number
		// or a string.
		idProyecto = String.valueOf(new JSONObject(peticion(new HttpGet(this.url + JIRA + "project/" + proyecto))).get("id"));

		// Sin version se usa la version "Unscheduled" de Zephyr (-1)
		idVersion = "-1";
		if (version != null && !version.isEmpty()) {
			// null marks "not found yet", so the check after the loop can tell a missing version
			// from the -1 default. If several versions share the name, the last one in the list
			// wins.
			idVersion = null;
			JSONArray versiones = new JSONArray(peticion(new HttpGet(this.url + JIRA + "project/" + proyecto + "/versions")));
			for (int i = 0; i < versiones.length(); i++) {
				if (version.equals(versiones.getJSONObject(i).optString("name"))) {
					idVersion = String.valueOf(versiones.getJSONObject(i).get("id"));
				}
			}
			if (idVersion == null) {
				throw new Exception("Version no encontrada en Zephyr: " + version);
			}
		}

		// La respuesta es un objeto cuyas claves son los ids de ciclo (mas "recordsCount")
		JSONObject ciclos = new JSONObject(peticion(new HttpGet(this.url + ZAPI + "cycle?projectId=" + idProyecto + "&versionId=" + idVersion)));
		for (String clave : ciclos.keySet()) {
			// The instanceof test skips keys whose value is not an object, such as the record
			// count. With duplicate cycle names, the last key in iteration order wins, and that
			// order is unspecified for JSONObject.
			if (ciclos.get(clave) instanceof JSONObject && ciclo.equals(ciclos.getJSONObject(clave).optString("name"))) {
				idCiclo = clave;
			}
		}
		if (idCiclo == null) {
			throw new Exception("Ciclo no encontrado en Zephyr: " + ciclo);
		}

		// The folder is optional, but a folder that is given and not found in the cycle makes
		// construction fail rather than report outside a folder.
		if (folder != null && !folder.isEmpty()) {
			JSONArray carpetas = new JSONArray(peticion(new HttpGet(this.url + ZAPI + "cycle/" + idCiclo + "/folders?projectId=" + idProyecto + "&versionId=" + idVersion)));
			for (int i = 0; i < carpetas.length(); i++) {
				if (folder.equals(carpetas.getJSONObject(i).optString("folderName"))) {
					idFolder = String.valueOf(carpetas.getJSONObject(i).get("folderId"));
				}
			}
			if (idFolder == null) {
				throw new Exception("Carpeta no encontrada en el ciclo " + ciclo + ": " + folder);
			}
		}
		teckel.getVerbose().reportMsg(thisMethod + " => idProyecto=" + idProyecto + " - idVersion=" + idVersion + " - idCiclo=" + idCiclo + " - idFolder=" + idFolder);
	}

	/**
	 * Returns the cycle id resolved by the constructor, which is non-null once construction has
	 * succeeded.
	 */
	public String getZpIdCiclo() throws Exception {
		return idCiclo;
	}

	/**
	 * Pone la ejecucion del test en el estado de resultado (OK=PASS 1, KO=FAIL 2, NL=UNEXECUTED -1,
	 * otro=BLOCKED 4) con las trazas como comentario, y adjunta los ficheros de rutaEvidencias que no
	 * son .log.
	 */
	public void reportaResultado(String testCaseId, String trazas, String resultado, String rutaEvidencias) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => testCaseId=" + testCaseId + " - resultado=" + resultado + " - rutaEvidencias=" + rutaEvidencias);
		// getEjecucion may create the execution, so this call also adds the test to the cycle when
		// it was not there yet.
		String idEjecucion = String.valueOf(getEjecucion(testCaseId).get("id"));
		// Status is the text code from getEstado, e.g. "KO" becomes "2"; trazas is sent as the
		// execution comment.
		JSONObject cuerpo = new JSONObject().put("status", getEstado(resultado)).put("comment", trazas);
		peticion(json(new HttpPut(url + ZAPI + "execution/" + idEjecucion + "/execute"), cuerpo));
		teckel.getVerbose().reportMsg(thisMethod + " => ejecucion " + idEjecucion + " actualizada");

		// listFiles returns null when the path is not a readable directory, and then no evidence
		// is attached; a null rutaEvidencias makes new File throw NullPointerException.
		File[] ficheros = new File(rutaEvidencias).listFiles();
		if (ficheros != null) {
			for (File fichero : ficheros) {
				// Subdirectories and .log files are skipped. Each remaining file goes in its own
				// multipart POST as part "file", attached to the execution through entityId.
				if (fichero.isFile() && !fichero.getName().endsWith(".log")) {
					HttpPost post = new HttpPost(url + ZAPI + "attachment?entityId=" + idEjecucion + "&entityType=EXECUTION");
					// Atlassian endpoints apply an XSRF check to multipart uploads, and this
					// header is what lets the upload pass it.
					post.setHeader("X-Atlassian-Token", "nocheck");
					post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", fichero).build());
					peticion(post);
					teckel.getVerbose().reportMsg(thisMethod + " => evidencia adjuntada: " + fichero.getName());
				}
			}
		}
	}

	public void reportaStep(String testCaseId, int ordenStep, String resultado) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => testCaseId=" + testCaseId + " - ordenStep=" + ordenStep + " - resultado=" + resultado);
		// getStepResult resolves the execution, creating it if needed, and finds the step result
		// of the step whose orderId equals ordenStep; only its status is sent.
		JSONObject stepResult = getStepResult(testCaseId, ordenStep);
		peticion(json(new HttpPut(url + ZAPI + "stepResult/" + stepResult.get("id")), new JSONObject().put("status", getEstado(resultado))));
		teckel.getVerbose().reportMsg(thisMethod + " => step " + ordenStep + " actualizado");
	}

	/** Anade el defecto a los de la ejecucion del test, que conserva su estado. */
	public void linkIssueToTest(String idDefecto, String idCP) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + idDefecto + " - idCP=" + idCP);
		JSONObject ejecucion = getEjecucion(idCP);
		JSONArray defectos = getDefectos(ejecucion.optJSONArray("executionDefects"), "defectKey", idDefecto);
		// The execute call carries a status, so sending back the current executionStatus is what
		// keeps it unchanged. defectList holds the already-linked keys plus the new one.
		JSONObject cuerpo = new JSONObject().put("status", String.valueOf(ejecucion.get("executionStatus")))
				.put("defectList", defectos).put("updateDefectList", "true");
		peticion(json(new HttpPut(url + ZAPI + "execution/" + ejecucion.get("id") + "/execute"), cuerpo));
		teckel.getVerbose().reportMsg(thisMethod + " => defecto vinculado a la ejecucion " + ejecucion.get("id"));
	}

	public void linkIssueToStep(String idDefecto, String idCP, int numeroStep) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + idDefecto + " - idCP=" + idCP + " - numeroStep=" + numeroStep);
		JSONObject stepResult = getStepResult(idCP, numeroStep);
		// Step results keep their defects under "defects" with field "key", whereas executions use
		// "executionDefects" and "defectKey".
		JSONArray defectos = getDefectos(stepResult.optJSONArray("defects"), "key", idDefecto);
		peticion(json(new HttpPut(url + ZAPI + "stepResult/" + stepResult.get("id")), new JSONObject().put("defectList", defectos).put("updateDefectList", "true")));
		teckel.getVerbose().reportMsg(thisMethod + " => defecto vinculado al step result " + stepResult.get("id"));
	}

	/********************************************************************************************/

	private static String getEstado(String resultado) {
		// Any value other than OK, KO or NL, e.g. "ERROR", maps to "4". A null resultado throws
		// NullPointerException from the String switch.
		switch (resultado) {
			case "OK": return "1";
			case "KO": return "2";
			case "NL": return "-1";
			default: return "4";
		}
	}

	/** Claves de los defectos ya vinculados (campo clave de cada uno) mas el nuevo. */
	private static JSONArray getDefectos(JSONArray actuales, String campo, String idDefecto) {
		List<String> claves = new ArrayList<>();
		// A null current list counts as empty, so with nothing linked the result is just
		// [idDefecto]. Existing ["P-1"] with idDefecto "P-2" gives ["P-1","P-2"], and "P-1" again
		// gives ["P-1"] with no duplicate.
		for (int i = 0; actuales != null && i < actuales.length(); i++) {
			claves.add(actuales.getJSONObject(i).optString(campo));
		}
		if (!claves.contains(idDefecto)) {
			claves.add(idDefecto);
		}
		return new JSONArray(claves);
	}

	private String getIdIssue(String clave) throws Exception {
		// Turns a Jira issue key into its id, which the ZAPI execution query and creation take as
		// issueId.
		return String.valueOf(new JSONObject(peticion(new HttpGet(url + JIRA + "issue/" + clave))).get("id"));
	}

	/** Ejecucion del test (clave de Jira) en el ciclo y carpeta; se crea si no existe. */
	private JSONObject getEjecucion(String testCaseId) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		String idIssue = getIdIssue(testCaseId);
		JSONArray ejecuciones = new JSONObject(peticion(new HttpGet(url + ZAPI + "execution?issueId=" + idIssue + "&projectId=" + idProyecto
				+ "&versionId=" + idVersion + "&cycleId=" + idCiclo))).getJSONArray("executions");
		for (int i = 0; i < ejecuciones.length(); i++) {
			JSONObject e = ejecuciones.getJSONObject(i);
			// Ids are compared as text, so a numeric cycleId 12 becomes "12". With idFolder null,
			// any folder matches; otherwise a missing folderId becomes the text "null" and does
			// not match.
			if (idCiclo.equals(e.opt("cycleId") + "") && (idFolder == null || idFolder.equals(e.opt("folderId") + ""))) {
				return e;
			}
		}
		teckel.getVerbose().reportMsg(thisMethod + " => sin ejecucion de " + testCaseId + " en el ciclo " + ciclo + ". Creandola...");
		JSONObject cuerpo = new JSONObject().put("issueId", idIssue).put("projectId", idProyecto).put("versionId", idVersion).put("cycleId", idCiclo);
		if (idFolder != null) {
			cuerpo.put("folderId", idFolder);
		}
		// La respuesta es un objeto con la ejecucion creada bajo su id
		JSONObject creada = new JSONObject(peticion(json(new HttpPost(url + ZAPI + "execution"), cuerpo)));
		// The created execution is taken as the value under the response's first key.
		return creada.getJSONObject(creada.keys().next());
	}

	/** Step result del paso de orden ordenStep en la ejecucion del test. */
	private JSONObject getStepResult(String testCaseId, int ordenStep) throws Exception {
		JSONObject ejecucion = getEjecucion(testCaseId);
		String respuesta = peticion(new HttpGet(url + ZAPI + "teststep/" + ejecucion.get("issueId")));
		// teststep may answer with a bare array or with an object wrapping the steps in
		// stepBeanCollection, so both shapes are read. When several steps share the orderId, the
		// last one wins.
		JSONArray pasos = respuesta.trim().startsWith("[") ? new JSONArray(respuesta) : new JSONObject(respuesta).getJSONArray("stepBeanCollection");
		String idPaso = null;
		for (int i = 0; i < pasos.length(); i++) {
			if (pasos.getJSONObject(i).optInt("orderId") == ordenStep) {
				idPaso = String.valueOf(pasos.getJSONObject(i).get("id"));
			}
		}
		if (idPaso == null) {
			throw new Exception("El test " + testCaseId + " no tiene step de orden " + ordenStep);
		}
		// Zephyr crea los step results de una ejecucion al pedirla con expand=checksteps
		peticion(new HttpGet(url + ZAPI + "execution/" + ejecucion.get("id") + "?expand=checksteps"));
		// Step results are matched by stepId compared as text; a step still without a result after
		// the checksteps request ends in an exception.
		JSONArray resultados = new JSONArray(peticion(new HttpGet(url + ZAPI + "stepResult?executionId=" + ejecucion.get("id"))));
		for (int i = 0; i < resultados.length(); i++) {
			if (idPaso.equals(resultados.getJSONObject(i).opt("stepId") + "")) {
				return resultados.getJSONObject(i);
			}
		}
		throw new Exception("Sin step result del step " + ordenStep + " en la ejecucion " + ejecucion.get("id"));
	}

	private static HttpRequestBase json(HttpEntityEnclosingRequestBase peticion, JSONObject cuerpo) {
		// Sets the JSON body with content type application/json and returns the same request, so
		// the call can be nested inside peticion.
		peticion.setEntity(new StringEntity(cuerpo.toString(), ContentType.APPLICATION_JSON));
		return peticion;
	}

	/** Envia la peticion con autenticacion basica; una respuesta no 2xx lanza excepcion. */
	private String peticion(HttpRequestBase peticion) throws Exception {
		peticion.setHeader("Authorization", auth);
		peticion.setHeader("Accept", "application/json");
		// A new client is built and closed for each request; createSystem also applies JVM system
		// properties such as proxy settings.
		try (CloseableHttpClient cliente = HttpClients.createSystem()) {
			HttpResponse respuesta = cliente.execute(peticion);
			// The body is read before the status check so that the error message carries the
			// server's reply; a response without an entity yields "".
			String cuerpo = respuesta.getEntity() == null ? "" : EntityUtils.toString(respuesta.getEntity(), StandardCharsets.UTF_8);
			int codigo = respuesta.getStatusLine().getStatusCode();
			if (codigo < 200 || codigo >= 300) {
				throw new Exception("Zephyr respondio " + codigo + " a " + peticion.getMethod() + " " + peticion.getURI() + ": " + cuerpo);
			}
			return cuerpo;
		}
	}
}
