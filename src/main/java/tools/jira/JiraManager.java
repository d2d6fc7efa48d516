package tools.jira;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.TeckelCom;

/**
 * Cliente de la API REST de Jira (Server / Data Center, version 2) para los defectos: crea un Bug
 * con sus adjuntos y consulta su estado y su descripcion. Autenticacion basica usuario:contrasena
 * (o token).
 */
public class JiraManager {

	protected TeckelCom teckel;
	protected String url;
	protected String proyecto;
	/** Ruta de la API REST; Jira Cloud usa la version 3. */
	protected String api = "/rest/api/2";
	private String autorizacion;
	private HttpClient client = HttpClientBuilder.create().build();

	public JiraManager(TeckelCom teckel, String url, String user, String pass, String proyecto) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => url=" + url + " - user=" + user + " - proyecto=" + proyecto);
		this.teckel = teckel;
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.proyecto = proyecto;
		this.autorizacion = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Crea un Bug en el proyecto con el titulo y las trazas como descripcion, adjunta los ficheros
	 * de rutaEvidencias que no sean .log y devuelve la clave del defecto (p.ej. PRJ-12).
	 */
	public String reportaDefecto(String titulo, String trazas, HashMap<String, String> datos, String rutaEvidencias) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => titulo=" + titulo + " - rutaEvidencias=" + rutaEvidencias + " - datos=" + datos + " - trazas=(omitido)");

		JSONObject campos = new JSONObject()
				.put("project", new JSONObject().put("key", proyecto))
				.put("summary", titulo)
				.put("description", descripcion(trazas))
				.put("issuetype", new JSONObject().put("name", "Bug"));
		HttpPost post = new HttpPost(url + api + "/issue");
		post.setEntity(new StringEntity(new JSONObject().put("fields", campos).toString(), ContentType.APPLICATION_JSON));
		String idDefecto = new JSONObject(ejecutar(post)).getString("key");
		teckel.getVerbose().reportMsg(thisMethod + " => defecto creado. idDefecto=" + idDefecto);

		File[] ficheros = new File(rutaEvidencias).listFiles();
		if (ficheros != null) {
			for (File fichero : ficheros) {
				if (fichero.isFile() && !fichero.getName().endsWith(".log")) {
					teckel.getVerbose().reportMsg(thisMethod + " => adjuntando " + fichero.getName() + " al defecto " + idDefecto);
					HttpPost adjunto = new HttpPost(url + api + "/issue/" + idDefecto + "/attachments");
					adjunto.setHeader("X-Atlassian-Token", "no-check");
					adjunto.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", fichero).build());
					ejecutar(adjunto);
				}
			}
		}
		return idDefecto;
	}

	/** Nombre del estado del defecto (p.ej. "Open", "Closed"). */
	public String getStatusIssue(String idDefecto) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		String estado = getCampos(idDefecto).getJSONObject("status").getString("name");
		teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + idDefecto + " - estado=" + estado);
		return estado;
	}

	/** Numero de lineas de la descripcion del defecto, contadas como las trazas en Report (split("\n")). */
	public int getCountDescriptionIssue(String idDefecto) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		String descripcion = getCampos(idDefecto).optString("description");
		int cont = descripcion.isEmpty() ? 0 : descripcion.split("\n").length;
		teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + idDefecto + " - lineas=" + cont);
		return cont;
	}

	/** La descripcion tal como se envia: texto plano en la version 2. */
	protected Object descripcion(String trazas) {
		return trazas;
	}

	private JSONObject getCampos(String idDefecto) throws Exception {
		return new JSONObject(ejecutar(new HttpGet(url + api + "/issue/" + idDefecto + "?fields=status,description"))).getJSONObject("fields");
	}

	private String ejecutar(HttpRequestBase peticion) throws Exception {
		peticion.setHeader("Authorization", autorizacion);
		peticion.setHeader("Accept", "application/json");
		HttpResponse respuesta = client.execute(peticion);
		int codigo = respuesta.getStatusLine().getStatusCode();
		String cuerpo = respuesta.getEntity() == null ? "" : EntityUtils.toString(respuesta.getEntity(), StandardCharsets.UTF_8);
		if (codigo < 200 || codigo >= 300) {
			throw new Exception("Jira respondio " + codigo + " a " + peticion.getMethod() + " " + peticion.getURI() + ": " + cuerpo);
		}
		return cuerpo;
	}
}
