package tools.jira;

import java.util.HashMap;

import com.TeckelCom;

public class JiraManager {

	public JiraManager(TeckelCom teckel, String url, String user, String pass, String proyecto) throws Exception {
		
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
