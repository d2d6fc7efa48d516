package com;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.openqa.selenium.WebDriver;

import util.datos.Datos;
import util.http.HTTP;
import util.proxy.ProxyAuthenticator;
import util.report.InfoProvider;
import util.report.Report;
import util.report.Verbose;
import util.screenshots.ScreenShots;
import util.xls.XLSManager;

/**
 * Entry point for scripts. In CF mode it talks to the server over HTTP; otherwise it uses the
 * local configuration and files. Most methods treat any value other than "CF" as SF, but
 * getPropiedad, getListaVariablesGlobalesPlanificacion, getValorVariableGlobal and
 * isResultadoOKCPAncestro act only on an exact "SF".
 */
public class TeckelCom implements ITeckelCom {

	/* ATRIBUTOS */
	// Libreria HTTP
	private HTTP http;
	// Contexto de ejecución. Identifica el test que está ejecutando.
	private Contexto contexto;
	// Configuración general de la librería
	private Configuracion configuracion;
	// Gestor de datos de prueba
	private Datos datos;
	// Driver de selenium para la captura de imágenes
	private WebDriver driver;
	// Herramienta de gestión de casos de prueba (configurado desde Teckel)
	private String gestorCPs;
	// Herramienta de gestión de bugs (configurado desde Teckel)
	private String gestorBugs;
	// Auto reporte de resultados en el gestor de casos de prueba
	private String autoReportResultadoCPs;
	// Auto reporte de resultados en el gestor de bugs
	private String autoReportResultadoBugs;
	// Indica si los scripts ya reportan por sí mismos los resultados al gestor de casos de prueba
	private String scriptsYaReportanResultadosCPs;
	// Indica si los scripts ya reportan por sí mismos los resultados al gestor de bugs
	private String scriptsYaReportanResultadosBugs;
	// Ruta del fichero con la configuración
	private String ficheroConf;
	// Ruta del fichero con los scripts (modo SF)
	private String ficheroScripts;
	// Gestion verbose de la libreria
	private Verbose verbose;
	// Modo de funcionamiento (CF/SF)
	private String modo;
	
	/**
	 * Starts in CF mode, reads the CF configuration, then applies JVM proxy settings. Setting the
	 * mode later does not re-read configuration.
	 */
	public TeckelCom(){		
		System.out.println("Nueva compilacion");
		http = new HTTP();
		contexto = new Contexto();
		configuracion = new Configuracion();
		datos = new Datos();
		// Establecemos el modo a clasico y probar a leer la configuración
		this.modo = "CF";
		try {
			this.leerConfiguracion();
		} catch (Exception e) {
			// Se continúa sin configuración
		}
		// Setup proxy info
		this.setupProxy();
	}
	
	/**
	 * Same as the no-argument constructor, but keeps the driver that capturarEvidencia needs. With
	 * a null driver no screenshots are taken.
	 */
	public TeckelCom(WebDriver driver){		
		System.out.println("Nueva compilacion");
		http = new HTTP();
		contexto = new Contexto();
		configuracion = new Configuracion();
		datos = new Datos();
		// Establecemos el modo a clasico y probamos a leer configuración
		this.modo = "CF";
		this.driver = driver;
		try {
			this.leerConfiguracion();
		} catch (Exception e) {
			// Se continúa sin configuración
		}
		// El verbose solo existe tras leer la configuración
		if (verbose != null) {
			verbose.reportMsg("Nueva compilacion");
		}
		// Setup proxy info
		this.setupProxy();
	}

	/* Getters y setters */
	@Override
	public HTTP getHttp() {
		return http;
	}
	@Override
	public void setHttp(HTTP http) {
		this.http = http;
	}
	@Override
	public Contexto getContexto() {
		// Most methods replace this field with a newly read Contexto, so a reference taken earlier
		// is not updated.
		return contexto;
	}
	@Override
	public void setContexto(Contexto contexto) {
		this.contexto = contexto;
	}
	@Override
	public Configuracion getConfiguracion() {
		return configuracion;
	}
	@Override
	public void setConfiguracion(Configuracion configuracion) {
		this.configuracion = configuracion;
	}
	public String getFicheroConfiguracion() {
		return ficheroConf;
	}
	public void setFicheroConfiguracion(String fichero) {
		this.ficheroConf = fichero;
	}
	public Datos getDatos() {
		return datos;
	}
	public void setDatos(Datos datos) {
		this.datos = datos;
	}
	@Override
	public String getGestorCPs() {
		return gestorCPs;
	}
	@Override
	public void setGestorCPs(String gestorCPs) {
		this.gestorCPs = gestorCPs;
	}
	@Override
	public String getGestorBugs() {
		return gestorBugs;
	}
	@Override
	public void setGestorBugs(String gestorBugs) {
		this.gestorBugs = gestorBugs;
	}
	@Override
	public String getModo() {
		return modo;
	}
	@Override
	public void setModo(String modo) {
		// Changing the mode does not re-read configuration; call leerConfiguracion afterwards if
		// it must follow the new mode.
		this.modo = modo;
	}
	@Override
	public String getAutoReportResultadoCPs() {
		return autoReportResultadoCPs;
	}
	@Override
	public void setAutoReportResultadoCPs(String autoReportResultadoCPs) {
		this.autoReportResultadoCPs = autoReportResultadoCPs;
	}
	@Override
	public String getAutoReportResultadoBugs() {
		return autoReportResultadoBugs;
	}
	@Override
	public void setAutoReportResultadoBugs(String autoReportResultadoBugs) {
		this.autoReportResultadoBugs = autoReportResultadoBugs;
	}
	@Override
	public String getScriptsYaReportanResultadosCPs() {
		return scriptsYaReportanResultadosCPs;
	}
	@Override
	public void setScriptsYaReportanResultadosCPs(String scriptsYaReportanResultadosCPs) {
		this.scriptsYaReportanResultadosCPs = scriptsYaReportanResultadosCPs;
	}
	@Override
	public String getScriptsYaReportanResultadosBugs() {
		return scriptsYaReportanResultadosBugs;
	}
	@Override
	public void setScriptsYaReportanResultadosBugs(String scriptsYaReportanResultadosBugs) {
		this.scriptsYaReportanResultadosBugs = scriptsYaReportanResultadosBugs;
	}
	public WebDriver getDriver() {
		return driver;
	}
	public void setDriver(WebDriver driver) {
		this.driver = driver;
	}
	public String getFicheroScripts() {
		return ficheroScripts;
	}
	public void setFicheroScripts(String ficheroScripts) {
		this.ficheroScripts = ficheroScripts;
	}
	public Verbose getVerbose() {
		return verbose;
	}
	public void setVerbose(Verbose verbose) {
		this.verbose = verbose;
	}
	
