/*
 * Reports results to a TestLink stub through an SF-mode TeckelCom. The helper builds a project
 * with the given API key and build "Build 1.1" and leaves a capture and log in the evidence
 * folder, so each test only varies the key.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.TestLinkStub;

public class TestLinkTest {

	private HttpServer servidor;
	private TestLinkStub testlink;

	@BeforeEach
	public void arrancar() throws Exception {
		servidor = TestLinkStub.arrancar(0, "stubs/data/testlink.json");
		testlink = TestLinkStub.de(servidor);
	}

	@AfterEach
	public void parar() {
		servidor.stop(0);
	}

	private TeckelCom teckel(String apiKey) throws Exception {
		Path proyecto = Soporte.proyecto("TC-1", "GESTORCPS=TESTLINK", "GESTORBUGS=MANTIS", "SCRIPTSYAREPORTANRESULTADOSCPS=N",
				"SCRIPTSYAREPORTANRESULTADOSBUGS=N", "URLTESTLINK=http://localhost:" + servidor.getAddress().getPort() + "/lib/api/xmlrpc/v1/xmlrpc.php",
				"APIKEYTESTLINK=" + apiKey, "TLPROYECTO=Proyecto Demo", "TLTESTPLAN=Plan Regresion", "TLBUILD=Build 1.1");
		Soporte.capturaYLog(Soporte.evidencias(proyecto));
		return Soporte.teckelSF(proyecto);
	}

	@Test
	public void resultadoConNotasYEvidenciasEnLaBuild() throws Exception {
		teckel("clave-testlink").reportaResultado("CP01", "traza1\ntraza2", "OK");

		assertEquals(1, testlink.ejecuciones.size());
		TestLinkStub.Ejecucion e = testlink.ejecuciones.get(0);
		// Ids 501, 10 and 101 are what the stub data is expected to yield for TC-1, the plan name
		// and the build name.
		assertEquals("501", e.testCaseId);
		assertEquals("10", e.testPlanId);
		assertEquals("101", e.buildId);
		assertEquals("p", e.status);
		assertEquals("traza1\ntraza2", e.notes);
		assertNull(e.bugId);
		assertEquals(1, e.adjuntos.size());
		assertArrayEquals(Soporte.PNG, e.adjuntos.get("captura.png"));
	}

	@Test
	public void devKeyInvalidaNoRegistraNadaNiLanza() throws Exception {
		// With a wrong key the call must not throw, and checkDevKey must be the only method the
		// stub saw.
		teckel("otra-clave").reportaResultado("CP01", "traza1", "OK");

		assertTrue(testlink.ejecuciones.isEmpty());
		assertEquals("[tl.checkDevKey]", testlink.metodos.toString());
	}
}
