/*
 * Gathers, when constructed, the connection settings and identifiers that a report needs. URL,
 * user and password are read as properties for the context's configuration id. Project and cycle
 * come from the teckel object, and version and folder come from InfoProvider. After construction
 * the values are plain state, read and replaced through getters and setters with no checks.
 */
package util.report.beans;

import com.TeckelCom;

import util.report.InfoProvider;

public class ZephyrBean {

	private String urlZephyr;
	private String userZephyr;
	private String passZephyr;
	private String ciclo;
	private String proyecto;
	private String testcaseId;
	private String version;
	private String folder;
	
	public ZephyrBean (TeckelCom teckel, String nombreScript) throws Exception {
		
		urlZephyr = teckel.getPropiedad("URLZEPHYR", teckel.getContexto().getIdConfiguracion());
		userZephyr = teckel.getPropiedad("USERZEPHYR", teckel.getContexto().getIdConfiguracion());
		passZephyr = teckel.getPropiedad("PASSZEPHYR", teckel.getContexto().getIdConfiguracion());
		proyecto = teckel.getNombreProyectoCP();
		ciclo = teckel.getNombreTestPlanCP();		
		 
		// In mode CF, the external test-case id is looked up against the planning test-plan id
		// from InfoProvider. In any other mode it is looked up against the cycle name read just
		// above, so ciclo must be set before this line. A null getModo() throws here.
		if(teckel.getModo().equals("CF")) {
			testcaseId = teckel.getExternalIdCP(nombreScript, InfoProvider.getIdTestPlanPlanificacion(teckel) );
		} else {
			testcaseId = teckel.getExternalIdCP(nombreScript, ciclo );
		}
		version = InfoProvider.getZephyrVersion(teckel);
		folder = InfoProvider.getZephyrFolder(teckel);

	}
	

	public String getUrlZephyr() {
		return urlZephyr;
	}
	public void setUrlZephyr(String urlZephyr) {
		this.urlZephyr = urlZephyr;
	}
	public String getUserZephyr() {
		return userZephyr;
	}
	public void setUserZephyr(String userZephyr) {
		this.userZephyr = userZephyr;
	}
	public String getPassZephyr() {
		return passZephyr;
	}
	public void setPassZephyr(String passZephyr) {
		this.passZephyr = passZephyr;
	}
	public String getCiclo() {
		return ciclo;
	}
	public void setCiclo(String ciclo) {
		this.ciclo = ciclo;
	}
	public String getProyecto() {
		return proyecto;
	}
	public void setProyecto(String proyecto) {
		this.proyecto = proyecto;
	}
	public String getTestcaseId() {
		return testcaseId;
	}
	public void setTestcaseId(String testcaseId) {
		this.testcaseId = testcaseId;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getFolder() {
		return folder;
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	
	
}
