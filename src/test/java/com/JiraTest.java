package com;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.sun.net.httpserver.HttpServer;

import stubs.JiraStub;

class JiraTest {

	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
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

	/** Evidencias del CP01: una captura (se adjunta) y su .log (no se adjunta). */
	private static void evidencias(Path proyecto) throws Exception {
		Path dir = Files.createDirectories(Soporte.evidencias(proyecto));
		Files.write(dir.resolve("captura.png"), PNG);
		Files.writeString(dir.resolve("CP01.log"), "traza1\ntraza2");
	}

	@ParameterizedTest
	@CsvSource({ "JIRA, URLJIRA, USERJIRA, PASSJIRA, tester, secreto, JRPROYECTO, PRJ",
			"JIRA - CLOUD, URLJIRACLOUD, USERJIRACLOUD, PASSJIRACLOUD, tester@example.com, api-token, JRCLOUDPROYECTO, CLD" })
	void koEnSFCreaBugConTrazasYAdjunto(String gestor, String cUrl, String cUser, String cPass, String user, String pass, String cProyecto, String proyecto) throws Exception {
		Path p = Soporte.proyecto("TC-1", "GESTORCPS=NINGUNO", "GESTORBUGS=" + gestor, "SCRIPTSYAREPORTANRESULTADOSCPS=N", "SCRIPTSYAREPORTANRESULTADOSBUGS=N",
				cUrl + "=" + urlJira, cUser + "=" + user, cPass + "=" + pass, cProyecto + "=" + proyecto);
		evidencias(p);
		TeckelCom teckel = Soporte.teckelSF(p);

		teckel.reportaResultado("CP01", "traza1\ntraza2", "KO");

		assertEquals(1, JiraStub.ISSUES.size());
		JiraStub.Issue bug = JiraStub.ISSUES.get(proyecto + "-1");
		assertEquals("Bug", bug.tipo);
		assertEquals(Soporte.NOMBRE_CP, bug.titulo);
		assertEquals("traza1\ntraza2", bug.texto());
		// Jira Server recibe texto plano; Jira Cloud (v3), un documento ADF
		assertEquals(gestor.equals("JIRA - CLOUD"), bug.descripcion instanceof JSONObject);
		assertEquals(1, bug.adjuntos.size());
		assertArrayEquals(PNG, bug.adjuntos.get("captura.png"));
	}
}
