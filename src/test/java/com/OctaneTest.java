/*
 * Tests the Octane integration from three entry points: Main.main driven by a JSON file named in a
 * system property, TeckelCom in SF and CF modes, and OctaneManager directly. Each test loads a
 * fresh OctaneStub from stubs/data/octane.json and serves it on a free port. Assertions then read
 * the stub's entities and attachments. After every test, parar also requires the stub's
 * desconocidas list to be empty, so a stray request fails a test even when its own assertions
 * pass.
 */
package com;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.OctaneStub;
import stubs.StubServer;
import stubs.SuiteStub;
import tools.octane.OctaneManager;
import tools.runnable.Main;

class OctaneTest {

	private HttpServer server;
	private OctaneStub octane;
	private String url;

	@BeforeEach
	void arrancar() throws Exception {
		// The data is reloaded for each test, so entities and attachments created in one test
		// never show up in another.
		octane = new OctaneStub(StubServer.leerDatos("stubs/data/octane.json"));
		server = StubServer.arrancar(0, octane);
		url = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterEach
	void parar() {
		server.stop(0);
		// The list is compared through toString, so "[]" means no entries at all.
		assertEquals("[]", octane.desconocidas.toString());
	}

	/**
	 * Pares alternate key and value and are applied after the base keys, so they can override
	 * them; mainConCredencialesMalasFalla swaps clientSecret to "otro" this way. An odd count
	 * would fail at pares[i + 1].
	 */
	private void main(String... pares) throws Exception {
		JSONObject json = new JSONObject().put("url", url).put("clientId", "cliente_api").put("clientSecret", "secreto_api")
				.put("sharedSpaceId", "1001").put("workspaceId", "1002").put("testSuiteNam", "Suite regresion")
				.put("suiteRunName", "Ejecucion sprint 1").put("appModuleNam", "Modulo web");
		for (int i = 0; i < pares.length; i += 2) {
			json.put(pares[i], pares[i + 1]);
		}
		Path fichero = Files.createTempFile("octane", ".json");
		Files.writeString(fichero, json.toString());
		// Main.main gets no arguments and relies on this property to find the file. The property
		// is left set after the call.
		System.setProperty("pathJsonConfig", fichero.toString());
		Main.main(new String[0]);
	}


	/**
	 * Keeps the attachments whose owner field (for example owner_run) has the given id and joins
	 * their names with commas in stub order. The result is "" when none match.
	 */
	private String nombres(String dueno, String id) {
		return octane.adjuntos.stream().filter(a -> a.has(dueno) && id.equals(a.getJSONObject(dueno).getString("id"))).map(a -> a.getString("name")).collect(Collectors.joining(","));
	}

	private static String ref(JSONObject e, String campo) {
		return e.getJSONObject(campo).getString("id");
	}

	/**
	 * Ids are sorted as strings so that comparisons such as "4001,4002" do not depend on the order
	 * the stub stored them in.
	 */
	private static String refs(JSONObject e, String campo) {
		return e.getJSONObject(campo).getJSONArray("data").toList().stream().map(r -> String.valueOf(((Map<?, ?>) r).get("id"))).sorted().collect(Collectors.joining(","));
	}

	/**
	 * Wraps an SF TeckelCom whose project maps CP01 to externalId 4002, plus the fixed
	 * credentials, the space and workspace ids and release 2001. suiteRun may be null.
	 */
	private OctaneManager manager(String suiteRun, String... config) throws Exception {
		return new OctaneManager(Soporte.teckelSF(Soporte.proyecto("4002", config)), url, "cliente_api", "secreto_api", "1001", "1002", "2001", "Suite regresion", suiteRun, "Modulo web");
	}

	@Test
	void mainSubeFicheroARunManual() throws Exception {
		Path png = Files.createTempFile("captura", ".png");
		// The three bytes let the test check that the recorded size is 3.
		Files.write(png, new byte[] { 1, 2, 3 });
		main("accion", "uploadFile", "idRun", "6001", "fichero", png.toString());
		assertEquals(png.getFileName().toString(), nombres("owner_run", "6001"));
		assertEquals(3, octane.adjuntos.get(0).getInt("size"));
	}

	@Test
	void mainConCredencialesMalasFalla() {
		// Only the secret differs from the working setup. The call must throw before any automated
		// run is created.
		assertThrows(Exception.class, () -> main("accion", "reportaResultado", "externalId", "4003", "resultado", "OK", "clientSecret", "otro"));
		assertTrue(octane.entidades.get("automated_runs").isEmpty());
	}

	@Test
	void mainReportaResultadoManual() throws Exception {
		Path dir = Soporte.capturaYLog(Files.createTempDirectory("evid"));
		// For externalId 4002, the test expects the existing manual run 6001 to be updated, with
		// the notes as its description and the capture attached to it.
		main("accion", "reportaResultado", "externalId", "4002", "resultado", "KO", "notas", "fallo en login", "rutaEvidencias", dir.toString());
		JSONObject run = octane.entidad("manual_runs", "6001");
		assertEquals("list_node.run_native_status.failed", ref(run, "native_status"));
		assertEquals("fallo en login", run.getString("description"));
		assertEquals("captura.png", nombres("owner_run", "6001"));
	}

	@Test
	void mainReportaResultadoAutomatico() throws Exception {
		// An empty rutaEvidencias means nothing is uploaded. For 4003, a new automated run is
		// expected, named with the RUN_ prefix.
		main("accion", "reportaResultado", "externalId", "4003", "resultado", "OK", "notas", "todo bien", "rutaEvidencias", "");
		assertEquals(1, octane.entidades.get("automated_runs").size());
		JSONObject run = octane.entidades.get("automated_runs").get(0);
		assertEquals("4003", ref(run, "test"));
		assertEquals("list_node.run_native_status.passed", ref(run, "native_status"));
		assertTrue(run.getString("name").startsWith("RUN_"));
	}

	@Test
	void reportaResultadoKOCreaDefectoEnlazado() throws Exception {
		// The cases side and the defect side have separate key sets, and both point at the same
		// stub.
		Path proyecto = Soporte.proyecto("4002", "GESTORCPS=ALM / OCTANE", "GESTORBUGS=ALM / OCTANE", "SCRIPTSYAREPORTANRESULTADOSCPS=N",
				"SCRIPTSYAREPORTANRESULTADOSBUGS=N", "URLOCTANE=" + url, "CLIENTIDOCTANE=cliente_api", "CLIENTSECRETOCTANE=secreto_api",
				"SHAREDSPACEOCTANE=1001", "WORKSPACEOCTANE=1002", "URLOCTANEDEFECTO=" + url, "CLIENTIDOCTANEDEFECTO=cliente_api",
				"CLIENTSECRETOCTANEDEFECTO=secreto_api", "SHAREDSPACEOCTANEDEFECTO=1001", "WORKSPACEOCTANEDEFECTO=1002",
				"OCTAPPMODULENAME=Modulo web", "OCTTESTSUITENAME=Suite regresion", "OCTSUITERUNNAME=Ejecucion sprint 1", "OCTDEFECTOAPPMODULENAME=Modulo web");
		Soporte.capturaYLog(Soporte.evidencias(proyecto));
		Soporte.teckelSF(proyecto).reportaResultado("CP01", "traza1\ntraza2", "KO");
		assertEquals("list_node.run_native_status.failed", ref(octane.entidad("manual_runs", "6001"), "native_status"));
		assertEquals("captura.png", nombres("owner_run", "6001"));
		// Index 0 holds defect 7001 from the data file, so the defect created here is at index 1.
		JSONObject defecto = octane.entidades.get("defects").get(1);
		assertEquals(Soporte.NOMBRE_CP, defecto.getString("name"));
		assertEquals("phase.defect.new", ref(defecto, "phase"));
		assertTrue(defecto.getString("description").contains("traza2"));
		assertEquals("3001", refs(defecto, "application_modules"));
		assertEquals("captura.png", nombres("owner_work_item", defecto.getString("id")));
		// The new defect is linked to both tests and both runs, and its phase starts as new.
		assertEquals("4001,4002", refs(defecto, "test"));
		assertEquals("5001,6001", refs(defecto, "run"));
		// Two attachments: the capture on run 6001 and the capture on the defect. CP01.log is
		// attached to neither.
		assertEquals(2, octane.adjuntos.size());
	}

	@Test
	void cfConDuplicidadReutilizaElDefectoAbierto() throws Exception {
		// In CF mode, the plan's project, plan and build names carry the Octane module, suite and
		// suite run names.
		JSONObject planificacion = new JSONObject().put("nombreProyecto", "Modulo web").put("nombreTestPlan", "Suite regresion")
				.put("nombreBuild", "Ejecucion sprint 1").put("nombreProyectoBugs", "Modulo web");
		HttpServer suite = Soporte.suiteCF(planificacion, "GESTORBUGS", "ALM / OCTANE", "URLOCTANEDEFECTO", url, "CLIENTIDOCTANEDEFECTO", "cliente_api",
				"CLIENTSECRETOCTANEDEFECTO", "secreto_api", "SHAREDSPACEOCTANEDEFECTO", "1001", "WORKSPACEOCTANEDEFECTO", "1002");
		try {
			Soporte.dosKOCF();
			assertEquals(2, octane.entidades.get("defects").size(), "el defecto 7001 del fichero de datos y uno nuevo");
			// The suite got a single defect update, for the new defect, even though two KOs were
			// reported.
			assertEquals(List.of(octane.entidades.get("defects").get(1).getString("id")), SuiteStub.ultimo.actualizacionesDefecto);
		} finally {
			suite.stop(0);
		}
	}

	@Test
	void runAutomaticaTomaLaApplicationDeLaConfiguracion() throws Exception {
		// For a value of the form APP1_***_Portal, the test expects application_udf to reference
		// APP1, the part before the separator.
		OctaneManager om = manager("Ejecucion sprint 1", "ALMO___APPLICATION_UDFALMO___LIST_NODEALMO___APPLICATION=APP1_***_Portal");
		om.reportaResultado("4003", "notas", "KO", "", null);
		JSONObject run = octane.entidad("automated_runs", om.getTestRunId());
		assertEquals("APP1", ref(run, "application_udf"));
		assertEquals("list_node.run_native_status.failed", ref(run, "native_status"));
	}

	@Test
	void crearRunCreaSuiteRunEnLaTestSuite() throws Exception {
		// With a null suite run name, crearRun supplies the name and creates the suite_run itself.
		OctaneManager om = manager(null);
		String id = om.crearRun("Ejecucion nueva");
		JSONObject run = octane.entidad("suite_run", id);
		assertEquals("Ejecucion nueva", run.getString("name"));
		assertEquals("4001", ref(run, "test"));
		assertEquals("2001", ref(run, "release"));
		// A freshly created suite run starts as not_completed, under test 4001 and release 2001.
		assertEquals("list_node.run_native_status.not_completed", ref(run, "native_status"));
	}

	@Test
	void estadoYTrazasDelDefecto() throws Exception {
		OctaneManager om = manager(null);
		assertEquals("phase.defect.opened", om.getStatusIssue("7001"));
		// Defect 7001 in the data file is expected to yield a trace count of 2.
		assertEquals(2, om.getCountDescriptionIssue("7001"));
		om.setStatusIssue("7001", "phase.defect.closed");
		assertEquals("phase.defect.closed", ref(octane.entidad("defects", "7001"), "phase"));
	}

	@Test
	void rutaEvidenciasInexistenteNoSubeNadaNiPara() throws Exception {
		OctaneManager om = manager("Ejecucion sprint 1");
		// "BQ" maps to blocked. A missing evidence path must neither throw nor upload anything,
		// and the run id 6001 must still be recorded.
		om.reportaResultado("4002", "notas", "BQ", "/no/existe/evid", null);
		assertEquals("list_node.run_native_status.blocked", ref(octane.entidad("manual_runs", "6001"), "native_status"));
		assertEquals("6001", om.getTestRunId());
		assertTrue(octane.adjuntos.isEmpty());
	}
}
