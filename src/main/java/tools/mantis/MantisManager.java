package tools.mantis;

import java.util.HashMap;

import com.TeckelCom;

public class MantisManager {

	public MantisManager(TeckelCom teckel, String url, String user, String pass, String proyecto) throws Exception {
		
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
}
