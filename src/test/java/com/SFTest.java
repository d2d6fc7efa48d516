/*
 * Drives SF-mode TeckelCom without any server. Each test gets a fresh temporary project from
 * Soporte.proyecto and checks config parsing, verbose output, the .log trace file, and reads and
 * writes on the .xls sheets. Tests that need generation mode set the JVM-wide modoEjecucion
 * property to G and clear it right after the call, because teckelSF only clears it when a
 * TeckelCom is built.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Trabajos del modo SF a traves de TeckelCom, como los llama un script: configuracion desde
 * fichero, trazas en el .log, datos de prueba y compartidos en las hojas .xls.
 */
public class SFTest {

	@Test
	public void leeLaConfiguracionDelFicheroYSusNombres() throws Exception {
		// The "#TLPROYECTO" line must be ignored, since "Proyecto A" is expected. RUTAWIN must
		// come back whole, backslashes and second '=' included, so only the first '=' separates
		// key from value.
		Path proyecto = Soporte.proyecto("TC-1", "GESTORCPS=TESTLINK", "GESTORBUGS=MANTIS", "TLPROYECTO=Proyecto A",
				"TLTESTPLAN=Plan 1", "TLBUILD=Build 7", "MTPROYECTO=Bugs A", "#TLPROYECTO=comentado", "RUTAWIN=C:\\datos\\a=b");
		TeckelCom teckel = Soporte.teckelSF(proyecto);
		assertEquals("C:\\datos\\a=b", teckel.getPropiedad("RUTAWIN", "1"));
		assertNull(teckel.getPropiedad("NOEXISTE", "1"));
		assertEquals("Proyecto A", teckel.getNombreProyectoCP());
		assertEquals("Plan 1", teckel.getNombreTestPlanCP());
		assertEquals("Build 7", teckel.getNombreBuildCP());
		// With this config, getIdBuildCP is expected to return the build name "Build 7" itself.
		assertEquals("Build 7", teckel.getIdBuildCP());
		assertEquals("Bugs A", teckel.getNombreProyectoBug());
	}

	@Test
	public void verboseSoloConS() throws Exception {
		// The original stream is kept so that finally can restore System.out whatever happens.
		PrintStream original = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		try {
			// Both instances are built before output is redirected, so whatever they print while
			// loading config stays out of salida.
			TeckelCom activo = Soporte.teckelSF(Soporte.proyecto("TC-1"));
			// The base project already has VERBOSELIBS=S. The test expects this later lowercase
			// "s" to replace it and silence output, so only an uppercase S enables verbose mode.
			TeckelCom silencioso = Soporte.teckelSF(Soporte.proyecto("TC-1", "VERBOSELIBS=s"));
			System.setOut(new PrintStream(salida, true));
			silencioso.getPropiedad("GESTORCPS", "1");
			assertEquals("", salida.toString());
			activo.getPropiedad("GESTORCPS", "1");
			assertTrue(salida.toString().contains("getPropiedad => propiedad=GESTORCPS"));
		} finally {
			System.setOut(original);
		}
	}

	@Test
	public void trazaEnElLogYLecturaDelLog() throws Exception {
		TeckelCom teckel = Soporte.teckelSF(Soporte.proyecto("TC-1"));
		// With no log yet, the method returns this fixed message, not an empty string.
		assertEquals("No existe fichero de trazas", teckel.getTrazaLog(Soporte.SCRIPT));
		teckel.reportaTraza(Soporte.SCRIPT, "NORMAL", "OK", "Pagina abierta", "N");
		teckel.reportaTraza(Soporte.SCRIPT, "101", "GRAVE", "KO", "Boton ausente", "N");
		// The five-argument and six-argument traces land in the same log. Each line has the form
		// "[yyyy/MM/dd HH:mm:ss] - level - result - text".
		String[] lineas = teckel.getTrazaLog(Soporte.SCRIPT, "101").split("\n");
		assertEquals(2, lineas.length);
		assertTrue(lineas[0].matches("\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\] - NORMAL - OK - Pagina abierta"), lineas[0]);
		assertTrue(lineas[1].endsWith("] - GRAVE - KO - Boton ausente"));
	}

