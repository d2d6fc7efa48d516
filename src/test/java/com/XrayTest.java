/*
 * Sends results to Xray Server and Xray Cloud stubs through TeckelCom.reportaResultado, optionally
 * with a Jira stub as the bug tracker. The servidor and cloud helpers start the Xray stub into the
 * xray field and put their base keys before any extra ones. jira starts the second stub into its
 * field and returns the matching keys. parar always stops xray and stops jira only when a test
 * started it. The Cloud base address reaches the code through the xrayCloudUrl system property,
 * and assertions read the static state of each stub.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.JiraStub;
import stubs.XrayCloudStub;
import stubs.XrayServerStub;
import util.report.Report;

/** Resultados a Xray Server y Xray Cloud a traves de TeckelCom.reportaResultado, contra sus stand-ins. */
class XrayTest {

	private HttpServer xray;
	private HttpServer jira;

	@AfterEach
	void parar() {
		xray.stop(0);
		if (jira != null) {
			jira.stop(0);
		}
	}

	/** JiraStub para los defectos: claves URL, USER, PASS y proyecto del gestor dado. */
	private String[] jira(String sufijo, String user, String pass, String proyecto) throws Exception {
		// Stored in the field so that parar can stop it.
		jira = JiraStub.arrancar(0, "stubs/data/jira.json");
		String j = "JIRA" + sufijo;
		// An empty suffix yields server keys such as URLJIRA and JRPROYECTO=PRJ with
		// GESTORBUGS=JIRA. "CLOUD" yields URLJIRACLOUD, JRCLOUDPROYECTO and GESTORBUGS=JIRA -
		// CLOUD.
		return new String[] { "GESTORBUGS=" + (sufijo.isEmpty() ? "JIRA" : "JIRA - CLOUD"), "SCRIPTSYAREPORTANRESULTADOSBUGS=N", "URL" + j + "=http://localhost:" + jira.getAddress().getPort(),
				"USER" + j + "=" + user, "PASS" + j + "=" + pass, "JR" + sufijo + "PROYECTO=" + proyecto };
	}

	/** Proyecto SF con una captura y un .log en la carpeta de evidencias de CP01. */
	private static TeckelCom teckel(String externalId, String... config) throws Exception {
		Path proyecto = Soporte.proyecto(externalId, config);
		Soporte.capturaYLog(Soporte.evidencias(proyecto));
		return Soporte.teckelSF(proyecto);
	}

	private TeckelCom servidor(String ejecucion, String... config) throws Exception {
		xray = XrayServerStub.arrancar(0, "stubs/data/xrayserver.json");
		String[] base = { "GESTORCPS=XRAY - SERVER", "SCRIPTSYAREPORTANRESULTADOSCPS=N", "URLXRAYSERVER=http://localhost:" + xray.getAddress().getPort(),
				"USERXRAYSERVER=xray", "PASSXRAYSERVER=secreto", "XRAYSERVERPROJECT=DEMO", "XRAYSERVERTESTPLAN=Plan regresion", "XRAYSERVERTESTEXECUCTION=" + ejecucion };
		// The extra keys go after the base ones, so they are written later in config.txt.
		return teckel("DEMO-1", concat(base, config));
	}

	private TeckelCom cloud(String ejecucion, String... config) throws Exception {
		xray = XrayCloudStub.arrancar(0, "stubs/data/xraycloud.json");
		System.setProperty("xrayCloudUrl", "http://localhost:" + xray.getAddress().getPort());
		String[] base = { "GESTORCPS=XRAY - CLOUD", "SCRIPTSYAREPORTANRESULTADOSCPS=N", "CLIENTIDXRAYCLOUD=cliente-xray", "CLIENTSECRETXRAYCLOUD=secreto-xray",
				"XRAYCLOUDPROJECT=CLOUD", "XRAYCLOUDTESTPLAN=Plan regresion", "XRAYCLOUDTESTEXECUCTION=" + ejecucion };
		return teckel("CLOUD-1", concat(base, config));
	}

