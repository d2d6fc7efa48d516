package util.report.beans;

import com.TeckelCom;

public class TestlinkBean {

	public TestlinkBean(TeckelCom teckel, String nombreScript) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String getUrl() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getApiKey() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getProyecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getTestPlan() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getBuild() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
