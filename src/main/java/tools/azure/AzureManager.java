package tools.azure;

import java.util.HashMap;

import com.TeckelCom;

public class AzureManager {

	public AzureManager(TeckelCom teckel, String url, String user, String token, String proyecto, String testPlan, String idRun) throws Exception {
		
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String reportaDefecto(String titulo, String trazas, HashMap<String, String> datos, String rutaEvidencias) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String getStatusIssue(String idDefecto) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public int getCountDescriptionIssue(String idDefecto) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String getAzureIdTestPlan() throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public void reportaResultado(String testCaseId, String trazas, String resultado, String rutaEvidencias, String bugId) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String crearRun(String nombre) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
