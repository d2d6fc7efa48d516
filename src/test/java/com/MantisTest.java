package com;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.MantisStub;
import stubs.TestLinkStub;

public class MantisTest {

	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
	private HttpServer srvMantis;
	private HttpServer srvTestlink;
	private MantisStub mantis;
	private TestLinkStub testlink;

	@BeforeEach
	public void arrancar() throws Exception {
		srvMantis = MantisStub.arrancar(0, "stubs/data/mantis.json");
		srvTestlink = TestLinkStub.arrancar(0, "stubs/data/testlink.json");
		mantis = MantisStub.de(srvMantis);
		testlink = TestLinkStub.de(srvTestlink);
	}

	@AfterEach
	public void parar() {
		srvMantis.stop(0);
		srvTestlink.stop(0);
	}

	private static void evidencias(Path evid) throws Exception {
		Files.createDirectories(evid);
		Files.write(evid.resolve("captura.png"), PNG);
		Files.write(evid.resolve("CP01.log"), "traza".getBytes());
	}

	@Test
	public void koCreaLaIncidenciaYElResultadoLlevaSuId() throws Exception {
		Path proyecto = Soporte.proyecto("TC-1", "GESTORCPS=TESTLINK", "GESTORBUGS=MANTIS", "SCRIPTSYAREPORTANRESULTADOSCPS=N",
				"SCRIPTSYAREPORTANRESULTADOSBUGS=N", "URLTESTLINK=http://localhost:" + srvTestlink.getAddress().getPort() + "/lib/api/xmlrpc/v1/xmlrpc.php",
				"APIKEYTESTLINK=clave-testlink", "TLPROYECTO=Proyecto Demo", "TLTESTPLAN=Plan Regresion", "TLBUILD=Build 1.0",
				"URLMANTIS=http://localhost:" + srvMantis.getAddress().getPort() + "/", "USERMANTIS=ana", "PASSMANTIS=token-mantis", "MTPROYECTO=Proyecto Bugs");
		evidencias(Soporte.evidencias(proyecto));

		Soporte.teckelSF(proyecto).reportaResultado("CP01", "traza1\ntraza2\nfallo", "KO");

		JSONObject issue = mantis.issues.get(8);
		assertEquals(Soporte.NOMBRE_CP, issue.getString("summary"));
		assertEquals("traza1\ntraza2\nfallo", issue.getString("description"));
		assertEquals("Proyecto Bugs", issue.getJSONObject("project").getString("name"));
		assertEquals(1, mantis.adjuntos.get(8).size());
		assertArrayEquals(PNG, mantis.adjuntos.get(8).get("captura.png"));

		TestLinkStub.Ejecucion e = testlink.ejecuciones.get(0);
		assertEquals("f", e.status);
		assertEquals("8", e.bugId);
		assertEquals("100", e.buildId);
	}
}
