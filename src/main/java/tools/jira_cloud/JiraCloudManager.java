package tools.jira_cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import com.TeckelCom;
import tools.jira.JiraManager;

/**
 * Cliente de la API REST de Jira Cloud (version 3). Las peticiones son las de JiraManager; solo
 * cambia la descripcion, que la version 3 envia y devuelve en Atlassian Document Format (ADF):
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

	@Override
	protected String texto(Object descripcion) {
		// Los parrafos y los hardBreak son saltos de linea; los nodos de texto, su texto.
		StringBuilder sb = new StringBuilder();
		JSONArray parrafos = ((JSONObject) descripcion).optJSONArray("content");
		for (int p = 0; parrafos != null && p < parrafos.length(); p++) {
			if (p > 0) {
				sb.append("\n");
			}
			JSONArray nodos = parrafos.getJSONObject(p).optJSONArray("content");
			for (int i = 0; nodos != null && i < nodos.length(); i++) {
				JSONObject nodo = nodos.getJSONObject(i);
				sb.append(nodo.optString("type").equals("hardBreak") ? "\n" : nodo.optString("text"));
			}
		}
		return sb.toString();
	}
}
