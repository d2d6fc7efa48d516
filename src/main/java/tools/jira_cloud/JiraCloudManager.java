package tools.jira_cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import com.TeckelCom;
import tools.jira.JiraManager;

/**
 * Cliente de la API REST de Jira Cloud (version 3). Las peticiones son las de JiraManager; solo
 * cambia la descripcion, que la version 3 envia en Atlassian Document Format (ADF):
 * un parrafo con un nodo de texto por linea separados por saltos (hardBreak).
 */
public class JiraCloudManager extends JiraManager {

	public JiraCloudManager(TeckelCom teckel, String url, String user, String pass, String proyecto) throws Exception {
		super(teckel, url, user, pass, proyecto);
		api = "/rest/api/3";
	}

	@Override
	protected Object descripcion(String trazas) {
		JSONArray nodos = new JSONArray();
		String[] lineas = trazas.split("\n", -1);
		for (int i = 0; i < lineas.length; i++) {
			if (i > 0) {
				nodos.put(new JSONObject().put("type", "hardBreak"));
			}
			// ADF no admite nodos de texto vacios
			if (!lineas[i].isEmpty()) {
				nodos.put(new JSONObject().put("type", "text").put("text", lineas[i]));
			}
		}
		JSONObject parrafo = new JSONObject().put("type", "paragraph").put("content", nodos);
		return new JSONObject().put("type", "doc").put("version", 1).put("content", new JSONArray().put(parrafo));
	}
}
