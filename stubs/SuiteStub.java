package stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in del servidor de la suite (modo CF): el real ademas planifica nodos de prueba; este solo
 * atiende los servicios que la libreria pide, en cualquier ruta, como ?s=servicio&... (GET),
 * reportaDefectoBD tambien como formulario POST y uploadEvidencia como multipart (imagenEvidencia).
 * Las consultas (configuracion por idConf, planificaciones, scripts, variables globales, info
 * adicional del build) salen del fichero de datos; trazas, resultados, evidencias, defectos y datos
 * compartidos/generados se guardan en memoria segun se reportan, en los campos publicos.
 * updateEstadoDefectoBD marca el defecto como OBSOLETO; reportarlo de nuevo (reportaDefectoBD con
 * el mismo id, como hace Report al reutilizarlo) lo deja con el estado enviado. checkDefectoBD
 * devuelve los ids no obsoletos de la planificacion, gestor, script y externalId, unidos con ';'.
 */
public class SuiteStub implements HttpHandler {

	/** Ultimo stand-in arrancado con arrancar(): los tests leen de aqui su estado. */
	public static volatile SuiteStub ultimo;

	public final JSONObject datos;
	/** Cada traza: idPlanif, idPaq, cp, idInterno, n, r, msg (decodificado, con "<br>" por salto). */
	public final List<Map<String, String>> trazas = new ArrayList<>();
	/** Cada resultado: idPlanif, idPaq, cp, idInterno, externalId, r. */
	public final List<Map<String, String>> resultados = new ArrayList<>();
	public final List<Evidencia> evidencias = new ArrayList<>();
	/** Defectos registrados con reportaDefectoBD: idDef, idPlanif, idPaq, idCP, nombreCP, tituloCP, desc, estado, gestorBugs. */
	public final List<Map<String, String>> defectos = new ArrayList<>();
	/** Defectos creados en la propia suite (reportaDefectoTeckel), con su id y estado (modificable). */
	public final List<Map<String, String>> defectosTeckel = new ArrayList<>();
	/** Ids recibidos en updateEstadoDefectoBD, en orden. */
	public final List<String> actualizacionesDefecto = new ArrayList<>();
	/** Datos compartidos y generados: idPlanif, idPaq, script, extId, n, v. */
	public final List<Map<String, String>> datosCompartidos = new ArrayList<>();
	public final List<Map<String, String>> datosGenerados = new ArrayList<>();

	public static class Evidencia {
		public String idPlanif;
		public String script;
		public String fichero;
		public byte[] contenido;
	}

	public SuiteStub(JSONObject datos) {
		this.datos = datos;
	}

	public static HttpServer arrancar(int puerto, String ficheroDatos) throws Exception {
		ultimo = new SuiteStub(StubServer.leerDatos(ficheroDatos));
		return StubServer.arrancar(puerto, ultimo);
	}

