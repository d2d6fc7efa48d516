package util.report.beans;

import com.TeckelCom;

import util.report.InfoProvider;

/**
 * Datos de conexion a Jira (Server / Data Center) para el reporte de defectos: URL, usuario y
 * contrasena o token, el proyecto del gestor de defectos y el titulo del defecto (nombre del CP).
 */
public class JiraBean {

	private String url;
	private String user;
	private String pass;
	private String proyecto;
	private String titulo;

	public JiraBean(TeckelCom teckel, String nombreScript) throws Exception {
		this(teckel, nombreScript, "URLJIRA", "USERJIRA", "PASSJIRA");
	}

	/** Lee los ajustes de las claves dadas: JiraCloudBean usa las suyas. */
	protected JiraBean(TeckelCom teckel, String nombreScript, String claveUrl, String claveUser, String clavePass) throws Exception {
		String idConfiguracion = teckel.getContexto().getIdConfiguracion();
		url = teckel.getPropiedad(claveUrl, idConfiguracion);
		user = teckel.getPropiedad(claveUser, idConfiguracion);
		pass = teckel.getPropiedad(clavePass, idConfiguracion);
		proyecto = teckel.getNombreProyectoBug();

		// En modo CF el CP se busca en el test plan de la planificacion; en SF la hoja de scripts
		// solo necesita el nombre del script.
		String idTestPlan = teckel.getModo().equals("CF") ? InfoProvider.getIdTestPlanPlanificacion(teckel) : "";
		String externalId = teckel.getExternalIdCP(nombreScript, idTestPlan);
		titulo = InfoProvider.getNombreCP(teckel, externalId, idTestPlan, nombreScript);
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
	public String getProyecto() {
		return proyecto;
	}
	public String getTitulo() {
		return titulo;
	}
}
