/*
 * Builds a Configuration from a JSON file named by the pathJsonConfig system property, or from
 * individual system properties when that property is set to an empty string. It then runs one
 * action. action sets connection properties, creates a TeckelCom and an OctaneManager from the
 * settings, and dispatches on accion.
 */
package tools.runnable;

import com.TeckelCom;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import tools.octane.OctaneManager;

public class Main {
	public static void action(Configuration config) throws Exception {
		System.setProperty("serverHOST", "127.0.0.1");
		System.setProperty("serverPORT", "80");
		System.setProperty("serverENDPOINT", "/teckel/PROJECT01/teckel/egea-bootstrap/egea/egeaconnect.php");
		TeckelCom teckel = new TeckelCom();
		teckel.setModo("SF");
		OctaneManager octane;
		octane = new OctaneManager(teckel,config.getUrl(), 
					config.getClientId(), 
					config.getClientSecret(), 
					config.getSharedSpaceId(), 
					config.getWorkspaceId(), 
					config.getReleaseId(), 
					config.getTestSuiteNam(), 
					config.getSuiteRunName(), 
					config.getAppModuleNam());
		
		// Both spellings run uploadFile, while reportaDefecto and any unmatched value do nothing.
		// A null accion, such as "accion": null in the JSON, throws NullPointerException here.
		switch(config.getAccion()) {
		case "upoadFile":
		case "uploadFile":
			octane.uploadFile(config.getIdRun(), config.getFichero());
			break;
		case "reportaDefecto":
			// sin implementar
			break;
		case "reportaResultado":
			octane.reportaResultado(config.getExternalId(), config.getNotas(), config.getResultado(), config.getRutaEvidencias(), config.getBugId());
			break;
		}
		
	}

	public static void main(String[] args) throws Exception {
		// Because a default is supplied, the value is never null, so the readProperties branch
		// runs only when the property is explicitly set to "".
		String pathJsonConfig = System.getProperty("pathJsonConfig", "C:\\Users\\usuario\\Desktop\\700\\pathJsonConfig.json");
		
		Configuration config = null;
		
		if(pathJsonConfig == null || pathJsonConfig.isEmpty()) {
			config = new Configuration();
			config.readProperties();
		}else {
			File file = new File(pathJsonConfig);
			if(!file.exists()) {
				throw new FileNotFoundException(new StringBuilder("El archivo de configuración json no se ha encontrado en la siguiente ruta: ").append(pathJsonConfig).toString());
			}else {
				ObjectMapper objectMapper = new ObjectMapper();
				try {
					config = objectMapper.readValue(file, Configuration.class);
					System.out.println(config.toString());
				} catch (IOException e) {
					throw new IOException(new StringBuilder("No se ha leido correctamente el archivo de configuración json de la ruta: ").append(pathJsonConfig).toString(), e);
				}
			}
		}
		try {
			action(config);
		}catch(Exception e) {
			throw e;
		}
		
	}

}
