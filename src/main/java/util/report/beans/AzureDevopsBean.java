package util.report.beans;

import com.TeckelCom;

public class AzureDevopsBean {

	public AzureDevopsBean(TeckelCom teckel, String nombreScript) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String getUrl() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getUser() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getToken() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getProyecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getTestPlan() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getIdRun() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getUrlDefecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getUserDefecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getTokenDefecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getProyectoDefecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getIdTestPlan() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getTitulo() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
