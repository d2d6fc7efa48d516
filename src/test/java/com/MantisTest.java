/*
 * Tests result reporting through TeckelCom, with TestLink as the case manager and Mantis as the
 * bug tracker. Each test gets its own pair of local HTTP stubs, started on free ports before it
 * and stopped after it. A test builds a temporary project through Soporte, leaves a capture and a
 * log as evidence, and reports results. It then checks what the stubs recorded: issues,
 * attachments and TestLink executions. The second test runs in CF mode and takes its configuration
 * from a suite stub instead of config.txt.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.MantisStub;
import stubs.SuiteStub;
import stubs.TestLinkStub;

public class MantisTest {

	private HttpServer srvMantis;
	private HttpServer srvTestlink;
	private MantisStub mantis;
	private TestLinkStub testlink;

	@BeforeEach
	public void arrancar() throws Exception {
		// Port 0 lets the OS pick a free port. The URLs in each test's configuration are built
		// from getAddress().getPort(), so they can only be written after these servers start.
		srvMantis = MantisStub.arrancar(0, "stubs/data/mantis.json");
		srvTestlink = TestLinkStub.arrancar(0, "stubs/data/testlink.json");
		mantis = MantisStub.de(srvMantis);
		testlink = TestLinkStub.de(srvTestlink);
	}

	@AfterEach
	public void parar() {
		// stop(0) closes at once, so the next test starts from fresh servers and freshly loaded
		// data.
		srvMantis.stop(0);
		srvTestlink.stop(0);
	}

	@Test
	public void koCreaLaIncidenciaYElResultadoLlevaSuIdPeroNoElOKSiguiente() throws Exception {
		// With both SCRIPTSYAREPORTAN flags at N, the test expects TeckelCom itself to send the
		// TestLink result and open the Mantis issue. URLMANTIS ends in a slash here, while the CF
		// test passes it without one.
		Path proyecto = Soporte.proyecto("TC-1", "GESTORCPS=TESTLINK", "GESTORBUGS=MANTIS", "SCRIPTSYAREPORTANRESULTADOSCPS=N",
				"SCRIPTSYAREPORTANRESULTADOSBUGS=N", "URLTESTLINK=http://localhost:" + srvTestlink.getAddress().getPort() + "/lib/api/xmlrpc/v1/xmlrpc.php",
				"APIKEYTESTLINK=clave-testlink", "TLPROYECTO=Proyecto Demo", "TLTESTPLAN=Plan Regresion", "TLBUILD=Build 1.0",
				"URLMANTIS=http://localhost:" + srvMantis.getAddress().getPort() + "/", "USERMANTIS=ana", "PASSMANTIS=token-mantis", "MTPROYECTO=Proyecto Bugs");
		// Both captura.png and CP01.log are left in evid/1/CP01, but the assertions below expect
		// only the capture as an attachment.
		Soporte.capturaYLog(Soporte.evidencias(proyecto));

		TeckelCom teckel = Soporte.teckelSF(proyecto);
		teckel.reportaResultado("CP01", "traza1\ntraza2\nfallo", "KO");

		// The test expects the new issue under id 8, with the trace text copied verbatim as its
		// description.
		JSONObject issue = mantis.issues.get(8);
		assertEquals(Soporte.NOMBRE_CP, issue.getString("summary"));
		assertEquals("traza1\ntraza2\nfallo", issue.getString("description"));
		assertEquals("Proyecto Bugs", issue.getJSONObject("project").getString("name"));
		assertEquals(1, mantis.adjuntos.get(8).size());
		assertArrayEquals(Soporte.PNG, mantis.adjuntos.get(8).get("captura.png"));

		// The KO reaches TestLink as status "f", with the Mantis id as bugId and build 100 for
		// "Build 1.0".
		TestLinkStub.Ejecucion e = testlink.ejecuciones.get(0);
		assertEquals("f", e.status);
		assertEquals("8", e.bugId);
		assertEquals("100", e.buildId);

		// The same TeckelCom then reports an OK. It is expected to go out as "p" with no bugId, so
		// the id from the previous KO must not carry over.
		teckel.reportaResultado("CP01", "traza1", "OK");
		assertEquals("p", testlink.ejecuciones.get(1).status);
		assertNull(testlink.ejecuciones.get(1).bugId);
	}

	@Test
	public void cfNoReutilizaUnDefectoQueMantisNoConoceYSiElAbierto() throws Exception {
		// The evidence folder follows the evid/<planificacion>/<script> layout, here planificacion
		// 1 and script CP01.
		Path evid = Files.createTempDirectory("evid");
		Soporte.capturaYLog(evid.resolve("1").resolve("CP01"));
		// CHKDUPLICIDADBUG=S is what lets the second KO reuse the open defect instead of creating
		// another, as the assertions below expect.
		JSONObject config = new JSONObject().put("GESTORCPS", "TESTLINK").put("GESTORBUGS", "MANTIS").put("RUTAEVIDENCIASNODO", evid.toString())
				.put("SCRIPTSYAREPORTANRESULTADOSCPS", "N").put("SCRIPTSYAREPORTANRESULTADOSBUGS", "N").put("CHKDUPLICIDADBUG", "S")
				.put("BUGSTATUS_OBSOLETO", "closed;resolved").put("VERBOSELIBS", "S")
				.put("URLTESTLINK", "http://localhost:" + srvTestlink.getAddress().getPort() + "/lib/api/xmlrpc/v1/xmlrpc.php").put("APIKEYTESTLINK", "clave-testlink")
				.put("URLMANTIS", "http://localhost:" + srvMantis.getAddress().getPort()).put("USERMANTIS", "ana").put("PASSMANTIS", "token-mantis");
		JSONObject plan = new JSONObject().put("idTestPlan", "10").put("nombreProyecto", "Proyecto Demo").put("nombreTestPlan", "Plan Regresion")
				.put("nombreBuild", "Build 1.1").put("idBuild", "101").put("nombreProyectoBugs", "Proyecto Bugs");
		// Config and planificaciones are keyed by "1" to match the 1/1/1 context that
		// Soporte.suite sets. Scripts maps CP01 to externalId TC-1.
		JSONObject datos = new JSONObject().put("config", new JSONObject().put("1", config)).put("planificaciones", new JSONObject().put("1", plan))
				.put("scripts", new JSONArray().put(new JSONObject().put("cp", "CP01").put("externalId", "TC-1").put("idInterno", "101").put("nombreCP", Soporte.NOMBRE_CP)));
		// Soporte.suite must run before dosKOCF. It sets the context and server system properties
		// that a TeckelCom built without a config file relies on.
		HttpServer srvSuite = Soporte.suite(datos);
		try {
			SuiteStub suite = SuiteStub.ultimo;
			// La suite ya tiene el defecto 99 del CP, que Mantis no tiene
			Map<String, String> previo = new HashMap<>(Map.of("idDef", "99", "idPlanif", "1", "idPaq", "1", "idCP", "TC-1", "nombreCP", "CP01",
					"tituloCP", Soporte.NOMBRE_CP, "desc", "traza1", "estado", "new", "gestorBugs", "MANTIS"));
			// The map is a mutable HashMap copy, so the stub can change "estado" in place and the
			// OBSOLETO assertion can see it. Map.of alone would be immutable.
			suite.defectos.add(previo);

			TeckelCom teckel = Soporte.dosKOCF();

			// El 99 se marca obsoleto y se crea la incidencia 8, que el segundo KO reutiliza
			assertEquals(2, mantis.issues.size());
			// Both KOs send the same getTrazaLog text, and issue 8 carries it as its description.
			assertEquals(teckel.getTrazaLog("CP01"), mantis.issues.get(8).getString("description"));
			assertEquals("8", testlink.ejecuciones.get(0).bugId);
			assertEquals("8", testlink.ejecuciones.get(1).bugId);
			assertEquals("OBSOLETO", previo.get("estado"));
			// The order matters: 99 is updated first, when it is marked OBSOLETO, and then 8 is
			// registered.
			assertEquals(List.of("99", "8"), suite.actualizacionesDefecto);
			// Exactly one row for 8 means the second KO reused the defect rather than adding a
			// duplicate.
			assertEquals(1, suite.defectos.stream().filter(d -> d.get("idDef").equals("8")).count());
		} finally {
			// The suite server is not covered by @AfterEach, so finally stops it even when an
			// assertion fails.
			srvSuite.stop(0);
		}
	}
}
