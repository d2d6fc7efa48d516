package tools.testlink;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Base64;

import com.TeckelCom;

import br.eti.kinoshita.testlinkjavaapi.TestLinkAPI;
import br.eti.kinoshita.testlinkjavaapi.constants.ExecutionStatus;
import br.eti.kinoshita.testlinkjavaapi.model.Build;
import br.eti.kinoshita.testlinkjavaapi.model.ReportTCResultResponse;
import br.eti.kinoshita.testlinkjavaapi.model.TestCase;
import br.eti.kinoshita.testlinkjavaapi.model.TestPlan;

/**
 * Cliente del API XML-RPC de TestLink (a traves de testlink-java-api) para un proyecto, test plan
 * y build. El constructor valida la dev key y resuelve los ids del test plan y de la build por
 * sus nombres.
 */
public class TestLinkManager {

	private TeckelCom teckel;
	private TestLinkAPI api;

	private String proyecto;
	private String testPlan;
	private String build;
	private int tlTestPlanId;
	private Integer tlBuildId;

	/**
	 * Conecta con TestLink (tl.checkDevKey) y resuelve el id del test plan por proyecto y nombre, y
	 * el de la build por su nombre entre las del test plan.
	 * @param teckel
	 * @param url		URL del API XML-RPC (.../lib/api/xmlrpc/v1/xmlrpc.php)
	 * @param apiKey	Dev key del usuario
	 * @param proyecto	Nombre del proyecto
	 * @param testPlan	Nombre del test plan
	 * @param build		Nombre de la build
	 */
	public TestLinkManager(TeckelCom teckel, String url, String apiKey, String proyecto, String testPlan, String build) throws Exception {
		this.teckel = teckel;
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => url=" + url + " - proyecto=" + proyecto + " - testPlan=" + testPlan + " - build=" + build);

		this.proyecto = proyecto;
		this.testPlan = testPlan;
		this.build = build;

		api = new TestLinkAPI(new URL(url), apiKey);

		TestPlan tp = api.getTestPlanByName(testPlan, proyecto);
		tlTestPlanId = tp.getId();
		teckel.getVerbose().reportMsg(thisMethod + " => idTestPlan=" + tlTestPlanId);

		// Sin build con ese nombre el id queda a null y el resultado se envia con el nombre
		Build[] builds = api.getBuildsForTestPlan(tlTestPlanId);
		if (builds != null) {
			for (Build b : builds) {
				if (b.getName() != null && b.getName().equals(build)) {
					tlBuildId = b.getId();
				}
			}
		}
		teckel.getVerbose().reportMsg(thisMethod + " => idBuild=" + tlBuildId);
	}

	public int getTlTestPlanId() throws Exception {
		return tlTestPlanId;
	}

	/**
	 * Registra el resultado del caso de prueba en la build del test plan, con las trazas como
	 * notas y el id del defecto si lo hay, y adjunta a la ejecucion los ficheros de rutaEvidencias
	 * que no son .log.
	 * @param testCaseId		External id completo del caso de prueba (p.ej. PRJ-1)
	 * @param trazas			Notas de la ejecucion
	 * @param resultado			OK / KO / BQ; cualquier otro valor queda como no ejecutado
	 * @param rutaEvidencias	Carpeta de evidencias del script
	 * @param bugId				Id del defecto asociado (puede ser null o vacio)
	 */
	public void reportaResultado(String testCaseId, String trazas, String resultado, String rutaEvidencias, String bugId) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => testCaseId=" + testCaseId + " - resultado=" + resultado + " - rutaEvidencias=" + rutaEvidencias
				+ " - bugId=" + bugId + " - trazas=(omitido)");

		TestCase tc = api.getTestCaseByExternalId(testCaseId, null);
		teckel.getVerbose().reportMsg(thisMethod + " => id interno del caso de prueba=" + tc.getId());

		String bug = (bugId == null || bugId.isEmpty()) ? null : bugId;
		ReportTCResultResponse respuesta = api.reportTCResult(tc.getId(), null, tlTestPlanId, estado(resultado), null, tlBuildId, build, trazas,
				null, null, bug, null, null, null, null, null, null);
		Integer idEjecucion = respuesta.getExecutionId();
		teckel.getVerbose().reportMsg(thisMethod + " => resultado registrado. idEjecucion=" + idEjecucion + " - mensaje=" + respuesta.getMessage());

		// Se adjuntan a la ejecucion los ficheros que no sean .log de la carpeta de evidencias
		File dir = new File(rutaEvidencias);
		File[] listaFicheros = dir.listFiles();
		if (listaFicheros != null) {
			for (File fichero : listaFicheros) {
				if (fichero.isFile() && !fichero.getName().endsWith(".log")) {
					uploadFile(idEjecucion, fichero);
				}
			}
		}
	}

	/**
	 * Adjunta un fichero a una ejecucion (tl.uploadExecutionAttachment). Un fallo se registra y no
	 * detiene el resto de adjuntos.
	 */
	private void uploadFile(Integer idEjecucion, File fichero) {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => idEjecucion=" + idEjecucion + " - fichero=" + fichero);
		try {
			String contenido = Base64.getEncoder().encodeToString(Files.readAllBytes(fichero.toPath()));
			String tipo = URLConnection.guessContentTypeFromName(fichero.getName());
			api.uploadExecutionAttachment(idEjecucion, fichero.getName(), "Evidencia " + proyecto + " / " + testPlan, fichero.getName(),
					tipo == null ? "application/octet-stream" : tipo, contenido);
		} catch (Exception e) {
			teckel.getVerbose().reportMsg(thisMethod + " => Error al adjuntar el fichero \"" + fichero + "\" a la ejecucion " + idEjecucion + ": " + e.getMessage());
		}
	}

	// OK -> passed, KO -> failed, BQ -> blocked; el resto -> not run
	private ExecutionStatus estado(String resultado) {
		switch (String.valueOf(resultado)) {
			case "OK":
				return ExecutionStatus.PASSED;
			case "KO":
				return ExecutionStatus.FAILED;
			case "BQ":
				return ExecutionStatus.BLOCKED;
			default:
				return ExecutionStatus.NOT_RUN;
		}
	}
}
