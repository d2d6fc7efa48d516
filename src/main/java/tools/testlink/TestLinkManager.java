package tools.testlink;

import java.util.HashMap;

import com.TeckelCom;

public class TestLinkManager {

	public TestLinkManager(TeckelCom teckel, String url, String apiKey, String proyecto, String testPlan, String build) throws Exception {
		
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public int getTlTestPlanId() throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public void reportaResultado(String testCaseId, String trazas, String resultado, String rutaEvidencias, String bugId) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
