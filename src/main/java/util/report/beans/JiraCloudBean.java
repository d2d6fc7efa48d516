package util.report.beans;

import com.TeckelCom;

/**
 * Datos de conexion a Jira Cloud (usuario = email de la cuenta, contrasena = API token); el resto
 * como JiraBean.
 */
public class JiraCloudBean extends JiraBean {

	public JiraCloudBean(TeckelCom teckel, String nombreScript) throws Exception {
		super(teckel, nombreScript, "URLJIRACLOUD", "USERJIRACLOUD", "PASSJIRACLOUD");
	}
}
