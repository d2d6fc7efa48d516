/*
 * Checks how TeckelCom reports results and defects to ALM / QC, using an AlmStub server that is
 * started before each test and stopped after it. Most tests build an SF project with the teckel
 * helper, call reportaResultado, then read the runs, test instances and defects that AlmStub
 * recorded. The last test runs in CF mode through Soporte.suiteCF instead.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.AlmStub;
import stubs.SuiteStub;

class AlmTest {

	private HttpServer alm;
	private String urlAlm;

	@BeforeEach
	void arrancar() throws Exception {
		// Port 0 is passed and the real port is read back from the server address, so URLALM and
		// URLALMBUG always match the port this server got.
		alm = AlmStub.arrancar(0, "stubs/data/alm.json");
		urlAlm = "http://localhost:" + alm.getAddress().getPort();
	}

	@AfterEach
	void parar() {
		alm.stop(0);
	}

	private TeckelCom teckel(String pass, String bugs, String... extra) throws Exception {
		// pass goes to both PASSALM and PASSALMBUG, so one wrong value breaks both logins; bugs
		// fills SCRIPTSYAREPORTANRESULTADOSBUGS.
		String[] base = { "GESTORCPS=ALM / QC", "GESTORBUGS=ALM / QC", "SCRIPTSYAREPORTANRESULTADOSCPS=N", "SCRIPTSYAREPORTANRESULTADOSBUGS=" + bugs,
				"URLALM=" + urlAlm, "USERALM=tester", "PASSALM=" + pass, "DOMINIOALM=DEFAULT", "ALMPROYECTOCP=Demo", "ALMTESTSET=Humo",
				"URLALMBUG=" + urlAlm + "/qcbin/", "USERALMBUG=tester", "PASSALMBUG=" + pass, "DOMINIOALMBUG=DEFAULT", "ALMPROYECTOBUG=Demo" };
		// The 15 base lines come first and any extra lines follow them, so one extra line gives a
		// 16-line config.
		String[] lineas = new String[base.length + extra.length];
		System.arraycopy(base, 0, lineas, 0, base.length);
		System.arraycopy(extra, 0, lineas, base.length, extra.length);
		Path proyecto = Soporte.proyecto("5", lineas);
		return Soporte.teckelSF(proyecto);
	}

	@Test
	void resultadoCreaRunEnLaInstanciaDelTestSet() throws Exception {
		TeckelCom teckel = teckel("clave", "S");
		assertEquals("Demo", teckel.getPropiedad("ALMPROYECTOCP", "1"));

		teckel.reportaResultado("CP01", "traza1\ntraza2", "OK");

		assertEquals(1, AlmStub.runs().size());
		Map<String, String> run = AlmStub.runs().get(0);
		// test 5 en el test set Humo (id 3) es la instancia 13, no la 11 de Regresion
		assertEquals("13", run.get("testcycl-id"));
		assertEquals("3", run.get("cycle-id"));
		assertEquals("5", run.get("test-id"));
		assertEquals("Passed", run.get("status"));
		assertEquals("traza1\ntraza2", run.get("comments"));
		// The status must also change on the stored test instance itself, not only on the new run.
		assertEquals("Passed", AlmStub.entidades.get("test-instances").get(2).get("status"));
		assertTrue(AlmStub.defects().isEmpty());
	}

	@Test
	void koCreaDefectoConNombreDelCasoYTrazas() throws Exception {
		// CAMPOCATEGORIAALM names the defect field user-01, which must receive AUTOMATIZACION.
		TeckelCom teckel = teckel("clave", "N", "CAMPOCATEGORIAALM=user-01");

		teckel.reportaResultado("CP01", "paso 1 KO", "KO");

		assertEquals("Failed", AlmStub.runs().get(0).get("status"));
		assertEquals(1, AlmStub.defects().size());
		Map<String, String> defecto = AlmStub.defects().get(0);
		assertEquals(Soporte.NOMBRE_CP, defecto.get("name"));
		assertEquals("paso 1 KO", defecto.get("description"));
		assertEquals("AUTOMATIZACION", defecto.get("user-01"));
		assertEquals("tester", defecto.get("detected-by"));
	}

	@Test
	void credencialesErroneasNoCreanNada() throws Exception {
		TeckelCom teckel = teckel("mala", "N");

		teckel.reportaResultado("CP01", "traza", "KO");

		assertTrue(AlmStub.runs().isEmpty());
		assertTrue(AlmStub.defects().isEmpty());
	}

	@Test
	void cfConChkDuplicidadReutilizaDefectoAbiertoYNoElCerrado() throws Exception {
		// Arguments after the JSON come in key, value pairs; BUGSTATUS_OBSOLETO lists obsolete
		// states separated by a semicolon.
		HttpServer suite = Soporte.suiteCF(new JSONObject().put("nombreProyectoBugs", "Demo"), "GESTORCPS", "TECKEL", "GESTORBUGS", "ALM / QC",
				"BUGSTATUS_OBSOLETO", "Closed;Rejected", "URLALMBUG", urlAlm, "USERALMBUG", "tester", "PASSALMBUG", "clave", "DOMINIOALMBUG", "DEFAULT");
		try {
			TeckelCom teckel = new TeckelCom();

			teckel.reportaResultado("CP01", "fallo", "KO");
			teckel.reportaResultado("CP01", "fallo", "KO");
			assertEquals(1, AlmStub.defects().size());
			String idDefecto = AlmStub.defects().get(0).get("id");
			// The suite records the defect under the same id that ALM assigned.
			assertEquals(idDefecto, SuiteStub.ultimo.defectos.get(0).get("idDef"));

			// cerrado en ALM: estado obsoleto, se crea otro
			AlmStub.defects().get(0).put("status", "Closed");
			teckel.reportaResultado("CP01", "fallo", "KO");
			assertEquals(2, AlmStub.defects().size());
		} finally {
			suite.stop(0);
			// Cleared in finally so serverHOST does not leak into later tests in the same JVM,
			// even when an assertion fails.
			System.clearProperty("serverHOST");
		}
	}
}
