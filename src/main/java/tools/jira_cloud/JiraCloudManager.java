package tools.jira_cloud;

import java.util.HashMap;

import com.TeckelCom;
import tools.jira.JiraManager;
public class JiraCloudManager extends JiraManager {

	public JiraCloudManager(TeckelCom teckel, String url, String user, String pass, String proyecto) throws Exception {
		super(teckel, url, user, pass, proyecto);
		throw new UnsupportedOperationException("PENDIENTE");
	}

}
