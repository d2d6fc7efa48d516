package util.report.beans;

import com.TeckelCom;

public class XrayServerBean {

	public XrayServerBean(TeckelCom teckel, String nombreScript) throws Exception {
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
	public String getProjectName() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getTestPlanName() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getTestExecutionName() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getTestPlanId() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
