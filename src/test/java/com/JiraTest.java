/*
 * Checks Jira bug reporting from TeckelCom against a JiraStub server started before each test and
 * stopped after it. The parameterized test runs the same SF KO once for Jira Server and once for
 * Jira Cloud, each with its own property keys and project key. The CF test checks that an open
 * issue is reused and an obsolete one is not.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.sun.net.httpserver.HttpServer;

import stubs.JiraStub;
import stubs.SuiteStub;

class JiraTest {

	private HttpServer jira;
	private String urlJira;

	@BeforeEach
	void arrancar() throws Exception {
		jira = JiraStub.arrancar(0, "stubs/data/jira.json");
		urlJira = "http://localhost:" + jira.getAddress().getPort();
	}

	@AfterEach
	void parar() {
		jira.stop(0);
	}


	@ParameterizedTest
	@CsvSource({ "JIRA, URLJIRA, USERJIRA, PASSJIRA, tester, secreto, JRPROYECTO, PRJ",
			"JIRA - CLOUD, URLJIRACLOUD, USERJIRACLOUD, PASSJIRACLOUD, tester@example.com, api-token, JRCLOUDPROYECTO, CLD" })
	void koEnSFCreaBugConTrazasYAdjunto(String gestor, String cUrl, String cUser, String cPass, String user, String pass, String cProyecto, String proyecto) throws Exception {
		// GESTORCPS=NINGUNO leaves only the bug manager in play.
		Path p = Soporte.proyecto("TC-1", "GESTORCPS=NINGUNO", "GESTORBUGS=" + gestor, "SCRIPTSYAREPORTANRESULTADOSCPS=N", "SCRIPTSYAREPORTANRESULTADOSBUGS=N",
				cUrl + "=" + urlJira, cUser + "=" + user, cPass + "=" + pass, cProyecto + "=" + proyecto);
		Soporte.capturaYLog(Soporte.evidencias(p));
		TeckelCom teckel = Soporte.teckelSF(p);

		teckel.reportaResultado("CP01", "traza1\ntraza2", "KO");

		assertEquals(1, JiraStub.ISSUES.size());
		// Issue keys are the project key followed by a counter, PRJ-1 or CLD-1 here.
		JiraStub.Issue bug = JiraStub.ISSUES.get(proyecto + "-1");
		assertEquals("Bug", bug.tipo);
		assertEquals(Soporte.NOMBRE_CP, bug.titulo);
		assertEquals("traza1\ntraza2", bug.texto());
		// Jira Server recibe texto plano; Jira Cloud (v3), un documento ADF
		assertEquals(gestor.equals("JIRA - CLOUD"), bug.descripcion instanceof JSONObject);
		assertEquals(1, bug.adjuntos.size());
		// The attachment must hold exactly the bytes of Soporte.PNG under the name captura.png.
		assertArrayEquals(Soporte.PNG, bug.adjuntos.get("captura.png"));
	}

	@Test
	void cfConDuplicidadReutilizaElDefectoAbiertoYNoElObsoleto() throws Exception {
		// BUGSTATUS_OBSOLETO lists Closed and Rejected, separated by a semicolon.
		HttpServer suite = Soporte.suiteCF(new JSONObject(), "GESTORBUGS", "JIRA", "URLJIRA", urlJira, "USERJIRA", "tester", "PASSJIRA", "secreto", "BUGSTATUS_OBSOLETO", "Closed;Rejected");
		try {
			TeckelCom teckel = Soporte.dosKOCF();
			assertEquals(1, JiraStub.ISSUES.size(), "el defecto abierto se reutiliza");
			assertEquals(List.of("DEMO-1"), SuiteStub.ultimo.actualizacionesDefecto);
			assertEquals(Soporte.NOMBRE_CP, JiraStub.ISSUES.get("DEMO-1").titulo);

			// Closed is an obsolete state, so the next KO must open DEMO-2 and the suite must
			// record it.
			JiraStub.cambiarEstado("DEMO-1", "Closed");
			teckel.reportaResultado("CP01", teckel.getTrazaLog("CP01"), "KO");
			assertEquals(2, JiraStub.ISSUES.size(), "un defecto en estado obsoleto no se reutiliza");
			assertTrue(SuiteStub.ultimo.defectos.stream().anyMatch(d -> d.get("idDef").equals("DEMO-2")));
		} finally {
			suite.stop(0);
		}
	}
}
