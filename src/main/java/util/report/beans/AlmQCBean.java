package util.report.beans;

import com.TeckelCom;

public class AlmQCBean {

	public AlmQCBean(TeckelCom teckel, String nombreScript) throws Exception {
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
	public String getDominio() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getProyectoCP() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getTestSet() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getDefectoUrl() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getDefectoUser() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getDefectoPass() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getDefectoDominio() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getProyectoBug() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
