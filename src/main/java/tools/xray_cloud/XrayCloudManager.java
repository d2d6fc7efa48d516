package tools.xray_cloud;

import java.util.HashMap;

import com.TeckelCom;

public class XrayCloudManager {

	public XrayCloudManager(TeckelCom teckel, String clientId, String clientSecret, String projectName, String testPlanName, String testExecutionName) throws Exception {
		
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public void reportaResultado(String testCaseId, String trazas, String resultado, String rutaEvidencias, String bugId) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public void apiLinkDefectToTest(String testCaseId, String idDefecto) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
