/*
 * Parses each XML-RPC call, checks the devKey, then answers from the JSON data file, while
 * reported executions and their attachments live only in memory, looked up by port through de.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in de TestLink: su API XML-RPC (POST a cualquier ruta, p.ej. /lib/api/xmlrpc/v1/xmlrpc.php)
 * con las llamadas que envia testlink-java-api desde TestLinkManager: tl.checkDevKey,
 * tl.getTestPlanByName, tl.getBuildsForTestPlan, tl.getTestCase, tl.reportTCResult y
 * tl.uploadExecutionAttachment. Proyectos, test plans, builds y casos salen del fichero de datos;
 * las ejecuciones y sus adjuntos se guardan en memoria. Los errores se responden como TestLink:
 * un array con un struct {code, message}.
 */
public class TestLinkStub implements HttpHandler {

	/** Una ejecucion registrada con tl.reportTCResult y sus adjuntos (nombre de fichero -> bytes). */
	public static class Ejecucion {
		public int id;
		public String testCaseId;
		public String testPlanId;
		public String buildId;
		public String buildName;
		public String status;
		public String notes;
		public String bugId;
		public final Map<String, byte[]> adjuntos = new LinkedHashMap<>();
	}

	private static final Map<Integer, TestLinkStub> INSTANCIAS = new HashMap<>();

	private final JSONObject datos;
	public final List<String> metodos = Collections.synchronizedList(new ArrayList<>());
	public final List<Ejecucion> ejecuciones = Collections.synchronizedList(new ArrayList<>());

	private TestLinkStub(JSONObject datos) {
		this.datos = datos;
	}

	public static HttpServer arrancar(int puerto, String ficheroDatos) throws Exception {
		TestLinkStub stub = new TestLinkStub(StubServer.leerDatos(ficheroDatos));
		HttpServer server = StubServer.arrancar(puerto, stub);
		INSTANCIAS.put(server.getAddress().getPort(), stub);
		return server;
	}

	/** Estado del stand-in que escucha en ese servidor. */
	public static TestLinkStub de(HttpServer server) {
		return INSTANCIAS.get(server.getAddress().getPort());
	}

	public static void main(String[] args) throws Exception {
		arrancar(Integer.parseInt(args[0]), args[1]);
	}