	@Test
	public void trazaEnModoGeneracionNoSeReporta() throws Exception {
		TeckelCom teckel = Soporte.teckelSF(Soporte.proyecto("TC-1"));
		System.setProperty("modoEjecucion", "G");
		// In mode G, no trace file is written at all.
		teckel.reportaTraza(Soporte.SCRIPT, "NORMAL", "OK", "no se escribe", "N");
		System.clearProperty("modoEjecucion");
		assertEquals("No existe fichero de trazas", teckel.getTrazaLog(Soporte.SCRIPT));
	}

	@Test
	public void datoDePruebaPorScriptYEtiqueta() throws Exception {
		TeckelCom teckel = Soporte.teckelSF(Soporte.proyecto("TC-1"));
		assertEquals("ana", teckel.getDatoPrueba(Soporte.SCRIPT, "USUARIO"));
		// A script missing from the data sheet gives "", not null.
		assertEquals("", teckel.getDatoPrueba("CP99", "USUARIO"));
	}

	@Test
	public void datoCompartidoSeEscribeYSeLee() throws Exception {
		Path proyecto = Soporte.proyecto("TC-1");
		TeckelCom teckel = Soporte.teckelSF(proyecto);
		assertEquals("", teckel.getDatoCompartido(Soporte.SCRIPT, "pedido"));
		teckel.setDatoCompartido(Soporte.SCRIPT, "pedido", "P-1");
		// The second write replaces the first, so one read returns P-2.
		teckel.setDatoCompartido(Soporte.SCRIPT, "pedido", "P-2");
		assertEquals("P-2", teckel.getDatoCompartido(Soporte.SCRIPT, "pedido"));
	}

	@Test
	public void datoGeneradoSoloEnModoG() throws Exception {
		Path proyecto = Soporte.proyecto("TC-1");
		TeckelCom teckel = Soporte.teckelSF(proyecto);
		teckel.escribirDatoGenerado(Soporte.SCRIPT, "cliente", "C-1");
		util.xls.XLSManager hoja = new util.xls.XLSManager(proyecto.resolve("src/datos.xls").toString(), "DATOS_GENERADOS");
		// Outside mode G nothing is written, so the sheet holds only its header and getNumFilas
		// reports 0.
		assertEquals(0, hoja.getNumFilas());
		System.setProperty("modoEjecucion", "G");
		teckel.escribirDatoGenerado(Soporte.SCRIPT, "cliente", "C-2");
		System.clearProperty("modoEjecucion");
		hoja = new util.xls.XLSManager(proyecto.resolve("src/datos.xls").toString(), "DATOS_GENERADOS");
		assertEquals(1, hoja.getNumFilas());
		// Row 1, columns 2, 4, 5 and 6 are EXTERNALID, SCRIPT, NOMBREDATO and VALORDATO in
		// CABECERA_DATOS order.
		assertEquals("TC-1 CP01 cliente C-2", hoja.getCellData(1, 2) + " " + hoja.getCellData(1, 4) + " " + hoja.getCellData(1, 5) + " " + hoja.getCellData(1, 6));
	}

	@Test
	public void externalIdDeLaHojaDeScriptsYExtension() throws Exception {
		TeckelCom teckel = Soporte.teckelSF(Soporte.proyecto("TC-7"));
		assertEquals("TC-7", teckel.getExternalIdCP(Soporte.SCRIPT, ""));
		assertEquals("", teckel.getExternalIdCP("CP99", ""));
		// The extension is what follows the last dot, so "a.tar.gz" gives "gz". A name whose only
		// dot is the first character, like ".bashrc", gives "".
		assertEquals("gz", teckel.getExtension("a.tar.gz"));
		assertEquals("", teckel.getExtension(".bashrc"));
	}

	@Test
	public void resultadoSinGestoresNoFalla() throws Exception {
		// No GESTORCPS or GESTORBUGS is set. The report must not throw, and the evidence folder
		// must not be created.
		Path proyecto = Soporte.proyecto("TC-1", "SCRIPTSYAREPORTANRESULTADOSCPS=S");
		TeckelCom teckel = Soporte.teckelSF(proyecto);
		teckel.reportaResultado(Soporte.SCRIPT, "traza", "OK");
		assertTrue(Files.notExists(Soporte.evidencias(proyecto)));
	}
}
