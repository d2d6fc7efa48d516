package util.report.beans;

import com.TeckelCom;

import util.report.InfoProvider;

/**
 * Datos de conexion a Mantis (URL, usuario y token del API REST), proyecto de defectos y titulo
 * del defecto (nombre del caso de prueba), resueltos una vez en el constructor.
 */
public class MantisBean {

	private String url;
	private String user;
	private String pass;
	private String proyecto;
	private String titulo;

	public MantisBean(TeckelCom teckel, String nombreScript) throws Exception {
		// Las propiedades de conexion se leen para el idConfiguracion del contexto actual.
		url = teckel.getPropiedad("URLMANTIS", teckel.getContexto().getIdConfiguracion());
		user = teckel.getPropiedad("USERMANTIS", teckel.getContexto().getIdConfiguracion());
		pass = teckel.getPropiedad("PASSMANTIS", teckel.getContexto().getIdConfiguracion());
		proyecto = teckel.getNombreProyectoBug();

		// En modo CF el caso de prueba se busca en el test plan de la planificacion; en SF, por
		// el nombre del test plan (la hoja de scripts solo mira el nombre del script).
		String idTestPlan;
		if (teckel.getModo().equals("CF")) {
			idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
		} else {
			idTestPlan = teckel.getNombreTestPlanCP();
		}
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
