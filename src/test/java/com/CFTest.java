/*
 * Runs TeckelCom in CF mode against one suite server started for the whole class from suite.json.
 * Configuration 1 has its evidence paths moved into a temporary directory, and an added
 * configuration 2 holds proxy settings. Before each test the context is reset to 1, 1, 1 and the
 * server port is set again, since some tests change both. Each test builds a new TeckelCom and
 * checks what the SuiteStub instance held in suite recorded: traces, results, defects, evidence,
 * and generated and shared data. Those lists persist across tests, so several tests take their
 * size first and compare against it.
 */
package com;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

import com.sun.net.httpserver.HttpServer;

import stubs.SuiteStub;

/** Modo CF de extremo a extremo: TeckelCom contra el stand-in del servidor de la suite. */
class CFTest {

	static HttpServer server;
	static SuiteStub suite;

	@BeforeAll
	static void arrancar() throws Exception {
		Path dir = Files.createTempDirectory("suite");
		JSONObject datos = new JSONObject(Files.readString(Paths.get("stubs/data/suite.json")));
		// The temporary paths end in /evid/ and /, which the configuration test checks with
		// endsWith.
		datos.getJSONObject("config").getJSONObject("1").put("RUTAEVIDENCIASNODO", dir + "/evid/").put("RUTARAIZ", dir + "/");
		// Only the proxy test reads configuration 2, by setting the context's last value to 2.
		datos.getJSONObject("config").put("2", new JSONObject().put("PROXY", "proxy.local:3128").put("PROXYUSER", "usu").put("PROXYPASS", "clave"));
		server = Soporte.suite(datos);
		// SuiteStub.ultimo is read right after starting, so suite refers to this server's
		// instance.
		suite = SuiteStub.ultimo;
	}

	@AfterAll
	static void parar() {
		server.stop(0);
	}

	@BeforeEach
	void contexto() {
		Soporte.contexto("1", "1", "1");
		Soporte.servidor(server.getAddress().getPort());
	}

	@Test
	void configuracionYNombresDesdeElServidor() throws Exception {
		TeckelCom teckel = new TeckelCom();
		assertEquals("TECKEL", teckel.getGestorBugs());
		assertTrue(teckel.getConfiguracion().getRutaEvidenciasNodo().endsWith("/evid/"));
		assertEquals("CERRADO;RECHAZADO", teckel.getPropiedad("BUGSTATUS_OBSOLETO", "1"));
		// A property that does not exist reads as an empty string.
		assertEquals("", teckel.getPropiedad("NOEXISTE", "1"));
		assertEquals("Proyecto Demo", teckel.getNombreProyectoCP());
		assertEquals("Plan 1", teckel.getNombreTestPlanCP());
		assertEquals("Build 1.0", teckel.getNombreBuildCP());
		assertEquals("77", teckel.getIdBuildCP());
		assertEquals("DEMO", teckel.getNombreProyectoBug());
	}

	@Test
	void arrancaSinServidor() throws Exception {
		int libre;
		// The socket is closed before use, so nothing listens on that port; TeckelCom must still
		// start, with no CP manager and empty properties.
		try (ServerSocket s = new ServerSocket(0)) {
			libre = s.getLocalPort();
		}
		Soporte.servidor(libre);
		TeckelCom teckel = new TeckelCom();
		assertNull(teckel.getGestorCPs());
		assertEquals("", teckel.getPropiedad("GESTORCPS", "1"));
	}

	@Test
	void proxyDelServidorEnLaJVM() {
		Soporte.contexto("1", "1", "2");
		try {
			new TeckelCom();
			// proxy.local:3128 is split into host and port and set for both http and https, with
			// localhost excluded.
			assertEquals("proxy.local", System.getProperty("http.proxyHost"));
			assertEquals("3128", System.getProperty("https.proxyPort"));
			assertEquals("usu", System.getProperty("http.proxyUser"));
			assertEquals("clave", System.getProperty("https.proxyPassword"));
			assertTrue(System.getProperty("http.nonProxyHosts").contains("localhost"));
		} finally {
			// Both prefixes are cleared in finally so later tests do not go through the proxy.
			for (String p : new String[] { "proxyHost", "proxyPort", "proxyUser", "proxyPassword", "nonProxyHosts" }) {
				System.clearProperty("http." + p);
				System.clearProperty("https." + p);
			}
		}
	}