	public static void main(String[] args) throws Exception {
		arrancar(Integer.parseInt(args[0]), args[1]);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws java.io.IOException {
		Map<String, String> p = StubServer.parametros(StubServer.query(ex));
		byte[] cuerpo = StubServer.leerBytes(ex);
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		if (tipo != null && tipo.startsWith("application/x-www-form-urlencoded")) {
			p.putAll(StubServer.parametros(new String(cuerpo, StandardCharsets.UTF_8)));
		}
		String s = p.getOrDefault("s", "");
		String resp = responder(ex, s, p, cuerpo);
		StubServer.responder(ex, resp == null ? 404 : 200, resp == null ? "Servicio desconocido: " + s : resp);
	}

	private String responder(HttpExchange ex, String s, Map<String, String> p, byte[] cuerpo) {
		String idPlanif = p.getOrDefault("idPlanif", p.getOrDefault("idPlanificacion", p.getOrDefault("idplanificacion", "")));
		JSONObject plan = datos.optJSONObject("planificaciones", new JSONObject()).optJSONObject(idPlanif);
		switch (s) {
		case "getParametroConfig":
			return datos.optJSONObject("config", new JSONObject()).optJSONObject(p.get("idConf"), new JSONObject()).optString(p.get("propiedad"), "");
		case "reportaTraza":
		case "reportaTrazaByIdInterno":
			Map<String, String> t = registro(p, "idPlanif", "idPaq", "n", "r");
			completarScript(t, p);
			// Report dobla los apostrofes (escapado SQL): se guardan sencillos
			t.put("msg", p.getOrDefault("msg", "").replace("''", "'"));
			trazas.add(t);
			return "OK";
		case "uploadEvidencia":
			for (StubServer.Parte parte : StubServer.partes(ex, cuerpo)) {
				if ("imagenEvidencia".equals(parte.nombre)) {
					Evidencia e = new Evidencia();
					e.idPlanif = idPlanif;
					e.script = p.get("script");
					e.fichero = parte.fichero;
					e.contenido = parte.contenido;
					evidencias.add(e);
				}
			}
			return "OK";
		case "reportaResultadoBD":
		case "reportaResultadoBDByIdInterno":
			Map<String, String> r = registro(p, "idPlanif", "idPaq", "r");
			completarScript(r, p);
			resultados.add(r);
			return "OK";
		case "getTrazaLog":
		case "getTrazaLogByIdInterno":
			// Cada linea codificada; las lineas se unen con <br> sin codificar, como lo lee TeckelCom
			return trazasDe(idPlanif, p).stream().filter(x -> x.get("idPaq").equals(p.get("idPaq")))
					.flatMap(x -> List.of((x.get("n") + " - " + x.get("r") + " - " + x.get("msg")).split("<br>", -1)).stream())
					.map(l -> URLEncoder.encode(l, StandardCharsets.UTF_8)).collect(Collectors.joining("<br>"));
		case "getCountTrazas":
		case "getCountTrazasIdInterno":
			return String.valueOf(trazasDe(idPlanif, p).size());
		case "reportaDefectoBD":
			Map<String, String> d = registro(p, "idDef", "idPlanif", "idPaq", "idCP", "nombreCP", "tituloCP", "desc", "estado", "gestorBugs");
			defectos.removeIf(x -> x.get("idDef").equals(d.get("idDef")) && x.get("gestorBugs").equals(d.get("gestorBugs")) && x.get("idPlanif").equals(idPlanif));
			defectos.add(d);
			return "OK";
		case "checkDefectoBD":
			return defectos.stream().filter(x -> x.get("idPlanif").equals(idPlanif) && x.get("gestorBugs").equals(p.get("gestor"))
					&& x.get("nombreCP").equals(p.get("nombreCP")) && x.get("idCP").equals(p.getOrDefault("externalID", ""))
					&& !"OBSOLETO".equals(x.get("estado"))).map(x -> x.get("idDef")).collect(Collectors.joining(";"));
		case "updateEstadoDefectoBD":
			actualizacionesDefecto.add(p.get("idDef"));
			defectos.stream().filter(x -> x.get("idDef").equals(p.get("idDef")) && x.get("idPlanif").equals(idPlanif)
					&& x.get("nombreCP").equals(p.get("nombreCP"))).forEach(x -> x.put("estado", "OBSOLETO"));
			return "OK";
		case "getStatusIssueTeckel":
			return defectosTeckel.stream().filter(x -> x.get("idDef").equals(p.get("idDefecto"))).map(x -> x.get("estado")).findFirst().orElse("");
		case "reportaDefectoTeckel":
			Map<String, String> dt = registro(p, "idPlanif", "idPaq", "idCP", "nombreProyectoBug", "nombreCP", "tituloCP", "desc", "estado", "gestorBugs");
			dt.put("rutaEvidencias", p.getOrDefault("rutaEvidencias", "").replace("\\\\", "\\"));
			dt.put("idDef", String.valueOf(defectosTeckel.size() + 1));
			defectosTeckel.add(dt);
			return dt.get("idDef");
		case "escribirDatoCompartido":
			datosCompartidos.add(registro(p, "idPlanif", "idPaq", "script", "extId", "n", "v"));
			return "OK";
		case "obtenerDatoCompartido":
			// Compartido entre los CPs de la planificacion: el ultimo valor escrito con ese nombre
			String v = "";
			for (Map<String, String> x : datosCompartidos) {
				if (x.get("idPlanif").equals(idPlanif) && x.get("n").equals(p.get("n"))) {
					v = x.get("v");
				}
			}
			return v;
		case "escribirDatoGenerado":
			datosGenerados.add(registro(p, "idPlanif", "idPaq", "script", "extId", "n", "v"));
			return "OK";
		case "getListaVariablesGlobalesPlanificacion":
			return String.join(";;", objetoPlan(plan, "variablesGlobales").keySet());
		case "getValorVariableGlobal":
			return objetoPlan(plan, "variablesGlobales").optString(p.get("nombreVar"), "");
		case "isResultadoOKCPAncestro":
			String ultimoRes = "";
			for (Map<String, String> x : resultados) {
				if (x.get("idPlanif").equals(idPlanif) && x.get("externalId").equals(p.get("externalId"))) {
					ultimoRes = x.get("r");
				}
			}
			return "OK".equals(ultimoRes) ? "S" : "N";
		case "getExternalIdTestLink":
			return campoScript("cp", p.get("cp"), "externalId");
		case "getExternalIdByInternalId":
			return campoScript("idInterno", p.get("idInterno"), "externalId");
		case "getInternalIdByExternalId":
			return campoScript("externalId", p.get("externalId"), "idInterno");
		case "getNombreCP":
			return campoScript("externalId", p.get("id"), "nombreCP");
		case "getSoportesPorNombre":
			return campoScript("cp", p.get("cp"), "cp").isEmpty() ? "" : p.getOrDefault("soporte1", "") + "_---_" + p.getOrDefault("soporte2", "");
		case "getIdTestPlanPlanificacion":
			return campoPlan(plan, "idTestPlan");
		case "getNombreTestProjectTestLink":
			return campoPlan(plan, "nombreProyecto");
		case "getNombreTestPlanTestLink":
			return campoPlan(plan, "nombreTestPlan");
		case "getNombreBuildTestLink":
			return campoPlan(plan, "nombreBuild");
		case "getIdBuildTestLink":
			return campoPlan(plan, "idBuild");
		case "getNombreProyectoGestorBugs":
			return campoPlan(plan, "nombreProyectoBugs");
		case "getValorInfoAdicionalBuild":
			return objetoPlan(plan, "infoAdicional").optString(p.get("nombrecampo"), "");
		case "getNombrePlanificacionById":
			return campoPlan(plan, "nombre");
		case "getNombreVersionZephyrByIdPlanificacion":
		case "getVersionId":
			return campoPlan(plan, "versionZephyr");
		case "getNombreFolderZephyrByIdPlanificacion":
			return campoPlan(plan, "folderZephyr");
		default:
			return null;
		}
	}

	private static Map<String, String> registro(Map<String, String> p, String... claves) {
		Map<String, String> m = new HashMap<>();
		for (String c : claves) {
			m.put(c, p.getOrDefault(c, ""));
		}
		return m;
	}

	/** Completa cp, idInterno y externalId de un registro a partir de cp o idInterno y de los scripts. */
	private void completarScript(Map<String, String> m, Map<String, String> p) {
		String cp = p.containsKey("cp") ? p.get("cp") : campoScript("idInterno", p.get("idInterno"), "cp");
		m.put("cp", cp);
		m.put("idInterno", p.containsKey("idInterno") ? p.get("idInterno") : campoScript("cp", cp, "idInterno"));
		m.put("externalId", campoScript("cp", cp, "externalId"));
	}

	/** Trazas de la planificacion para el script (cp o nombreCP) o el idInterno pedidos. */
	private List<Map<String, String>> trazasDe(String idPlanif, Map<String, String> p) {
		String cp = p.getOrDefault("cp", p.get("nombreCP"));
		String idInterno = p.get("idInterno");
		return trazas.stream().filter(x -> x.get("idPlanif").equals(idPlanif)
				&& (idInterno != null ? x.get("idInterno").equals(idInterno) : x.get("cp").equals(cp))).collect(Collectors.toList());
	}

	private String campoScript(String clave, String valor, String campo) {
		if (valor != null) {
			for (Object o : datos.optJSONArray("scripts", new org.json.JSONArray())) {
				JSONObject sc = (JSONObject) o;
				if (valor.equals(sc.optString(clave, null))) {
					return sc.optString(campo, "");
				}
			}
		}
		return "";
	}

	private static String campoPlan(JSONObject plan, String campo) {
		return plan == null ? "" : plan.optString(campo, "");
	}

	private static JSONObject objetoPlan(JSONObject plan, String campo) {
		return plan == null ? new JSONObject() : plan.optJSONObject(campo, new JSONObject());
	}
}
