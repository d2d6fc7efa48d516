package util.report.beans;

import com.TeckelCom;

/**
 * Datos de conexion a TestLink (URL del API XML-RPC y dev key) y nombres de proyecto, test plan y
 * build de la planificacion, resueltos una vez en el constructor.
 */
public class TestlinkBean {

	private String url;
	private String apiKey;
	private String proyecto;
	private String testPlan;
	private String build;

	public TestlinkBean(TeckelCom teckel, String nombreScript) throws Exception {
		// Las propiedades de conexion se leen para el idConfiguracion del contexto actual.
		url = teckel.getPropiedad("URLTESTLINK", teckel.getContexto().getIdConfiguracion());
		apiKey = teckel.getPropiedad("APIKEYTESTLINK", teckel.getContexto().getIdConfiguracion());
		proyecto = teckel.getNombreProyectoCP();
		testPlan = teckel.getNombreTestPlanCP();
		build = teckel.getNombreBuildCP();
	}

	public String getUrl() {
		return url;
	}
	public String getApiKey() {
		return apiKey;
	}
	public String getProyecto() {
		return proyecto;
	}
	public String getTestPlan() {
		return testPlan;
	}
	public String getBuild() {
		return build;
	}
}
