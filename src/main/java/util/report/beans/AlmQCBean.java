package util.report.beans;

import com.TeckelCom;

/**
 * Ajustes de ALM QC de un script, leidos una vez en el constructor: URL, usuario, password y
 * dominio del lado de casos de prueba (URLALM, USERALM, PASSALM, DOMINIOALM) y del lado de
 * defectos (URLALMBUG, USERALMBUG, PASSALMBUG, DOMINIOALMBUG); el proyecto, el test set y el
 * proyecto de defectos salen de getNombreProyectoCP, getNombreTestPlanCP y getNombreProyectoBug.
 */
public class AlmQCBean {

	private String url;
	private String user;
	private String pass;
	private String dominio;
	private String proyectoCP;
	private String testSet;
	private String defectoUrl;
	private String defectoUser;
	private String defectoPass;
	private String defectoDominio;
	private String proyectoBug;

	public AlmQCBean(TeckelCom teckel, String nombreScript) throws Exception {
		String idConfiguracion = teckel.getContexto().getIdConfiguracion();
		url = teckel.getPropiedad("URLALM", idConfiguracion);
		user = teckel.getPropiedad("USERALM", idConfiguracion);
		pass = teckel.getPropiedad("PASSALM", idConfiguracion);
		dominio = teckel.getPropiedad("DOMINIOALM", idConfiguracion);
		defectoUrl = teckel.getPropiedad("URLALMBUG", idConfiguracion);
		defectoUser = teckel.getPropiedad("USERALMBUG", idConfiguracion);
		defectoPass = teckel.getPropiedad("PASSALMBUG", idConfiguracion);
		defectoDominio = teckel.getPropiedad("DOMINIOALMBUG", idConfiguracion);
		proyectoCP = teckel.getNombreProyectoCP();
		testSet = teckel.getNombreTestPlanCP();
		proyectoBug = teckel.getNombreProyectoBug();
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
	public String getDominio() {
		return dominio;
	}
	public String getProyectoCP() {
		return proyectoCP;
	}
	public String getTestSet() {
		return testSet;
	}
	public String getDefectoUrl() {
		return defectoUrl;
	}
	public String getDefectoUser() {
		return defectoUser;
	}
	public String getDefectoPass() {
		return defectoPass;
	}
	public String getDefectoDominio() {
		return defectoDominio;
	}
	public String getProyectoBug() {
		return proyectoBug;
	}
}
