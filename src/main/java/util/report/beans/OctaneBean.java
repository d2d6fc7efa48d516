/*
 * Reads the ALM Octane settings of a script once, at construction. These are the url, client
 * credentials, shared space and workspace of the test side and, from a second set of properties,
 * of the defect side, plus module, suite and suite run names taken from the planning. It also
 * works out the test case's external id and title. The static idRun lets the code that reports a
 * Run pass its id to the code that later links the defect.
 */
package util.report.beans;

import com.TeckelCom;

import util.report.InfoProvider;

/**
 * Ajustes de conexion con ALM Octane y datos del caso de prueba, leidos una vez en el constructor.
 * El lado de defectos tiene sus propias propiedades (pueden ser otro servidor, workspace y modulo).
 * El id de la ultima Run reportada se guarda en un campo estatico para enlazarle despues el defecto.
 */
public class OctaneBean {

	/**
	 * Class-wide rather than per instance: every OctaneBean reads the same value, the latest
	 * setIdRun call wins, and it is null until the first call.
	 */
	private static String idRun;

	private String url;
	private String clientId;
	private String clientSecret;
	private String sharedSpaceId;
	private String workspaceId;
	private String releaseId;
	private String testSuiteName;
	private String suiteRunName;
	private String appModuleName;
	private String urlDefecto;
	private String clientIdDefecto;
	private String clientSecretDefecto;
	private String sharedSpaceIdDefecto;
	private String workspaceIdDefecto;
	private String appModuleNameDefecto;
	private String externalId;
	private String titulo;

	public OctaneBean(TeckelCom teckel, String nombreScript) throws Exception {
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		// Every property is read for the configuration id of the current context.
		String idConf = teckel.getContexto().getIdConfiguracion();

		url = teckel.getPropiedad("URLOCTANE", idConf);
		clientId = teckel.getPropiedad("CLIENTIDOCTANE", idConf);
		clientSecret = teckel.getPropiedad("CLIENTSECRETOCTANE", idConf);
		sharedSpaceId = teckel.getPropiedad("SHAREDSPACEOCTANE", idConf);
		workspaceId = teckel.getPropiedad("WORKSPACEOCTANE", idConf);
		// Only the test side has a release property.
		releaseId = teckel.getPropiedad("RELEASEOCTANE", idConf);

		urlDefecto = teckel.getPropiedad("URLOCTANEDEFECTO", idConf);
		clientIdDefecto = teckel.getPropiedad("CLIENTIDOCTANEDEFECTO", idConf);
		clientSecretDefecto = teckel.getPropiedad("CLIENTSECRETOCTANEDEFECTO", idConf);
		sharedSpaceIdDefecto = teckel.getPropiedad("SHAREDSPACEOCTANEDEFECTO", idConf);
		workspaceIdDefecto = teckel.getPropiedad("WORKSPACEOCTANEDEFECTO", idConf);

		// Module, suite and suite run names come from the planning rather than from properties;
		// the defect module is the defect project's name.
		appModuleName = teckel.getNombreProyectoCP();
		testSuiteName = teckel.getNombreTestPlanCP();
		suiteRunName = teckel.getNombreBuildCP();
		appModuleNameDefecto = teckel.getNombreProyectoBug();

		// In CF mode the test case is looked up in the planning's test plan, otherwise by the test
		// suite name. The resulting external id, the same plan id and the script name then feed
		// the title lookup.
		String idTestPlan = teckel.getModo().equals("CF") ? InfoProvider.getIdTestPlanPlanificacion(teckel) : testSuiteName;
		externalId = teckel.getExternalIdCP(nombreScript, idTestPlan);
		titulo = InfoProvider.getNombreCP(teckel, externalId, idTestPlan, nombreScript);

		teckel.getVerbose().reportMsg(thisMethod + " => url=" + url + " - workspace=" + workspaceId + " - testSuite=" + testSuiteName
				+ " - suiteRun=" + suiteRunName + " - modulo=" + appModuleName + " - externalId=" + externalId);
	}

	public String getUrl() {
		return url;
	}
	public String getClientId() {
		return clientId;
	}
	public String getClientSecret() {
		return clientSecret;
	}
	public String getSharedSpaceId() {
		return sharedSpaceId;
	}
	public String getWorkspaceId() {
		return workspaceId;
	}
	public String getReleaseId() {
		return releaseId;
	}
	public String getTestSuiteName() {
		return testSuiteName;
	}
	public String getSuiteRunName() {
		return suiteRunName;
	}
	public String getAppModuleName() {
		return appModuleName;
	}
	public String getUrlDefecto() {
		return urlDefecto;
	}
	public String getClientIdDefecto() {
		return clientIdDefecto;
	}
	public String getClientSecretDefecto() {
		return clientSecretDefecto;
	}
	public String getSharedSpaceIdDefecto() {
		return sharedSpaceIdDefecto;
	}
	public String getWorkspaceIdDefecto() {
		return workspaceIdDefecto;
	}
	public String getAppModuleNameDefecto() {
		return appModuleNameDefecto;
	}
	public String getExternalId() {
		return externalId;
	}
	public String getTitulo() {
		return titulo;
	}

	public static String getIdRun() {
		return idRun;
	}
	/**
	 * Replaces the shared Run id for all instances, so the next getIdRun from any OctaneBean
	 * returns it.
	 */
	public static void setIdRun(String idRun) {
		OctaneBean.idRun = idRun;
	}
}