	@Test
	void trazaEsLaQueDevuelveElLogYSeCuenta() throws Exception {
		TeckelCom teckel = new TeckelCom();
		int antes = suite.trazas.size();
		// The newline, apostrophe, ampersand and percent sign must come back unchanged in the log.
		teckel.reportaTraza("CP01", "NORMAL", "OK", "paso 1\nit's ok & 100%", "N");
		// This overload also passes the internal id 101, which getTrazaLog then filters by.
		teckel.reportaTraza("CP01", "101", "GRAVE", "KO", "por id interno", "N");
		assertEquals(antes + 2, suite.trazas.size());
		assertEquals("CP01", suite.trazas.get(antes + 1).get("cp"));
		String log = teckel.getTrazaLog("CP01");
		assertTrue(log.contains("NORMAL - OK - paso 1\nit's ok & 100%"), log);
		assertTrue(teckel.getTrazaLog("CP01", "101").contains("GRAVE - KO - por id interno"));
		// The count must equal the whole trace list size, antes + 2.
		assertEquals(antes + 2, util.report.InfoProvider.getCountTrazasDB(teckel, "1", "CP01"));
		assertTrue(suite.evidencias.isEmpty());
	}

	@Test
	void trazaConDriverSubeLaCaptura() throws Exception {
		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// A dynamic proxy acts as the driver: screenshots return the 40x40 PNG, scrollTo scripts
		// return an empty list, scrollY scripts 0, devicePixelRatio scripts 1, and any other
		// script or call 40.
		WebDriver driver = (WebDriver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { WebDriver.class, JavascriptExecutor.class, TakesScreenshot.class }, (o, m, a) -> {
					if (m.getName().equals("getScreenshotAs")) {
						return ((OutputType<?>) a[0]).convertFromPngBytes(png.toByteArray());
					}
					String js = m.getName().equals("executeScript") ? (String) a[0] : "";
					return js.contains("scrollTo") ? new ArrayList<>() : js.contains("scrollY") ? 0L : js.contains("devicePixelRatio") ? 1L : 40L;
				});
		TeckelCom teckel = new TeckelCom(driver);
		teckel.reportaTraza("CP01", "NORMAL", "OK", "con captura", "S");
		assertEquals(1, suite.evidencias.size());
		SuiteStub.Evidencia e = suite.evidencias.get(0);
		assertEquals("CP01", e.script);
		assertTrue(e.fichero.startsWith("CP01_") && e.fichero.endsWith(".png"));
		// A width of 40 shows the uploaded bytes are the proxy's PNG.
		assertEquals(40, ImageIO.read(new java.io.ByteArrayInputStream(e.contenido)).getWidth());
	}

	@Test
	void koCreaDefectoTeckelQueSeReutilizaHastaQueQuedaObsoleto() throws Exception {
		TeckelCom teckel = new TeckelCom();
		// The first KO creates a Teckel defect titled with the case name and linked to external id
		// TC-1.
		teckel.reportaResultado("CP01", "traza1\ntraza2", "KO");
		Map<String, String> res = suite.resultados.get(suite.resultados.size() - 1);
		assertEquals("CP01", res.get("cp"));
		assertEquals("KO", res.get("r"));
		assertEquals(1, suite.defectosTeckel.size());
		Map<String, String> def = suite.defectosTeckel.get(0);
		assertEquals("Caso de prueba 1", def.get("tituloCP"));
		assertEquals("traza1\ntraza2", def.get("desc"));
		assertEquals("TC-1", suite.defectos.get(0).get("idCP"));

		// A second KO updates defect 1 instead of creating another.
		teckel.reportaResultado("CP01", "traza1\ntraza2", "KO");
		assertEquals(1, suite.defectosTeckel.size(), "el segundo KO reutiliza el defecto");
		assertEquals(1, suite.defectos.size());
		assertEquals(List.of("1"), suite.actualizacionesDefecto);

		// CERRADO is one of the BUGSTATUS_OBSOLETO states read in the configuration test, so the
		// next KO must create defect 2.
		def.put("estado", "CERRADO");
		teckel.reportaResultado("CP01", "traza1\ntraza2", "KO");
		assertEquals(2, suite.defectosTeckel.size(), "un defecto obsoleto no se reutiliza");
		// The fourth KO reuses defect 2, which is still NUEVO.
		teckel.reportaResultado("CP01", "traza1\ntraza2", "KO");
		assertEquals(2, suite.defectosTeckel.size());
		assertEquals("NUEVO", suite.defectos.stream().filter(d -> d.get("idDef").equals("2")).findFirst().get().get("estado"));
	}