	@Override
	public void handle(HttpExchange exchange) throws java.io.IOException {
		Object respuesta;
		try {
			Element raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(StubServer.leerBytes(exchange))).getDocumentElement();
			String metodo = texto(raiz, "methodName");
			metodos.add(metodo);
			Element valor = hijo(hijo(hijo(hijo(raiz, "params"), "param"), "value"), null);
			@SuppressWarnings("unchecked")
			Map<String, Object> p = valor == null ? new HashMap<>() : (Map<String, Object>) leer(valor);
			respuesta = atender(metodo, p);
		} catch (Exception e) {
			respuesta = error(-1, String.valueOf(e));
		}
		StubServer.responder(exchange, 200, "<?xml version=\"1.0\"?><methodResponse><params><param><value>" + escribir(respuesta)
				+ "</value></param></params></methodResponse>", "text/xml");
	}

	private Object atender(String metodo, Map<String, Object> p) {
		if (!datos.getString("devKey").equals(p.get("devKey"))) {
			return error(2000, "Can not authenticate client: invalid developer key");
		}
		switch (metodo) {
			case "tl.checkDevKey":
				return Boolean.TRUE;
			case "tl.getTestPlanByName":
				for (Object o : datos.getJSONArray("testPlans")) {
					JSONObject tp = (JSONObject) o;
					if (tp.getString("nombre").equals(p.get("testplanname")) && tp.getString("proyecto").equals(p.get("testprojectname"))) {
						// Here notes, active and is_public are fixed values whatever the data file
						// holds, while TestLink returns the plan's stored settings.
						return lista(mapa("id", tp.get("id"), "name", tp.get("nombre"), "notes", "", "active", "1", "is_public", "1"));
					}
				}
				return error(3033, "The Test Plan Name (" + p.get("testplanname") + ") does not exist in the Test Project (" + p.get("testprojectname") + ")");
			case "tl.getBuildsForTestPlan":
				List<Object> builds = new ArrayList<>();
				for (Object o : datos.getJSONArray("builds")) {
					JSONObject b = (JSONObject) o;
					if (String.valueOf(b.get("testPlan")).equals(String.valueOf(p.get("testplanid")))) {
						// Notes, active and is_open are likewise fixed here, so every build looks
						// open and active, unlike TestLink, where they follow the build's real
						// state.
						builds.add(mapa("id", b.get("id"), "testplan_id", b.get("testPlan"), "name", b.get("nombre"), "notes", "", "active", "1", "is_open", "1"));
					}
				}
				return builds;
			case "tl.getTestCase":
				JSONObject tc = caso("externalId", p.get("testcaseexternalid"));
				if (tc == null) {
					return error(5040, "Test case with external id " + p.get("testcaseexternalid") + " does not exist");
				}
				// Here the version id is always testcase_id + 1 and the version is always "1"
				// (case 57 gives id 58), whereas TestLink returns the ids and number of the real
				// version.
				return lista(mapa("testcase_id", tc.get("id"), "id", tc.getInt("id") + 1, "name", tc.get("nombre"), "version", "1",
						"full_tc_external_id", tc.get("externalId")));
			case "tl.reportTCResult":
				if (caso("id", p.get("testcaseid")) == null) {
					return error(5000, "(reportTCResult) - Test Case ID (" + p.get("testcaseid") + ") does not exist!");
				}
				if (!"pfbn".contains(String.valueOf(p.get("status"))) || String.valueOf(p.get("status")).length() != 1) {
					return error(6000, "Provided status (" + p.get("status") + ") is not a valid status code");
				}
				Ejecucion e = new Ejecucion();
				// Execution ids are 1001, 1002 and so on in report order within this stub
				// instance, not ids assigned by TestLink's database.
				e.id = 1000 + ejecuciones.size() + 1;
				e.testCaseId = String.valueOf(p.get("testcaseid"));
				e.testPlanId = String.valueOf(p.get("testplanid"));
				e.buildId = p.get("buildid") == null ? null : String.valueOf(p.get("buildid"));
				e.buildName = (String) p.get("buildname");
				e.status = (String) p.get("status");
				e.notes = (String) p.get("notes");
				e.bugId = (String) p.get("bugid");
				ejecuciones.add(e);
				return lista(mapa("status", Boolean.TRUE, "operation", "reportTCResult", "overwrite", Boolean.FALSE, "message", "Success!", "id", String.valueOf(e.id)));
			case "tl.uploadExecutionAttachment":
				for (Ejecucion ej : ejecuciones) {
					if (String.valueOf(ej.id).equals(String.valueOf(p.get("executionid")))) {
						byte[] contenido = Base64.getMimeDecoder().decode(String.valueOf(p.get("content")));
						ej.adjuntos.put((String) p.get("filename"), contenido);
						return mapa("fk_id", String.valueOf(ej.id), "fk_table", "executions", "title", p.get("title"), "description", p.get("description"),
								"file_name", p.get("filename"), "file_size", contenido.length, "file_type", p.get("filetype"));
					}
				}
				return error(4000, "Execution ID (" + p.get("executionid") + ") does not exist");
			default:
				return error(-32601, "server error. requested method " + metodo + " does not exist.");
		}
	}

	private JSONObject caso(String campo, Object valor) {
		JSONArray casos = datos.getJSONArray("casos");
		for (int i = 0; i < casos.length(); i++) {
			if (String.valueOf(casos.getJSONObject(i).get(campo)).equals(String.valueOf(valor))) {
				return casos.getJSONObject(i);
			}
		}
		return null;
	}

	private static List<Object> lista(Object o) {
		List<Object> l = new ArrayList<>();
		l.add(o);
		return l;
	}

	private static Map<String, Object> mapa(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static List<Object> error(int codigo, String mensaje) {
		return lista(mapa("code", codigo, "message", mensaje));
	}

	// Primer hijo elemento con ese nombre (null = el primero)
	private static Element hijo(Element e, String nombre) {
		if (e == null) {
			return null;
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (nombre == null || n.getNodeName().equals(nombre))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String texto(Element e, String nombre) {
		return hijo(e, nombre).getTextContent().trim();
	}

	/** Valor XML-RPC (contenido de un value) a Java: struct -> Map, array -> List, ex:nil -> null, el resto -> String, Boolean o Integer. */
	private static Object leer(Element tipo) {
		switch (tipo.getNodeName().replaceFirst("^.*:", "")) {
			case "nil":
				return null;
			case "struct":
				Map<String, Object> m = new LinkedHashMap<>();
				for (Node n = tipo.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						Element valor = hijo((Element) n, "value");
						Element contenido = hijo(valor, null);
						m.put(texto((Element) n, "name"), contenido == null ? valor.getTextContent() : leer(contenido));
					}
				}
				return m;
			case "array":
				List<Object> l = new ArrayList<>();
				for (Node n = hijo(tipo, "data").getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						Element contenido = hijo((Element) n, null);
						l.add(contenido == null ? n.getTextContent() : leer(contenido));
					}
				}
				return l;
			case "boolean":
				return "1".equals(tipo.getTextContent().trim());
			case "int":
			case "i4":
				return Integer.valueOf(tipo.getTextContent().trim());
			default:
				return tipo.getTextContent();
		}
	}

	/** Java a valor XML-RPC. */
	private static String escribir(Object o) {
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("<struct>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append("<member><name>").append(e.getKey()).append("</name><value>").append(escribir(e.getValue())).append("</value></member>");
			}
			return sb.append("</struct>").toString();
		}
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("<array><data>");
			for (Object e : (List<?>) o) {
				sb.append("<value>").append(escribir(e)).append("</value>");
			}
			return sb.append("</data></array>").toString();
		}
		if (o instanceof Boolean) {
			return "<boolean>" + ((Boolean) o ? 1 : 0) + "</boolean>";
		}
		if (o instanceof Integer) {
			return "<int>" + o + "</int>";
		}
		String s = String.valueOf(o);
		return "<string>" + s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>";
	}
}
