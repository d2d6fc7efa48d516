package util.report.beans;

import com.TeckelCom;

import util.report.InfoProvider;

/**
 * Holds the Azure DevOps connection settings of both sides (test cases and defects), the
 * project, test plan and run of the planning, and the defect title, all resolved once in the
 * constructor.
 */
public class AzureDevopsBean {

	private String url;
	private String user;
	private String token;
	private String proyecto;
	private String testPlan;
	private String idRun;
	private String urlDefecto;
	private String userDefecto;
	private String tokenDefecto;
	private String proyectoDefecto;
	private String idTestPlan;
	private String titulo;

	public AzureDevopsBean(TeckelCom teckel, String nombreScript) throws Exception {
		String idConfiguracion = teckel.getContexto().getIdConfiguracion();
		// Organization url (https://dev.azure.com/{organization}), user and personal access token
		// of the test case side and of the defect side.
		url = teckel.getPropiedad("URLAZURE", idConfiguracion);
		user = teckel.getPropiedad("USERAZURE", idConfiguracion);
		token = teckel.getPropiedad("TOKENAZURE", idConfiguracion);
		urlDefecto = teckel.getPropiedad("URLAZUREBUG", idConfiguracion);
		userDefecto = teckel.getPropiedad("USERAZUREBUG", idConfiguracion);
		tokenDefecto = teckel.getPropiedad("TOKENAZUREBUG", idConfiguracion);
		proyecto = teckel.getNombreProyectoCP();
		testPlan = teckel.getNombreTestPlanCP();
		idRun = teckel.getIdBuildCP();
		proyectoDefecto = teckel.getNombreProyectoBug();

		// As in ZephyrBean: in mode CF the test case is looked up against the planning test plan,
		// otherwise against the test plan name.
		if (teckel.getModo().equals("CF")) {
			idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
		} else {
			idTestPlan = testPlan;
		}
		String testcaseId = teckel.getExternalIdCP(nombreScript, idTestPlan);
		titulo = InfoProvider.getNombreCP(teckel, testcaseId, idTestPlan, nombreScript);
	}

	public String getUrl() {
		return url;
	}
	public String getUser() {
		return user;
	}
	public String getToken() {
		return token;
	}
	public String getProyecto() {
		return proyecto;
	}
	public String getTestPlan() {
		return testPlan;
	}
	public String getIdRun() {
		return idRun;
	}
	public String getUrlDefecto() {
		return urlDefecto;
	}
	public String getUserDefecto() {
		return userDefecto;
	}
	public String getTokenDefecto() {
		return tokenDefecto;
	}
	public String getProyectoDefecto() {
		return proyectoDefecto;
	}
	public String getIdTestPlan() {
		return idTestPlan;
	}
	public String getTitulo() {
		return titulo;
	}
}
