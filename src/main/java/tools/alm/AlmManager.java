/*
 * Records test results as runs in an ALM test set, creates defects, and reads a defect's status.
 * Each public method first resolves the test identifiers through TeckelCom and InfoProvider. It
 * then opens a session on the test-case server or on the defects server, which have separate
 * credentials, and sends its requests through peticion, conexion and leer. It closes the session
 * in a finally block. All requests share the base and cookies fields, and every abrirSesion
 * overwrites them, so one instance must not run two operations at the same time.
 */
package tools.alm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.TeckelCom;

import util.report.InfoProvider;

/**
 * Cliente de la API REST de ALM QC. Cada operacion abre su sesion (autenticacion basica en
 * authentication-point/authenticate y despues rest/site-session; las cookies LWSSO_COOKIE_KEY,
 * QCSession y XSRF-TOKEN acompanan las peticiones siguientes) y la cierra al terminar. Las
 * entidades viajan en JSON (Accept y Content-Type application/json): {"Type":..,"Fields":[{"Name":..,"values":[{"value":..}]}]}.
 * La URL es la del servidor, con o sin "/qcbin" al final (si falta se anade).
 */
public class AlmManager {

	private TeckelCom teckel;

	/**
	 * Server, user and password for the test-case project. The defecto* fields hold the same data
	 * for the defects project, which may be on another server.
	 */
	private String url;
	private String user;
	private String pass;
	private String dominio;
	private String proyectoCP;
	/**
	 * Name of the test set that reportaResultado looks up by name. Outside CF mode it is also
	 * passed as the test plan id for getExternalIdCP.
	 */
	private String testSet;
	private String defectoUrl;
	private String defectoUser;
	private String defectoPass;
	private String defectoDominio;
	private String proyectoBug;

	// sesion abierta: base ".../qcbin" y cookies recibidas
	private String base;
	/**
	 * The LinkedHashMap keeps the order in which cookies arrived, and the Cookie header lists them
	 * in that order. A later Set-Cookie with the same name replaces the stored value.
	 */
	private Map<String, String> cookies = new LinkedHashMap<>();

	/**
	 * Only stores the arguments. No connection is made until an operation opens its own session.
	 */
	public AlmManager(TeckelCom teckel, String url, String user, String pass, String dominio, String proyectoCP, String testSet, String defectoUrl, String defectoUser, String defectoPass, String defectoDominio, String proyectoBug) throws Exception {
		this.teckel = teckel;
		this.url = url;
		this.user = user;
		this.pass = pass;
		this.dominio = dominio;
		this.proyectoCP = proyectoCP;
		this.testSet = testSet;
		this.defectoUrl = defectoUrl;
		this.defectoUser = defectoUser;
		this.defectoPass = defectoPass;
		this.defectoDominio = defectoDominio;
		this.proyectoBug = proyectoBug;
	}

	/**
	 * Crea un defecto en el proyecto de defectos: el nombre del caso de prueba como resumen, las
	 * trazas como descripcion y la categoria en el campo que indique CAMPOCATEGORIAALM (p.ej. user-01), si lo hay.
	 * @return id del defecto creado
	 */
	public String reportaDefecto(String nombreScript, String trazas, String categoriaBug, HashMap<String, String> datos) throws Exception {
		// Builds "class.method" from the current stack frame to prefix the verbose messages.
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - categoriaBug=" + categoriaBug + " - trazas=[Omitido]");

		// These lookups go through TeckelCom and InfoProvider, so they run before the ALM session
		// is opened.
		String idTestPlan = idTestPlan();
		String externalId = teckel.getExternalIdCP(nombreScript, idTestPlan);
		String titulo = InfoProvider.getNombreCP(teckel, externalId, idTestPlan, nombreScript);
		// The property is read for the configuration id of the current context. When it is null or
		// empty, the category is not sent.
		String campoCategoria = teckel.getPropiedad("CAMPOCATEGORIAALM", teckel.getContexto().getIdConfiguracion());

		// Defects use their own server and credentials, which replace the base and cookies of any
		// earlier session.
		abrirSesion(defectoUrl, defectoUser, defectoPass);
		try {
			JSONObject defecto = entidad("defect", "name", titulo, "description", trazas, "status", "New", "severity", "2-Medium",
					"detected-by", defectoUser, "creation-time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			if (campoCategoria != null && !campoCategoria.isEmpty() && categoriaBug != null) {
				anadirCampo(defecto, campoCategoria, categoriaBug);
			}
			// The POST answer is the created entity in the same Fields format, so campo can read
			// its id. It returns an empty string if the answer has no id field.
			String idDefecto = campo(new JSONObject(peticion("POST", proyecto(defectoDominio, proyectoBug) + "defects", defecto.toString())), "id");
			teckel.getVerbose().reportMsg(thisMethod + " => defecto creado. idDefecto=" + idDefecto);
			return idDefecto;
		} finally {
			// Logout runs even when the POST fails. A failed logout is only logged, so it cannot
			// hide the original exception.
			cerrarSesion();
		}
	}

