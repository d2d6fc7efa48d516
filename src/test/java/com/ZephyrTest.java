/*
 * Runs TeckelCom's reporting against a local Zephyr stub on an ephemeral port, then reads the
 * stub's static maps to check the results. It checks that each test case gets one execution in the
 * configured cycle and folder. It also checks the execution's status, comment and attachment, the
 * per-step statuses, and defect links coming from Jira. Each test builds its project through
 * Soporte.proyecto, with config keys that point at the stub.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.JiraStub;
import stubs.ZephyrStub;
import util.report.Report;

class ZephyrTest {

	private HttpServer zephyr;
	private Path proyecto;

	@BeforeEach
	void arrancar() throws Exception {
		// Port 0 lets the system choose a free port, and the port actually bound is read back to
		// build URLZEPHYR.
		zephyr = ZephyrStub.arrancar(0, "stubs/data/zephyr.json");
		proyecto = Soporte.proyecto("ZEP-1", "GESTORCPS=ZEPHYR", "URLZEPHYR=http://localhost:" + zephyr.getAddress().getPort() + "/",
				"USERZEPHYR=qa", "PASSZEPHYR=secreto", "ZPPROYECTO=ZEP", "ZPCICLO=Ciclo 1", "ZPVERSION=v1.0", "ZPFOLDER=Regresion",
				"SCRIPTSYAREPORTANRESULTADOSCPS=N", "SCRIPTSYAREPORTANRESULTADOSBUGS=N");
		Soporte.capturaYLog(Soporte.evidencias(proyecto));
	}

	@AfterEach
	void parar() {
		zephyr.stop(0);
	}

	/**
	 * Asserts that exactly one execution exists before returning it, so a second report that
	 * creates a new execution instead of updating the first one fails here.
	 */
	private static JSONObject unicaEjecucion() {
		assertEquals(1, ZephyrStub.ejecuciones.size());
		return ZephyrStub.ejecuciones.values().iterator().next();
	}

	/**
	 * Returns the status of the first step result with the given stepId. get() throws
	 * NoSuchElementException when the stub holds no such step, which fails the test.
	 */
	private static String estadoStep(int stepId) {
		return ZephyrStub.stepResults.values().stream().filter(s -> s.getInt("stepId") == stepId).findFirst().get().getString("status");
	}

	@Test
	void reportaResultadoDejaEstadoComentarioYAdjuntoEnLaEjecucionDelCiclo() throws Exception {
		Soporte.teckelSF(proyecto).reportaResultado("CP01", "traza1\ntraza2", "OK");

		JSONObject e = unicaEjecucion();
		// The expected cycle and folder ids are those the data file stubs/data/zephyr.json gives
		// to cycle Ciclo 1 and folder Regresion.
		assertEquals(5, e.getInt("cycleId"));
		assertEquals(7, e.getInt("folderId"));
		assertEquals("ZEP-1", e.getString("issueKey"));
		// Status codes are compared as strings: the tests expect "1" after OK and "2" after KO.
		assertEquals("1", e.getString("executionStatus"));
		assertEquals("traza1\ntraza2", e.getString("comment"));
		assertEquals(List.of("captura.png"), ZephyrStub.adjuntos.get(e.get("id").toString()));
	}

	@Test
	void unSegundoResultadoActualizaLaMismaEjecucion() throws Exception {
		TeckelCom teckel = Soporte.teckelSF(proyecto);
		teckel.reportaResultado("CP01", "primera", "OK");
		teckel.reportaResultado("CP01", "segunda", "KO");

		JSONObject e = unicaEjecucion();
		assertEquals("2", e.getString("executionStatus"));
		assertEquals("segunda", e.getString("comment"));
	}

	@Test
	void laVersionEligeElCicloDeMismoNombre() throws Exception {
		// These lines are appended after the ones written in setup, and the test expects them to
		// win. ZPVERSION=v2.0 must select cycle 6, and the empty ZPFOLDER must leave folderId null
		// or absent.
		Files.write(proyecto.resolve("config.txt"), List.of("ZPVERSION=v2.0", "ZPFOLDER="), java.nio.file.StandardOpenOption.APPEND);
		Soporte.teckelSF(proyecto).reportaResultado("CP01", "traza", "OK");

		JSONObject e = unicaEjecucion();
		assertEquals(6, e.getInt("cycleId"));
		assertTrue(e.isNull("folderId") || !e.has("folderId"));
	}

	@Test
	void reportaStepPoneElEstadoDeEseStep() throws Exception {
		Soporte.teckelSF(proyecto).reportaStep("CP01", 2, "traza del step", "KO", null);

		// Step number 2 maps to stepId 302, which becomes "2" for KO. Step 1 (stepId 301) is not
		// reported and keeps "-1".
		assertEquals("2", estadoStep(302));
		assertEquals("-1", estadoStep(301));
	}

	@Test
	void unDefectoDeJiraSeVinculaAlStepResult() throws Exception {
		TeckelCom teckel = Soporte.teckelSF(proyecto);
		teckel.setGestorCPs("ZEPHYR");
		// Here step number 1 is expected to resolve to stepId 301.
		Report.linkIssueToStep(teckel, "CP01", "BUG-7", 1, "JIRA");

		JSONObject s = ZephyrStub.stepResults.values().stream().filter(r -> r.getInt("stepId") == 301).findFirst().get();
		assertEquals("BUG-7", s.getJSONArray("defects").getJSONObject(0).getString("key"));
	}

	@Test
	void conGestorBugsJiraUnKOVinculaElNuevoDefectoALaEjecucion() throws Exception {
		HttpServer jira = JiraStub.arrancar(0, "stubs/data/jira.json");
		// The Jira stub is stopped in finally even if reporting throws. JiraStub.ISSUES is static,
		// so it can still be read after the stop.
		try {
			Files.write(proyecto.resolve("config.txt"), List.of("GESTORBUGS=JIRA", "URLJIRA=http://localhost:" + jira.getAddress().getPort(),
					"USERJIRA=tester", "PASSJIRA=secreto", "JRPROYECTO=PRJ"), java.nio.file.StandardOpenOption.APPEND);
			Soporte.teckelSF(proyecto).reportaResultado("CP01", "traza1\ntraza2", "KO");
		} finally {
			jira.stop(0);
		}

		// PRJ-1 is the first key the Jira stub gives in project PRJ, and the KO execution must
		// carry that key as its defect.
		assertEquals(List.of("PRJ-1"), List.copyOf(JiraStub.ISSUES.keySet()));
		JSONObject e = unicaEjecucion();
		assertEquals("2", e.getString("executionStatus"));
		assertEquals("PRJ-1", e.getJSONArray("executionDefects").getJSONObject(0).getString("defectKey"));
	}
}
