package util.report.beans;

import com.TeckelCom;

public class OctaneBean {

	public OctaneBean(TeckelCom teckel, String nombreScript) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String getUrl() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getClientId() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getClientSecret() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getSharedSpaceId() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getWorkspaceId() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getReleaseId() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getTestSuiteName() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getSuiteRunName() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getAppModuleName() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getUrlDefecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getClientIdDefecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getClientSecretDefecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getSharedSpaceIdDefecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getWorkspaceIdDefecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getAppModuleNameDefecto() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getExternalId() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public String getTitulo() {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public static String getIdRun() {
		throw new UnsupportedOperationException("PENDIENTE");
	}
	public static void setIdRun(String idRun) {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