	/**
	 * Busca la instancia del test del script en el test set y le anade una ejecucion (run) con el
	 * estado que corresponde al resultado y las trazas como comentario.
	 */
	public void reportaResultado(String nombreScript, String trazas, String resultado) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - resultado=" + resultado + " - testSet=" + testSet + " - trazas=[Omitido]");

		// The external id of the case is used as the ALM test id, both in the instance query and
		// in the run.
		String idTest = teckel.getExternalIdCP(nombreScript, idTestPlan());
		teckel.getVerbose().reportMsg(thisMethod + " => idTest=" + idTest);

		abrirSesion(url, user, pass);
		try {
			String rutaProyecto = proyecto(dominio, proyectoCP);
			// The query in ALM syntax is URL-encoded by codificar. primera throws if no test set
			// matches and takes the first one if several share the name.
			JSONObject set = primera(peticion("GET", rutaProyecto + "test-sets?query=" + codificar("{name['" + testSet + "']}"), null), "test set " + testSet);
			String idSet = campo(set, "id");
			// The instance is the test inside that set. Its id becomes testcycl-id, and its
			// test-config-id is copied to the run.
			JSONObject instancia = primera(peticion("GET", rutaProyecto + "test-instances?query=" + codificar("{cycle-id[" + idSet + "];test-id[" + idTest + "]}"), null),
					"instancia del test " + idTest + " en el test set " + idSet);
			teckel.getVerbose().reportMsg(thisMethod + " => idTestSet=" + idSet + " - idInstancia=" + campo(instancia, "id"));

			// The run name carries a timestamp down to the second, so two runs created in the same
			// second get the same name.
			JSONObject run = entidad("run", "name", "Run_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()),
					"test-id", idTest, "testcycl-id", campo(instancia, "id"), "cycle-id", idSet, "test-config-id", campo(instancia, "test-config-id"),
					"status", estado(resultado), "owner", user, "subtype-id", "hp.qc.run.MANUAL", "comments", trazas);
			String idRun = campo(new JSONObject(peticion("POST", rutaProyecto + "runs", run.toString())), "id");
			teckel.getVerbose().reportMsg(thisMethod + " => run creado. idRun=" + idRun + " - estado=" + estado(resultado));
		} finally {
			cerrarSesion();
		}
	}

	/**
	 * @return estado del defecto en el proyecto de defectos
	 */
	public String checkDefecto(String idDefecto) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + idDefecto);

		abrirSesion(defectoUrl, defectoUser, defectoPass);
		try {
			// idDefecto is encoded as a path segment. The response is the defect entity, and its
			// status field is returned, or an empty string if it has none.
			String estado = campo(new JSONObject(peticion("GET", proyecto(defectoDominio, proyectoBug) + "defects/" + codificar(idDefecto), null)), "status");
			teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);
			return estado;
		} finally {
			cerrarSesion();
		}
	}

	/** OK -> Passed, KO -> Failed, NL -> No Run, cualquier otro -> Not Completed */
	private static String estado(String resultado) {
		// A null resultado makes the switch throw NullPointerException. For example, OK gives
		// Passed, and BQ falls to Not Completed.
		switch (resultado) {
			case "OK": return "Passed";
			case "KO": return "Failed";
			case "NL": return "No Run";
			default: return "Not Completed";
		}
	}

	// Como ZephyrBean: en CF el test plan de la planificacion; si no, el nombre del test set
	private String idTestPlan() throws Exception {
		// In CF mode the test plan comes from the schedule. Otherwise the test set name is passed
		// as the test plan id.
		return teckel.getModo().equals("CF") ? InfoProvider.getIdTestPlanPlanificacion(teckel) : testSet;
	}

	private String proyecto(String dom, String proy) throws Exception {
		return base + "/rest/domains/" + codificar(dom) + "/projects/" + codificar(proy) + "/";
	}

	private void abrirSesion(String urlServidor, String usuario, String password) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		base = urlServidor.endsWith("/") ? urlServidor.substring(0, urlServidor.length() - 1) : urlServidor;
		if (!base.endsWith("/qcbin")) base = base + "/qcbin";
		// Cookies from the previous session are dropped, so the authenticate call is sent without
		// them.
		cookies.clear();
		teckel.getVerbose().reportMsg(thisMethod + " => autenticando en " + base + " con usuario " + usuario);
		// The Basic header goes only on this raw connection. leer stores the cookies it returns
		// and throws on 401 or any other error.
		HttpURLConnection con = conexion("GET", base + "/authentication-point/authenticate");
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((usuario + ":" + password).getBytes(StandardCharsets.UTF_8)));
		leer(con);
		// This POST is sent with the authentication cookie and collects the session and XSRF
		// cookies that later requests need.
		peticion("POST", base + "/rest/site-session", null);
		teckel.getVerbose().reportMsg(thisMethod + " => sesion abierta");
	}

	private void cerrarSesion() {
		try {
			// The stored cookies are sent with the logout but not cleared. The next abrirSesion
			// clears them.
			peticion("GET", base + "/authentication-point/logout", null);
		} catch (Exception e) {
			teckel.getVerbose().reportMsg(getClass().getName() + ".cerrarSesion => no se pudo cerrar la sesion: " + e.getMessage());
		}
	}

	/**
	 * A null body sends no Content-Type and no output. A request with a body gets a JSON
	 * Content-Type, and its UTF-8 bytes are written before the response is read.
	 */
	private String peticion(String metodo, String urlPeticion, String cuerpo) throws Exception {
		HttpURLConnection con = conexion(metodo, urlPeticion);
		if (cuerpo != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = con.getOutputStream()) {
				os.write(cuerpo.getBytes(StandardCharsets.UTF_8));
			}
		}
		return leer(con);
	}

	private HttpURLConnection conexion(String metodo, String urlPeticion) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(urlPeticion).openConnection();
		con.setRequestMethod(metodo);
		con.setRequestProperty("Accept", "application/json");
		if (!cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			// Joins the cookies as name=value pairs separated by "; ". For example, A=1 and B=2
			// give A=1; B=2.
			cookies.forEach((k, v) -> sb.append(sb.length() > 0 ? "; " : "").append(k).append('=').append(v));
			con.setRequestProperty("Cookie", sb.toString());
		}
		// Once received, the XSRF token is also sent back as a header.
		if (cookies.containsKey("XSRF-TOKEN")) con.setRequestProperty("X-XSRF-TOKEN", cookies.get("XSRF-TOKEN"));
		return con;
	}

	// Guarda las cookies recibidas y devuelve el cuerpo; un codigo de error lanza excepcion
	private String leer(HttpURLConnection con) throws Exception {
		// getResponseCode sends the request. The headers are read afterwards, so cookies from
		// error responses are kept as well.
		int codigo = con.getResponseCode();
		// los nombres de cabecera no distinguen mayusculas (Set-Cookie, Set-cookie)
		for (Map.Entry<String, List<String>> cabecera : con.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(cabecera.getKey())) continue;
			for (String c : cabecera.getValue()) {
				// Only the text before the first ';' is kept, which drops attributes such as Path.
				// For example, QCSession=abc; Path=/ stores QCSession -> abc. A cookie with no '='
				// or an empty name is skipped.
				String par = c.split(";")[0];
				int igual = par.indexOf('=');
				if (igual > 0) cookies.put(par.substring(0, igual).trim(), par.substring(igual + 1).trim());
			}
		}
		// For error codes the error stream is read. It may be null, which leaves an empty body.
		InputStream in = codigo >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream is = in) {
				is.transferTo(out);
			}
		}
		String cuerpo = out.toString(StandardCharsets.UTF_8.name());
		// Any status of 400 or more becomes an Exception naming the method, the URL and the body.
		// 3xx responses are returned as a normal body.
		if (codigo >= 400) {
			throw new Exception("ALM respondio " + codigo + " a " + con.getRequestMethod() + " " + con.getURL() + ": " + cuerpo);
		}
		return cuerpo;
	}

	private static String codificar(String valor) throws Exception {
		// URLEncoder turns spaces into '+'. Replacing them with %20 keeps the value valid in path
		// segments, so "My Project" becomes "My%20Project".
		return URLEncoder.encode(valor, "UTF-8").replace("+", "%20");
	}

	private static JSONObject entidad(String tipo, String... camposValores) {
		JSONObject entidad = new JSONObject().put("Type", tipo).put("Fields", new JSONArray());
		// The varargs come in name,value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// at the last name.
		for (int i = 0; i < camposValores.length; i += 2) {
			anadirCampo(entidad, camposValores[i], camposValores[i + 1]);
		}
		return entidad;
	}

	private static void anadirCampo(JSONObject entidad, String nombre, String valor) {
		// Each field has the form {"Name":nombre,"values":[{"value":valor}]}. org.json drops the
		// "value" key when valor is null.
		entidad.getJSONArray("Fields").put(new JSONObject().put("Name", nombre).put("values", new JSONArray().put(new JSONObject().put("value", valor))));
	}

	/**
	 * Returns the first value of the first field with that name, or an empty string when the
	 * field, its values or the value is missing. getString throws if a field has no Name.
	 */
	private static String campo(JSONObject entidad, String nombre) {
		JSONArray campos = entidad.getJSONArray("Fields");
		for (int i = 0; i < campos.length(); i++) {
			JSONObject c = campos.getJSONObject(i);
			if (c.getString("Name").equals(nombre)) {
				JSONArray valores = c.optJSONArray("values");
				return valores == null || valores.isEmpty() ? "" : valores.getJSONObject(0).optString("value", "");
			}
		}
		return "";
	}

	private static JSONObject primera(String respuesta, String queSeBusca) throws Exception {
		// Query responses wrap their results in "entities", and only the first one is used.
		// queSeBusca names the missing item in the error message.
		JSONArray entidades = new JSONObject(respuesta).getJSONArray("entities");
		if (entidades.isEmpty()) {
			throw new Exception("ALM: no se encuentra " + queSeBusca);
		}
		return entidades.getJSONObject(0);
	}
}
