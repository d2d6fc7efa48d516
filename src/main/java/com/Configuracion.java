package com;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import util.http.HTTP;

/**
 * Configuracion general de la libreria. En modo SF se lee de un fichero con una clave por linea
 * (CLAVE=valor, '#' inicia un comentario); en modo CF se piden las claves generales al servidor
 * de la suite, cuya direccion dan las propiedades de sistema serverHOST, serverPORT y
 * serverENDPOINT. Cada getter lee la clave de su nombre sin "get" y en mayusculas.
 */
public class Configuracion {

	// Claves generales que se piden al servidor en modo CF
	private static final String[] CLAVES_CF = { "GESTORCPS", "GESTORBUGS", "FICHEROSCRIPTS", "FICHERODATOS", "RUTARAIZ", "RUTAEVIDENCIASNODO", "VERBOSELIBS" };

	private HashMap<String, String> propiedades = new HashMap<String, String>();
	private String servidor;
	private String puertoServidor;
	private String endpointEgea;

	/**
	 * Lee el fichero de configuracion. El valor es lo escrito tras el primer '=', tal cual (las
	 * rutas de Windows conservan sus barras).
	 */
	public void leerConfiguracion(String fichero) throws Exception {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fichero), StandardCharsets.UTF_8))) {
			String linea;
			while ((linea = br.readLine()) != null) {
				int igual = linea.indexOf('=');
				if (linea.trim().startsWith("#") || igual < 0) {
					continue;
				}
				propiedades.put(linea.substring(0, igual).trim(), linea.substring(igual + 1));
			}
		}
	}

	/**
	 * Lee la direccion del servidor de las propiedades de sistema y le pide las claves generales
	 * para el idConfiguracion del contexto. Una peticion fallida deja la clave sin valor y se
	 * imprime, sin lanzarse.
	 */
	public void leerConfiguracionCF() {
		servidor = System.getProperty("serverHOST");
		puertoServidor = System.getProperty("serverPORT");
		endpointEgea = System.getProperty("serverENDPOINT");
		HTTP http = new HTTP();
		Contexto contexto = new Contexto();
		for (String clave : CLAVES_CF) {
			try {
				propiedades.put(clave, http.get("http://" + servidor + ":" + puertoServidor + endpointEgea + "?s=getParametroConfig&propiedad="
						+ URLEncoder.encode(clave, "UTF-8") + "&idConf=" + contexto.getIdConfiguracion()));
			} catch (Exception e) {
				System.out.println("No se ha podido leer la propiedad " + clave + " del servidor: " + e);
			}
		}
	}

	/**
	 * Valor de cualquier clave leida, o null si no existe.
	 */
	public String getPropiedadParametro(String clave) {
		return propiedades.get(clave);
	}

	public String getServidor() {
		return servidor;
	}
	public String getPuertoServidor() {
		return puertoServidor;
	}
	public String getEndpointEgea() {
		return endpointEgea;
	}
	public String getGestorCPs() {
		return propiedades.get("GESTORCPS");
	}
	public String getGestorBugs() {
		return propiedades.get("GESTORBUGS");
	}
	public String getFicheroScripts() {
		return propiedades.get("FICHEROSCRIPTS");
	}
	public String getFicheroDatos() {
		return propiedades.get("FICHERODATOS");
	}
	public String getRutaRaiz() {
		return propiedades.get("RUTARAIZ");
	}
	public String getRutaEvidenciasNodo() {
		return propiedades.get("RUTAEVIDENCIASNODO");
	}
	public String getVerboseLibs() {
		return propiedades.get("VERBOSELIBS");
	}
	public String getTlProyecto() {
		return propiedades.get("TLPROYECTO");
	}
	public String getTlTestPlan() {
		return propiedades.get("TLTESTPLAN");
	}
	public String getTlBuild() {
		return propiedades.get("TLBUILD");
	}
	public String getAlmProyectoCP() {
		return propiedades.get("ALMPROYECTOCP");
	}
	public String getAlmTestSet() {
		return propiedades.get("ALMTESTSET");
	}
	public String getAlmProyectoBug() {
		return propiedades.get("ALMPROYECTOBUG");
	}
	public String getOctAppModuleName() {
		return propiedades.get("OCTAPPMODULENAME");
	}
	public String getOctTestSuiteName() {
		return propiedades.get("OCTTESTSUITENAME");
	}
	public String getOctSuiteRunName() {
		return propiedades.get("OCTSUITERUNNAME");
	}
	public String getOctDefectoAppModuleName() {
		return propiedades.get("OCTDEFECTOAPPMODULENAME");
	}
	public String getAzProyectoCP() {
		return propiedades.get("AZPROYECTOCP");
	}
	public String getAzTestPlan() {
		return propiedades.get("AZTESTPLAN");
	}
	public String getAzRun() {
		return propiedades.get("AZRUN");
	}
	public String getAzIdRun() {
		return propiedades.get("AZIDRUN");
	}
	public String getAzProyectoBug() {
		return propiedades.get("AZPROYECTOBUG");
	}
	public String getXrayServerProject() {
		return propiedades.get("XRAYSERVERPROJECT");
	}
	public String getXrayServerTestPlan() {
		return propiedades.get("XRAYSERVERTESTPLAN");
	}
	public String getXrayServerTestExecuction() {
		return propiedades.get("XRAYSERVERTESTEXECUCTION");
	}
	public String getXrayCloudProject() {
		return propiedades.get("XRAYCLOUDPROJECT");
	}
	public String getXrayCloudTestPlan() {
		return propiedades.get("XRAYCLOUDTESTPLAN");
	}
	public String getXrayCloudTestExecuction() {
		return propiedades.get("XRAYCLOUDTESTEXECUCTION");
	}
	public String getJrProyecto() {
		return propiedades.get("JRPROYECTO");
	}
	public String getJrCloudProyecto() {
		return propiedades.get("JRCLOUDPROYECTO");
	}
	public String getMtProyecto() {
		return propiedades.get("MTPROYECTO");
	}
	public String getZpProyecto() {
		return propiedades.get("ZPPROYECTO");
	}
	public String getZpCiclo() {
		return propiedades.get("ZPCICLO");
	}
	public String getZpVersion() {
		return propiedades.get("ZPVERSION");
	}
	public String getZpFolder() {
		return propiedades.get("ZPFOLDER");
	}
}
