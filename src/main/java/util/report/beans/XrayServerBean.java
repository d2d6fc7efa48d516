package util.report.beans;

import com.TeckelCom;

import util.report.InfoProvider;

/**
 * Ajustes de Xray Server: conexion (URLXRAYSERVER, USERXRAYSERVER, PASSXRAYSERVER) y los nombres de
 * proyecto, test plan y test execution, resueltos una vez en el constructor.
 */
public class XrayServerBean {

	private String url;
	private String user;
	private String pass;
	private String projectName;
	private String testPlanName;
	private String testExecutionName;
	private String testPlanId;

	public XrayServerBean(TeckelCom teckel, String nombreScript) throws Exception {
		url = teckel.getPropiedad("URLXRAYSERVER", teckel.getContexto().getIdConfiguracion());
		user = teckel.getPropiedad("USERXRAYSERVER", teckel.getContexto().getIdConfiguracion());
		pass = teckel.getPropiedad("PASSXRAYSERVER", teckel.getContexto().getIdConfiguracion());
		projectName = teckel.getNombreProyectoCP();
		testPlanName = teckel.getNombreTestPlanCP();
		testExecutionName = teckel.getNombreBuildCP();
		// En modo CF el externalId se busca con el test plan de la planificacion; si no, con su nombre
		testPlanId = teckel.getModo().equals("CF") ? InfoProvider.getIdTestPlanPlanificacion(teckel) : testPlanName;
	}

	public String getUrl() {
		return url;
	}
	public String getUser() {
		return user;
	}
	public String getPass() {
		return pass;
	}
	public String getProjectName() {
		return projectName;
	}
	public String getTestPlanName() {
		return testPlanName;
	}
	public String getTestExecutionName() {
		return testExecutionName;
	}
	public String getTestPlanId() {
		return testPlanId;
	}
}
