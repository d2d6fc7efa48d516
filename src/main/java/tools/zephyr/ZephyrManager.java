package tools.zephyr;

import java.util.HashMap;

import com.TeckelCom;

public class ZephyrManager {

	public ZephyrManager(TeckelCom teckel, String url, String user, String pass, String proyecto, String ciclo, String version, String folder) throws Exception {
		
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String getZpIdCiclo() throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public void reportaResultado(String testCaseId, String trazas, String resultado, String rutaEvidencias) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public void reportaStep(String testCaseId, int ordenStep, String resultado) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public void linkIssueToTest(String idDefecto, String idCP) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public void linkIssueToStep(String idDefecto, String idCP, int numeroStep) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