	@Test
	void modoGNoReportaYEscribeDatosGenerados() throws Exception {
		TeckelCom teckel = new TeckelCom();
		teckel.escribirDatoGenerado("CP02", "PEDIDO", "no");
		assertTrue(suite.datosGenerados.isEmpty(), "en modo N no se escribe el dato generado");
		// With modoEjecucion G, traces and results are not sent, but generated data is, linked to
		// CP02's external id TC-2.
		System.setProperty("modoEjecucion", "G");
		int trazas = suite.trazas.size();
		int resultados = suite.resultados.size();
		teckel.reportaTraza("CP02", "NORMAL", "OK", "nada", "N");
		teckel.reportaResultado("CP02", "", "KO");
		teckel.escribirDatoGenerado("CP02", "PEDIDO", "P-1 & 2");
		System.clearProperty("modoEjecucion");
		assertEquals(trazas, suite.trazas.size());
		assertEquals(resultados, suite.resultados.size());
		Map<String, String> dato = suite.datosGenerados.get(0);
		assertEquals("PEDIDO", dato.get("n"));
		assertEquals("P-1 & 2", dato.get("v"));
		assertEquals("TC-2", dato.get("extId"));
	}

	@Test
	void datoCompartidoEntreScripts() throws Exception {
		TeckelCom teckel = new TeckelCom();
		// The ampersand and equals sign check that the value survives intact when another script
		// reads it.
		teckel.setDatoCompartido("CP01", "TOKEN", "a&b=1");
		assertEquals("a&b=1", teckel.getDatoCompartido("CP02", "TOKEN"));
		// An unknown name gives an empty string.
		assertEquals("", teckel.getDatoCompartido("CP02", "OTRO"));
	}

	@Test
	void variablesGlobales() throws Exception {
		TeckelCom teckel = new TeckelCom();
		assertArrayEquals(new String[] { "ENTORNO", "USUARIO" }, teckel.getListaVariablesGlobalesPlanificacion("1"));
		assertEquals("pre", teckel.getValorVariableGlobal("1", "ENTORNO"));
	}

	@Test
	void ancestroOKSoloTrasUnOK() throws Exception {
		TeckelCom teckel = new TeckelCom();
		// Stays false until CP02, whose external id is TC-2, has an OK result.
		assertFalse(teckel.isResultadoOKCPAncestro("TC-2"));
		teckel.reportaResultado("CP02", "ok", "OK");
		assertTrue(teckel.isResultadoOKCPAncestro("TC-2"));
	}

	@Test
	void externalIdEInternalIdDesdeTags() throws Exception {
		TeckelCom teckel = new TeckelCom();
		assertEquals("TC-1", teckel.getExternalIdCP("CP01", "500"));
		// The tag @externalId.TC-2 resolves to internal id 102; with no such tag the result is
		// empty.
		assertEquals("102", teckel.getInternalIdFromCucumberTags(new ArrayList<>(List.of("@smoke", "@externalId.TC-2"))));
		assertEquals("", teckel.getInternalIdFromCucumberTags(new ArrayList<>(List.of("@smoke"))));
	}
}
