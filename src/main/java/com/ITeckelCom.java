/*
 * Declares the operations a test script calls on TeckelCom: accessors for the shared HTTP client,
 * the execution context, the configuration, the test-case and bug manager names, the mode and the
 * auto-report flags, plus configuration reading, tracing, evidence capture, result and step
 * reporting, test data lookup and a schedule's global variables. The example script calls them in
 * this order: it sets the mode, reads the configuration file, reports traces, and then passes the
 * text from getTrazaLog as trazas to reportaResultado.
 */
package com;

import java.util.HashMap;

import util.http.HTTP;

/**
 * Metodos que TeckelCom ofrece a los scripts de prueba.
 */
public interface ITeckelCom {

	HTTP getHttp();

	void setHttp(HTTP http);

	Contexto getContexto();

	void setContexto(Contexto contexto);

	Configuracion getConfiguracion();

	void setConfiguracion(Configuracion configuracion);

	String getGestorCPs();

	void setGestorCPs(String gestorCPs);

	String getGestorBugs();

	void setGestorBugs(String gestorBugs);

	String getModo();

	/**
	 * The mode strings used in the code are SF (configuration read from a local file) and CF
	 * (configuration asked from the suite server). AlmManager calls equals on getModo(), so the
	 * mode must be set before anything is reported to ALM.
	 */
	void setModo(String modo);

	String getAutoReportResultadoCPs();

	void setAutoReportResultadoCPs(String autoReportResultadoCPs);

	String getAutoReportResultadoBugs();

	void setAutoReportResultadoBugs(String autoReportResultadoBugs);

	String getScriptsYaReportanResultadosCPs();

	void setScriptsYaReportanResultadosCPs(String scriptsYaReportanResultadosCPs);

	String getScriptsYaReportanResultadosBugs();

	void setScriptsYaReportanResultadosBugs(String scriptsYaReportanResultadosBugs);

	void leerConfiguracion(String ficheroConf) throws Exception;

	String getPropiedad(String propiedad, String idConfiguracion) throws Exception;

	/**
	 * The example script passes "S" in the last argument for the trace that should carry a
	 * screenshot and "N" for the one that should not.
	 */
	void reportaTraza(String nombreScript, String nivel, String resultado, String mensaje, String rutaCaptura) throws Exception;

	void capturarEvidencia(String nombreScript, String nombreCaptura) throws Exception;

	/**
	 * The four reportaResultado overloads add, in turn, a map of extra data, a step order and an
	 * internal id.
	 */
	void reportaResultado(String nombreScript, String trazas, String resultado) throws Exception;

	void reportaResultado(String nombreScript, String trazas, String resultado, HashMap<String,String> datos) throws Exception;

	void reportaResultado(String nombreScript, String trazas, String resultado, int ordenStep, HashMap<String,String> datos) throws Exception;

	void reportaResultado(String nombreScript, String idInterno, String trazas, String resultado, int ordenStep, HashMap<String,String> datos) throws Exception;

	String getTrazaLog(String nombreScript) throws Exception;

	String getDatoPrueba(String nombreScript, String etiqueta) throws Exception;

	String[] getListaVariablesGlobalesPlanificacion(String idPlanificacion) throws Exception;

	String getValorVariableGlobal(String idPlanificacion, String varGlobalNombre) throws Exception;

	boolean isResultadoOKCPAncestro(String externalId) throws Exception;

	String crearVersionEjecucionTestPlan(String nameVETP, String nombreScript);

	String getExtension(String filename);

	void escribirDatoGenerado(String nombreScript, String nombreDato, String dato) throws Exception;

	void reportaStep(String nombreScript, int ordenStep, String trazas, String resultado, HashMap<String,String> datos) throws Exception;

	void reportaStep(String nombreScript, String idInterno, int ordenStep, String trazas, String resultado, HashMap<String,String> datos) throws Exception;

}
