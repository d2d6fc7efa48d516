package tools.xray;

import java.util.HashMap;

import com.TeckelCom;

public class XrayServerManager {

	public XrayServerManager(TeckelCom teckel, String url, String user, String pass, String projectName, String testPlanName, String testExecutionName) throws Exception {
		
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public void reportaResultado(String testCaseId, String trazas, String resultado, String rutaEvidencias, String bugId) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public void apiLinkDefectToTest(String testCaseId, String idDefecto) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