	/**
	 * Lee la configuración del fichero pasado por parámetro.
	 * 
	 * @param ficheroConf - Ruta del fichero con la configuración
	 * @throws Exception 
	 */
	@Override
	public void leerConfiguracion(String ficheroConf) throws Exception {
		try {
			// Stored first, so later data calls use this path even if reading fails below.
			this.ficheroConf = ficheroConf;
			// Leer todos los parámetros configurados en fichero de configuración
			this.configuracion.leerConfiguracion(ficheroConf);
			// In CF mode the CF settings are read after the file, into the same configuracion
			// object.
			if (this.modo.equals("CF")) {
				// En modo CF se lee además la configuración CF
				this.configuracion.leerConfiguracionCF();
			}
			// Propiedades
			this.gestorCPs = this.configuracion.getGestorCPs();
			this.gestorBugs = this.configuracion.getGestorBugs();
			this.ficheroScripts = this.configuracion.getFicheroScripts();
			if (this.configuracion.getVerboseLibs() == null) {
				this.verbose = new Verbose.VerboseOFF();
			} else {
				// Verbose is on only for exactly "S"; null or any other value turns it off.
				if (this.configuracion.getVerboseLibs().equals("S")) {
					this.verbose = new Verbose.VerboseON();				
				} else {
					this.verbose = new Verbose.VerboseOFF();				
				}
			}
		} catch (Exception e) {
			// Printed and rethrown. The constructors use the no-argument overload and continue
			// without configuration if it fails.
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Lee la configuración para el API.
	 * 
	 * @throws Exception
	 */
	public void leerConfiguracion() throws Exception {
		try {
			// Unlike the overload with a path, no file is read. In SF mode only values already
			// held by configuracion are copied.
			if (this.modo.equals("CF")) {
				this.configuracion.leerConfiguracionCF();
			} 
			// Propiedades
			this.gestorCPs = this.configuracion.getGestorCPs();
			this.gestorBugs = this.configuracion.getGestorBugs();			
			this.ficheroScripts = this.configuracion.getFicheroScripts();
			if (this.configuracion.getVerboseLibs() == null) {
				this.verbose = new Verbose.VerboseOFF();
			} else {
				if (this.configuracion.getVerboseLibs().equals("S")) {
					this.verbose = new Verbose.VerboseON();				
				} else {
					this.verbose = new Verbose.VerboseOFF();				
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Devuelve el valor de la propiedad especificada.
	 * En caso de no encontrar el valor, devuelve vacío.
	 * 
	 * @param propiedad - nombre de la propiedad a consultar.
	 * @param idConfiguracion - ID de configuración actual
	 * @return valor de la propiedad
	 * @throws Exception 
	 */
	@Override
	public String getPropiedad(String propiedad, String idConfiguracion) throws Exception {
		// Element 0 of a new Throwable's stack trace is the current method, so log lines carry the
		// class and method name. The other methods open with the same idiom.
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => propiedad=" + propiedad + " - idConfiguracion=" + idConfiguracion);
		String resultado = "";
		// Encoded for the query string, e.g. "PROXY USER" becomes "PROXY+USER". Only the CF branch
		// uses the encoded form; SF looks up the raw name.
		String prop = URLEncoder.encode(propiedad, "UTF-8");
		String link = "";
		try {		
			if (this.modo.equals("CF")) {
		    	link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
		    			"?s=getParametroConfig&" + "propiedad=" + prop + "&" + "idConf=" + idConfiguracion;
				resultado = http.get(link); 					
			} else if (this.modo.equals("SF")) {
				resultado = this.configuracion.getPropiedadParametro(propiedad);
			}
			verbose.reportMsg(thisMethod + " => valor propiedad = " + resultado);
		} catch (Exception e) {
			// Failures are printed and swallowed. A failed request and a mode other than "CF" or
			// "SF" both return "".
			e.printStackTrace();
		}
		return resultado;	
	}

	/**
	 * Devuelve el nombre del proyecto donde se alojan los casos de prueba en el repositorio.
	 * 
	 * @throws Exception 
	 */
	public String getNombreProyectoCP() throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => leyendo contexto...");
	    // The context is read again on every call and replaces the field, so getContexto returns
	    // the latest read.
	    contexto = new Contexto();
		contexto.readContextoEjecucion();
		String resultado = "";
		String link = "";
		// CF mode asks the server using the plan id from the context; every other mode reads the
		// local configuration.
		if (this.modo.equals("CF")) {
			verbose.reportMsg(thisMethod + " => modo CF, recuperando idPlanificacion...");
			String idPlanificacion = contexto.getIdPlanificacion();
			verbose.reportMsg(thisMethod + " => idPlanificacion=" + idPlanificacion);
	    	link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
	    			"?s=getNombreTestProjectTestLink&" + "idPlanif=" + idPlanificacion;		            
			resultado = http.get(link);
			verbose.reportMsg(thisMethod + " => nombre proyecto gestor cps = " + resultado);
		} else {
			verbose.reportMsg(thisMethod + " => modo SF, consultando propiedades desde config.txt");
			// In SF mode gestorCPs comes from the configuration. A switch on a null String throws
			// NullPointerException, and a value not listed leaves "".
			switch (gestorCPs) {
				case "TESTLINK":
					resultado = configuracion.getTlProyecto();
					verbose.reportMsg(thisMethod + " => Gestor TestLink, nombre proyecto gestor cps = " + resultado);					
					break;
				case "ALM / QC":
					resultado = configuracion.getAlmProyectoCP();
					verbose.reportMsg(thisMethod + " => Gestor ALM, nombre proyecto gestor cps = " + resultado);					
					break;
				case "ALM / OCTANE":
					resultado = configuracion.getOctAppModuleName();
					verbose.reportMsg(thisMethod + " => Gestor Alm Octane, nombre proyecto gestor cps = " + resultado);
					break;
				case "AZURE DEVOPS":
					resultado = configuracion.getAzProyectoCP();
					verbose.reportMsg(thisMethod + " => Gestor Azure DevOps, nombre proyecto gestor cps = " + resultado);					
					break;
				case "XRAY - SERVER":					
					resultado = configuracion.getXrayServerProject();
					verbose.reportMsg(thisMethod + " => Gestor Xray Server, nombre proyecto gestor cps = " + resultado);
					break;
				case "XRAY - CLOUD":					
					resultado = configuracion.getXrayCloudProject();
					verbose.reportMsg(thisMethod + " => Gestor Xray Cloud, nombre proyecto gestor cps = " + resultado);
					break;
				case "ZEPHYR":
					resultado = configuracion.getZpProyecto();
					verbose.reportMsg(thisMethod + " => Gestor Zephyr, nombre proyecto gestor cps = " + resultado);
				    break;
			}
		}
		return resultado;
	}

	/**
	 * Devuelve el nombre del testplan (gestor de casos de prueba) al cual está asociado la planificacion.
	 * 
	 * @throws Exception 
	 */
	public String getNombreTestPlanCP() throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => leyendo contexto...");
		contexto = new Contexto();
		contexto.readContextoEjecucion();
		String resultado = "";
		String link = "";
		if (this.modo.equals("CF")) {
			verbose.reportMsg(thisMethod + " => modo CF. recuperando idPlanificacion...");
			String idPlanificacion = contexto.getIdPlanificacion();
			verbose.reportMsg(thisMethod + " => idPlanificacion=" + idPlanificacion);
	    	link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
	    			"?s=getNombreTestPlanTestLink&" + "idPlanif=" + idPlanificacion;	
			resultado = http.get(link);
			verbose.reportMsg(thisMethod + " => nombre testplan = " + resultado);
		} else {
			verbose.reportMsg(thisMethod + " => modo SF, consultando propiedades desde fichero configuracion");
			switch (gestorCPs) {
				case "TESTLINK":
					resultado = configuracion.getTlTestPlan();
					verbose.reportMsg(thisMethod + " => Gestor TestLink, nombre testplan = " + resultado);
					break;
				case "ALM / QC":
					resultado = configuracion.getAlmTestSet();
					verbose.reportMsg(thisMethod + " => Gestor ALM, nombre testplan = " + resultado);
					break;
				case "ALM / OCTANE":
					resultado = configuracion.getOctTestSuiteName();
					verbose.reportMsg(thisMethod + " => Gestor Alm Octane, nombre testplan = " + resultado);
					break;
				case "AZURE DEVOPS":
					resultado = configuracion.getAzTestPlan();
					verbose.reportMsg(thisMethod + " => Gestor Azure DevOps, nombre testplan = " + resultado);
					break;
				case "XRAY - SERVER":					
					resultado = configuracion.getXrayServerTestPlan();
					verbose.reportMsg(thisMethod + " => Gestor Xray Server, nombre testplan = " + resultado);
					break;
				case "XRAY - CLOUD":					
					resultado = configuracion.getXrayCloudTestPlan();
					verbose.reportMsg(thisMethod + " => Gestor Xray Cloud, nombre testplan = " + resultado);
					break;
				case "ZEPHYR":
					resultado = configuracion.getZpCiclo();
					verbose.reportMsg(thisMethod + " => Gestor Zephyr, nombre testplan = " + resultado);
					break;
			}		
		}
		return resultado;
	}

	/**
	 * Devuelve el nombre del buid (gestor de casos de prueba) al cual está asociado la planificacion.
	 * 
	 * @throws Exception 
	 */
	public String getNombreBuildCP() throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => leyendo contexto...");
		contexto = new Contexto();
		contexto.readContextoEjecucion();
		String resultado = "";
		String link = "";
		if (this.modo.equals("CF")) {
			verbose.reportMsg(thisMethod + " => modo CF, leyendo contexto para obtener idPlanificacion...");
			String idPlanificacion = contexto.getIdPlanificacion();
			verbose.reportMsg(thisMethod + " => idPlanificacion=" + idPlanificacion);
	    	link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
	    			"?s=getNombreBuildTestLink&" + "idPlanif=" + idPlanificacion;			
			resultado = http.get(link);
			verbose.reportMsg(thisMethod + " => build = " + resultado);
		} else {
			verbose.reportMsg(thisMethod + " => modo SF, consultando propiedades desde config.txt");
			switch (gestorCPs) {
				// Several managers return null here while an unlisted manager returns "", so
				// callers must handle both.
				case "AZURE DEVOPS":				
					resultado = configuracion.getAzRun();
					verbose.reportMsg(thisMethod + " => Gestor Azure DevOps, run = " + resultado + " => N/A");
					break;
				case "XRAY - SERVER":				
					resultado = configuracion.getXrayServerTestExecuction();
					verbose.reportMsg(thisMethod + " => Gestor Xray Server, build = " + resultado + " => N/A");
					break;
				case "XRAY - CLOUD":				
					resultado = configuracion.getXrayCloudTestExecuction();
					verbose.reportMsg(thisMethod + " => Gestor Xray Cloud, build = " + resultado + " => N/A");
					break;
				case "ALM / OCTANE":
					resultado = configuracion.getOctSuiteRunName();
					verbose.reportMsg(thisMethod + " => Gestor ALm Octane, build = " + resultado + " => N/A");
					break;
				case "TECKEL":					
					resultado = null;
					verbose.reportMsg(thisMethod + " => Gestor Teckel, build = " + resultado + " => N/A");
					break;
				case "ALM / QC":
					resultado = null;
					verbose.reportMsg(thisMethod + " => Gestor ALM, build = " + resultado + " => N/A");
					break;
				case "TESTLINK":
					resultado = configuracion.getTlBuild();
					verbose.reportMsg(thisMethod + " => Gestor TestLink, build = " + resultado);
					break;
				case "ZEPHYR":
					resultado = null;
					verbose.reportMsg(thisMethod + " => Gestor Zephyr, build = " + resultado + " => N/A");
					break;
			}		
		}
		return resultado;	
	}
	
	/**
	 * Devuelve el identificador del buid (gestor de casos de prueba) al cual está asociado la planificacion.
	 * 
	 * @throws Exception 
	 */
	public String getIdBuildCP() throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => leyendo contexto...");
		contexto = new Contexto();
		contexto.readContextoEjecucion();
		String resultado = "";
		String link = "";
		if (this.modo.equals("CF")) {
			verbose.reportMsg(thisMethod + " => modo CF, leyendo contexto para obtener idPlanificacion...");
			String idPlanificacion = contexto.getIdPlanificacion();
			verbose.reportMsg(thisMethod + " => idPlanificacion=" + idPlanificacion);
	    	link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
	    			"?s=getIdBuildTestLink&" + "idPlanif=" + idPlanificacion;
			resultado = http.get(link);
			verbose.reportMsg(thisMethod + " => build = " + resultado);
		} else {
			verbose.reportMsg(thisMethod + " => modo SF, consultando propiedades desde config.txt");
			// As in getNombreBuildCP, most managers give null and an unlisted one gives "".
			switch (gestorCPs) {
				case "AZURE DEVOPS":				
					resultado = configuracion.getAzIdRun();
					verbose.reportMsg(thisMethod + " => Gestor Azure DevOps, Id run = " + resultado);
					break;
				case "XRAY - SERVER":
					resultado = null;
					verbose.reportMsg(thisMethod + " => Gestor Xray Server, Id build = " + resultado);
					break;
				case "XRAY - CLOUD":
					resultado = null;
					verbose.reportMsg(thisMethod + " => Gestor Xray Cloud, Id build = " + resultado);
					break;
				case "ALM / OCTANE":
					resultado = null;
					verbose.reportMsg(thisMethod + " => Gestor Alm Octane, Id build = " + resultado);
					break;
				case "TECKEL":					
					resultado = null;
					verbose.reportMsg(thisMethod + " => Gestor Teckel, Id build = " + resultado + " => N/A");
					break;
				case "ALM / QC":
					resultado = null;
					verbose.reportMsg(thisMethod + " => Gestor ALM, Id build = " + resultado + " => N/A");
					break;
				case "TESTLINK":
					resultado = configuracion.getTlBuild();
					verbose.reportMsg(thisMethod + " => Gestor TestLink, Id build = " + resultado);
					break;
				case "ZEPHYR":
					resultado = null;
					verbose.reportMsg(thisMethod + " => Gestor Zephyr, Id build = " + resultado + " => N/A");
					break;
			}		
		}
		return resultado;	
	}

	/**
	 * Devuelve el nombre del proyecto donde se alojan los defectos en el repositorio.
	 * 
	 * @throws Exception 
	 */
	public String getNombreProyectoBug() throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => leyendo contexto...");
		contexto = new Contexto();
		contexto.readContextoEjecucion();
		String resultado = "";
		String link = "";
		if (this.modo.equals("CF")) {
			verbose.reportMsg(thisMethod + " => modo CF, leyendo contexto para obtener idPlanificacion...");
			String idPlanificacion = contexto.getIdPlanificacion();
			verbose.reportMsg(thisMethod + " => idPlanificacion=" + idPlanificacion);
	    	link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
		        	"?s=getNombreProyectoGestorBugs&" + "idPlanif=" + idPlanificacion;
			resultado = http.get(link);
			verbose.reportMsg(thisMethod + " => nombre proyecto gestor defectos = " + resultado);
		} else {
			verbose.reportMsg(thisMethod + " => modo SF, consultando propiedades desde config.txt");
			// Uses gestorBugs, not gestorCPs. The same null and unlisted-value rules as the
			// methods above apply.
			switch (gestorBugs) {
				case "AZURE DEVOPS":				
					resultado = configuracion.getAzProyectoBug();
					verbose.reportMsg(thisMethod + " => Gestor Azure DevOps, proyecto = " + resultado);
					break;
				case "ALM / OCTANE":				
					resultado = configuracion.getOctDefectoAppModuleName();
					verbose.reportMsg(thisMethod + " => Gestor Alm Octane, proyecto = " + resultado);
					break;
				case "JIRA - CLOUD":
					resultado = configuracion.getJrCloudProyecto();
					verbose.reportMsg(thisMethod + " => Gestor Jira Cloud, proyecto = " + resultado);
					break;
				case "JIRA":
					resultado = configuracion.getJrProyecto();
					verbose.reportMsg(thisMethod + " => Gestor Jira, proyecto = " + resultado);
					break;
				case "MANTIS":
					resultado = configuracion.getMtProyecto();
					verbose.reportMsg(thisMethod + " => Gestor Mantis, proyecto = " + resultado);
					break;
				case "ALM / QC":
					resultado = configuracion.getAlmProyectoBug();
					verbose.reportMsg(thisMethod + " => Gestor ALM, proyecto = " + resultado);
					break;
			}		
		}
		return resultado;
	}

	/**
	 * Reporta una traza
	 * 
	 * @param nombreScript - nombre del script al cual este asociado la traza
	 * @param nivel - nivel (GRAVE - NORMAL - ADVERTENCIA)
	 * @param resultado - (OK/KO)
	 * @param mensaje - mensaje de la traza
	 * @param rutaCaptura - ruta donde se almacenará la captura de la traza
	 * @throws Exception 
	 */
	@Override
	public void reportaTraza(String nombreScript, String nivel, String resultado, String mensaje, String rutaCaptura) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => CP sin idInterno");
		// The message is cut to its first 25 characters for the log; shorter ones are logged
		// whole. A null message throws here, before the context is read.
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - nivel=" + nivel + " - resultado=" + resultado + " - mensaje(acortado)=" + mensaje.substring(0, mensaje.length()>25?25:mensaje.length()) + "... - rutaCaptura=" + rutaCaptura);
	    try {
			verbose.reportMsg(thisMethod + " => leyendo contexto...");
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			// Only "N" reports. "G" (data generation) deliberately skips, and any other mode does
			// nothing without notice.
			if (contexto.getModoEjecucion().equals("N")) {
				if (this.modo.equals("CF")) {
					verbose.reportMsg(thisMethod + " => modo CF, ejecucion normal N");
					// The trace is reported before the screenshot is taken.
					Report.doReportaTrazaCF(this, nombreScript, nivel, resultado, mensaje);				
					ScreenShots.doCapturaCF(this, nombreScript, rutaCaptura);
				} else {
					verbose.reportMsg(thisMethod + " => modo SF, ejecucion normal N");
					Report.doReportaTrazaSF(this, nombreScript, nivel, resultado, mensaje);				
					ScreenShots.doCapturaSF(this, nombreScript, rutaCaptura);
				}
			} else if (contexto.getModoEjecucion().equals("G")) {
				verbose.reportMsg(thisMethod + " => modo ejecución generacion de datos G, no se reporta traza");					
			}
		} catch (Exception e) {
			e.printStackTrace();			
			throw e;
		}
	}

