/*
 * Checks Azure DevOps test runs and bugs from TeckelCom against one AzureStub server shared by the
 * whole class. proyecto writes a config and appends extra lines to it. proyectoConRun first
 * creates a run, then builds a config whose AZIDRUN points at that run. idRun, resultado and
 * adjuntos read back what AzureStub stored for the run. Runs and work items live in static
 * AzureStub collections that grow across tests, so tests compare against sizes taken before each
 * action instead of fixed counts.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.AzureStub;
import stubs.SuiteStub;

// One stand-in for the class: Report keeps the last defect id in a static field for the whole JVM,
// so a later result may carry a bug created by an earlier test.
class AzureTest {

	private static HttpServer azure;

	@BeforeAll
	static void arrancar() throws Exception {
		azure = AzureStub.arrancar(0, "stubs/data/azure.json");
	}

	@AfterAll
	static void parar() {
		azure.stop(0);
	}

	private static Path proyecto(String... extra) throws Exception {
		String url = "http://localhost:" + azure.getAddress().getPort() + "/org";
		Path proyecto = Soporte.proyecto("501", "GESTORCPS=AZURE DEVOPS", "GESTORBUGS=AZURE DEVOPS",
				"URLAZURE=" + url, "USERAZURE=qa", "TOKENAZURE=pat-cps", "URLAZUREBUG=" + url + "/", "USERAZUREBUG=", "TOKENAZUREBUG=pat-bugs",
				"AZPROYECTOCP=Proyecto Demo", "AZTESTPLAN=Plan Regresion", "AZPROYECTOBUG=Proyecto Bugs",
				"SCRIPTSYAREPORTANRESULTADOSCPS=N", "SCRIPTSYAREPORTANRESULTADOSBUGS=N");
		// APPEND adds the extra lines after what Soporte.proyecto wrote; for example AZIDRUN=7
		// becomes the last line of config.txt.
		Files.write(proyecto.resolve("config.txt"), List.of(extra), StandardOpenOption.APPEND);
		Soporte.capturaYLog(Soporte.evidencias(proyecto));
		return proyecto;
	}

	/** Crea una run con crearVersionEjecucionTestPlan y devuelve un proyecto con AZIDRUN apuntando a ella. */
	private static Path proyectoConRun() throws Exception {
		// Uses a project without AZIDRUN to create the run, then builds the config that carries
		// its id.
		String idRun = Soporte.teckelSF(proyecto()).crearVersionEjecucionTestPlan("Run nocturna", "CP01");
		return proyecto("AZIDRUN=" + idRun);
	}

	private static int idRun(Path proyecto) throws Exception {
		// substring(8) drops the 8-character AZIDRUN= prefix, so AZIDRUN=12 gives 12; get throws
		// if no such line exists, and parseInt throws on a non-numeric id.
		return Integer.parseInt(Files.readAllLines(proyecto.resolve("config.txt")).stream().filter(l -> l.startsWith("AZIDRUN=")).findFirst().get().substring(8));
	}

	private static JSONObject resultado(Path proyecto, String testCase) throws Exception {
		// Matches on the test case id as a string, such as 501 or 502, and fails the test when no
		// result matches.
		for (Object r : AzureStub.runs.get(idRun(proyecto)).getJSONArray("results")) {
			if (((JSONObject) r).getJSONObject("testCase").getString("id").equals(testCase)) {
				return (JSONObject) r;
			}
		}
		throw new AssertionError("sin resultado para " + testCase);
	}

	private static List<Object> adjuntos(Path proyecto, JSONObject resultado) throws Exception {
		int idRun = idRun(proyecto);
		// An attachment belongs to the result only when both its runId and its resultId match;
		// only the file names are kept.
		return AzureStub.adjuntosResultados.stream().filter(a -> a.getInt("runId") == idRun && a.getInt("resultId") == resultado.getInt("id")).map(a -> a.get("fileName")).collect(java.util.stream.Collectors.toList());
	}

	@Test
	void crearVersionEjecucionTestPlanCreaUnaRunDelPlanConTodosSusTestPoints() throws Exception {
		String idRun = Soporte.teckelSF(proyecto()).crearVersionEjecucionTestPlan("Run nocturna", "CP01");

		JSONObject run = AzureStub.runs.get(Integer.parseInt(idRun));
		assertEquals("Run nocturna", run.getString("name"));
		// The run belongs to plan 10 and holds one result per test point of that plan, two here.
		assertEquals("10", run.getJSONObject("plan").getString("id"));
		assertEquals(2, run.getJSONArray("results").length());
	}

	@Test
	void unPlanQueNoExisteNoCreaRun() throws Exception {
		int antes = AzureStub.runs.size();
		String idRun = Soporte.teckelSF(proyecto("AZTESTPLAN=Plan Inexistente")).crearVersionEjecucionTestPlan("Run", "CP01");

		assertEquals("", idRun);
		assertEquals(antes, AzureStub.runs.size());
	}

	@Test
	void reportaResultadoRegistraElResultadoEnLaRunAzIdRun() throws Exception {
		Path proyecto = proyectoConRun();
		Soporte.teckelSF(proyecto).reportaResultado("CP01", "traza1\ntraza2", "OK");

		JSONObject r = resultado(proyecto, "501");
		assertEquals("Passed", r.getString("outcome"));
		assertEquals("Completed", r.getString("state"));
		assertEquals("traza1\ntraza2", r.getString("comment"));
		assertEquals(List.of("captura.png"), adjuntos(proyecto, r));
		// Only the reported case changes; the other test point of the run stays Pending.
		assertEquals("Pending", resultado(proyecto, "502").getString("state"));
	}

	@Test
	void unKOCreaPrimeroElBugYLuegoElResultadoConElBugAsociado() throws Exception {
		Path proyecto = proyectoConRun();
		int antes = AzureStub.workItems.size();
		Soporte.teckelSF(proyecto).reportaResultado("CP01", "traza1\nfallo", "KO");

		assertEquals(antes + 1, AzureStub.workItems.size());
		// reduce((a, b) -> b) keeps the last value the map iterates over, taken here as the bug
		// just created.
		JSONObject bug = AzureStub.workItems.values().stream().reduce((a, b) -> b).get();
		JSONObject campos = bug.getJSONObject("fields");
		assertEquals("Bug", campos.getString("System.WorkItemType"));
		assertEquals("Proyecto Bugs", campos.getString("System.TeamProject"));
		assertEquals("Caso de prueba 1", campos.getString("System.Title"));
		assertEquals("traza1\nfallo", campos.getString("Microsoft.VSTS.TCM.ReproSteps"));
		JSONArray relaciones = bug.getJSONArray("relations");
		assertEquals(1, relaciones.length());
		// The bug carries a single relation, an AttachedFile, matching the single work item
		// attachment uploaded.
		assertEquals("AttachedFile", relaciones.getJSONObject(0).getString("rel"));
		assertEquals(1, AzureStub.adjuntosWit.size());

		JSONObject r = resultado(proyecto, "501");
		assertEquals("Failed", r.getString("outcome"));
		// The result links the id of the bug, which therefore must exist before the result is
		// written.
		assertEquals(bug.getInt("id"), r.getJSONArray("associatedBugs").getJSONObject(0).getInt("id"));
		assertTrue(adjuntos(proyecto, r).contains("captura.png"));
	}

	@Test
	void cfConDuplicidadReutilizaElBugAbierto() throws Exception {
		String url = "http://localhost:" + azure.getAddress().getPort() + "/org";
		// CF mode with only the bug manager set to Azure DevOps, pointing at the same AzureStub
		// server; USERAZUREBUG is left empty.
		HttpServer suite = Soporte.suiteCF(new JSONObject().put("nombreProyectoBugs", "Proyecto Bugs"), "GESTORBUGS", "AZURE DEVOPS", "URLAZUREBUG", url, "USERAZUREBUG", "", "TOKENAZUREBUG", "pat-bugs");
		try {
			int antes = AzureStub.workItems.size();
			Soporte.dosKOCF();
			// Of the reported KOs only one work item is new, and the suite records exactly one
			// defect update, carrying that bug's id.
			assertEquals(antes + 1, AzureStub.workItems.size());
			String bug = String.valueOf(AzureStub.workItems.values().stream().reduce((a, b) -> b).get().getInt("id"));
			assertEquals(List.of(bug), SuiteStub.ultimo.actualizacionesDefecto);
		} finally {
			suite.stop(0);
		}
	}
}
