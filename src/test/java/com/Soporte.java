package com;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;
import stubs.SuiteStub;

/**
 * Ayuda comun de los tests: un proyecto de pruebas en una carpeta temporal (config.txt, hojas
 * .xls y carpeta de evidencias), el contexto de ejecucion y un TeckelCom en modo SF.
 */
public final class Soporte {

	public static final String SCRIPT = "CP01";
	public static final String NOMBRE_CP = "Caso de prueba 1";
	/** Contenido de la captura que los tests dejan como evidencia. */
	public static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
	public static final String[] CABECERA_DATOS = { "IDPLANIFICACION", "IDPAQUETE", "EXTERNALID", "FECHA", "SCRIPT", "NOMBREDATO", "VALORDATO" };

	private Soporte() {
	}

	/** Contexto de ejecucion en las propiedades de sistema (modoEjecucion N). */
	public static void contexto(String idPlanificacion, String idPaquete, String idConfiguracion) {
		System.setProperty("idPlanificacion", idPlanificacion);
		System.setProperty("idPaquete", idPaquete);
		System.setProperty("idConfiguracion", idConfiguracion);
		System.clearProperty("modoEjecucion");
	}

	/** Direccion del servidor de la suite (modo CF) en las propiedades de sistema. */
	public static void servidor(int puerto) {
		System.setProperty("serverHOST", "localhost");
		System.setProperty("serverPORT", String.valueOf(puerto));
		System.setProperty("serverENDPOINT", "/teckel/egeaconnect.php");
	}

	/**
	 * Proyecto SF en una carpeta temporal: config.txt con RUTARAIZ, RUTAEVIDENCIASNODO,
	 * FICHEROSCRIPTS, FICHERODATOS, VERBOSELIBS=S y las lineas dadas; src/scripts.xls con el
	 * script CP01 y su externalId; datosPrueba.xls con el dato USUARIO=ana de CP01; y src/datos.xls
	 * con las hojas DATOS_GENERADOS y DATOS_COMPARTIDOS.
	 */
	public static Path proyecto(String externalId, String... lineasConfig) throws Exception {
		Path dir = Files.createTempDirectory("teckel");
		Files.createDirectories(dir.resolve("src"));
		List<String> lineas = new ArrayList<>(Arrays.asList(
				"# configuracion de pruebas",
				"RUTARAIZ=" + dir + "/",
				"RUTAEVIDENCIASNODO=" + dir + "/evid/",
				"FICHEROSCRIPTS=scripts.xls",
				"FICHERODATOS=datosPrueba.xls",
				"VERBOSELIBS=S"));
		lineas.addAll(Arrays.asList(lineasConfig));
		Files.write(dir.resolve("config.txt"), lineas, StandardCharsets.UTF_8);
		xls(dir.resolve("src/scripts.xls"), "SCRIPTS", new String[][] { { "SCRIPT", "EXTERNALID", "NOMBRECP" }, { SCRIPT, externalId, NOMBRE_CP } });
		xls(dir.resolve("datosPrueba.xls"), "DATOS", new String[][] { { "SCRIPT", "USUARIO" }, { SCRIPT, "ana" } });
		xls(dir.resolve("src/datos.xls"), "DATOS_GENERADOS", new String[][] { CABECERA_DATOS }, "DATOS_COMPARTIDOS", new String[][] { CABECERA_DATOS });
		return dir;
	}

	/** TeckelCom en modo SF con el config.txt del proyecto y el contexto 1/1/1. */
	public static TeckelCom teckelSF(Path proyecto) throws Exception {
		contexto("1", "1", "1");
		TeckelCom teckel = new TeckelCom();
		teckel.setModo("SF");
		teckel.leerConfiguracion(proyecto.resolve("config.txt").toString());
		return teckel;
	}

	/** Carpeta de evidencias del script CP01 en la planificacion 1. */
	public static Path evidencias(Path proyecto) {
		return proyecto.resolve("evid").resolve("1").resolve(SCRIPT);
	}

	/** Deja en la carpeta dada una captura (captura.png, se adjunta) y el log CP01.log (no se adjunta). */
	public static Path capturaYLog(Path dir) throws Exception {
		Files.createDirectories(dir);
		Files.write(dir.resolve("captura.png"), PNG);
		Files.writeString(dir.resolve("CP01.log"), "traza");
		return dir;
	}

	/**
	 * Arranca el stand-in de la suite con estos datos (en un fichero temporal) y apunta a el el
	 * contexto 1/1/1 y la direccion del servidor.
	 */
	public static HttpServer suite(JSONObject datos) throws Exception {
		Path fichero = Files.createTempFile("suite", ".json");
		Files.writeString(fichero, datos.toString());
		HttpServer server = SuiteStub.arrancar(0, fichero.toString());
		contexto("1", "1", "1");
		servidor(server.getAddress().getPort());
		return server;
	}

	/**
	 * Stand-in de la suite con stubs/data/suite.json (CHKDUPLICIDADBUG=S), sin gestor de casos, estos
	 * datos en la planificacion 1 y estas claves (pares clave, valor) en la configuracion 1.
	 */
	public static HttpServer suiteCF(JSONObject planificacion, String... clavesValores) throws Exception {
		JSONObject datos = StubServer.leerDatos("stubs/data/suite.json");
		planificacion.keySet().forEach(k -> datos.getJSONObject("planificaciones").getJSONObject("1").put(k, planificacion.get(k)));
		JSONObject config = datos.getJSONObject("config").getJSONObject("1").put("GESTORCPS", "NINGUNO")
				.put("RUTAEVIDENCIASNODO", Files.createTempDirectory("teckel") + "/evid/");
		for (int i = 0; i < clavesValores.length; i += 2) {
			config.put(clavesValores[i], clavesValores[i + 1]);
		}
		return suite(datos);
	}

	/**
	 * En modo CF: dos trazas KO de CP01 y dos KO con las trazas tal como las devuelve getTrazaLog,
	 * como las reporta un script.
	 */
	public static TeckelCom dosKOCF() throws Exception {
		TeckelCom teckel = new TeckelCom();
		teckel.reportaTraza(SCRIPT, "NORMAL", "KO", "traza1", "N");
		teckel.reportaTraza(SCRIPT, "NORMAL", "KO", "traza2", "N");
		teckel.reportaResultado(SCRIPT, teckel.getTrazaLog(SCRIPT), "KO");
		teckel.reportaResultado(SCRIPT, teckel.getTrazaLog(SCRIPT), "KO");
		return teckel;
	}

	/** Escribe un .xls con pares (nombre de hoja, filas). */
	public static void xls(Path fichero, Object... hojasYFilas) throws Exception {
		try (HSSFWorkbook libro = new HSSFWorkbook()) {
			for (int h = 0; h < hojasYFilas.length; h += 2) {
				Sheet hoja = libro.createSheet((String) hojasYFilas[h]);
				String[][] filas = (String[][]) hojasYFilas[h + 1];
				for (int i = 0; i < filas.length; i++) {
					Row fila = hoja.createRow(i);
					for (int j = 0; j < filas[i].length; j++) {
						fila.createCell(j).setCellValue(filas[i][j]);
					}
				}
			}
			try (FileOutputStream fos = new FileOutputStream(fichero.toFile())) {
				libro.write(fos);
			}
		}
	}
}
