package tools.azure;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.TeckelCom;

/**
 * Client of the Azure DevOps REST API (api-version 7.0, basic authentication with a personal
 * access token) for one project: test plan lookup by name, test runs and their results, and Bug
 * work items with their attachments.
 */
public class AzureManager {

	private static final String API = "api-version=7.0";

	private TeckelCom teckel;
	// Organization url followed by the project: https://dev.azure.com/{organization}/{project}
	private String url;
	private String autorizacion;
	private String testPlan;
	private String idTestPlan;
	private String idRun;

	public AzureManager(TeckelCom teckel, String url, String user, String token, String proyecto, String testPlan, String idRun) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => url=" + url + " - proyecto=" + proyecto + " - testPlan=" + testPlan + " - idRun=" + idRun);
		this.teckel = teckel;
		if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
		this.url = url + "/" + URLEncoder.encode(proyecto, "UTF-8").replace("+", "%20");
		// The personal access token goes as the password; the user may be empty.
		String credenciales = (user == null ? "" : user) + ":" + token;
		this.autorizacion = "Basic " + Base64.getEncoder().encodeToString(credenciales.getBytes(StandardCharsets.UTF_8));
		this.testPlan = testPlan;
		this.idRun = idRun;
	}

	/**
	 * Devuelve el id del test plan cuyo nombre se recibio en el constructor (se busca una sola vez)
	 */
	public String getAzureIdTestPlan() throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		if (idTestPlan == null) {
			JSONArray planes = new JSONObject(peticion(new HttpGet(url + "/_apis/testplan/plans?" + API), null)).getJSONArray("value");
			for (int i = 0; i < planes.length() && idTestPlan == null; i++) {
				if (planes.getJSONObject(i).getString("name").equals(testPlan)) {
					idTestPlan = planes.getJSONObject(i).get("id").toString();
				}
			}
			if (idTestPlan == null) {
				throw new Exception("No se encuentra el test plan '" + testPlan + "' en " + url);
			}
			teckel.getVerbose().reportMsg(thisMethod + " => testPlan=" + testPlan + " - idTestPlan=" + idTestPlan);
		}
		return idTestPlan;
	}

	/**
	 * Crea una run del test plan con todos sus test points y devuelve su id
	 * @param nombre	Nombre de la run
	 */
	public String crearRun(String nombre) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombre=" + nombre);
		String plan = getAzureIdTestPlan();
		JSONArray pointIds = new JSONArray();
		JSONArray suites = new JSONObject(peticion(new HttpGet(url + "/_apis/testplan/Plans/" + plan + "/suites?" + API), null)).getJSONArray("value");
		for (int i = 0; i < suites.length(); i++) {
			String suite = suites.getJSONObject(i).get("id").toString();
			JSONArray puntos = new JSONObject(peticion(new HttpGet(url + "/_apis/testplan/Plans/" + plan + "/Suites/" + suite + "/TestPoint?" + API), null)).getJSONArray("value");
			for (int j = 0; j < puntos.length(); j++) {
				pointIds.put(puntos.getJSONObject(j).get("id"));
			}
		}
		// Manual run (automated=false): the plan's test cases need no associated automation.
		JSONObject run = new JSONObject().put("name", nombre).put("plan", new JSONObject().put("id", plan))
				.put("pointIds", pointIds).put("automated", false);
		JSONObject creada = new JSONObject(peticion(new HttpPost(url + "/_apis/test/runs?" + API), json(run.toString(), ContentType.APPLICATION_JSON)));
		idRun = creada.get("id").toString();
		teckel.getVerbose().reportMsg(thisMethod + " => run creada. idRun=" + idRun + " - testPoints=" + pointIds.length());
		return idRun;
	}

	/**
	 * Refleja en la run idRun el resultado del test case, con las trazas como comentario, el defecto
	 * asociado (si lo hay) y los ficheros de evidencias que no son .log como adjuntos del resultado
	 */
	public void reportaResultado(String testCaseId, String trazas, String resultado, String rutaEvidencias, String bugId) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => testCaseId=" + testCaseId + " - resultado=" + resultado + " - idRun=" + idRun
				+ " - bugId=" + bugId + " - rutaEvidencias=" + rutaEvidencias + " - trazas=(omitido)");
		String urlResultados = url + "/_apis/test/Runs/" + idRun + "/results";
		JSONArray resultados = new JSONObject(peticion(new HttpGet(urlResultados + "?" + API), null)).getJSONArray("value");
		String idResultado = null;
		for (int i = 0; i < resultados.length() && idResultado == null; i++) {
			JSONObject testCase = resultados.getJSONObject(i).optJSONObject("testCase");
			if (testCase != null && testCase.get("id").toString().equals(testCaseId)) {
				idResultado = resultados.getJSONObject(i).get("id").toString();
			}
		}
		if (idResultado == null) {
			throw new Exception("El test case " + testCaseId + " no tiene resultado en la run " + idRun);
		}

		JSONObject cambio = new JSONObject().put("id", Integer.parseInt(idResultado)).put("outcome", resultadoToOutcome(resultado))
				.put("state", "Completed").put("comment", trazas);
		if (bugId != null && !bugId.isEmpty()) {
			cambio.put("associatedBugs", new JSONArray().put(new JSONObject().put("id", Integer.parseInt(bugId))));
		}
		peticion(new HttpPatch(urlResultados + "?" + API), json(new JSONArray().put(cambio).toString(), ContentType.APPLICATION_JSON));
		teckel.getVerbose().reportMsg(thisMethod + " => resultado " + idResultado + " actualizado");

		for (File fichero : evidencias(rutaEvidencias)) {
			JSONObject adjunto = new JSONObject().put("fileName", fichero.getName()).put("attachmentType", "GeneralAttachment")
					.put("stream", Base64.getEncoder().encodeToString(Files.readAllBytes(fichero.toPath())));
			peticion(new HttpPost(url + "/_apis/test/Runs/" + idRun + "/Results/" + idResultado + "/attachments?api-version=7.0-preview.1"),
					json(adjunto.toString(), ContentType.APPLICATION_JSON));
			teckel.getVerbose().reportMsg(thisMethod + " => evidencia adjuntada: " + fichero.getName());
		}
	}

	/**
	 * Crea un work item Bug con el titulo, las trazas como pasos de reproduccion y los ficheros de
	 * evidencias que no son .log adjuntos
	 * @return El id del defecto creado
	 */
	public String reportaDefecto(String titulo, String trazas, HashMap<String, String> datos, String rutaEvidencias) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => titulo=" + titulo + " - rutaEvidencias=" + rutaEvidencias + " - trazas=(omitido)");
		JSONArray operaciones = new JSONArray();
		operaciones.put(operacion("/fields/System.Title", titulo));
		operaciones.put(operacion("/fields/Microsoft.VSTS.TCM.ReproSteps", trazas));
		// Each file is uploaded first and then linked from the new Bug as an AttachedFile relation.
		for (File fichero : evidencias(rutaEvidencias)) {
			HttpPost subida = new HttpPost(url + "/_apis/wit/attachments?fileName=" + URLEncoder.encode(fichero.getName(), "UTF-8") + "&" + API);
			String urlAdjunto = new JSONObject(peticion(subida, new ByteArrayEntity(Files.readAllBytes(fichero.toPath()), ContentType.APPLICATION_OCTET_STREAM))).getString("url");
			operaciones.put(operacion("/relations/-", new JSONObject().put("rel", "AttachedFile").put("url", urlAdjunto)));
			teckel.getVerbose().reportMsg(thisMethod + " => evidencia subida: " + fichero.getName());
		}
		JSONObject bug = new JSONObject(peticion(new HttpPost(url + "/_apis/wit/workitems/$Bug?" + API),
				json(operaciones.toString(), ContentType.create("application/json-patch+json", StandardCharsets.UTF_8))));
		String idDefecto = bug.get("id").toString();
		teckel.getVerbose().reportMsg(thisMethod + " => El defecto ha sido creado con el Id: " + idDefecto);
		return idDefecto;
	}

	/**
	 * Devuelve el estado (System.State) del defecto
	 */
	public String getStatusIssue(String idDefecto) throws Exception {
		return getCampos(idDefecto).getString("System.State");
	}

	/**
	 * Devuelve el numero de lineas de la descripcion (pasos de reproduccion) del defecto, sin el
	 * envoltorio html, contadas como las trazas en Report (split("\n"))
	 */
	public int getCountDescriptionIssue(String idDefecto) throws Exception {
		String description = getCampos(idDefecto).getString("Microsoft.VSTS.TCM.ReproSteps");
		description = description.replaceFirst("<html><body>", "");
		description = description.replaceFirst("</body></html>", "");
		return description.isEmpty() ? 0 : description.split("\n").length;
	}

	private JSONObject getCampos(String idDefecto) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + idDefecto);
		return new JSONObject(peticion(new HttpGet(url + "/_apis/wit/workitems/" + idDefecto + "?" + API), null)).getJSONObject("fields");
	}

	// OK -> Passed, KO -> Failed, BQ -> Blocked; cualquier otro -> NotExecuted
	private String resultadoToOutcome(String resultado) {
		switch (resultado) {
			case "OK":
				return "Passed";
			case "KO":
				return "Failed";
			case "BQ":
				return "Blocked";
			default:
				return "NotExecuted";
		}
	}

	// Ficheros de la carpeta de evidencias que no son .log; ninguno si la carpeta no existe
	private List<File> evidencias(String rutaEvidencias) {
		List<File> lista = new ArrayList<>();
		File[] ficheros = rutaEvidencias == null ? null : new File(rutaEvidencias).listFiles();
		if (ficheros != null) {
			for (File fichero : ficheros) {
				if (fichero.isFile() && !fichero.getName().endsWith(".log")) {
					lista.add(fichero);
				}
			}
		}
		return lista;
	}

	private static JSONObject operacion(String path, Object valor) {
		return new JSONObject().put("op", "add").put("path", path).put("value", valor);
	}

	private static HttpEntity json(String cuerpo, ContentType tipo) {
		return new StringEntity(cuerpo, tipo.withCharset(StandardCharsets.UTF_8));
	}

	// Envia la peticion con la autenticacion basica y devuelve el cuerpo de la respuesta; una
	// respuesta de error se lanza como excepcion
	private String peticion(HttpRequestBase peticion, HttpEntity cuerpo) throws Exception {
		peticion.setHeader("Authorization", autorizacion);
		peticion.setHeader("Accept", "application/json");
		if (cuerpo != null) {
			((HttpEntityEnclosingRequestBase) peticion).setEntity(cuerpo);
		}
		try (CloseableHttpClient cliente = HttpClients.createSystem(); CloseableHttpResponse respuesta = cliente.execute(peticion)) {
			String texto = respuesta.getEntity() == null ? "" : EntityUtils.toString(respuesta.getEntity(), StandardCharsets.UTF_8);
			int codigo = respuesta.getStatusLine().getStatusCode();
			if (codigo >= 300) {
				throw new Exception("Error " + codigo + " en " + peticion.getMethod() + " " + peticion.getURI() + ": " + texto);
			}
			return texto;
		}
	}
}
