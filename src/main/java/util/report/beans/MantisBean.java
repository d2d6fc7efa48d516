package util.report.beans;

import com.TeckelCom;

public class MantisBean {

	public MantisBean(TeckelCom teckel, String nombreScript) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String getUrl() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getUser() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getPass() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getProyecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getTitulo() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
