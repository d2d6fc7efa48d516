package util.report.beans;

import com.TeckelCom;

public class XrayCloudBean {

	public XrayCloudBean(TeckelCom teckel, String nombreScript) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String getClientId() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getClientSecret() {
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