	private static String[] concat(String[] a, String[] b) {
		// copyOf pads the copy to the combined length, and arraycopy then fills the tail with b.
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	void servidorImportaElResultadoEnLaEjecucionConSusEvidencias() throws Exception {
		servidor("Ejecucion nocturna").reportaResultado("CP01", "traza1\ntraza2", "OK");

		assertEquals(1, XrayServerStub.estado.runs.size());
		JSONObject run = XrayServerStub.estado.runs.get(0);
		// "Ejecucion nocturna" is expected to resolve to the existing execution DEMO-20.
		assertEquals("DEMO-20", run.getString("testExecutionKey"));
		assertEquals("DEMO-1", run.getString("testKey"));
		assertEquals("PASS", run.getString("status"));
		assertEquals("traza1\ntraza2", run.getString("comment"));
		// Only captura.png becomes evidence; CP01.log does not.
		assertEquals("[\"captura.png\"]", run.getJSONArray("evidencias").toString());
	}

	@Test
	void servidorLlevaElDefectoQueElScriptFijaConSetBugId() throws Exception {
		TeckelCom teckel = servidor("Ejecucion nocturna", "GESTORBUGS=JIRA", "SCRIPTSYAREPORTANRESULTADOSBUGS=S");
		teckel.reportaResultado("CP01", "traza1", "OK");
		// Before any bug id is set, the run carries an empty defects list.
		assertEquals("[]", XrayServerStub.estado.runs.get(0).getJSONArray("defects").toString());
		// The bug id is set through the static Report.setBugId before the KO. The run at index 0
		// is then expected to show FAIL with BUGS-1, so the same run entry is updated.
		Report.setBugId("BUGS-1");
		teckel.reportaResultado("CP01", "traza2", "KO");

		JSONObject run = XrayServerStub.estado.runs.get(0);
		assertEquals("FAIL", run.getString("status"));
		assertEquals("[\"BUGS-1\"]", run.getJSONArray("defects").toString());
	}

	@Test
	void cloudSinEjecucionConEseNombreCreaUnaEnElTestPlan() throws Exception {
		cloud("Ejecucion nueva", "SCRIPTSYAREPORTANRESULTADOSBUGS=S").reportaResultado("CP01", "traza1\ntraza2", "KO");

		JSONObject run = XrayCloudStub.estado.runs.get(0);
		// No execution has this name, so the KO is expected to create a Test Execution with that
		// summary inside test plan CLOUD-10.
		JSONObject ejecucion = XrayCloudStub.estado.issue(run.getString("testExecutionKey"), "Test Execution");
		assertEquals("Ejecucion nueva", ejecucion.getString("summary"));
		assertEquals("CLOUD-10", ejecucion.getString("testPlanKey"));
		assertEquals("FAILED", run.getString("status"));
		assertEquals("traza1\ntraza2", run.getString("comment"));
		assertEquals("[\"captura.png\"]", run.getJSONArray("evidencias").toString());
	}

	@Test
	void servidorConJiraEnlazaElDefectoNuevoAlTest() throws Exception {
		String[] bugs = jira("", "tester", "secreto", "PRJ");
		servidor("Ejecucion nocturna", bugs).reportaResultado("CP01", "traza1\ntraza2", "KO");

		// The test takes the first key in ISSUES as the defect the KO created.
		String defecto = JiraStub.ISSUES.keySet().iterator().next();
		assertEquals(1, XrayServerStub.estado.enlaces.size());
		assertEquals(defecto, XrayServerStub.estado.enlaces.get(0).getString("inward"));
		// On Server, the new defect is linked to the test DEMO-1 as an issue link, with the defect
		// as inward.
		assertEquals("DEMO-1", XrayServerStub.estado.enlaces.get(0).getString("outward"));
	}

	@Test
	void cloudConJiraCloudEnlazaElDefectoNuevoALaEjecucionDelTest() throws Exception {
		String[] bugs = jira("CLOUD", "tester@example.com", "api-token", "CLD");
		cloud("Ejecucion nocturna", bugs).reportaResultado("CP01", "traza1\ntraza2", "KO");

		String defecto = JiraStub.ISSUES.keySet().iterator().next();
		JSONObject run = XrayCloudStub.estado.runs.get(0);
		assertEquals("CLOUD-20", run.getString("testExecutionKey"));
		// On Cloud, the defect goes into the run's defects list on execution CLOUD-20 instead.
		assertEquals("[\"" + defecto + "\"]", run.getJSONArray("defects").toString());
	}
}
