package util.report.beans;

import com.TeckelCom;

import util.report.InfoProvider;

/**
 * Ajustes de Xray Cloud: credenciales de la API (CLIENTIDXRAYCLOUD, CLIENTSECRETXRAYCLOUD) y los
 * nombres de proyecto, test plan y test execution, resueltos una vez en el constructor. La direccion
 * de Xray Cloud es la de la propiedad de sistema xrayCloudUrl (ver XrayCloudManager).
 */
public class XrayCloudBean {

	private String clientId;
	private String clientSecret;
	private String projectName;
	private String testPlanName;
	private String testExecutionName;
	private String testPlanId;

	public XrayCloudBean(TeckelCom teckel, String nombreScript) throws Exception {
		clientId = teckel.getPropiedad("CLIENTIDXRAYCLOUD", teckel.getContexto().getIdConfiguracion());
		clientSecret = teckel.getPropiedad("CLIENTSECRETXRAYCLOUD", teckel.getContexto().getIdConfiguracion());
		projectName = teckel.getNombreProyectoCP();
		testPlanName = teckel.getNombreTestPlanCP();
		testExecutionName = teckel.getNombreBuildCP();
		// En modo CF el externalId se busca con el test plan de la planificacion; si no, con su nombre
		testPlanId = teckel.getModo().equals("CF") ? InfoProvider.getIdTestPlanPlanificacion(teckel) : testPlanName;
	}

	public String getClientId() {
		return clientId;
	}
	public String getClientSecret() {
		return clientSecret;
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
