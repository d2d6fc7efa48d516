package tools.alm;

import java.util.HashMap;

import com.TeckelCom;

public class AlmManager {

	public AlmManager(TeckelCom teckel, String url, String user, String pass, String dominio, String proyectoCP, String testSet, String defectoUrl, String defectoUser, String defectoPass, String defectoDominio, String proyectoBug) throws Exception {
		
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String reportaDefecto(String nombreScript, String trazas, String categoriaBug, HashMap<String, String> datos) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public void reportaResultado(String nombreScript, String trazas, String resultado) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}

	public String checkDefecto(String idDefecto) throws Exception {
		throw new UnsupportedOperationException("PENDIENTE");
	}
}