	/**
	 * Reporta una traza
	 * 
	 * @param nombreScript - nombre del script al cual este asociado la traza
	 * @param idInterno - id interno del CP en el gestor de CPs
	 * @param nivel - nivel (GRAVE - NORMAL - ADVERTENCIA)
	 * @param resultado - (OK/KO)
	 * @param mensaje - mensaje de la traza
	 * @param rutaCaptura - ruta donde se almacenará la captura de la traza
	 * @throws Exception 
	 */
	public void reportaTraza(String nombreScript, String idInterno, String nivel, String resultado, String mensaje, String rutaCaptura) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => CP con idInterno");
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idInterno=" + idInterno + " - nivel=" + nivel + " - resultado=" + resultado + " - mensaje(acortado)=" + mensaje.substring(0, mensaje.length()>25?25:mensaje.length()) + "... - rutaCaptura=" + rutaCaptura);
		try {
			verbose.reportMsg(thisMethod + " => leyendo contexto...");
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			if (contexto.getModoEjecucion().equals("N")) {
				if (this.modo.equals("CF")) {
					verbose.reportMsg(thisMethod + " => modo CF, ejecucion normal N");
					Report.doReportaTrazaCF(this, nombreScript, idInterno, nivel, resultado, mensaje);				
					ScreenShots.doCapturaCF(this, nombreScript, rutaCaptura);
				} else {
					verbose.reportMsg(thisMethod + " => modo SF, ejecucion normal N");
					// The SF report takes no idInterno, so this branch behaves like the overload
					// without it.
					Report.doReportaTrazaSF(this, nombreScript, nivel, resultado, mensaje);				
					ScreenShots.doCapturaSF(this, nombreScript, rutaCaptura);
				}
			} else if (contexto.getModoEjecucion().equals("G")) {
				verbose.reportMsg(thisMethod + " => modo ejecución generacion de datos G, no se reporta traza");					
			}
		} catch (Exception e) {
			e.printStackTrace();			
			throw e;
		}
	}
	
    /**
     * Toma captura de pantalla de la iteración actual.
     * 
     * @param nombreScript - Nombre del CP (uniqueId)
     * @param nombreCaptura - Nombre de la captura
     * @throws Exception
     */
    @Override
    public void capturarEvidencia(final String nombreScript, final String nombreCaptura) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - nombreCaptura=" + nombreCaptura);
	    try {
	    	contexto = new Contexto();
			contexto.readContextoEjecucion();
	    	// Without a driver no capture is taken and no error is raised.
	    	if (this.driver != null) {
				verbose.reportMsg(thisMethod + " => capturando evidencia...");
	    		ScreenShots.capturarEvidencia(this, nombreScript, nombreCaptura);
	    	}
		} catch (Exception e) {
			e.printStackTrace();			
			throw e;
		}
    }
    
    /**
	 * Reporta el resultado final del CP
	 * 
	 * @param nombreScript - Nombre del CP (uniqueId)
	 * @param trazas - trazas de ejecución del caso de prueba
	 * @param resultado - (OK/KO/NL/NE) - (OK => OK, KO => KO, NL => No lanzado, NE => de No lanzado a Error)
	 * @throws Exception 
	 */
	@Override
	public void reportaResultado(String nombreScript, String trazas, String resultado) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => datos adicionales no informados. (hashmap) null");
		// Delegates with null extra data.
		this.reportaResultado(nombreScript, trazas, resultado, null); 
	}
	
	/**
	 * Reporta el resultado final del CP
	 * 
	 * @param nombreScript - Nombre del CP (uniqueId)
	 * @param trazas - trazas de ejecución del caso de prueba
	 * @param resultado - (OK/KO/NL/NE) - (OK => OK, KO => KO, NL => No lanzado, NE => De No lanzado a Error)
	 * @param datos - Datos adicionales (OPCIONAL)
	 * @throws Exception 
	 */
	@Override
	public void reportaResultado(String nombreScript, String trazas, String resultado, HashMap<String,String> datos) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => CP sin idInterno");
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - trazas=[Omitido] - resultado=" + resultado + " - datos=" + datos);
		try {
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			if (contexto.getModoEjecucion().equals("N")) {				
				// In CF mode the result is written to the database first; in both modes it is then
				// sent to the configured tools.
				if (this.modo.equals("CF")) {
					verbose.reportMsg(thisMethod + " => modo CF, ejecucion normal N. Reporte a Teckel");
					Report.doReportaResultadoBD(this, nombreScript, resultado);
				} 
				verbose.reportMsg(thisMethod + " => reporte a herramientas");
				Report.reportaResultadoHerramientas(this, nombreScript, trazas, resultado, datos);
			} else if (contexto.getModoEjecucion().equals("G")) {
				verbose.reportMsg(thisMethod + " => modo ejecución generacion de datos G, no se reporta resultado");					
			}
		} catch (Exception e) {
			e.printStackTrace();			
			throw e;
		}
	}
		
	/**
	 * Reporta el resultado final del CP
	 * 
	 * @param nombreScript - Nombre del CP (uniqueId)
	 * @param trazas - trazas de ejecución del caso de prueba
	 * @param resultado - (OK/KO/NL/NE) - (OK => OK, KO => KO, NL => No lanzado, NE => De No lanzado a Error)
	 * @param ordenStep - Número del último Step ejecutado
	 * @param datos - Datos adicionales (OPCIONAL)
	 * @throws Exception 
	 */
	@Override
	public void reportaResultado(String nombreScript, String trazas, String resultado, int ordenStep, HashMap<String,String> datos) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => CP sin idInterno");
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - trazas=[Omitido] - resultado=" + resultado + " - datos=" + datos);
		try {
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			if (contexto.getModoEjecucion().equals("N")) {				
				if (this.modo.equals("CF")) {
					verbose.reportMsg(thisMethod + " => modo CF, ejecucion normal N. Reporte a Teckel");
					Report.doReportaResultadoBD(this, nombreScript, resultado);
				} 
				verbose.reportMsg(thisMethod + " => reporte a herramientas");
				// ordenStep is passed last to the tools report.
				Report.reportaResultadoHerramientas(this, nombreScript, trazas, resultado, datos, ordenStep);
			} else if (contexto.getModoEjecucion().equals("G")) {
				verbose.reportMsg(thisMethod + " => modo ejecución generacion de datos G, no se reporta resultado");					
			}
		} catch (Exception e) {
			e.printStackTrace();			
			throw e;
		}
	}

	/**
	 * Reporta el resultado final del CP
	 * 
	 * @param nombreScript - Nombre del CP (uniqueId)
	 * @param idInterno - id interno del caso de prueba en el gestor de CPs
	 * @param trazas - trazas de ejecución del caso de prueba
	 * @param resultado - (OK/KO/NL/NE) - (OK => OK, KO => KO, NL => No lanzado, NE => De No lanzado a Error)
	 * @param datos - Datos adicionales (OPCIONAL)
	 * @throws Exception 
	 */
	public void reportaResultado(String nombreScript, String idInterno, String trazas, String resultado, HashMap<String,String> datos) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => CP con idInterno");
		verbose.reportMsg(thisMethod + " => nombreScript" + nombreScript + " - idInterno=" + idInterno + " - trazas=[Omitido] - resultado=" + resultado + " - datos=" + datos);
		try {
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			if (contexto.getModoEjecucion().equals("N")) {
				if (this.modo.equals("CF")) {
					verbose.reportMsg(thisMethod + " => modo CF, ejecucion normal N. Reporte a Teckel");
					Report.doReportaResultadoBD(this, nombreScript, idInterno, resultado);
				} 
				verbose.reportMsg(thisMethod + " => reporte a herramientas");
				Report.reportaResultadoHerramientas(this, nombreScript, idInterno, trazas, resultado, datos);
			} else if (contexto.getModoEjecucion().equals("G")) {
				verbose.reportMsg(thisMethod + " => modo ejecuci\ufffdn generacion de datos G, no se reporta resultado");					
			}
		} catch (Exception e) {
			e.printStackTrace();			
			throw e;
		}
	}
	
	/**
	 * Reporta el resultado final del CP
	 * 
	 * @param nombreScript - Nombre del CP (uniqueId)
	 * @param idInterno - id interno del caso de prueba en el gestor de CPs
	 * @param trazas - trazas de ejecución del caso de prueba
	 * @param resultado - (OK/KO/NL/NE) - (OK => OK, KO => KO, NL => No lanzado, NE => De No lanzado a Error)
	 * @param ordenStep - Número del último Step ejecutado
	 * @param datos - Datos adicionales (OPCIONAL)
	 * @throws Exception 
	 */
	@Override
	public void reportaResultado(String nombreScript, String idInterno, String trazas, String resultado, int ordenStep, HashMap<String,String> datos) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => CP con idInterno");
		verbose.reportMsg(thisMethod + " => nombreScript" + nombreScript + " - idInterno=" + idInterno + " - trazas=[Omitido] - resultado=" + resultado + " - datos=" + datos);
		try {
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			if (contexto.getModoEjecucion().equals("N")) {
				if (this.modo.equals("CF")) {
					verbose.reportMsg(thisMethod + " => modo CF, ejecucion normal N. Reporte a Teckel");
					Report.doReportaResultadoBD(this, nombreScript, idInterno, resultado);
				} 
				verbose.reportMsg(thisMethod + " => reporte a herramientas");
				Report.reportaResultadoHerramientas(this, nombreScript, idInterno, trazas, resultado, datos, ordenStep);
			} else if (contexto.getModoEjecucion().equals("G")) {
				verbose.reportMsg(thisMethod + " => modo ejecuci\ufffdn generacion de datos G, no se reporta resultado");					
			}
		} catch (Exception e) {
			e.printStackTrace();			
			throw e;
		}
	}
	
	/**
	 * Obtiene la traza de ejecucion del CP
	 * 
	 * @param nombreScript - Nombre del CP (uniqueId)
	 * @throws Exception 
	 */	
	@Override
	public String getTrazaLog(String nombreScript) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => CP sin idInterno");
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript);
		String traza = "";
		String link = "";
		try {			
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			if (this.modo.equals("CF")) {
				verbose.reportMsg(thisMethod + " => modo CF. idPlanificacion=" + contexto.getIdPlanificacion() + " - idPaquete=" + contexto.getIdPaquete() + " - cp=" + nombreScript);
				verbose.reportMsg(thisMethod + " => recuperando trazas...");
				String ns = URLEncoder.encode(nombreScript, "UTF-8");
		    	link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
		    			"?s=getTrazaLog&" + "idPlanif=" + contexto.getIdPlanificacion() + "&" + "idPaq=" + contexto.getIdPaquete() + "&" + "cp=" + ns;	            
				traza = http.get(link);
				// <br> tags are turned into line breaks before URL-decoding, so an encoded
				// "%3Cbr%3E" in the log text survives as a literal "<br>". URLDecoder also turns
				// "+" into a space: "a+b%3D1" becomes "a b=1".
				traza = traza.replaceAll("<br>", "\n");
				traza = URLDecoder.decode(traza, "UTF-8");
			} else {
				verbose.reportMsg(thisMethod + " => modo SF. idPlanificacion=" + contexto.getIdPlanificacion() + " - cp=" + nombreScript);
				// rutaEvidenciasNodo is concatenated without a separator, so it must end with one.
				// For "/evid/", plan "42" and script "CP01" the path is "/evid/42/CP01/CP01.log".
				String rutaFicheroLog = configuracion.getRutaEvidenciasNodo() + contexto.getIdPlanificacion() + File.separator + 
				nombreScript + File.separator + nombreScript + ".log"; 
				verbose.reportMsg(thisMethod + " => rutaFicheroLog = " + rutaFicheroLog);
				//Comprobar si el fichero de log existe
				if (Files.exists(Paths.get(rutaFicheroLog))) {
					verbose.reportMsg(thisMethod + " => fichero de log existe. Leyendo fichero de trazas...");
					File ficheroLog = new File(rutaFicheroLog);
				    FileInputStream fstream = new FileInputStream(ficheroLog);
				    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
				    String strLine;
				    // readLine drops line terminators and "\n" is added back. CRLF files come back
				    // with LF, and the result ends with "\n" whenever the file has a line. Bytes
				    // are decoded with the platform default charset.
				    while ((strLine = br.readLine()) != null)   {
				    	 traza = traza + strLine + "\n";
				    }
					//Cerrar el fichero
					fstream.close();
					return traza;
				} else {
					// A missing log is reported through this text in the return value, not as an
					// exception. Read errors are printed, and whatever was read so far is
					// returned.
					traza = "No existe fichero de trazas";
					verbose.reportMsg(thisMethod + " => fichero de log no existe.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return traza;
	}

	/**
	 * Obtiene la traza de ejecucion del CP
	 * 
	 * @param nombreScript - Nombre del CP (uniqueId)
	 * @param idInterno - id interno del caso de prueba en el gestor de CPs
	 * @throws Exception 
	 */	
	public String getTrazaLog(String nombreScript, String idInterno) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => CP con idInterno");
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idInterno=" + idInterno);
		String traza = "";
		String link = "";
		try {			
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			if (this.modo.equals("CF")) {
				verbose.reportMsg(thisMethod + " => modo CF. idPlanificacion=" + contexto.getIdPlanificacion() + " - idPaquete=" + contexto.getIdPaquete() + " - cp=" + nombreScript + " - idInterno=" + idInterno);
				verbose.reportMsg(thisMethod + " => Recuperando trazas...");
				String ii = URLEncoder.encode(idInterno, "UTF-8");
		    	link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
		    			"?s=getTrazaLogByIdInterno&" + "idPlanif=" + contexto.getIdPlanificacion() + "&" + "idPaq=" + contexto.getIdPaquete() + "&" + "idInterno=" + ii;				    	
				traza = http.get(link);
				traza = traza.replaceAll("<br>", "\n");
				traza = URLDecoder.decode(traza, "UTF-8");
			} else {
				// In SF mode the log is located by script name only; idInterno is used only in CF
				// mode.
				verbose.reportMsg(thisMethod + " => modo SF. idPlanificacion=" + contexto.getIdPlanificacion() + " - cp=" + nombreScript);
				String rutaFicheroLog = configuracion.getRutaEvidenciasNodo() + contexto.getIdPlanificacion() + File.separator + 
				nombreScript + File.separator + nombreScript + ".log"; 
				verbose.reportMsg(thisMethod + " => rutaFicheroLog = " + rutaFicheroLog);
				//Comprobar si el fichero de log existe
				if (Files.exists(Paths.get(rutaFicheroLog))) {
					verbose.reportMsg(thisMethod + " => fichero de log existe. Leyendo fichero de trazas...");
					File ficheroLog = new File(rutaFicheroLog);
				    FileInputStream fstream = new FileInputStream(ficheroLog);
				    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
				    String strLine;
				    while ((strLine = br.readLine()) != null)   {
				    	 traza = traza + strLine + "\n";
				    }
					//Cerrar el fichero
					fstream.close();
					return traza;
				} else {
					traza = "No existe fichero de trazas";
					verbose.reportMsg(thisMethod + " => fichero de log no existe.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return traza;
	}	

	/**
	 * Obtiene el valor de un dato de prueba para un script dado
	 * 
	 * @param nombreScript - nombre del script
	 * @param etiqueta - etiqueta del dato de prueba a consultar
	 * @return valor del dato de prueba
	 * @throws Exception 
	 */	
	@Override
	public String getDatoPrueba(String nombreScript, String etiqueta) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - etiqueta=" + etiqueta );		
		try {
			String dato = "";
			// A new local Datos is initialised on every call and shadows the field, so the shared
			// datos object is not touched. Any failure yields "".
			Datos datos = new Datos();
			datos.inicializarDatos(this, ficheroConf);
			dato = datos.getDatoPrueba(nombreScript, etiqueta);
			verbose.reportMsg(thisMethod + " => resultado=" + dato);
			return dato;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Obtiene el listado de variables globales de una ejecucion
	 * 
	 * @param idPlanificacion
	 * @return lista de variables globales de la ejecución
	 * @throws Exception 
	 */	
	@Override
	public String[] getListaVariablesGlobalesPlanificacion(String idPlanificacion) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => idPlanificacion=" + idPlanificacion);
		String link = "";
		try {
			String resultado = "";
			if (this.modo.equals("CF")) {
				verbose.reportMsg(thisMethod + " => modo CF. Obteniendo listado de variables globales...");
				link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
		    			"?s=getListaVariablesGlobalesPlanificacion&" + "idPlanificacion=" + idPlanificacion;				    	
				resultado = http.get(link);
			} else if (this.modo.equals("SF")) {
				verbose.reportMsg(thisMethod + " => modo SF no soportado... lista variables establecida a vacia");
				resultado = "";
			}
			// String.split drops trailing empty strings, but an empty input still yields one
			// element. "" gives [""], "A;;B" gives ["A","B"], and "A;;B;;" gives ["A","B"]. SF
			// mode therefore returns one empty entry.
			String[] listaRes = resultado.split(";;");
			return listaRes;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the array has zero length, unlike the one-element [""] returned for an
			// empty response.
			return new String[0]; // Vacio
		}
	}

	/**
	 * Obtiene el valor de una variable global
	 * 
	 * @param idPlanificacion - ID de la planificacion
	 * @param varGlobalNombre - Nombre de la variable global a consultar
	 * @return Valor de la variable global
	 * @throws Exception 
	 */	
	@Override
	public String getValorVariableGlobal(String idPlanificacion, String varGlobalNombre) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => idPlanificacion=" + idPlanificacion + " - varGlobalNombre=" + varGlobalNombre);
		String link = "";
		String resultado = "";
		try {
			if (this.modo.equals("CF")) {
				verbose.reportMsg(thisMethod + " => modo CF. Obteniendo valor de la variable global...");
				// The variable name is URL-encoded; idPlanificacion is sent as given. SF mode
				// always yields "".
				String vgn = URLEncoder.encode(varGlobalNombre, "UTF-8");
				link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
		    			"?s=getValorVariableGlobal&" + "idPlanificacion=" + idPlanificacion + "&nombreVar=" + vgn;				    	
				resultado = http.get(link);
				verbose.reportMsg(thisMethod + " => valor=" + resultado);
			} else if (this.modo.equals("SF")) {
				verbose.reportMsg(thisMethod + " => modo SF no soportado... variable global se establece a vacia");
				resultado = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}
	
	/**
	 * Comprueba el resultado del CP ancestro
	 * 
	 * @param externalId - identificador externo (Test Link => test case external id) del CP ancestro
	 * @return si el resultado es o no OK
	 * @throws Exception 
	 */	
	@Override
	public boolean isResultadoOKCPAncestro(String externalId) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => externalId=" + externalId);
		try {
			verbose.reportMsg(thisMethod + " => leyendo contexto...");
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			String link = "";
			String resultado = "";
			String idPlanificacion = contexto.getIdPlanificacion();
			String idPaquete = contexto.getIdPaquete();
			// Encoded before logging, so the CF log line shows the encoded form.
			externalId = URLEncoder.encode(externalId, "UTF-8");
			if (this.modo.equals("CF")) {
				verbose.reportMsg(thisMethod + " => modo CF. idPlanificacion=" + idPlanificacion + " - idPaquete=" + idPaquete + " - externalId=" + externalId);
		    	link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
		    			"?s=isResultadoOKCPAncestro&" + "idPlanif=" + idPlanificacion + "&idPaq=" + idPaquete + "&externalId=" + externalId;				        
				resultado = http.get(link);
			} else if (this.modo.equals("SF")) {
				// En modo SF el ancestro se considera siempre OK
				resultado = "S";
			}
			verbose.reportMsg(thisMethod + " => resultado=" + resultado);
			// Only an exact "S" means OK. Any other response, including "", gives false, and so
			// does any failure.
			return resultado.equals("S");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Obtiene el External_Id de un script
	 * 
	 * @param nombreScript Nombre del script
	 * @param idTestPlan identificador de testplan en el gestor de casos de prueba 	
	 * @return External Id
	 * @throws Exception
	 */
	public String getExternalIdCP(String nombreScript, String idTestPlan) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idTestPlan=" + idTestPlan);
		verbose.reportMsg(thisMethod + " => leyendo contexto...");
		// Configuration is read again before every lookup: the CF settings in CF mode, otherwise
		// the file in ficheroConf, which must therefore be set for SF mode.
		if (this.getModo().equalsIgnoreCase("CF")) {
			this.configuracion.leerConfiguracionCF();
		} else {
			this.configuracion.leerConfiguracion(this.ficheroConf);
		}
		contexto = new Contexto();
		contexto.readContextoEjecucion();
		String link = "";
		String resultado = "";
		if (this.getModo().equals("CF")) {
			verbose.reportMsg(thisMethod + " => modo CF... recuperando idConfiguracion");
			String tp = URLEncoder.encode(idTestPlan, "UTF-8");
			String ns = URLEncoder.encode(nombreScript, "UTF-8");
			String idConfiguracion = contexto.getIdConfiguracion();
			String nombreProyecto = InfoProvider.getNombreProyecto(this);
			verbose.reportMsg(thisMethod + " => nombreProyecto=" + nombreProyecto);
			// Only spaces are escaped here, e.g. "Mi Proyecto" becomes "Mi%20Proyecto".
			nombreProyecto = nombreProyecto.replace(" ", "%20");
			verbose.reportMsg(thisMethod + " => nombreProyecto(encoded)=" + nombreProyecto);
			String soporte1 = "";
			String soporte2 = "";
			// Reads the manager from configuracion, not from the gestorCPs field. The two extra
			// values are filled only for ZEPHYR and are sent as "" otherwise.
			switch (this.configuracion.getGestorCPs()) {
				case "ZEPHYR":
					soporte1 = InfoProvider.getValorInfoAdicionalBuild(this, "VERSION");
					soporte2 = InfoProvider.getValorInfoAdicionalBuild(this, "FOLDER");
					break;
			}
			soporte1 = URLEncoder.encode(soporte1, "UTF-8");
			soporte2 = URLEncoder.encode(soporte2, "UTF-8");
			verbose.reportMsg(thisMethod + " => soporte1=" + soporte1 + " - soporte2=" + soporte2);
			verbose.reportMsg(thisMethod + " => idConfiguracion=" + idConfiguracion + ". Recuperando externalId...");
			link = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea() +
	    			"?s=getExternalIdTestLink&" + "cp=" + ns + "&idTestPlan=" + tp + "&nombreProyecto=" + nombreProyecto + "&idConfiguracion=" + idConfiguracion +
	    			"&soporte1=" + soporte1 + "&soporte2=" + soporte2;			            
			resultado = http.get(link);
		} else {
			verbose.reportMsg(thisMethod + " => modo SF");
			// rutaRaiz is concatenated directly and must end with a separator. "/proyecto/" with
			// scripts file "scripts.xls" gives "/proyecto/src/scripts.xls".
			String ruta = configuracion.getRutaRaiz() + "src" + File.separator + configuracion.getFicheroScripts();
			verbose.reportMsg(thisMethod + " => ruta del fichero xls=" + ruta);
			verbose.reportMsg(thisMethod + " => recuperando externalId desde fichero xls...");
			XLSManager xls = new XLSManager(ruta,0);
			int numFilas = xls.getNumFilas();
			boolean enc = false;
			// Sheet 0, starting at row 1 so row 0 is skipped. Column 0 holds the script name and
			// column 1 its external id. The first matching row wins, and no match leaves "".
			for (int i=1;i <= numFilas && !enc;i++) {
				String scriptIt = xls.getCellData(i, 0);
				if (scriptIt.equals(nombreScript)) {
					resultado = xls.getCellData(i, 1);
					enc = true;
				}
			}
		}
		verbose.reportMsg(thisMethod + " => resultado=" + resultado);
		return resultado;
	}
	
	/**
	 * Obtiene el Internal ID a partir de un conjunto de etiquetas Cucumber.
	 * 
	 * @param tags Etiquetas del método a ejecutar
	 * @return Internal ID 
	 */
	public String getInternalIdFromCucumberTags(ArrayList<String> tags) {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		String externalId = "";
		for (Iterator<String> it = tags.iterator(); it.hasNext();) {
			String tag = it.next();
			// Matches case-insensitively anywhere in the tag and keeps the text between the first
			// and second dot. "@externalId.TC-12" gives "TC-12", and "@ExternalId.A.B" gives "A".
			// Only the first matching tag is used.
			if (tag.toUpperCase().contains("EXTERNALID.")) {
				String tagArray[] = tag.split("\\.");
				externalId = tagArray[1];
				verbose.reportMsg(thisMethod + "EXTERNALID = " + externalId);
				break;
			}
		}		
		// With no matching tag, or if any lookup fails, the result is "".
		if (!externalId.isEmpty()) {
			try {
				// Obtener el Internal Id desde el externalId					
				String idTestPlan = InfoProvider.getIdTestPlanPlanificacion(this);
				String soportes[] = InfoProvider.getSoportes(this);					
				// Uses the context already held by this instance; unlike most methods, it is not
				// re-read here.
				String idConfiguracion = this.getContexto().getIdConfiguracion();
				String internalId = InfoProvider.getInternalIdByExternalId(this, externalId, idTestPlan, idConfiguracion, soportes[0], soportes[1]);
				return internalId;
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Crea un registro de tipo VersionEjecucionTestPlan
	 * 
	 * @param nameVETP nombre del registro de versión
	 * @param nombreScript nombre del script
	 * @return identificador de la versionEjecucionTestPlan creada
	 */
	@Override
	public String crearVersionEjecucionTestPlan(String nameVETP, String nombreScript) {
		String idVETP = "";
		try {
			// Errors are printed and give "".
			idVETP = Report.crearVersionEjecucionTestPlan(this, nameVETP, nombreScript);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idVETP;
	}

	/**
	 * Obtener extensión de un fichero dado su nombre
	 * 
	 * @param filename nombre del fichero
	 * @return extensión
	 */
	@Override
	public String getExtension(String filename) {
		String extension = "";
		int i = filename.lastIndexOf('.');
		// Needs a dot after the first character. "foo.tar.gz" gives "gz", while ".bashrc",
		// "README" and "a." all give "". A null name throws.
		if (i > 0) {
		    extension = filename.substring(i+1);
		}		
		return extension;
	}
	
	/**
	 * Guarda un dato generado (solo en modo de ejecución G, generación de datos)
	 * 
	 * @param nombreScript - nombre del script
	 * @param nombreDato - nombre del dato
	 * @param dato - valor del dato generado
	 */
	@Override
	public void escribirDatoGenerado(String nombreScript, String nombreDato, String dato) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - nombreDato=" + nombreDato + " - dato=" + dato);		
		try {
			verbose.reportMsg(thisMethod + " => leyendo contexto...");
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			// Written only in mode "G"; in "N" the call does nothing. Errors are printed, not
			// rethrown, despite the throws clause.
			if (contexto.getModoEjecucion().equals("G")) {
				verbose.reportMsg(thisMethod + " => modo ejecucion G para generacion de datos");
				datos.inicializarDatos(this, ficheroConf);
				datos.escribirDatoGeneradoDB(nombreScript, nombreDato, dato);
			} else if (contexto.getModoEjecucion().equals("N")) {
				verbose.reportMsg(thisMethod + " => modo ejecucion N. No se escribe el dato generado");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Almacena un dato para ser compartido entre diferentes CPs. Se almacena en la BD.
	 * 
	 * @param nombreScript - nombre del script
	 * @param nombreDato - nombre del dato
	 * @param dato - valor del dato generado
	 */
	public void setDatoCompartido(String nombreScript, String nombreDato, String dato) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - nombreDato=" + nombreDato + " - dato=" + dato);				
		try {
			verbose.reportMsg(thisMethod + " => leyendo contexto...");
			this.contexto = new Contexto();
			this.contexto.readContextoEjecucion();
			// Written regardless of execution mode, unlike escribirDatoGenerado. Errors are
			// printed and not rethrown.
			this.datos.inicializarDatos(this, this.ficheroConf);
			this.datos.escribirDatoCompartidoDB(nombreScript, nombreDato, dato);
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}

	/**
	 * Obtener un dato compartido entre diferentes CPs de la BD.
	 * 
	 * @param nombreScript - nombre del script
	 * @param nombreDato - nombre del dato
	 * @return dato
	 */
	public String getDatoCompartido(String nombreScript, String nombreDato) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - nombreDato=" + nombreDato);		
		try {
			verbose.reportMsg(thisMethod + " => leyendo contexto...");
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			String dato = "";
			// Uses the shared datos field, initialised again on each call. Failures are printed
			// and yield "".
			this.datos.inicializarDatos(this, this.ficheroConf);
			dato = this.datos.obtenerDatoCompartidoDB(nombreScript, nombreDato);
			verbose.reportMsg(thisMethod + " => resultado" + dato);
			return dato;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}		
	}
	
	/**
	 * Reporta el resultado de un Step
	 * 
	 * @param nombreScript - Nombre del CP (uniqueId)
	 * @param ordenStep - número del step dentro del CP
	 * @param trazas - trazas de ejecución del caso de prueba
	 * @param resultado - (OK/KO/NL/NE) - (OK => OK, KO => KO, NL => No lanzado, NE => De No lanzado a Error)
	 * @param datos - Datos adicionales (OPCIONAL)
	 * @throws Exception 
	 */
	@Override
	public void reportaStep(String nombreScript, int ordenStep, String trazas, String resultado, HashMap<String,String> datos) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => nombreScript" + nombreScript + " - ordenStep=" + ordenStep + " - resultado=" + resultado);
		try {
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			if (contexto.getModoEjecucion().equals("N")) {
				if (this.modo.equals("CF")) {
					verbose.reportMsg(thisMethod + " => modo CF, ejecucion normal N. Reporte a Teckel");
					// In CF mode a step result is also written with doReportaResultadoBD, the same
					// call used for a final result.
					Report.doReportaResultadoBD(this, nombreScript, resultado);
				} 
				verbose.reportMsg(thisMethod + " => reporte a herramientas");
				Report.reportaStepHerramientas(this, nombreScript, ordenStep, trazas, resultado, datos);
			} else if (contexto.getModoEjecucion().equals("G")) {
				verbose.reportMsg(thisMethod + " => modo ejecuci\ufffdn generacion de datos G, no se reporta resultado");					
			}
		} catch (Exception e) {
			e.printStackTrace();			
			throw e;
		}
	}

	/**
	 * Reporta el resultado de un step
	 * 
	 * @param nombreScript - Nombre del CP (uniqueId)
	 * @param idInterno - id interno del caso de prueba en el gestor de CPs
	 * @param ordenStep - número de orden del step
	 * @param trazas - trazas de ejecución del caso de prueba
	 * @param resultado - (OK/KO/NL/NE) - (OK => OK, KO => KO, NL => No lanzado, NE => De No lanzado a Error)
	 * @param datos - Datos adicionales (OPCIONAL)
	 * @throws Exception 
	 */
	@Override
	public void reportaStep(String nombreScript, String idInterno, int ordenStep, String trazas, String resultado, HashMap<String,String> datos) throws Exception {
		String thisMethod = this.getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		verbose.reportMsg(thisMethod + " => CP con idInterno");
		verbose.reportMsg(thisMethod + " => nombreScript" + nombreScript + " - idInterno=" + idInterno + " - ordenStep=" + ordenStep + " - trazas=[Omitido] - resultado=" + resultado + " - datos=" + datos);
		try {
			contexto = new Contexto();
			contexto.readContextoEjecucion();
			if (contexto.getModoEjecucion().equals("N")) {
				if (this.modo.equals("CF")) {
					verbose.reportMsg(thisMethod + " => modo CF, ejecucion normal N. Reporte a Teckel");
					Report.doReportaResultadoBD(this, nombreScript, idInterno, resultado);
				} 
				verbose.reportMsg(thisMethod + " => reporte a herramientas");
				// Same flow as the overload without idInterno, with the id passed to both reports.
				Report.reportaStepHerramientas(this, nombreScript, idInterno, ordenStep, trazas, resultado, datos);
			} else if (contexto.getModoEjecucion().equals("G")) {
				verbose.reportMsg(thisMethod + " => modo ejecuci\ufffdn generacion de datos G, no se reporta resultado");					
			}
		} catch (Exception e) {
			e.printStackTrace();			
			throw e;
		}	
	}
	
	/**
	 * Setup proxy variables
	 */
	private void setupProxy() {
		// Runs last in both constructors. getPropiedad logs through verbose and, in CF mode,
		// builds its URL from the server settings loaded by leerConfiguracion.
		String idConfig = this.getContexto().getIdConfiguracion();
		String proxy = "";
		String proxyUser = null;
		String proxyPass = null;
		try {
			// The three lookups share one try. A failure in one skips the ones after it, leaving
			// them at their initial values: "" for the proxy, null for user and password.
			proxy = this.getPropiedad("PROXY", idConfig);
			proxyUser = this.getPropiedad("PROXYUSER", idConfig);
			proxyPass = this.getPropiedad("PROXYPASS", idConfig);			
		} catch (Exception e) {
			// Without configuration there is no verbose yet (see the driver constructor)
			if (this.getVerbose() != null) {
				this.getVerbose().reportMsg(e.getMessage());
			}
		}
		String teckelIp = System.getProperty("serverHOST");
		// getPropiedad returns "" when a lookup fails or the mode is neither CF nor SF. An empty
		// value leaves the JVM proxy settings untouched.
		if(!proxy.isEmpty()) {
			// Fill proxy information		
			// Get proxy ip and port
			String proxyInfo[] = proxy.split(":");
			String proxyIp = null;
			String proxyPort = null; 
			if (proxyInfo.length > 1) {
				proxyIp = proxyInfo[0];
				proxyPort = proxyInfo[1];
			}
			if (proxyIp != null) {
				// These are JVM-wide system properties. Every later HTTP and HTTPS connection in
				// the process uses this proxy, not only the calls made by this instance.
				System.setProperty("http.proxyHost", proxyIp);
				System.setProperty("https.proxyHost", proxyIp);
			}
			if (proxyPort != null) {
				System.setProperty("http.proxyPort", proxyPort);
				System.setProperty("https.proxyPort", proxyPort);
			}
			// Check if need proxy credentials
			if(proxyUser != null && !proxyUser.isEmpty() && proxyPass!=null && !proxyPass.isEmpty()) {
				System.setProperty("http.proxyUser", proxyUser);
				System.setProperty("https.proxyUser", proxyUser);
				System.setProperty("http.proxyPassword", proxyPass);	
				System.setProperty("https.proxyPassword", proxyPass);	
				// Replaces the process-wide default Authenticator. It is installed only when both
				// user and password are non-empty.
				Authenticator.setDefault(new ProxyAuthenticator(proxyUser, proxyPass));
			}	
			// Localhost and the host named by the serverHOST system property bypass the proxy.
			// Entries are separated by "|". These two properties are set only when a proxy value
			// was found.
			System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1|" + teckelIp); // Teckel ips to send without proxy (127.0.0.1, localhost, host ip)
			System.setProperty("https.nonProxyHosts", "localhost|127.0.0.1|" + teckelIp); // Teckel ips to send without proxy (127.0.0.1, localhost, host ip)
		}
	}
	
}
