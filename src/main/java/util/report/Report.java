/*
 * Sends execution traces, results and defects to the Teckel server over HTTP and to the configured
 * external CPs and bugs managers. reportaResultadoHerramientas is the main entry point. It reads
 * the GESTORCPS, GESTORBUGS and SCRIPTSYAREPORTANRESULTADOS* properties, then calls
 * reportResultadoCP and reportResultadoBugLinkStep in an order that depends on the manager pair
 * and the result. The static bugId carries a defect id from the defect step into the result step.
 * OctaneBean's static run id carries the Octane run from the result step into defect creation and
 * linking. Most methods come in pairs: one finds the case by script name, the other also by
 * idInterno.
 */
package util.report;

import com.Configuracion;
import com.Contexto;
import com.TeckelCom;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import tools.alm.AlmManager;
import tools.azure.AzureManager;
import tools.jira.JiraManager;
import tools.jira_cloud.JiraCloudManager;
import tools.mantis.MantisManager;
import tools.octane.OctaneManager;
import tools.testlink.TestLinkManager;
import tools.xray.XrayServerManager;
import tools.xray_cloud.XrayCloudManager;
import tools.zephyr.ZephyrManager;

import util.pojo.Defecto;
import util.report.beans.AlmQCBean;
import util.report.beans.AzureDevopsBean;
import util.report.beans.JiraBean;
import util.report.beans.JiraCloudBean;
import util.report.beans.MantisBean;
import util.report.beans.OctaneBean;
import util.report.beans.TestlinkBean;
import util.report.beans.XrayCloudBean;
import util.report.beans.XrayServerBean;
import util.report.beans.ZephyrBean;

/**
 * Every member is static, so nothing here is per instance. Each reporting method takes the
 * TeckelCom instance, which supplies the configuration, context, properties, HTTP client and
 * verbose logger used throughout.
 */
public class Report {

	//PROPIEDADES
	//Id del ultimo defecto reportado. Se pasa al gestor de CPs al reportar el resultado del caso de prueba
	private static String bugId;
	
	//GETTERS Y SETTERS
	public static String getBugId() {
		// Holds the id written by the defect-first branch of reportaResultadoHerramientas or by
		// setBugId. The result-first branch clears it before sending its result only when the
		// library reports the defects (SCRIPTSYAREPORTANRESULTADOSBUGS=N).
		return bugId;
	}
	/**
	 * Lets a script that reports its own defects supply the id. reportResultadoCP then passes it
	 * with the next Testlink, Azure DevOps, Octane or Xray result. Because the field is static,
	 * one value is shared by every caller in the JVM and stays until something overwrites it.
	 */
	public static void setBugId(String bugId) {
		Report.bugId = bugId;
	}
	//

	
	/**
	 * Método para reportar una traza en Teckel
	 * @param teckel							Instancia Teckel
	 * @param nombreScript						Nombre caso de prueba
	 * @param nivel								Nivel de traza
	 * @param resultado							Resultado
	 * @param mensaje							Mensaje
	 * @throws Exception
	 */
	public static void doReportaTrazaCF(TeckelCom teckel, String nombreScript, String nivel, String resultado, String mensaje) throws Exception {
		// Builds "class.method" from the first stack frame of a fresh Throwable, which is the
		// current method, giving for example util.report.Report.doReportaTrazaCF. Every method
		// here uses the same idiom to prefix its log lines.
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		// Logs at most the first 25 characters of the message: a 40-character message logs
		// characters 0 to 24, and a 10-character one is logged whole. A null mensaje throws here,
		// before the try block, so that exception reaches the caller instead of being printed.
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript" + nombreScript + " - nivel=" + nivel + " - resultado=" + resultado + " - mensaje(acortado)=" + mensaje.substring(0, mensaje.length()>25?25:mensaje.length()));
		try {
			//VARIABLES
			Configuracion configuracion = teckel.getConfiguracion();
			Contexto contexto = teckel.getContexto();
			
			// Line feeds become <br> before encoding, so multi-line traces survive as HTML line
			// breaks. The regex matches only \n, so a \r\n pair leaves the \r in place in front of
			// the <br>.
			String msg = mensaje.replaceAll("\\n", "<br>");
			
			// URL-encoding makes spaces, ampersands and the <br> tags fit inside the query string.
			// The next step doubles every encoded apostrophe, so the server receives two
			// apostrophes for each one in the message: it's is sent as it%27%27s.
			msg = URLEncoder.encode(msg, "UTF-8");
			msg = msg.replace("%27", "%27%27");
			
			//Generacion del parametro cache
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmssddMMyyyy"); //Fecha y hora de ejecución
			// A 14-digit stamp of hour, minute, second, day, month and four-digit year, sent as
			// ahora so that each request URL differs from the previous one. A call at 14:05:09
			// gives a value that begins with 140509.
			String peticionCacheada = sdf.format(new Date());
			
			teckel.getVerbose().reportMsg(thisMethod + " => enviando informacion a Teckel...");
			// The trace goes out as a GET to the Egea endpoint. cp carries the script name
			// unencoded and cap is sent with no value. Any exception from here on is printed and
			// swallowed, so the caller is not told when a trace is not delivered.
			teckel.getHttp().get("http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea()
						+ "?s=reportaTraza" 
						+ "&idPlanif=" + contexto.getIdPlanificacion()
						+ "&idPaq=" + contexto.getIdPaquete()
						+ "&cp=" + nombreScript
						+ "&n=" + nivel
						+ "&r=" + resultado
						+ "&msg=" + msg
						+ "&cap=" //Capturas: se envia sin valor
						+ "&ahora=" + peticionCacheada);
			teckel.getVerbose().reportMsg(thisMethod + " => informacion enviada");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Método para reportar una traza en Teckel por idInterno
	 * @param teckel							Instancia Teckel
	 * @param nombreScript						Nombre caso de prueba
	 * @param nivel								Nivel de traza
	 * @param resultado							Resultado
	 * @param mensaje							Mensaje
	 * @param idInterno							Id Interno
	 * @throws Exception
	 */
	public static void doReportaTrazaCF(TeckelCom teckel, String nombreScript, String idInterno, String nivel, String resultado, String mensaje) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		// Logs idInterno along with the other inputs. mensaje is cut to 25 characters as in the
		// name-based variant, and a null mensaje throws here, before the try block.
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript" + nombreScript 
				+ " -idInterno=" + idInterno
				+ " - nivel=" + nivel 
				+ " - resultado=" + resultado 
				+ " - mensaje(acortado)=" + mensaje.substring(0, mensaje.length()>25?25:mensaje.length()));
		try {
			//VARIABLES
			Configuracion configuracion = teckel.getConfiguracion();
			Contexto contexto = teckel.getContexto();
			String soporte1 = "";
			String soporte2 = "";
			
			String gestorCPs = "";
			// Only when the CPs manager is ZEPHYR are the build's VERSION and FOLDER extra values
			// sent as soporte1 and soporte2; any other manager sends both empty. A null manager
			// name makes the string switch throw, and the catch at the end prints it.
			switch (gestorCPs = teckel.getConfiguracion().getGestorCPs()) {
				case "ZEPHYR":
					soporte1 = InfoProvider.getValorInfoAdicionalBuild(teckel, "VERSION");
					soporte2 = InfoProvider.getValorInfoAdicionalBuild(teckel, "FOLDER");
					break;
				default:break;
			}			
			// Encoding after the switch covers both paths. An empty string stays empty, so
			// requests for other managers carry soporte1= and soporte2= with no value.
			soporte1 = URLEncoder.encode(soporte1, "UTF-8");
			soporte2 = URLEncoder.encode(soporte2, "UTF-8");
			teckel.getVerbose().reportMsg(thisMethod + " => soporte1=" + soporte1 + " - soporte2=" + soporte2);
			
			String msg = mensaje.replaceAll("\\n", "<br>");
			
			msg = URLEncoder.encode(msg, "UTF-8");
			msg = msg.replace("%27", "%27%27");
			
			//Generacion del parametro cache
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmssddMMyyyy"); //Fecha y hora de ejecución
			String peticionCacheada = sdf.format(new Date());
			
			teckel.getVerbose().reportMsg(thisMethod + " => enviando informacion a Teckel...");
			// Same request shape as the name-based trace, but it calls s=reportaTrazaByIdInterno
			// and addresses the row by idInterno. The script name is only logged and is not part
			// of the URL.
			teckel.getHttp().get("http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor() + configuracion.getEndpointEgea()
						+ "?s=reportaTrazaByIdInterno" 
						+ "&idPlanif=" + contexto.getIdPlanificacion()
						+ "&idPaq=" + contexto.getIdPaquete()
						+ "&idInterno=" + idInterno
						+ "&n=" + nivel
						+ "&r=" + resultado
						+ "&msg=" + msg
						+ "&cap=" //Capturas: se envia sin valor
						+ "&ahora=" + peticionCacheada
						+ "&soporte1=" + soporte1
						+ "&soporte2=" + soporte2);
			teckel.getVerbose().reportMsg(thisMethod + " => informacion enviada");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Método para reportar una traza en Teckel, pero escribiendola en fichero de log
	 * @param teckel							Instancia Teckel
	 * @param nombreScript						Nombre caso de prueba
	 * @param nivel								Nivel de traza
	 * @param resultado							Resultado
	 * @param mensaje							Mensaje
	 * @throws Exception
	 */
	public static void doReportaTrazaSF(TeckelCom teckel, String nombreScript, String nivel, String resultado, String mensaje) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		// Unlike the CF variants, this one sends nothing to the server. The trace goes only to a
		// per-script log file on the node, and there is no try block, so I/O errors reach the
		// caller.
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript" + nombreScript + " - nivel=" + nivel + " - resultado=" + resultado + " - mensaje(acortado)=" + mensaje.substring(0, mensaje.length()>25?25:mensaje.length()));
		//VARIABLES
		Contexto contexto = teckel.getContexto();
		teckel.getVerbose().reportMsg(thisMethod + " => recuperando propiedad RUTAEVIDENCIASNODO...");
		// The directory is the RUTAEVIDENCIASNODO value followed directly by the planning id, then
		// a separator and the script name. The file inside it is named after the script: a
		// property /ev/, planning 12 and script Login give /ev/12/Login/Login.log.
		String rutaDirLogs = teckel.getPropiedad("RUTAEVIDENCIASNODO", contexto.getIdConfiguracion()) + contexto.getIdPlanificacion() + File.separator + nombreScript;
		File ficheroLog = new File(rutaDirLogs + File.separator + nombreScript + ".log");
		
		teckel.getVerbose().reportMsg(thisMethod + " => rutaDirLogs=" + rutaDirLogs + " - ficheroLog=" + ficheroLog.getName());
		
		//Anadimos al log
		if (!Files.exists(Paths.get(rutaDirLogs))) {
			teckel.getVerbose().reportMsg(thisMethod + " => rutaDirLogs no existe. Creando estructura de directorios...");
			// createDirectories builds every missing level. The first trace of a planning
			// therefore creates the whole tree, and later traces find it and skip this step.
			Files.createDirectories(Paths.get(rutaDirLogs));
		}
		
		teckel.getVerbose().reportMsg(thisMethod + " => escribiendo traza en fichero de log...");
		// The true flag opens the file for appending, so each call adds one line after the traces
		// already there instead of replacing them.
		FileWriter fw = new FileWriter(ficheroLog,true);
	    BufferedWriter bw = new BufferedWriter(fw);
	    PrintWriter out = new PrintWriter(bw);
	    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
	    String fechaHora = dtf.format(LocalDateTime.now());  
	    // Each line reads [yyyy/MM/dd HH:mm:ss] - level - result - message. The message is written
	    // raw, with no <br> or URL encoding, so embedded line feeds spread one trace over several
	    // file lines.
	    String traza = "[" + fechaHora + "] - " + nivel + " - " + resultado + " - " + mensaje;
	    out.println(traza);
	    
	    // Closing the PrintWriter flushes and closes the BufferedWriter and FileWriter beneath it.
	    // The two close calls that follow find their streams already closed.
	    out.close();
		bw.close();
		fw.close();
		teckel.getVerbose().reportMsg(thisMethod + " => mensaje de traza escrito en fichero de log");
	}
	
	
	/**
	 * Método para reportar un defecto en base de datos en Teckel
	 * @param teckel							Instancia Teckel
	 * @param idDefecto							Id Defecto
	 * @param nombreScript						Nombre caso de prueba
	 * @param desc								Descripcion
	 * @param gestorBugs						Gestor bugs
	 */
	public static void doReportaDefectoBD(TeckelCom teckel, String idDefecto, String nombreScript, String desc, String gestorBugs) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript" + nombreScript + " - idDefecto=" + idDefecto + " - gestorBugs=" + gestorBugs + " - desc(acortado)=" + desc.substring(0, desc.length()>25?25:desc.length()));
		
		//VARIABLES
		Contexto contexto = teckel.getContexto();
		
		teckel.getVerbose().reportMsg(thisMethod + " => recuperando informacion de planificacion...");
		
		/*Recogemos información de la planificación*/
		String idPlanif = contexto.getIdPlanificacion();
		String idPaquete = contexto.getIdPaquete();
		// Each lookup feeds the next: the external id needs the planning's test plan and the
		// project name, and the title needs the external id, the plan and the script name.
		String idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
		String nombreProyecto = InfoProvider.getNombreProyecto(teckel);
		
		String cpExternalId = InfoProvider.getExternalIdCP(teckel, nombreScript, idTestPlan, nombreProyecto);
		String titulo = InfoProvider.getNombreCP(teckel, cpExternalId, idTestPlan, nombreScript);
		// Every defect recorded through this method starts in state NUEVO. Later status refreshes
		// for it go through updateDefectoBD and its updateEstadoDefectoBD service.
		String estado = "NUEVO";

		// Only desc, titulo and gestorBugs are URL-encoded; idDefecto, the script name and the
		// external id are appended as they are. URLEncoder turns a manager name such as ALM / QC
		// into ALM+%2F+QC, and the log line below shows these encoded values.
		desc = URLEncoder.encode(desc, "UTF-8");
		titulo = URLEncoder.encode(titulo, "UTF-8");
		gestorBugs = URLEncoder.encode(gestorBugs, "UTF-8");
		
		teckel.getVerbose().reportMsg(thisMethod + " => idPlanificacion=" + idPlanif + " - idPaquete=" + idPaquete + " - idTestPlan=" + idTestPlan + " - nombreProyecto=" + nombreProyecto + " - cpExternalId=" + cpExternalId + " - titulo=" + titulo + " - gestorBugs=" + gestorBugs + " - desc(acortado)=" + desc.substring(0, desc.length()>25?25:desc.length()));
		teckel.getVerbose().reportMsg(thisMethod + " => enviando informacion a Teckel...");
		String params = "s=reportaDefectoBD&idDef=" + idDefecto
					+ "&idPlanif=" + idPlanif
					+ "&idPaq=" + idPaquete
					+ "&idCP=" + cpExternalId
					+ "&nombreCP=" + nombreScript
					+ "&tituloCP=" + titulo
					+ "&desc="	+ desc
					+ "&estado=" + estado
					+ "&gestorBugs=" + gestorBugs;
		
		// This overload sends the fields as a POST body to the Egea endpoint; the idInterno
		// overload sends the same fields as a GET query. There is no try block, so HTTP failures
		// reach the caller, and reportResultadoBugLinkStep's catch prints them.
		teckel.getHttp().post("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea(), params);
		teckel.getVerbose().reportMsg(thisMethod + " => informacion enviada");
	}
	
	/**
	 * Same record as the name-based version, except that idInterno is also passed to
	 * InfoProvider.getExternalIdCP when the external id is resolved. Note the parameter order:
	 * idInterno sits between nombreScript and desc.
	 */
	public static void doReportaDefectoBD(TeckelCom teckel, String idDefecto, String nombreScript, String idInterno, String desc, String gestorBugs) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod 
				+ " => nombreScript" + nombreScript 
				+ " -idInterno=" + idInterno
				+ "- idDefecto=" + idDefecto
				+ " - gestorBugs=" + gestorBugs
				+ " - desc(acortado)=" + desc.substring(0, desc.length()>25?25:desc.length()));
		
		//VARIABLES
		Contexto contexto = teckel.getContexto();
		
		teckel.getVerbose().reportMsg(thisMethod + " => recuperando informacion de planificacion...");
		
		/*Recogemos información de la planificación*/
		String idPlanif = contexto.getIdPlanificacion();
		String idPaquete = contexto.getIdPaquete();
		String idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
		String nombreProyecto = InfoProvider.getNombreProyecto(teckel);
		
		String cpExternalId = InfoProvider.getExternalIdCP(teckel, nombreScript, idInterno, idTestPlan, nombreProyecto);
		String titulo = InfoProvider.getNombreCP(teckel, cpExternalId, idTestPlan, nombreScript);
		String estado = "NUEVO";

		desc = URLEncoder.encode(desc, "UTF-8");
		titulo = URLEncoder.encode(titulo, "UTF-8");
		gestorBugs = URLEncoder.encode(gestorBugs, "UTF-8");
		
		teckel.getVerbose().reportMsg(thisMethod + " => idPlanificacion=" + idPlanif + " - idPaquete=" + idPaquete + " - idTestPlan=" + idTestPlan + " - nombreProyecto=" + nombreProyecto + " - cpExternalId=" + cpExternalId + " - titulo=" + titulo + " - gestorBugs=" + gestorBugs + " - desc(acortado)=" + desc.substring(0, desc.length()>25?25:desc.length()));
		
		teckel.getVerbose().reportMsg(thisMethod + " => enviando informacion a Teckel...");
		
		// Sent as a GET, so the encoded description travels inside the URL, and its length grows
		// with the length of the trace text.
		teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea()
					+ "?s=reportaDefectoBD" 
					+ "&idDef=" + idDefecto
					+ "&idPlanif=" + idPlanif
					+ "&idPaq=" + idPaquete
					+ "&idCP=" + cpExternalId
					+ "&nombreCP=" + nombreScript
					+ "&tituloCP=" + titulo
					+ "&desc="	+ desc
					+ "&estado=" + estado
					+ "&gestorBugs=" + gestorBugs);
		teckel.getVerbose().reportMsg(thisMethod + " => informacion enviada");
	}
	
	
	/**
	 * Método para reportar un resultado de un CP en base de datos en Teckel
	 * @param teckel							Instancia Teckel
	 * @param nombreScript						Nombre caso de prueba
	 * @param resultado							Resultado (OK/KO/INFO/OMITTED)
	 */
	public static void doReportaResultadoBD(TeckelCom teckel, String nombreScript, String resultado) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - resultado=" + resultado);
		
		//VARIABLES
		Contexto contexto = teckel.getContexto();
		try {
			teckel.getVerbose().reportMsg(thisMethod + " => enviando informacion a Teckel...");
			// Records the OK, KO, INFO or OMITTED result for the script in the current planning
			// and package. All values are appended without encoding. Errors are printed and not
			// rethrown.
			teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea()
						+ "?s=reportaResultadoBD" 
						+ "&idPlanif=" + contexto.getIdPlanificacion()
						+ "&idPaq=" + contexto.getIdPaquete()
						+ "&cp=" + nombreScript
						+ "&r=" + resultado);
			teckel.getVerbose().reportMsg(thisMethod + " => informacion enviada");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Método para reportar un resultado de un CP por idInterno en base de datos en Teckel
	 * @param teckel							Instancia Teckel
	 * @param nombreScript						Nombre caso de prueba
	 * @param idInterno							Id interno fila
	 * @param resultado							Resultado (OK/KO/INFO/OMITTED)
	 */
	public static void doReportaResultadoBD(TeckelCom teckel, String nombreScript, String idInterno, String resultado) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod 
				+ " => nombreScript=" + nombreScript 
				+ " - idInterno=" + idInterno
				+ " - resultado=" + resultado);
		
		//VARIABLES
		Contexto contexto = teckel.getContexto();
		try {
			String soporte1 = "";
			String soporte2 = "";
			
			String gestorCPs = "";
			// Same ZEPHYR-only VERSION and FOLDER lookup as the idInterno trace method, so a
			// result sent here carries the same build values as a trace sent by idInterno.
			switch (gestorCPs = teckel.getConfiguracion().getGestorCPs()) {
				case "ZEPHYR":
					soporte1 = InfoProvider.getValorInfoAdicionalBuild(teckel, "VERSION");
					soporte2 = InfoProvider.getValorInfoAdicionalBuild(teckel, "FOLDER");
					break;
				default:break;
			}
			soporte1 = URLEncoder.encode(soporte1, "UTF-8");
			soporte2 = URLEncoder.encode(soporte2, "UTF-8");
			teckel.getVerbose().reportMsg(thisMethod + " => soporte1=" + soporte1 + " - soporte2=" + soporte2);
			
			teckel.getVerbose().reportMsg(thisMethod + " => enviando informacion a Teckel...");
			// Logs the exact URL before sending it. The get call that follows builds the same
			// string, so the log shows the request as it was sent.
			teckel.getVerbose().reportMsg(thisMethod + " => http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea()
						+ "?s=reportaResultadoBDByIdInterno" 
						+ "&idPlanif=" + contexto.getIdPlanificacion()
						+ "&idPaq=" + contexto.getIdPaquete()
						+ "&idInterno=" + idInterno
						+ "&r=" + resultado
						+ "&soporte1=" + soporte1
						+ "&soporte2=" + soporte2);
			teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea()
						+ "?s=reportaResultadoBDByIdInterno" 
						+ "&idPlanif=" + contexto.getIdPlanificacion()
						+ "&idPaq=" + contexto.getIdPaquete()
						+ "&idInterno=" + idInterno
						+ "&r=" + resultado
						+ "&soporte1=" + soporte1
						+ "&soporte2=" + soporte2);
			teckel.getVerbose().reportMsg(thisMethod + " => informacion enviada");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	/********************************************************************************************
	 **********************************SINCRONIZACION CON SUITE**********************************
	 ********************************************************************************************/
	
	/**
	 * Método para reportar el resultado de un caso de prueba tanto en la suite como en el gestor de CPs y en el gestor de defectos
	 * @param teckel				Instancia Teckel
	 * @param nombreScript			Nombre caso de prueba
	 * @param trazas				Trazas
	 * @param resultado 			Resultado (OK/KO/INFO/OMITTED)
	 * @param datos 				Info defecto (defecto autónomo o automatización en función de los datos que contenga)
	 */
	public static void reportaResultadoHerramientas(TeckelCom teckel, String nombreScript, String trazas, String resultado, HashMap<String, String> datos) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()) + " - resultado=" + resultado + " - datos=" + datos);

		try {
			//VARIABLES
			String gestorCPs = "";
			String gestorBugs = "";
			
			Contexto contexto = teckel.getContexto();
			// The managers are read from properties on every call and stored on TeckelCom.
			// reportResultadoBugLinkStep and the link methods read them back through getGestorCPs
			// rather than receiving them as arguments.
			gestorCPs = teckel.getPropiedad("GESTORCPS", contexto.getIdConfiguracion());
			gestorBugs = teckel.getPropiedad("GESTORBUGS", contexto.getIdConfiguracion());
			teckel.setGestorCPs(gestorCPs);
			teckel.setGestorBugs(gestorBugs);
			
			String scriptsYaReportanResultadosCPs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSCPS", contexto.getIdConfiguracion());
			String scriptsYaReportanResultadosBugs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSBUGS", contexto.getIdConfiguracion());
			
			// Nothing is reported unless SCRIPTSYAREPORTANRESULTADOSCPS is exactly N. Null, a
			// lower-case n or any other value sends nothing to either manager; only the log line
			// in the else branch runs.
			if (scriptsYaReportanResultadosCPs != null && scriptsYaReportanResultadosCPs.equals("N")) {
				teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba no tiene reporte de resultados propio... se realiza el reporte");
				
				// Defect-first path, taken only for a KO with Testlink plus Mantis or with Azure
				// DevOps for both. The defect is created first and stored in bugId.
				// reportResultadoCP hands bugId to the Testlink and Azure managers, so the result
				// goes out already tied to the new defect. The CPs name is upper-cased for this
				// test, but the bugs name must match exactly.
				if (((gestorCPs.toUpperCase().equals("TESTLINK") && gestorBugs.equals("MANTIS")) || (gestorCPs.toUpperCase().equals("AZURE DEVOPS") && gestorBugs.equals("AZURE DEVOPS"))) && resultado.equals("KO")) {
					teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba KO. Gestores: " + gestorCPs + " y " + gestorBugs);
					
					// On this path the result also depends on the bugs flag. If
					// SCRIPTSYAREPORTANRESULTADOSBUGS is not N, neither the defect nor the result
					// is sent; only the log line below runs.
					if (scriptsYaReportanResultadosBugs != null && scriptsYaReportanResultadosBugs.equals("N")) {
						teckel.getVerbose().reportMsg(thisMethod + " => se reporta primero el defecto en " + gestorBugs + " y luego se refleja el resultado en " + gestorCPs);
						bugId = reportResultadoBug(teckel, gestorBugs, nombreScript, trazas, "AUTOMATIZACION", datos);
						teckel.getVerbose().reportMsg(thisMethod + " => defecto reportado. idDefecto=" + bugId);
						
						teckel.getVerbose().reportMsg(thisMethod + " => reportando resultado en " + gestorCPs + "...");
						reportResultadoCP(teckel, gestorCPs, nombreScript, trazas, resultado);
					}else {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba tiene reporte de defectos propio... no se realiza el reporte de defectos");
					}
				}else {
					teckel.getVerbose().reportMsg(thisMethod + " => reportando resultado en el gestor de CPs: " + gestorCPs);
					// Result first, defect afterwards. When the library reports the defects, none of this
					// case is known yet, so the result goes without the id that an earlier case left in
					// bugId. Otherwise the script owns bugId (setBugId) and it goes with the result.
					if (scriptsYaReportanResultadosBugs != null && scriptsYaReportanResultadosBugs.equals("N")) bugId = null;
					// Any other combination, or any result other than KO, sends the result first,
					// and a KO then creates a defect when the bugs flag is N. The defect id from
					// this path is only logged, not stored in bugId. With Octane as CPs manager
					// this order lets reportResultadoCP save the run id before defect creation and
					// linking read it.
					reportResultadoCP(teckel, gestorCPs, nombreScript, trazas, resultado);
					
					teckel.getVerbose().reportMsg(thisMethod + " => reporte de resultado realizado");
					// Checking the flag for null first means a missing property cannot throw here.
					// A result other than KO, or a flag other than N, skips defect creation.
					if (scriptsYaReportanResultadosBugs != null && resultado.equals("KO") && scriptsYaReportanResultadosBugs.equals("N")) {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba KO. Reportando defecto...");
						String idDefecto = reportResultadoBug(teckel, gestorBugs, nombreScript, trazas, "AUTOMATIZACION", datos);
						teckel.getVerbose().reportMsg(thisMethod + " => defecto reportado. idDefecto=" + idDefecto);
					}else {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba tiene reporte de defectos propio o sin defectos... no se realiza reporte de defectos");
					}
				}
				
			}else{
				teckel.getVerbose().reportMsg(thisMethod + " => el caso de prueba tiene reporte propio implementado... no se realizara ninguna accion de reporting");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same flow as the overload above, plus the order of a step. Only the defect-first path hands
	 * ordenStep to reportResultadoBugLinkStep, which uses it only in its JIRA branch to call
	 * linkIssueToStep. The result-first path passes null.
	 */
	public static void reportaResultadoHerramientas(TeckelCom teckel, String nombreScript, String trazas, String resultado, HashMap<String, String> datos, int ordenStep) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()) + " - resultado=" + resultado + " - datos=" + datos);

		try {
			//VARIABLES
			String gestorCPs = "";
			String gestorBugs = "";
			
			Contexto contexto = teckel.getContexto();
			gestorCPs = teckel.getPropiedad("GESTORCPS", contexto.getIdConfiguracion());
			gestorBugs = teckel.getPropiedad("GESTORBUGS", contexto.getIdConfiguracion());
			teckel.setGestorCPs(gestorCPs);
			teckel.setGestorBugs(gestorBugs);
			
			String scriptsYaReportanResultadosCPs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSCPS", contexto.getIdConfiguracion());
			String scriptsYaReportanResultadosBugs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSBUGS", contexto.getIdConfiguracion());
			
			if (scriptsYaReportanResultadosCPs != null && scriptsYaReportanResultadosCPs.equals("N")) {
				teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba no tiene reporte de resultados propio... se realiza el reporte");
				
				if (((gestorCPs.toUpperCase().equals("TESTLINK") && gestorBugs.equals("MANTIS")) || (gestorCPs.toUpperCase().equals("AZURE DEVOPS") && gestorBugs.equals("AZURE DEVOPS"))) && resultado.equals("KO")) {
					teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba KO. Gestores: " + gestorCPs + " y " + gestorBugs);
					
					if (scriptsYaReportanResultadosBugs != null && scriptsYaReportanResultadosBugs.equals("N")) {
						teckel.getVerbose().reportMsg(thisMethod + " => se reporta primero el defecto en " + gestorBugs + " y luego se refleja el resultado en " + gestorCPs);
						bugId = reportResultadoBugLinkStep(teckel, gestorBugs, nombreScript, trazas, "AUTOMATIZACION", datos, ordenStep);
						teckel.getVerbose().reportMsg(thisMethod + " => defecto reportado. idDefecto=" + bugId);
						
						teckel.getVerbose().reportMsg(thisMethod + " => reportando resultado en " + gestorCPs + "...");
						reportResultadoCP(teckel, gestorCPs, nombreScript, trazas, resultado);
					}else {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba tiene reporte de defectos propio... no se realiza el reporte de defectos");
					}
				}else {
					teckel.getVerbose().reportMsg(thisMethod + " => reportando resultado en el gestor de CPs: " + gestorCPs);
					if (scriptsYaReportanResultadosBugs != null && scriptsYaReportanResultadosBugs.equals("N")) bugId = null;
					reportResultadoCP(teckel, gestorCPs, nombreScript, trazas, resultado);
					
					teckel.getVerbose().reportMsg(thisMethod + " => reporte de resultado realizado");
					if (scriptsYaReportanResultadosBugs != null && resultado.equals("KO") && scriptsYaReportanResultadosBugs.equals("N")) {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba KO. Reportando defecto...");
						// Passing null makes reportResultadoBugLinkStep skip linkIssueToStep. A
						// Jira defect can then only be linked to the test execution, not to a
						// step.
						String idDefecto = reportResultadoBugLinkStep(teckel, gestorBugs, nombreScript, trazas, "AUTOMATIZACION", datos, null);
						teckel.getVerbose().reportMsg(thisMethod + " => defecto reportado. idDefecto=" + idDefecto);
					}else {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba tiene reporte de defectos propio o sin defectos... no se realiza reporte de defectos");
					}
				}
				
			}else{
				teckel.getVerbose().reportMsg(thisMethod + " => el caso de prueba tiene reporte propio implementado... no se realizara ninguna accion de reporting");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Método para reportar el resultado de un caso de prueba tanto en la suite como en el gestor de CPs y en el gestor de defectos
	 * @param teckel				Instancia Teckel
	 * @param nombreScript			Nombre caso de prueba
	 * @param trazas				Trazas
	 * @param resultado 			Resultado (OK/KO/INFO/OMITTED)
	 * @param datos 				Info defecto (defecto autónomo o automatización en función de los datos que contenga)
	 */
	public static void reportaResultadoHerramientas(TeckelCom teckel, String nombreScript, String idInterno, String trazas, String resultado, HashMap<String, String> datos) throws Exception {
		// Same decision flow as the name-based overload. idInterno is handed to the idInterno
		// overloads of reportResultadoBug and reportResultadoCP, so those variants do the lookups
		// for the row.
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idInterno=" + idInterno + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()) + " - resultado=" + resultado + " - datos=" + datos);

		try {
			//VARIABLES
			String gestorCPs = "";
			String gestorBugs = "";
			
			Contexto contexto = teckel.getContexto();
			gestorCPs = teckel.getPropiedad("GESTORCPS", contexto.getIdConfiguracion());
			gestorBugs = teckel.getPropiedad("GESTORBUGS", contexto.getIdConfiguracion());
			teckel.setGestorCPs(gestorCPs);
			teckel.setGestorBugs(gestorBugs);
			
			String scriptsYaReportanResultadosCPs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSCPS", contexto.getIdConfiguracion());
			String scriptsYaReportanResultadosBugs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSBUGS", contexto.getIdConfiguracion());
			
			if (scriptsYaReportanResultadosCPs != null && scriptsYaReportanResultadosCPs.equals("N")) {
				teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba no tiene reporte de resultados propio... se realiza el reporte");
				
				if (((gestorCPs.toUpperCase().equals("TESTLINK") && gestorBugs.equals("MANTIS")) || (gestorCPs.toUpperCase().equals("AZURE DEVOPS") && gestorBugs.equals("AZURE DEVOPS"))) && resultado.equals("KO")) {
					teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba KO. Gestores: " + gestorCPs + " y " + gestorBugs);
					
					if (scriptsYaReportanResultadosBugs != null && scriptsYaReportanResultadosBugs.equals("N")) {
						teckel.getVerbose().reportMsg(thisMethod + " => se reporta primero el defecto en " + gestorBugs + " y luego se refleja el resultado en " + gestorCPs);
						bugId = reportResultadoBug(teckel, gestorBugs, nombreScript, idInterno, trazas, "AUTOMATIZACION", datos);
						teckel.getVerbose().reportMsg(thisMethod + " => defecto reportado. idDefecto=" + bugId);
						
						teckel.getVerbose().reportMsg(thisMethod + " => reportando resultado en " + gestorCPs + "...");
						reportResultadoCP(teckel, gestorCPs, nombreScript, idInterno, trazas, resultado);
					}else {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba tiene reporte de defectos propio... no se realiza el reporte de defectos");
					}
				}else {
					teckel.getVerbose().reportMsg(thisMethod + " => reportando resultado en el gestor de CPs: " + gestorCPs);
					if (scriptsYaReportanResultadosBugs != null && scriptsYaReportanResultadosBugs.equals("N")) bugId = null;
					reportResultadoCP(teckel, gestorCPs, nombreScript, idInterno, trazas, resultado);
					
					teckel.getVerbose().reportMsg(thisMethod + " => reporte de resultado realizado");
					if (scriptsYaReportanResultadosBugs != null && resultado.equals("KO") && scriptsYaReportanResultadosBugs.equals("N")) {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba KO. Reportando defecto...");
						String idDefecto = reportResultadoBug(teckel, gestorBugs, nombreScript, idInterno, trazas, "AUTOMATIZACION", datos);
						teckel.getVerbose().reportMsg(thisMethod + " => defecto reportado. idDefecto=" + idDefecto);
					}else {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba tiene reporte de defectos propio o sin defectos... no se realiza reporte de defectos");
					}
				}
				
			}else{
				teckel.getVerbose().reportMsg(thisMethod + " => el caso de prueba tiene reporte propio implementado... no se realizara ninguna accion de reporting");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Combines the idInterno and ordenStep variants. The defect-first path calls
	 * reportResultadoBugLinkStep with both values. The result-first path calls reportResultadoBug,
	 * which passes a null step.
	 */
	public static void reportaResultadoHerramientas(TeckelCom teckel, String nombreScript, String idInterno, String trazas, String resultado, HashMap<String, String> datos, int ordenStep) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idInterno=" + idInterno + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()) + " - resultado=" + resultado + " - datos=" + datos);

		try {
			//VARIABLES
			String gestorCPs = "";
			String gestorBugs = "";
			
			Contexto contexto = teckel.getContexto();
			gestorCPs = teckel.getPropiedad("GESTORCPS", contexto.getIdConfiguracion());
			gestorBugs = teckel.getPropiedad("GESTORBUGS", contexto.getIdConfiguracion());
			teckel.setGestorCPs(gestorCPs);
			teckel.setGestorBugs(gestorBugs);
			
			String scriptsYaReportanResultadosCPs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSCPS", contexto.getIdConfiguracion());
			String scriptsYaReportanResultadosBugs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSBUGS", contexto.getIdConfiguracion());
			
			if (scriptsYaReportanResultadosCPs != null && scriptsYaReportanResultadosCPs.equals("N")) {
				teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba no tiene reporte de resultados propio... se realiza el reporte");
				
				if (((gestorCPs.toUpperCase().equals("TESTLINK") && gestorBugs.equals("MANTIS")) || (gestorCPs.toUpperCase().equals("AZURE DEVOPS") && gestorBugs.equals("AZURE DEVOPS"))) && resultado.equals("KO")) {
					teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba KO. Gestores: " + gestorCPs + " y " + gestorBugs);
					
					if (scriptsYaReportanResultadosBugs != null && scriptsYaReportanResultadosBugs.equals("N")) {
						teckel.getVerbose().reportMsg(thisMethod + " => se reporta primero el defecto en " + gestorBugs + " y luego se refleja el resultado en " + gestorCPs);
						bugId = reportResultadoBugLinkStep(teckel, gestorBugs, nombreScript, idInterno, trazas, "AUTOMATIZACION", datos, ordenStep);
						teckel.getVerbose().reportMsg(thisMethod + " => defecto reportado. idDefecto=" + bugId);
						
						teckel.getVerbose().reportMsg(thisMethod + " => reportando resultado en " + gestorCPs + "...");
						reportResultadoCP(teckel, gestorCPs, nombreScript, idInterno, trazas, resultado);
					}else {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba tiene reporte de defectos propio... no se realiza el reporte de defectos");
					}
				}else {
					teckel.getVerbose().reportMsg(thisMethod + " => reportando resultado en el gestor de CPs: " + gestorCPs);
					if (scriptsYaReportanResultadosBugs != null && scriptsYaReportanResultadosBugs.equals("N")) bugId = null;
					reportResultadoCP(teckel, gestorCPs, nombreScript, idInterno, trazas, resultado);
					
					teckel.getVerbose().reportMsg(thisMethod + " => reporte de resultado realizado");
					if (scriptsYaReportanResultadosBugs != null && resultado.equals("KO") && scriptsYaReportanResultadosBugs.equals("N")) {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba KO. Reportando defecto...");
						String idDefecto = reportResultadoBug(teckel, gestorBugs, nombreScript, idInterno, trazas, "AUTOMATIZACION", datos);
						teckel.getVerbose().reportMsg(thisMethod + " => defecto reportado. idDefecto=" + idDefecto);
					}else {
						teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba tiene reporte de defectos propio o sin defectos... no se realiza reporte de defectos");
					}
				}
				
			}else{
				teckel.getVerbose().reportMsg(thisMethod + " => el caso de prueba tiene reporte propio implementado... no se realizara ninguna accion de reporting");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Método para reportar un resultado de un CP en su gestor correspondiente
	 * @param teckel							Instancia Teckel
	 * @param gestorCPs							Gestor CPs (TESTLINK/ZEPHYR/ALM)
	 * @param nombreScript						Nombre caso de prueba
	 * @param trazas							Trazas
	 * @param resultado							Resultado (OK/KO/INFO/OMITTED)
	 */
	public static void reportResultadoCP(TeckelCom teckel, String gestorCPs, String nombreScript, String trazas, String resultado) throws Exception{
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => gestorCPs=" + gestorCPs + " - nombreScript=" + nombreScript + " - resultado=" + resultado + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()));
		
		try {
			// A null manager name skips all reporting. A name that matches none of the branches
			// below also sends nothing, because every comparison is exact and case-sensitive.
			if (gestorCPs != null) {
				// Evidence directory handed to the managers: the RUTAEVIDENCIASNODO value, a
				// separator, the planning id, a separator and the script name. With /ev, planning
				// 12 and script Login this gives /ev/12/Login on Unix.
				String rutaEvidencias = teckel.getPropiedad("RUTAEVIDENCIASNODO",teckel.getContexto().getIdConfiguracion());
				rutaEvidencias = rutaEvidencias + File.separator + teckel.getContexto().getIdPlanificacion() + File.separator + nombreScript;
				
				if (gestorCPs.equals("TESTLINK")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Testlink...");
					TestlinkBean tb = new TestlinkBean(teckel, nombreScript); 
					TestLinkManager tl = new TestLinkManager(teckel, tb.getUrl(), tb.getApiKey(), tb.getProyecto(), tb.getTestPlan(), tb.getBuild());
					// The plan id comes from the manager built from the Testlink bean, and the
					// case's external id is looked up within that plan. bugId goes with the
					// result, so a defect created just before is attached to it.
					String testCaseId = teckel.getExternalIdCP(nombreScript, Integer.toString(tl.getTlTestPlanId()));
					tl.reportaResultado(testCaseId, trazas, resultado, rutaEvidencias, bugId);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Testlink enviado");
				}else if (gestorCPs.equals("ZEPHYR")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Zephyr...");
					ZephyrBean zb = new ZephyrBean(teckel, nombreScript);
					ZephyrManager zp = new ZephyrManager(teckel, zb.getUrlZephyr(), zb.getUserZephyr(), zb.getPassZephyr(), zb.getProyecto(), zb.getCiclo(), zb.getVersion(), zb.getFolder());
					String testCaseId = teckel.getExternalIdCP(nombreScript, zp.getZpIdCiclo());
					// Zephyr looks the case up within the cycle id and, unlike Testlink, receives
					// no bugId. In mode CF, defects are tied to Zephyr executions afterwards
					// through the linking done in reportResultadoBugLinkStep.
					zp.reportaResultado(testCaseId, trazas, resultado, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Zephyr enviado");
				}else if (gestorCPs.equals("ALM / QC")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a ALM QC...");
					AlmQCBean aqb = new AlmQCBean(teckel, nombreScript);
					// ALM / QC takes the script name directly and gets neither the evidence path
					// nor bugId. The same manager class is built with both the test and the defect
					// connection data from the bean.
					AlmManager alm = new AlmManager(teckel, aqb.getUrl(), aqb.getUser(), aqb.getPass(), aqb.getDominio(), aqb.getProyectoCP(), aqb.getTestSet(), aqb.getDefectoUrl(), aqb.getDefectoUser(), aqb.getDefectoPass(), aqb.getDefectoDominio(), aqb.getProyectoBug());
					alm.reportaResultado(nombreScript, trazas, resultado);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Alm QC enviado");
				}else if (gestorCPs.equals("AZURE DEVOPS")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Azure DevOps...");
					AzureDevopsBean azb = new AzureDevopsBean(teckel, nombreScript);
					AzureManager az = new AzureManager(teckel, azb.getUrl(), azb.getUser(), azb.getToken(), azb.getProyecto(), azb.getTestPlan(), azb.getIdRun());
					String testCaseId = teckel.getExternalIdCP(nombreScript, az.getAzureIdTestPlan());
					az.reportaResultado(testCaseId, trazas, resultado, rutaEvidencias, bugId);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Azure DevOps enviado");
				}else if (gestorCPs.equals("ALM / OCTANE")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Alm Octane...");
					//Se reporta junto con el Id Defecto, si existe
					OctaneBean ob = new OctaneBean(teckel, nombreScript);
					OctaneManager om = new OctaneManager(teckel, ob.getUrl(), ob.getClientId(), ob.getClientSecret(), ob.getSharedSpaceId(), ob.getWorkspaceId(), ob.getReleaseId(), ob.getTestSuiteName(), ob.getSuiteRunName(), ob.getAppModuleName());
					String testCaseId = teckel.getExternalIdCP(nombreScript, om.getTestSuiteId());
					om.setTestId(testCaseId);
					// The run id created by this report is stored in OctaneBean's static field.
					// The idInterno defect overload and linkIssueToTestExecution read it later to
					// attach the defect to this run. For Octane, the result must therefore be
					// reported before the defect.
					om.reportaResultado(testCaseId, trazas, resultado, rutaEvidencias, bugId);
					OctaneBean.setIdRun(om.getTestRunId());//Important
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Alm Octane enviado");
				}else if (gestorCPs.equals("XRAY - SERVER")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Xray Server...");
					XrayServerBean xsb = new XrayServerBean(teckel, nombreScript);
					XrayServerManager xsm = new XrayServerManager(teckel, xsb.getUrl(), xsb.getUser(), xsb.getPass(), xsb.getProjectName(), xsb.getTestPlanName(), xsb.getTestExecutionName());
					// Xray Server and Xray Cloud take the test plan id from their beans rather
					// than from a manager, and both pass bugId along with the result.
					String testCaseId = teckel.getExternalIdCP(nombreScript, xsb.getTestPlanId());
					xsm.reportaResultado(testCaseId, trazas, resultado, rutaEvidencias, bugId);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Xray Server enviado");
				}else if (gestorCPs.equals("XRAY - CLOUD")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Xray Cloud...");
					XrayCloudBean xcb = new XrayCloudBean(teckel, nombreScript);
					XrayCloudManager xcm = new XrayCloudManager(teckel, xcb.getClientId(), xcb.getClientSecret(), xcb.getProjectName(), xcb.getTestPlanName(), xcb.getTestExecutionName());
					String testCaseId = teckel.getExternalIdCP(nombreScript, xcb.getTestPlanId());
					xcm.reportaResultado(testCaseId, trazas, resultado, rutaEvidencias, bugId);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Xray Cloud enviado");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Método para reportar un resultado de un CP en su gestor correspondiente por idInterno
	 * @param teckel							Instancia Teckel
	 * @param gestorCPs							Gestor CPs (TESTLINK/ZEPHYR/ALM)
	 * @param nombreScript						Nombre caso de prueba
	 * @param idInterno							Id interno fila
	 * @param trazas							Trazas
	 * @param resultado							Resultado (OK/KO/INFO/OMITTED)
	 */
	public static void reportResultadoCP(TeckelCom teckel, String gestorCPs, String nombreScript, String idInterno, String trazas, String resultado) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => gestorCPs=" + gestorCPs + " - nombreScript=" + nombreScript + " - resultado=" + resultado + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()));
		
		try {
			if (gestorCPs != null) {
				String idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
				String nombreProyecto = InfoProvider.getNombreProyecto(teckel);
				// The row's external id is resolved once here with idInterno, but only the
				// Testlink and Zephyr branches use it. The other branches still look the case up
				// by script name, as in the name-based overload.
				String externalId = InfoProvider.getExternalIdCP(teckel, nombreScript, idInterno, idTestPlan, nombreProyecto);
				
				String rutaEvidencias = teckel.getPropiedad("RUTAEVIDENCIASNODO", teckel.getContexto().getIdConfiguracion());
				rutaEvidencias = rutaEvidencias + File.separator + teckel.getContexto().getIdPlanificacion() + File.separator + nombreScript;
				
				if (gestorCPs.equals("TESTLINK")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Testlink...");
					TestlinkBean tb = new TestlinkBean(teckel, nombreScript);
					TestLinkManager tl = new TestLinkManager(teckel, tb.getUrl(), tb.getApiKey(), tb.getProyecto(), tb.getTestPlan(), tb.getBuild());
					tl.reportaResultado(externalId, trazas, resultado, rutaEvidencias, bugId);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Testlink enviado");
				}else if (gestorCPs.equals("ZEPHYR")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Zephyr...");
					ZephyrBean zb = new ZephyrBean(teckel, nombreScript);
					ZephyrManager zp = new ZephyrManager(teckel, zb.getUrlZephyr(), zb.getUserZephyr(), zb.getPassZephyr(), zb.getProyecto(), zb.getCiclo(), zb.getVersion(), zb.getFolder());
					zp.reportaResultado(externalId, trazas, resultado, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Zephyr enviado");
				}else if (gestorCPs.equals("ALM / QC")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a ALM QC...");
					AlmQCBean aqb = new AlmQCBean(teckel, nombreScript);
					AlmManager alm = new AlmManager(teckel, aqb.getUrl(), aqb.getUser(), aqb.getPass(), aqb.getDominio(), aqb.getProyectoCP(), aqb.getTestSet(), aqb.getDefectoUrl(), aqb.getDefectoUser(), aqb.getDefectoPass(), aqb.getDefectoDominio(), aqb.getProyectoBug());
					alm.reportaResultado(nombreScript, trazas, resultado);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Alm QC enviado");
				}else if (gestorCPs.equals("AZURE DEVOPS")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Azure DevOps...");
					AzureDevopsBean azb = new AzureDevopsBean(teckel, nombreScript);
					AzureManager az = new AzureManager(teckel, azb.getUrl(), azb.getUser(), azb.getToken(), azb.getProyecto(), azb.getTestPlan(), azb.getIdRun());
					String testCaseId = teckel.getExternalIdCP(nombreScript, az.getAzureIdTestPlan());
					az.reportaResultado(testCaseId, trazas, resultado, rutaEvidencias, bugId);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Azure DevOps enviado");
				}else if (gestorCPs.equals("ALM / OCTANE")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Alm Octane...");
					OctaneBean ob = new OctaneBean(teckel, nombreScript);
					OctaneManager om = new OctaneManager(teckel, ob.getUrl(), ob.getClientId(), ob.getClientSecret(), ob.getSharedSpaceId(), ob.getWorkspaceId(), ob.getReleaseId(), ob.getTestSuiteName(), ob.getSuiteRunName(), ob.getAppModuleName());
					String testCaseId = teckel.getExternalIdCP(nombreScript, om.getTestSuiteId());
					// Same run-id hand-off as in the name-based overload: whatever getTestRunId
					// returns after reportaResultado becomes the run that later defect creation
					// and linking use.
					om.reportaResultado(testCaseId, trazas, resultado, rutaEvidencias, bugId);
					OctaneBean.setIdRun(om.getTestRunId());//Important
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Alm Octane enviado");
				}else if (gestorCPs.equals("XRAY - SERVER")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Xray Server...");
					XrayServerBean xsb = new XrayServerBean(teckel, nombreScript);
					XrayServerManager xsm = new XrayServerManager(teckel, xsb.getUrl(), xsb.getUser(), xsb.getPass(), xsb.getProjectName(), xsb.getTestPlanName(), xsb.getTestExecutionName());
					
					String testCaseId = teckel.getExternalIdCP(nombreScript, xsb.getTestPlanId());
					xsm.reportaResultado(testCaseId, trazas, resultado, rutaEvidencias, bugId);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Xray Server enviado");
				}else if (gestorCPs.equals("XRAY - CLOUD")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Xray Cloud...");
					XrayCloudBean xcb = new XrayCloudBean(teckel, nombreScript);
					XrayCloudManager xcm = new XrayCloudManager(teckel, xcb.getClientId(), xcb.getClientSecret(), xcb.getProjectName(), xcb.getTestPlanName(), xcb.getTestExecutionName());
					String testCaseId = teckel.getExternalIdCP(nombreScript, xcb.getTestPlanId());
					xcm.reportaResultado(testCaseId, trazas, resultado, rutaEvidencias, bugId);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Xray Cloud enviado");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Método para reportar defecto en el gestor de defectos
	 * @param teckel							Instancia Teckel
	 * @param gestorBugs						Gestor de defectos
	 * @param nombreScript						Nombre caso de prueba
	 * @param trazas							Trazas
	 * @param categoriaBug						Categoria defecto
	 * @param datos								Info defecto 
	 * @return idDefecto
	 */
	public static String reportResultadoBug(TeckelCom teckel, String gestorBugs, String nombreScript, String trazas, String categoriaBug, HashMap<String, String> datos) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => gestorBugs=" + gestorBugs + " - nombreScript=" + nombreScript + " - categoriaBug=" + categoriaBug + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()));
		
		//VARIABLES
		String idDefecto = "";
		// Delegates with a null step, so no step link is made. The returned id is whatever
		// reportResultadoBugLinkStep produced, including an empty string when no defect was
		// created or an error was printed.
		idDefecto = reportResultadoBugLinkStep(teckel, gestorBugs, nombreScript, trazas, categoriaBug, datos, null);
		return idDefecto;
	}
	
	
	/**
	 * Método para reportar defecto en el gestor de defectos
	 * @param teckel							Instancia Teckel
	 * @param gestorBugs						Gestor de defectos
	 * @param nombreScript						Nombre caso de prueba
	 * @param trazas							Trazas
	 * @param categoriaBug						Categoria defecto
	 * @param datos								Info defecto
	 * @param ordenStep							Orden del step al que vincular el defecto (puede ser null)
	 * @return idDefecto
	 */
	public static String reportResultadoBugLinkStep(TeckelCom teckel, String gestorBugs, String nombreScript, String trazas, String categoriaBug, HashMap<String, String> datos, Integer ordenStep) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => gestorBugs=" + gestorBugs + " - nombreScript=" + nombreScript + " - categoriaBug=" + categoriaBug + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()));

		// Starts empty and stays empty unless a manager returns an id or a duplicate is reused.
		// The CF record and its checks below treat an empty id as "no defect".
		String idDefecto = "";
		try {
			Contexto contexto = teckel.getContexto();

			String rutaEvidencias = teckel.getPropiedad("RUTAEVIDENCIASNODO", teckel.getContexto().getIdConfiguracion());
			rutaEvidencias = rutaEvidencias + File.separator + teckel.getContexto().getIdPlanificacion() + File.separator + nombreScript;

			Defecto defectoDuplicado = null;
			String evitarDuplicidad = "";
			String estadoDefecto = "";
			// Duplicate checks happen only in mode CF. Outside CF, evitarDuplicidad stays empty
			// and falls into the third creation condition below, so a new defect is created
			// whenever gestorBugs names a supported manager.
			if (teckel.getModo().equals("CF")) {
				evitarDuplicidad = teckel.getPropiedad("CHKDUPLICIDADBUG", contexto.getIdConfiguracion());
				estadoDefecto = teckel.getPropiedad("BUGSTATUS_OBSOLETO", contexto.getIdConfiguracion());
				// BUGSTATUS_OBSOLETO is a semicolon list of statuses that count as obsolete:
				// Closed;Resolved gives [Closed, Resolved]. Its first entry also serves as the
				// status assumed when a manager query fails in checkDefectoBD. A missing property
				// makes split throw; the outer catch prints it and the method returns an empty id.
				String[] allStatus = estadoDefecto.split(";");

				if (evitarDuplicidad.equalsIgnoreCase("S")) {
					teckel.getVerbose().reportMsg(thisMethod + " => evitar duplicidad de defectos activado. Comprobando existencia y estado del defecto en " + gestorBugs + "...");
					defectoDuplicado = checkDefectoBD(teckel, estadoDefecto, nombreScript, gestorBugs, allStatus);
				}
			}

			Boolean vinculado = false;
			// Creates a defect when CHKDUPLICIDADBUG is S and no reusable defect was found, when
			// it is N, or when it is empty (always the case outside CF). S with a reusable defect
			// takes the else-if and reuses its id. Any other value, such as X, does neither and
			// leaves the id empty. S and N match in any letter case.
			if ((evitarDuplicidad.equalsIgnoreCase("S") && gestorBugs != null && defectoDuplicado == null) 
					|| (evitarDuplicidad.equalsIgnoreCase("N") && gestorBugs != null)
					|| (evitarDuplicidad.isEmpty() && gestorBugs != null)) {
				if (gestorBugs.equals("MANTIS")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Mantis...");
					MantisBean mb = new MantisBean(teckel, nombreScript);
					MantisManager mt = new MantisManager(teckel, mb.getUrl(), mb.getUser(), mb.getPass(), mb.getProyecto());
					idDefecto = mt.reportaDefecto(mb.getTitulo(), trazas, datos, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Mantis. idDefecto=" + idDefecto);
				}else if (gestorBugs.equals("JIRA")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Jira...");
					String gestorCP = teckel.getGestorCPs();
					JiraBean jb = new JiraBean(teckel, nombreScript);
					JiraManager jr = new JiraManager(teckel, jb.getUrl(), jb.getUser(), jb.getPass(), jb.getProyecto());
					idDefecto = jr.reportaDefecto(jb.getTitulo(), trazas, datos, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Jira. idDefecto=" + idDefecto);
					
					// Jira defects are linked at once when the CPs manager is Zephyr or Xray
					// Server: first to the step, if one was given, then to the execution. Setting
					// vinculado to true stops the CF block at the end from linking a second time.
					if (gestorCP.equals("ZEPHYR") || gestorCP.equals("XRAY - SERVER")) {
						teckel.getVerbose().reportMsg(thisMethod + " => gestor de CPs es " + gestorCP + ". Se va a proceder a vincular el defecto al caso de prueba...");
						if (ordenStep != null) {
							linkIssueToStep(teckel, nombreScript, idDefecto, ordenStep, gestorBugs);
						}
						linkIssueToTestExecution(teckel, nombreScript, idDefecto, gestorBugs);
						vinculado = true;
					}
				}else if (gestorBugs.equals("ALM / QC")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a ALM QC...");
					AlmQCBean aqb = new AlmQCBean(teckel, nombreScript);
					AlmManager alm = new AlmManager(teckel, aqb.getUrl(), aqb.getUser(), aqb.getPass(), aqb.getDominio(), aqb.getProyectoCP(), aqb.getTestSet(), aqb.getDefectoUrl(), aqb.getDefectoUser(), aqb.getDefectoPass(), aqb.getDefectoDominio(), aqb.getProyectoBug());
					idDefecto = alm.reportaDefecto(nombreScript, trazas, categoriaBug, datos);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en ALM QC. idDefecto=" + idDefecto);
				}else if (gestorBugs.equals("TECKEL")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Teckel...");
					idDefecto = reportaDefectoTeckel(teckel, nombreScript, trazas, rutaEvidencias, gestorBugs);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Teckel. idDefecto=" + idDefecto);
				}else if (gestorBugs.equals("AZURE DEVOPS")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Azure DevOps...");
					AzureDevopsBean azb = new AzureDevopsBean(teckel, nombreScript);
					// The Azure defect manager is built from the bean's defect URL, user, token
					// and project, together with the test plan and run from the same bean. The
					// bean's title becomes the defect title.
					AzureManager azr = new AzureManager(teckel, azb.getUrlDefecto(), azb.getUserDefecto(), azb.getTokenDefecto(), azb.getProyectoDefecto(), azb.getTestPlan(), azb.getIdRun());
					idDefecto = azr.reportaDefecto(azb.getTitulo(), trazas, datos, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Azure DevOps. idDefecto=" + idDefecto);
				}else if (gestorBugs.equals("ALM / OCTANE")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Alm Octane...");
					String gestorCP = teckel.getGestorCPs();
					OctaneBean ob = new OctaneBean(teckel, nombreScript);
					// This Octane manager is built with the defect connection data and null
					// release, suite and suite-run names. The idInterno overload instead passes
					// the suite names and sets the test and run ids before reportaDefecto.
					OctaneManager om = new OctaneManager(teckel, ob.getUrlDefecto(), ob.getClientIdDefecto(), ob.getClientSecretDefecto(), ob.getSharedSpaceIdDefecto(), ob.getWorkspaceIdDefecto(), null, null, null, ob.getAppModuleNameDefecto());
					
					idDefecto = om.reportaDefecto(ob.getTitulo(), trazas, datos, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Alm Octane. idDefecto=" + idDefecto);
					
					if (gestorCP.equals("ALM / OCTANE")) {
						teckel.getVerbose().reportMsg(thisMethod + " => gestor de CPs es Alm Octane. Se va a proceder a vincular el defecto al caso de prueba...");
						linkIssueToTestExecution(teckel, nombreScript, idDefecto, gestorBugs);
						vinculado = true;
					}
				}else if (gestorBugs.equals("JIRA - CLOUD")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Jira Cloud...");
					String gestorCP = teckel.getGestorCPs();
					JiraCloudBean jcb = new JiraCloudBean(teckel, nombreScript);
					JiraCloudManager jcm = new JiraCloudManager(teckel, jcb.getUrl(), jcb.getUser(), jcb.getPass(), jcb.getProyecto());
					idDefecto = jcm.reportaDefecto(jcb.getTitulo(), trazas, datos, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Jira. idDefecto=" + idDefecto);
					
					if (gestorCP.equals("XRAY - CLOUD")) {
						teckel.getVerbose().reportMsg(thisMethod + " => gestor de CPs es " + gestorCP + ". Se va a proceder a vincular el defecto al caso de prueba...");
						linkIssueToTestExecution(teckel, nombreScript, idDefecto, gestorBugs);
						vinculado = true;
					}
				}
				
			}else if (evitarDuplicidad.equalsIgnoreCase("S")
					&& gestorBugs != null
					&& defectoDuplicado != null) {
				// Reusing the duplicate's id means no new defect is filed. vinculado stays false,
				// so the CF block below can still link it to a Zephyr or Octane execution, and
				// doReportaDefectoBD records it again under this planning.
				idDefecto = defectoDuplicado.getId();
			}


			// In mode CF every non-empty id, new or reused, is mirrored into Teckel with the trace
			// text as its description. This runs after creation, so Teckel stores the id returned
			// by the manager.
			if (teckel.getModo().equals("CF") && !idDefecto.equals("")) {
				teckel.getVerbose().reportMsg(thisMethod + " => modo CF. Se va a reflejar la informacion del defecto en Teckel...");
				doReportaDefectoBD(teckel, idDefecto, nombreScript, trazas, gestorBugs);
				teckel.getVerbose().reportMsg(thisMethod + " => informacion del defecto guardada en Teckel. idDefecto=" + idDefecto);
			}

			// Fallback linking for defects not linked above, such as reused duplicates and defects
			// from other bug managers, when the CPs manager is Zephyr or Octane.
			// linkIssueToTestExecution acts only for the JIRA, JIRA - CLOUD and ALM / OCTANE bug
			// managers; any other just logs.
			if (teckel.getModo().equals("CF") && !vinculado) {
				String gestorCP = teckel.getGestorCPs();
				if (gestorCP.equals("ZEPHYR")) {
					teckel.getVerbose().reportMsg(thisMethod + " => se va a realizar el vinculo del defecto al caso de prueba de Zephyr");
					linkIssueToTestExecution(teckel, nombreScript, idDefecto, gestorBugs);
				}else if (gestorCP.equals("ALM / OCTANE")) {
					teckel.getVerbose().reportMsg(thisMethod + " => se va a realizar el vinculo del defecto al caso de prueba de Alm Octane");
					linkIssueToTestExecution(teckel, nombreScript, idDefecto, gestorBugs);
				}
			}

		} catch (Exception e) {
			// Any failure is printed and swallowed, including one from linking after the defect
			// was created. The id assigned before the failure is still returned.
			e.printStackTrace();
		}

		return idDefecto;
	}
	
	
	/**
	 * Método para reportar defecto en el gestor de defectos
	 * @param teckel							Instancia Teckel
	 * @param gestorBugs						Gestor de defectos
	 * @param nombreScript						Nombre caso de prueba
	 * @param idInterno							Id interno fila
	 * @param trazas							Trazas
	 * @param categoriaBug						Categoria defecto
	 * @param datos								Info defecto 
	 * @return idDefecto
	 */
	public static String reportResultadoBug(TeckelCom teckel, String gestorBugs, String nombreScript, String idInterno, String trazas, String categoriaBug, HashMap<String, String> datos) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => gestorBugs=" + gestorBugs + " - nombreScript=" + nombreScript + " - categoriaBug=" + categoriaBug + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()));
		
		//VARIABLES
		String idDefecto = "";
		// Row-level counterpart of the name-based reportResultadoBug. It also passes a null step,
		// so no step link is made.
		idDefecto = reportResultadoBugLinkStep(teckel, gestorBugs, nombreScript, idInterno, trazas, categoriaBug, datos, null);
		return idDefecto;
	}
	
	
	/**
	 * Método para reportar defecto en el gestor de defectos
	 * @param teckel							Instancia Teckel
	 * @param gestorBugs						Gestor de defectos
	 * @param nombreScript						Nombre caso de prueba
	 * @param idInterno							Id interno fila
	 * @param trazas							Trazas
	 * @param categoriaBug						Categoria defecto
	 * @param datos								Info defecto 
	 * @param ordenStep							Orden del step al que vincular el defecto (puede ser null)
	 * @return idDefecto
	 */
	public static String reportResultadoBugLinkStep(TeckelCom teckel, String gestorBugs, String nombreScript, String idInterno, String trazas, String categoriaBug, HashMap<String, String> datos, Integer ordenStep) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => gestorBugs=" + gestorBugs + " - nombreScript=" + nombreScript + " - categoriaBug=" + categoriaBug + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()));

		String idDefecto = "";
		try {
			Contexto contexto = teckel.getContexto();

			String rutaEvidencias = teckel.getPropiedad("RUTAEVIDENCIASNODO", teckel.getContexto().getIdConfiguracion());
			rutaEvidencias = rutaEvidencias + File.separator + teckel.getContexto().getIdPlanificacion() + File.separator + nombreScript;

			Defecto defectoDuplicado = null;
			String evitarDuplicidad = "";
			String estadoDefecto = "";
			boolean estado = true;
			if (teckel.getModo().equals("CF")) {
				evitarDuplicidad = teckel.getPropiedad("CHKDUPLICIDADBUG", contexto.getIdConfiguracion());
				estadoDefecto = teckel.getPropiedad("BUGSTATUS_OBSOLETO", contexto.getIdConfiguracion());
				String[] allStatus = estadoDefecto.split(";");

				if (evitarDuplicidad.equalsIgnoreCase("S")) {
					teckel.getVerbose().reportMsg(thisMethod + " => evitar duplicidad de defectos activado. Comprobando existencia y estado del defecto en " + gestorBugs + "...");
					// The idInterno variant of checkDefectoBD uses idInterno for the external id,
					// the Teckel trace count, the trace log and the status refresh. Its decision
					// rules are the same as in the name-based check.
					defectoDuplicado = checkDefectoBD(teckel, estadoDefecto, nombreScript, idInterno, gestorBugs, allStatus);
				}
			}

			Boolean vinculado = false; 
			if ((evitarDuplicidad.equalsIgnoreCase("S") && gestorBugs != null && defectoDuplicado == null) 
					|| (evitarDuplicidad.equalsIgnoreCase("N") && gestorBugs != null)
					|| (evitarDuplicidad.isEmpty() && gestorBugs != null)) {
				if (gestorBugs.equals("MANTIS")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Mantis...");
					MantisBean mb = new MantisBean(teckel, nombreScript);
					MantisManager mt = new MantisManager(teckel, mb.getUrl(), mb.getUser(), mb.getPass(), mb.getProyecto());
					idDefecto = mt.reportaDefecto(mb.getTitulo(), trazas, datos, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Mantis. idDefecto=" + idDefecto);
				}else if (gestorBugs.equals("JIRA")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Jira...");
					String gestorCP = teckel.getGestorCPs();
					JiraBean jb = new JiraBean(teckel, nombreScript);
					JiraManager jr = new JiraManager(teckel, jb.getUrl(), jb.getUser(), jb.getPass(), jb.getProyecto());
					idDefecto = jr.reportaDefecto(jb.getTitulo(), trazas, datos, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Jira. idDefecto=" + idDefecto);
					
					if (gestorCP.equals("ZEPHYR") || gestorCP.equals("XRAY - SERVER")) {
						teckel.getVerbose().reportMsg(thisMethod + " => gestor de CPs es " + gestorCP + ". Se va a proceder a vincular el defecto al caso de prueba...");
						if (ordenStep != null) {
							linkIssueToStep(teckel, nombreScript, idDefecto, ordenStep, gestorBugs);
						}
						linkIssueToTestExecution(teckel, nombreScript, idDefecto, gestorBugs);
						vinculado = true;
					}
				}else if (gestorBugs.equals("ALM / QC")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a ALM QC...");
					AlmQCBean aqb = new AlmQCBean(teckel, nombreScript);
					AlmManager alm = new AlmManager(teckel, aqb.getUrl(), aqb.getUser(), aqb.getPass(), aqb.getDominio(), aqb.getProyectoCP(), aqb.getTestSet(), aqb.getDefectoUrl(), aqb.getDefectoUser(), aqb.getDefectoPass(), aqb.getDefectoDominio(), aqb.getProyectoBug());
					idDefecto = alm.reportaDefecto(nombreScript, trazas, categoriaBug, datos);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en ALM QC. idDefecto=" + idDefecto);
				}else if (gestorBugs.equals("TECKEL")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Teckel...");
					idDefecto = reportaDefectoTeckel(teckel, nombreScript, idInterno, trazas, rutaEvidencias, gestorBugs);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Teckel. idDefecto=" + idDefecto);
				}else if (gestorBugs.equals("AZURE DEVOPS")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Azure DevOps...");
					AzureDevopsBean azb = new AzureDevopsBean(teckel, nombreScript);
					AzureManager azr = new AzureManager(teckel, azb.getUrlDefecto(), azb.getUserDefecto(), azb.getTokenDefecto(), azb.getProyectoDefecto(), azb.getTestPlan(), azb.getIdRun());
					idDefecto = azr.reportaDefecto(azb.getTitulo(), trazas, datos, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Azure DevOps. idDefecto=" + idDefecto);
				}else if (gestorBugs.equals("ALM / OCTANE")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Alm Octane...");
					String gestorCP = teckel.getGestorCPs();
					OctaneBean ob = new OctaneBean(teckel, nombreScript);
					// Unlike the name-based overload, this Octane manager receives the suite and
					// suite-run names. It also gets the bean's external id as test id and the run
					// id that reportResultadoCP stored in OctaneBean; both are set before
					// reportaDefecto is called.
					OctaneManager om = new OctaneManager(teckel, ob.getUrlDefecto(), ob.getClientIdDefecto(), ob.getClientSecretDefecto(), ob.getSharedSpaceIdDefecto(), ob.getWorkspaceIdDefecto(), null, ob.getTestSuiteName(), ob.getSuiteRunName(), ob.getAppModuleName());
					
					om.setTestId(ob.getExternalId());
					teckel.getVerbose().reportMsg(thisMethod + " => testRunId=" + OctaneBean.getIdRun());
					om.setTestRunId(OctaneBean.getIdRun());
					
					idDefecto = om.reportaDefecto(ob.getTitulo(), trazas, datos, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Alm Octane. idDefecto=" + idDefecto);
					if (gestorCP.equals("ALM / OCTANE")) {
						teckel.getVerbose().reportMsg(thisMethod + " => gestor de CPs es Alm Octane. Se va a proceder a vincular el defecto al caso de prueba...");
						linkIssueToTestExecution(teckel, nombreScript, idDefecto, gestorBugs);
						vinculado = true;
					}
				}else if (gestorBugs.equals("JIRA - CLOUD")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte de defecto a Jira Cloud...");
					String gestorCP = teckel.getGestorCPs();
					JiraCloudBean jcb = new JiraCloudBean(teckel, nombreScript);
					JiraCloudManager jcm = new JiraCloudManager(teckel, jcb.getUrl(), jcb.getUser(), jcb.getPass(), jcb.getProyecto());
					idDefecto = jcm.reportaDefecto(jcb.getTitulo(), trazas, datos, rutaEvidencias);
					teckel.getVerbose().reportMsg(thisMethod + " => defecto creado en Jira. idDefecto=" + idDefecto);
					
					if (gestorCP.equals("XRAY - CLOUD")) {
						teckel.getVerbose().reportMsg(thisMethod + " => gestor de CPs es " + gestorCP + ". Se va a proceder a vincular el defecto al caso de prueba...");
						linkIssueToTestExecution(teckel, nombreScript, idDefecto, gestorBugs);
						vinculado = true;
					}
				}
			}else if (evitarDuplicidad.equalsIgnoreCase("S")
					&& gestorBugs != null
					&& defectoDuplicado != null) {
				idDefecto = defectoDuplicado.getId();
			}
			
			
			if (teckel.getModo().equals("CF") && !idDefecto.equals("")) {
				teckel.getVerbose().reportMsg(thisMethod + " => modo CF. Se va a reflejar la informacion del defecto en Teckel...");
				// Uses the idInterno overload of doReportaDefectoBD, which resolves the external
				// id with idInterno and sends the record as a GET.
				doReportaDefectoBD(teckel, idDefecto, nombreScript, idInterno, trazas, gestorBugs);
				teckel.getVerbose().reportMsg(thisMethod + " => informacion del defecto guardada en Teckel. idDefecto=" + idDefecto);
			}
			
			
			if (teckel.getModo().equals("CF") && !vinculado) {
				String gestorCP = teckel.getGestorCPs();
				if (gestorCP.equals("ZEPHYR")) {
					teckel.getVerbose().reportMsg(thisMethod + " => se va a realizar el vinculo del defecto al caso de prueba de Zephyr");
					linkIssueToTestExecution(teckel, nombreScript, idDefecto, gestorBugs);
				}else if (gestorCP.equals("ALM / OCTANE")) {
					teckel.getVerbose().reportMsg(thisMethod + " => se va a realizar el vinculo del defecto al caso de prueba de Alm Octane");
					linkIssueToTestExecution(teckel, nombreScript, idDefecto, gestorBugs);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return idDefecto;
	}
	
	
	/**
	 * Método para reportar un resultado de un step de un CP en su gestor correspondiente
	 * @param teckel							Instancia Teckel
	 * @param gestorCPs							Gestor CPs (TESTLINK/ZEPHYR/ALM)
	 * @param nombreScript						Nombre caso de prueba
	 * @param ordenStep							Orden step
	 * @param trazas							Trazas
	 * @param resultado							Resultado (OK/KO/INFO/OMITTED)
	 */
	public static void reportaResultadoStep(TeckelCom teckel, String gestorCPs, String nombreScript, int ordenStep, String trazas, String resultado) throws Exception{
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => gestorCPs=" + gestorCPs + " - nombreScript=" + nombreScript + " - resultado=" + resultado + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()));
		
		try {
			// A null manager name does nothing at all.
			if (gestorCPs != null) {
				String rutaEvidencias = teckel.getPropiedad("RUTAEVIDENCIASNODO",teckel.getContexto().getIdConfiguracion());
				rutaEvidencias = rutaEvidencias + File.separator + teckel.getContexto().getIdPlanificacion() + File.separator + nombreScript; 
				
				// Only the Zephyr branch sends a step result, through reportaStep with the case's
				// external id in the cycle and the step order. The other branches only log, and
				// ALM / QC does nothing.
				if (gestorCPs.equals("TESTLINK")) {
					teckel.getVerbose().reportMsg(thisMethod + " => funcionalidad pendiente de implementacion para Testlink...");
				}else if (gestorCPs.equals("ZEPHYR")) {
					teckel.getVerbose().reportMsg(thisMethod + " => realizando reporte a Zephyr...");
					ZephyrBean zb = new ZephyrBean(teckel, nombreScript);
					ZephyrManager zp = new ZephyrManager(teckel, zb.getUrlZephyr(), zb.getUserZephyr(), zb.getPassZephyr(), zb.getProyecto(), zb.getCiclo(), zb.getVersion(), zb.getFolder());
					
					String testCaseId = teckel.getExternalIdCP(nombreScript, zp.getZpIdCiclo());
					zp.reportaStep(testCaseId, ordenStep, resultado);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Zephyr enviado");
				}else if (gestorCPs.equals("ALM / QC")) {
					//Sin accion para ALM / QC
				}else if (gestorCPs.equals("AZURE DEVOPS")) {
					teckel.getVerbose().reportMsg(thisMethod + " => funcionalidad pendiente de implementacion para Azure DevOps...");
				}else if (gestorCPs.equals("ALM / OCTANE")) {
					teckel.getVerbose().reportMsg(thisMethod + " => funcionalidad pendiente de implementacion para Alm Octane...");
				}else if (gestorCPs.equals("XRAY - SERVER")) {
					teckel.getVerbose().reportMsg(thisMethod + " => funcionalidad pendiente de implementacion para Xray Server...");
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Xray Server enviado");
				}else if (gestorCPs.equals("XRAY - CLOUD")) {
					teckel.getVerbose().reportMsg(thisMethod + " => funcionalidad pendiente de implementacion para Xray Cloud...");
					teckel.getVerbose().reportMsg(thisMethod + " => reporte a Xray Cloud enviado");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Método para reportar un resultado de un step de un CP en su gestor correspondiente
	 * @param teckel							Instancia Teckel
	 * @param gestorCPs							Gestor CPs (TESTLINK/ZEPHYR/ALM)
	 * @param nombreScript						Nombre caso de prueba
	 * @param idInterno							Id interno fila
	 * @param ordenStep							Orden step
	 * @param trazas							Trazas
	 * @param resultado							Resultado (OK/KO/INFO/OMITTED)
	 */
	public static void reportResultadoStep(TeckelCom teckel, String gestorCPs, String nombreScript, String idInterno, int ordenStep, String trazas, String resultado) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => gestorCPs=" + gestorCPs + " - nombreScript=" + nombreScript + " - resultado=" + resultado + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()));
		
		try {
			if (gestorCPs != null) {
				String idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
				String nombreProyecto = InfoProvider.getNombreProyecto(teckel);
				// The row's external id is resolved before choosing a manager, so the Zephyr step
				// report goes to the case found with idInterno; the other managers make no call.
				String externalId = InfoProvider.getExternalIdCP(teckel, nombreScript, idInterno, idTestPlan, nombreProyecto);
				
				String rutaEvidencias = teckel.getPropiedad("RUTAEVIDENCIASNODO", teckel.getContexto().getIdConfiguracion());
				rutaEvidencias = rutaEvidencias + File.separator + teckel.getContexto().getIdPlanificacion() + File.separator + nombreScript;
				
				if (gestorCPs.equals("TESTLINK")) {
					teckel.getVerbose().reportMsg(thisMethod + " => funcionalidad pendiente de implementacion para Testlink...");
				}else if (gestorCPs.equals("ZEPHYR")) {
					teckel.getVerbose().reportMsg(thisMethod + " => funcionalidad pendiente de implementacion para Zephyr...");
					ZephyrBean zb = new ZephyrBean(teckel, nombreScript);
					ZephyrManager zp = new ZephyrManager(teckel, zb.getUrlZephyr(), zb.getUserZephyr(), zb.getPassZephyr(), zb.getProyecto(), zb.getCiclo(), zb.getVersion(), zb.getFolder());				 
					zp.reportaStep(externalId, ordenStep, resultado);
				}else if (gestorCPs.equals("ALM / QC")) {
					//Sin accion para ALM / QC
				}else if (gestorCPs.equals("AZURE DEVOPS")) {
					teckel.getVerbose().reportMsg(thisMethod + " => funcionalidad pendiente de implementacion para Azure DevOps...");
				}else if (gestorCPs.equals("ALM / OCTANE")) {
					teckel.getVerbose().reportMsg(thisMethod + " => funcionalidad pendiente de implementacion para Alm Octane...");
				}else if (gestorCPs.equals("XRAY - SERVER")) {
					teckel.getVerbose().reportMsg(thisMethod + " => funcionalidad pendiente de implementacion para Xray Server...");
				}else if (gestorCPs.equals("XRAY - CLOUD")) {
					teckel.getVerbose().reportMsg(thisMethod + " => funcionalidad pendiente de implementacion para Xray Cloud...");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Método para comprobar que el defecto existe en el gestor de defectos y tiene un estado diferente a obsoleto
	 * @param teckel
	 * @param estadoDefecto
	 * @param nombreScript
	 * @param gestorBugs
	 * @param allStatus
	 * @return
	 */
	public static Defecto checkDefectoBD(TeckelCom teckel, String estadoDefecto, String nombreScript, String gestorBugs, String[] allStatus) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => estadoDefecto=" + estadoDefecto + " - nombreScript=" + nombreScript + " - gestorBugs=" + gestorBugs + " - allStatus[]=" + Arrays.toString(allStatus));
		
		//VARIABLES
		Defecto defecto = null;
		
		Contexto contexto = teckel.getContexto();
		
		teckel.getVerbose().reportMsg(thisMethod + " => recuperando informacion del contexto...");
		String idPlanif = contexto.getIdPlanificacion();
		
		String idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
		String nombreProyecto = InfoProvider.getNombreProyecto(teckel);
		// The external id, found by script name within the planning's test plan and project, is
		// sent to the checkDefectoBD service together with the planning, manager and script name.
		// The reply lists the matching defect ids.
		String externalId = InfoProvider.getExternalIdCP(teckel, nombreScript, idTestPlan, nombreProyecto);
		
		// Spaces are replaced with + by hand instead of full URL encoding: ALM / QC becomes
		// ALM+/+QC, with the slashes left as they are.
		String gest = gestorBugs.replaceAll(" ", "+");
		//1ro. Se comprueba en Teckel
		teckel.getVerbose().reportMsg(thisMethod + " => consultando en Teckel los defectos asociados al caso de prueba...");
		String idDefecto = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea()
					+ "?s=checkDefectoBD"
					+ "&idPlanif=" + idPlanif
					+ "&gestor=" + gest
					+ "&nombreCP=" + nombreScript
					+ "&externalID=" + externalId);
		
		String estado = "";
		// The reply is a semicolon list, so 101;102 gives two ids. An empty reply still splits
		// into one empty element; the loop runs once, the isEmpty guard skips it, and the method
		// returns null, meaning no reusable defect.
		String[] allIdDefectos = idDefecto.split(";");
		teckel.getVerbose().reportMsg(thisMethod + " => relacion de defectos asociados al caso de prueba registrados en Teckel: " + Arrays.toString(allIdDefectos));
		
		Defecto[] defectos = null;
		if (!idDefecto.isEmpty()) {
			// The array is created only for a non-empty reply, which is why every use inside the
			// loop sits under the same isEmpty guard.
			defectos = new Defecto[allIdDefectos.length];
		}
		// Trace counts from Teckel and from the manager's description. They start at 0, are
		// declared outside the loop, and are compared after each id's status lookup.
		int numTrazasBD = 0;
		int numTrazasGestor = 0;
		for (int i = 0; i < allIdDefectos.length; i++) {
			if (!idDefecto.isEmpty()) {
				defectos[i] = new Defecto(allIdDefectos[i], false);

				if (gestorBugs.equals("MANTIS")) {
					//2ro. Se comprueba en Mantis
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Mantis el estado del defecto=" + allIdDefectos[i]);
					MantisBean mb = new MantisBean(teckel, nombreScript);
					MantisManager mt = new MantisManager(teckel, mb.getUrl(), mb.getUser(), mb.getPass(), mb.getProyecto());

					// Mantis signals an issue it cannot report on with an empty status, which is
					// replaced by the first obsolete status. The count of -1 can never equal a
					// count of zero or more, so such an id is never returned as reusable.
					estado = mt.getStatusIssue(allIdDefectos[i]);
					if (estado.equals("")) {
						estado = allStatus[0];
						numTrazasGestor = -1;
					}else {
						numTrazasGestor = mt.getCountDescriptionIssue(allIdDefectos[i]);
					}
					teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);

					//Se busca el numero de trazas de suite
					numTrazasBD = InfoProvider.getCountTrazasDB(teckel, idPlanif, nombreScript); 
				}else if (gestorBugs.equals("JIRA")) {
					//2ro. Se comprueba en Jira
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Jira el estado del defecto=" + allIdDefectos[i]);
					JiraBean jb = new JiraBean(teckel, nombreScript);
					JiraManager jr = new JiraManager(teckel, jb.getUrl(), jb.getUser(), jb.getPass(), jb.getProyecto());

					// Jira, Azure DevOps and Octane signal failure by throwing. The catch maps the
					// failure to the first obsolete status and a count of -1, the same outcome as
					// Mantis's empty status.
					try {
						estado = jr.getStatusIssue(allIdDefectos[i]);
						numTrazasGestor = jr.getCountDescriptionIssue(allIdDefectos[i]);
					} catch (Exception e) {
						estado = allStatus[0];
						numTrazasGestor = -1;
					}
					teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);

					//Se busca el numero de trazas de suite
					numTrazasBD = InfoProvider.getCountTrazasDB(teckel, idPlanif, nombreScript); 
				}else if (gestorBugs.equals("ALM / QC")) {
					//2ro. Se comprueba en ALM QC (sin comparar numero de trazas)
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Teckel el estado del defecto=" + allIdDefectos[i]);
					AlmQCBean aqb = new AlmQCBean(teckel, nombreScript);
					AlmManager alm = new AlmManager(teckel, aqb.getUrl(), aqb.getUser(), aqb.getPass(), aqb.getDominio(), aqb.getProyectoCP(), aqb.getTestSet(), aqb.getDefectoUrl(), aqb.getDefectoUser(), aqb.getDefectoPass(), aqb.getDefectoDominio(), aqb.getProyectoBug());
					// ALM / QC and Teckel give only a status; neither sets the trace counters. The
					// comparison below uses the counters as they stand, which is 0 and 0 for the
					// first id.
					estado = alm.checkDefecto(allIdDefectos[i]);
					teckel.getVerbose().reportMsg(thisMethod + " => Estado de " + allIdDefectos[i] + ": " + estado);
				}else if (gestorBugs.equals("TECKEL")) {
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Teckel el estado del defecto=" + allIdDefectos[i]);
					estado = getStatusIssueTeckel(teckel, allIdDefectos[i]);
					teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);
				}else if (gestorBugs.equals("AZURE DEVOPS")) {
					//2ro. Se comprueba en Azure DevOps
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Azure Devops el estado del defecto=" + allIdDefectos[i]);
					AzureDevopsBean azb = new AzureDevopsBean(teckel, nombreScript);
					AzureManager az = new AzureManager(teckel, azb.getUrlDefecto(), azb.getUserDefecto(), azb.getTokenDefecto(), azb.getProyectoDefecto(), azb.getIdTestPlan(), azb.getIdRun());

					try {
						estado = az.getStatusIssue(allIdDefectos[i]);
						numTrazasGestor = az.getCountDescriptionIssue(allIdDefectos[i]);
					} catch (Exception e) {
						estado = allStatus[0];
						numTrazasGestor = -1;
					}

					teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);

					//Se busca el numero de trazas de suite
					numTrazasBD = InfoProvider.getCountTrazasDB(teckel, idPlanif, nombreScript); 
				}else if (gestorBugs.equals("ALM / OCTANE")) {
					//2ro. Se comprueba en Alm Octane
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Alm Octane el estado del defecto=" + allIdDefectos[i]);
					OctaneBean ob = new OctaneBean(teckel, nombreScript);
					OctaneManager om = new OctaneManager(teckel, ob.getUrlDefecto(), ob.getClientIdDefecto(), ob.getClientSecretDefecto(), ob.getSharedSpaceIdDefecto(), ob.getWorkspaceIdDefecto(), null, ob.getTestSuiteName(), ob.getSuiteRunName(), ob.getAppModuleName());

					try {
						estado = om.getStatusIssue(allIdDefectos[i]);
						numTrazasGestor = om.getCountDescriptionIssue(allIdDefectos[i]);
					} catch (Exception e) {
						estado = allStatus[0];
						numTrazasGestor = -1;
					}

					teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);

					//Se busca el numero de trazas de suite
					numTrazasBD = InfoProvider.getCountTrazasDB(teckel, idPlanif, nombreScript); 
				}

				teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + allIdDefectos[i]);
				
				boolean estadosIguales = false;
				// Marks the defect as matching when the manager's status equals any configured
				// obsolete status, ignoring case. With the list Closed;Done, a Jira status of
				// closed matches.
				for (int j = 0; j < allStatus.length; j++) {
					if (allStatus[j].equalsIgnoreCase(estado)) {
						//El estado del gestor es uno de los configurados como obsoletos. Se actualiza en Teckel
						estadosIguales = true;
						defectos[i].setEstadosIgualesEnBDYGestor(true);
						teckel.getVerbose().reportMsg(thisMethod + " => sincronizando informacion entre Teckel y la herramienta de gestion de defectos...");
						teckel.getVerbose().reportMsg(thisMethod + " => Estado Configuracion=" + allStatus[j] + " estado Gestor=" + estado + " idDefecto=" + allIdDefectos[i]);
						// updateDefectoBD runs once for each matching entry, so a status listed
						// twice in BUGSTATUS_OBSOLETO triggers two refresh requests for the same
						// defect.
						updateDefectoBD(teckel, nombreScript, allIdDefectos[i]);
					}
				}
				teckel.getVerbose().reportMsg(thisMethod + " => Estados BBDD Teckel y gestor iguales=" + estadosIguales);
				// Only when the counts differ is the Teckel count recalculated from the trace log,
				// as the number of lines separated by \n; a log of three lines gives 3. A null or
				// empty log keeps the earlier count.
				if (numTrazasBD != numTrazasGestor) {
					//Obtenemos las trazas de BBDD
					String trazasBD = teckel.getTrazaLog(nombreScript);
					if (trazasBD != null && trazasBD.length() > 0) {
						String[] trazasBDSplit = trazasBD.split("\n");
						numTrazasBD = trazasBDSplit.length;
					}else {
						teckel.getVerbose().reportMsg(thisMethod + " => sin trazas en la base de datos");
					}
				}
				
				//Si el numero de trazas difiere entre BBDD y Gestor, se marcan los estados como iguales
				teckel.getVerbose().reportMsg(thisMethod + " => Num. Trazas iguales=" + (numTrazasBD == numTrazasGestor));
				// Decides reuse. Differing counts or an obsolete status mark the defect as not
				// reusable. Equal counts with an active status make it the returned duplicate,
				// after a Teckel refresh. Example: Jira status In Progress, list Closed;Done, four
				// trace lines on both sides, so it is reused; with five lines in Jira a new defect
				// is created.
				if (numTrazasGestor != numTrazasBD) {
					defectos[i].setEstadosIgualesEnBDYGestor(true);
				}else {
					if (estadosIguales) {
						defectos[i].setEstadosIgualesEnBDYGestor(true);
					}else{
						defectos[i].setEstadosIgualesEnBDYGestor(false);
						//Forzamos actualizacion de Teckel con el estado que nos indica el gestor de defectos
						updateDefectoBD(teckel, nombreScript, allIdDefectos[i]);
						// defecto is overwritten for each id that qualifies. If ids 101 and 102
						// are both active with equal counts, 102 is returned.
						defecto = defectos[i];
					}
				}
			}
		}
		
		return defecto;
	}
	/**
	 * Row-level version of the check. idInterno goes into the external id lookup, the Teckel trace
	 * count, the trace log and updateDefectoBD, while the reuse rules stay the same.
	 */
	public static Defecto checkDefectoBD(TeckelCom teckel, String estadoDefecto, String nombreScript, String idInterno, String gestorBugs, String[] allStatus) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => estadoDefecto=" + estadoDefecto + " - nombreScript=" + nombreScript + " - gestorBugs=" + gestorBugs + " - allStatus[]=" + Arrays.toString(allStatus));
		
		//VARIABLES
		Defecto defecto = null;
		
		Contexto contexto = teckel.getContexto();
		
		teckel.getVerbose().reportMsg(thisMethod + " => recuperando informacion del contexto...");
		String idPlanif = contexto.getIdPlanificacion();
		
		String idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
		String nombreProyecto = InfoProvider.getNombreProyecto(teckel);
		String externalId = InfoProvider.getExternalIdCP(teckel, nombreScript, idInterno, idTestPlan, nombreProyecto);
		
		String gest = gestorBugs.replaceAll(" ", "+");
		//1ro. Se comprueba en Teckel
		teckel.getVerbose().reportMsg(thisMethod + " => consultando en Teckel los defectos asociados al caso de prueba...");
		String idDefecto = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea()
					+ "?s=checkDefectoBD"
					+ "&idPlanif=" + idPlanif
					+ "&gestor=" + gest
					+ "&nombreCP=" + nombreScript
					+ "&externalID=" + externalId);
		
		String estado = "";
		String[] allIdDefectos = idDefecto.split(";");
		teckel.getVerbose().reportMsg(thisMethod + " => relacion de defectos asociados al caso de prueba registrados en Teckel: " + Arrays.toString(allIdDefectos));
		
		Defecto[] defectos = null;
		if (!idDefecto.isEmpty()) {
			defectos = new Defecto[allIdDefectos.length];
		}
		int numTrazasBD = 0;
		int numTrazasGestor = 0;
		for (int i = 0; i < allIdDefectos.length; i++) {
			if (!idDefecto.isEmpty()) {
				defectos[i] = new Defecto(allIdDefectos[i], false);

				if (gestorBugs.equals("MANTIS")) {
					//2ro. Se comprueba en Mantis
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Mantis el estado del defecto=" + allIdDefectos[i]);
					MantisBean mb = new MantisBean(teckel, nombreScript);
					MantisManager mt = new MantisManager(teckel, mb.getUrl(), mb.getUser(), mb.getPass(), mb.getProyecto());

					estado = mt.getStatusIssue(allIdDefectos[i]);
					if (estado.equals("")) {
						estado = allStatus[0];
						numTrazasGestor = -1;
					}else {
						numTrazasGestor = mt.getCountDescriptionIssue(allIdDefectos[i]);
					}
					teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);

					//Se busca el numero de trazas de suite
					numTrazasBD = InfoProvider.getCountTrazasDB(teckel, idInterno, idPlanif, nombreScript); 
				}else if (gestorBugs.equals("JIRA")) {
					//2ro. Se comprueba en Jira
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Jira el estado del defecto=" + allIdDefectos[i]);
					JiraBean jb = new JiraBean(teckel, nombreScript);
					JiraManager jr = new JiraManager(teckel, jb.getUrl(), jb.getUser(), jb.getPass(), jb.getProyecto());

					try {
						estado = jr.getStatusIssue(allIdDefectos[i]);
						numTrazasGestor = jr.getCountDescriptionIssue(allIdDefectos[i]);
					} catch (Exception e) {
						estado = allStatus[0];
						numTrazasGestor = -1;
					}
					teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);

					//Se busca el numero de trazas de suite
					numTrazasBD = InfoProvider.getCountTrazasDB(teckel, idInterno, idPlanif, nombreScript); 
				}else if (gestorBugs.equals("ALM / QC")) {
					//2ro. Se comprueba en ALM QC (sin comparar numero de trazas)
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Teckel el estado del defecto=" + allIdDefectos[i]);
					AlmQCBean aqb = new AlmQCBean(teckel, nombreScript);
					AlmManager alm = new AlmManager(teckel, aqb.getUrl(), aqb.getUser(), aqb.getPass(), aqb.getDominio(), aqb.getProyectoCP(), aqb.getTestSet(), aqb.getDefectoUrl(), aqb.getDefectoUser(), aqb.getDefectoPass(), aqb.getDefectoDominio(), aqb.getProyectoBug());
					estado = alm.checkDefecto(allIdDefectos[i]);
					teckel.getVerbose().reportMsg(thisMethod + " => Estado de " + allIdDefectos[i] + ": " + estado);
				}else if (gestorBugs.equals("TECKEL")) {
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Teckel el estado del defecto=" + allIdDefectos[i]);
					estado = getStatusIssueTeckel(teckel, allIdDefectos[i]);
					teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);
				}else if (gestorBugs.equals("AZURE DEVOPS")) {
					//2ro. Se comprueba en Azure DevOps
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Azure Devops el estado del defecto=" + allIdDefectos[i]);
					AzureDevopsBean azb = new AzureDevopsBean(teckel, nombreScript);
					AzureManager az = new AzureManager(teckel, azb.getUrlDefecto(), azb.getUserDefecto(), azb.getTokenDefecto(), azb.getProyectoDefecto(), azb.getIdTestPlan(), azb.getIdRun());

					try {
						estado = az.getStatusIssue(allIdDefectos[i]);
						numTrazasGestor = az.getCountDescriptionIssue(allIdDefectos[i]);
					} catch (Exception e) {
						estado = allStatus[0];
						numTrazasGestor = -1;
					}

					teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);

					//Se busca el numero de trazas de suite
					numTrazasBD = InfoProvider.getCountTrazasDB(teckel, idInterno, idPlanif, nombreScript); 
				}else if (gestorBugs.equals("ALM / OCTANE")) {
					//2ro. Se comprueba en Alm Octane
					teckel.getVerbose().reportMsg(thisMethod + " => consultando en Alm Octane el estado del defecto=" + allIdDefectos[i]);
					OctaneBean ob = new OctaneBean(teckel, nombreScript);
					OctaneManager om = new OctaneManager(teckel, ob.getUrlDefecto(), ob.getClientIdDefecto(), ob.getClientSecretDefecto(), ob.getSharedSpaceIdDefecto(), ob.getWorkspaceIdDefecto(), null, null, null, ob.getAppModuleNameDefecto());

					try {
						estado = om.getStatusIssue(allIdDefectos[i]);
						numTrazasGestor = om.getCountDescriptionIssue(allIdDefectos[i]);
					} catch (Exception e) {
						estado = allStatus[0];
						numTrazasGestor = -1;
					}

					teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);

					//Se busca el numero de trazas de suite
					numTrazasBD = InfoProvider.getCountTrazasDB(teckel, idInterno, idPlanif, nombreScript); 
				}

				teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + allIdDefectos[i]);
				
				boolean estadosIguales = false;
				for (int j = 0; j < allStatus.length; j++) {
					if (allStatus[j].equalsIgnoreCase(estado)) {
						//El estado del gestor es uno de los configurados como obsoletos. Se actualiza en Teckel
						estadosIguales = true;
						teckel.getVerbose().reportMsg(thisMethod + " => sincronizando informacion entre Teckel y la herramienta de gestion de defectos...");
						teckel.getVerbose().reportMsg(thisMethod + " => Estado Configuracion=" + allStatus[j] + " estado Gestor=" + estado + " idDefecto=" + allIdDefectos[i]);
						updateDefectoBD(teckel, nombreScript, idInterno, allIdDefectos[i]);
					}
				}
				
				teckel.getVerbose().reportMsg(thisMethod + " => Estados BBDD Teckel y gestor iguales=" + estadosIguales);
				if (numTrazasBD != numTrazasGestor) {
					//Obtenemos las trazas de BBDD
					String trazasBD = teckel.getTrazaLog(nombreScript, idInterno);
					if (trazasBD != null && trazasBD.length() > 0) {
						String[] trazasBDSplit = trazasBD.split("\n");
						numTrazasBD = trazasBDSplit.length;
					}else {
						teckel.getVerbose().reportMsg(thisMethod + " => sin trazas en la base de datos");
					}
				}
				
				//Si el numero de trazas difiere entre BBDD y Gestor, se marcan los estados como iguales
				teckel.getVerbose().reportMsg(thisMethod + " => Num. Trazas iguales=" + (numTrazasBD == numTrazasGestor));
				if (numTrazasGestor != numTrazasBD) {
					defectos[i].setEstadosIgualesEnBDYGestor(true);
				}else {
					if (estadosIguales) {
						defectos[i].setEstadosIgualesEnBDYGestor(true);
					}else{
						defectos[i].setEstadosIgualesEnBDYGestor(false);
						//Forzamos actualizacion de Teckel con el estado que nos indica el gestor de defectos
						updateDefectoBD(teckel, nombreScript, idInterno, allIdDefectos[i]);
						defecto = defectos[i];
					}
				}
			}
		}
		
		return defecto;
	}
	
	
	/**
	 * Método para actualizar en Teckel el estado de un defecto asociado al caso de prueba
	 */
	public static void updateDefectoBD(TeckelCom teckel, String nombreScript, String idDefecto) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idDefecto=" + idDefecto);
		
		//VARIABLES
		Contexto contexto = teckel.getContexto();
		
		teckel.getVerbose().reportMsg(thisMethod + " => recuperando informacion de la planificacion...");
		String idPlanif = contexto.getIdPlanificacion();
		String idTestPlan = "";
		idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
		String nombreProyecto = InfoProvider.getNombreProyecto(teckel);
		String externalId = InfoProvider.getExternalIdCP(teckel, nombreScript, idTestPlan, nombreProyecto);
		
		teckel.getVerbose().reportMsg(thisMethod + " => idPlanificacion=" + idPlanif + " - idTestPlan=" + idTestPlan + " - nombreProyecto=" + nombreProyecto + " - externalId=" + externalId);
		teckel.getVerbose().reportMsg(thisMethod + " => enviando informacion a Teckel...");
		// Sends only identifiers: planning, script, external id and defect id. No status value
		// goes with it, so the stored state is whatever the updateEstadoDefectoBD service
		// determines.
		teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea()
					+ "?s=updateEstadoDefectoBD"
					+ "&idPlanif=" + idPlanif
					+ "&nombreCP=" + nombreScript
					+ "&externalID=" + externalId
					+ "&idDef=" + idDefecto);
		teckel.getVerbose().reportMsg(thisMethod + " => informacion enviada");
	}
	/**
	 * idInterno is used only to resolve the external id. The request carries the same fields as
	 * the name-based update.
	 */
	public static void updateDefectoBD(TeckelCom teckel, String nombreScript, String idInterno, String idDefecto) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idDefecto=" + idDefecto);
		
		//VARIABLES
		Contexto contexto = teckel.getContexto();
		
		teckel.getVerbose().reportMsg(thisMethod + " => recuperando informacion de la planificacion...");
		String idPlanif = contexto.getIdPlanificacion();
		String idTestPlan = "";

		idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
		String nombreProyecto = InfoProvider.getNombreProyecto(teckel);
		String externalId = InfoProvider.getExternalIdCP(teckel, nombreScript, idInterno, idTestPlan, nombreProyecto);
		
		teckel.getVerbose().reportMsg(thisMethod + " => idPlanificacion=" + idPlanif + " - idTestPlan=" + idTestPlan + " - nombreProyecto=" + nombreProyecto + " - externalId=" + externalId + " - idInterno=" + idInterno);
		teckel.getVerbose().reportMsg(thisMethod + " => enviando informacion a Teckel...");
		teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea()
					+ "?s=updateEstadoDefectoBD"
					+ "&idPlanif=" + idPlanif
					+ "&nombreCP=" + nombreScript
					+ "&externalID=" + externalId
					+ "&idDef=" + idDefecto);
		teckel.getVerbose().reportMsg(thisMethod + " => informacion enviada");
	}
	
	
	/**
	 * Método para invocar el enlace entre un defecto y el caso de prueba
	 * @param teckel				Instancia Teckel
	 * @param nombreScript			Nombre caso de prueba
	 * @param idDefecto				Id defecto
	 * @param gestorBugs			Gestor bugs
	 * @throws Exception
	 */
	public static void linkIssueToTestExecution(TeckelCom teckel, String nombreScript, String idDefecto, String gestorBugs) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idDefecto=" + idDefecto + " - gestorBugs=" + gestorBugs);
		
		// A switch on a null manager name throws. With no try block here, the exception goes to
		// the caller, where reportResultadoBugLinkStep's catch prints it.
		switch (gestorBugs) {
			case "JIRA":
				String gestorCPs = teckel.getGestorCPs();
				// For Jira defects the link target depends on the CPs manager. Zephyr receives the
				// defect and then the case's external id within the bean's cycle and project. Xray
				// Server receives the test case id and then the defect, the opposite order. Any
				// other manager leaves the inner switch with no action and no log.
				switch (gestorCPs) {
					case "ZEPHYR":
						ZephyrBean zb = new ZephyrBean(teckel, nombreScript);
						ZephyrManager zp = new ZephyrManager(teckel, zb.getUrlZephyr(), zb.getUserZephyr(), zb.getPassZephyr(), zb.getProyecto(), zb.getCiclo(), zb.getVersion(), zb.getFolder());				 
						String idCP = InfoProvider.getExternalIdCP(teckel, nombreScript, zb.getCiclo(), zb.getProyecto());
						zp.linkIssueToTest(idDefecto, idCP);
						break;
					case "XRAY - SERVER":
						//Enlazamos el defecto con el caso de prueba de XRay
						XrayServerBean xsb = new XrayServerBean(teckel, nombreScript);
						XrayServerManager xsm = new XrayServerManager(teckel, xsb.getUrl(), xsb.getUser(), xsb.getPass(), xsb.getProjectName(), xsb.getTestPlanName(), xsb.getTestExecutionName());
						String testCaseId = teckel.getExternalIdCP(nombreScript, xsb.getTestPlanId());
						xsm.apiLinkDefectToTest(testCaseId, idDefecto);
						break;
				}
				break;
			// Jira Cloud defects are always linked through Xray Cloud, whatever the CPs manager
			// is. The test case id is resolved within the Xray Cloud bean's test plan.
			case "JIRA - CLOUD":
				//Enlazamos el defecto con el caso de prueba de XRay
				XrayCloudBean xcb = new XrayCloudBean(teckel, nombreScript);
				XrayCloudManager xcm = new XrayCloudManager(teckel, xcb.getClientId(), xcb.getClientSecret(), xcb.getProjectName(), xcb.getTestPlanName(), xcb.getTestExecutionName());
				String testCaseId = teckel.getExternalIdCP(nombreScript, xcb.getTestPlanId());
				xcm.apiLinkDefectToTest(testCaseId, idDefecto);
				break;
			case "ALM / OCTANE":
				//Se enlaza el defecto con el caso de prueba y con la ejecucion de caso de prueba
				OctaneBean ob = new OctaneBean(teckel, nombreScript);
				OctaneManager om = new OctaneManager(teckel, ob.getUrlDefecto(), ob.getClientIdDefecto(), ob.getClientSecretDefecto(), ob.getSharedSpaceIdDefecto(), ob.getWorkspaceIdDefecto(), null, ob.getTestSuiteName(), ob.getSuiteRunName(), ob.getAppModuleName());
				
				om.setTestId(ob.getExternalId());
				// Octane links use the run id that reportResultadoCP stored statically. The defect
				// is linked both to the test within the suite and to the run within the suite run.
				om.setTestRunId(OctaneBean.getIdRun());
				
				om.linkDefectToTests(idDefecto, om.getTestSuiteId(), ob.getExternalId());
				om.linkDefectToRuns(idDefecto, om.getSuiteRunId(), OctaneBean.getIdRun());
				break;
			default:
				teckel.getVerbose().reportMsg(thisMethod + " => la herramienta de gestion de defectos no permite enlaces. No se realiza ninguna accion");
		}
	}
	
	
	public static void linkIssueToStep(TeckelCom teckel, String nombreScript, String idDefecto, int numeroStep, String gestorBugs) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idDefecto=" + idDefecto + " - gestorBugs=" + gestorBugs);
		
		// Step links exist only for Jira defects on Zephyr cases: the external id is found in the
		// bean's cycle and project, and numeroStep picks the step. Xray Server, Jira Cloud and
		// Octane end without action or log; other managers log a message.
		switch (gestorBugs) {
			case "JIRA":
				String gestorCPs = "";
				switch (gestorCPs = teckel.getGestorCPs()) {
					case "ZEPHYR":
						ZephyrBean zb = new ZephyrBean(teckel, nombreScript);
						ZephyrManager zp = new ZephyrManager(teckel, zb.getUrlZephyr(), zb.getUserZephyr(), zb.getPassZephyr(), zb.getProyecto(), zb.getCiclo(), zb.getVersion(), zb.getFolder());				 
						String idCP = InfoProvider.getExternalIdCP(teckel, nombreScript, zb.getCiclo(), zb.getProyecto());
						zp.linkIssueToStep(idDefecto, idCP, numeroStep);
						break;
					case "XRAY - SERVER":
						break;
				}
				break;
			case "JIRA - CLOUD":
				break;
			case "ALM / OCTANE":
				break;
			default:
				teckel.getVerbose().reportMsg(thisMethod + " => la herramienta de gestion de defectos no permite enlaces. No se realiza ninguna accion");
		}
	}
	
	/********************************************************************************************
	 ********************************GESTION DE DEFECTOS AUTONOMA********************************
	 ********************************************************************************************/
	
	/**
	 * Método para obtener el status del defecto en tipo Teckel
	 * @param teckel
	 * @param idDefecto
	 * @return
	 * @throws Exception
	 */
	public static String getStatusIssueTeckel(TeckelCom teckel, String idDefecto) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + idDefecto);
		
		//VARIABLES
		String estado = "";
		
		teckel.getVerbose().reportMsg(thisMethod + " => enviando peticion a Teckel...");
		// The response body is taken as the status text. checkDefectoBD then compares it, ignoring
		// case, with the obsolete list.
		estado = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea()
						+ "?s=getStatusIssueTeckel"
						+ "&idDefecto=" + idDefecto);
		teckel.getVerbose().reportMsg(thisMethod + " => estado=" + estado);
		return estado;
	}
	
	
	/**
	 * Método para reportar un defecto en Teckel como gestor de defectos
	 * @param teckel
	 * @param nombreScript
	 * @param desc
	 * @param rutaEvidencias
	 * @param gestorBugs
	 */
	public static String reportaDefectoTeckel(TeckelCom teckel, String nombreScript, String desc, String rutaEvidencias, String gestorBugs) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - desc=" + desc.substring(0, desc.length()>25?25:desc.length()) + " - rutaEvidencias=" + rutaEvidencias + " - gestorBugs=" + gestorBugs);
		
		//VARIABLES
		String idDefecto = "";
		
		teckel.getVerbose().reportMsg(thisMethod + " => recuperando informacion del contexto...");
		Contexto contexto = teckel.getContexto();
		String idPlanif = contexto.getIdPlanificacion();
		String idPaquete = contexto.getIdPaquete();
		String idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
		// The project and bug project names are URL-encoded before use, and the encoded project
		// name is the one handed to getExternalIdCP.
		String nombreProyecto = URLEncoder.encode(InfoProvider.getNombreProyecto(teckel), "UTF-8");
		String nombreProyectoBug = URLEncoder.encode(teckel.getNombreProyectoBug(), "UTF-8");
		String cpExternalId = InfoProvider.getExternalIdCP(teckel, nombreScript, idTestPlan, nombreProyecto);
		String titulo = InfoProvider.getNombreCP(teckel, cpExternalId, idTestPlan, nombreScript);
		String estado = "NUEVO";
		
		titulo = URLEncoder.encode(titulo, "UTF-8");
		desc = URLEncoder.encode(desc, "UTF-8");
		gestorBugs = URLEncoder.encode(gestorBugs, "UTF-8");
		// Example: C:\ev\12 is sent as C:\\ev\\12. Unlike the title and description, the path is
		// not URL-encoded.
		rutaEvidencias = rutaEvidencias.replace("\\", "\\\\"); //Barra invertida se sustituye por doble barra invertida para que se mantenga la cadena
		
		teckel.getVerbose().reportMsg(thisMethod + " => creando defecto en Teckel...");
		// Creates the defect in Teckel itself and returns the response body as its id. In mode CF,
		// reportResultadoBugLinkStep then records that id again through doReportaDefectoBD.
		idDefecto = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea()
				+ "?s=reportaDefectoTeckel" 
				+ "&idPlanif=" + idPlanif
				+ "&idPaq=" + idPaquete
				+ "&idCP=" + cpExternalId
				+ "&nombreProyectoBug=" + nombreProyectoBug
				+ "&nombreCP=" + nombreScript
				+ "&tituloCP=" + titulo
				+ "&desc=" + desc
				+ "&estado=" + estado
				+ "&rutaEvidencias=" + rutaEvidencias
				+ "&gestorBugs=" + gestorBugs);
		teckel.getVerbose().reportMsg(thisMethod + " => peticion enviada. idDefecto=" + idDefecto);
		
		return idDefecto;
	}
	
	
	/**
	 * Método para reportar un defecto en Teckel como gestor de defectos por idInterno
	 * @param teckel
	 * @param nombreScript
	 * @param idInterno
	 * @param desc
	 * @param rutaEvidencias
	 * @param gestorBugs
	 */
	public static String reportaDefectoTeckel(TeckelCom teckel, String nombreScript, String idInterno, String desc, String rutaEvidencias, String gestorBugs) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - desc=" + desc.substring(0, desc.length()>25?25:desc.length()) + " - rutaEvidencias=" + rutaEvidencias + " - gestorBugs=" + gestorBugs);
		
		//VARIABLES
		String idDefecto = "";
		
		teckel.getVerbose().reportMsg(thisMethod + " => recuperando informacion del contexto...");
		Contexto contexto = teckel.getContexto();
		String idPlanif = contexto.getIdPlanificacion();
		String idPaquete = contexto.getIdPaquete();
		String idTestPlan = InfoProvider.getIdTestPlanPlanificacion(teckel);
		String nombreProyecto = URLEncoder.encode(InfoProvider.getNombreProyecto(teckel), "UTF-8");
		String nombreProyectoBug = URLEncoder.encode(teckel.getNombreProyectoBug(), "UTF-8");
		// Row-level twin: idInterno changes only the external id lookup. The title is still
		// resolved from that id and the script name.
		String cpExternalId = InfoProvider.getExternalIdCP(teckel, nombreScript, idInterno, idTestPlan, nombreProyecto);
		String titulo = InfoProvider.getNombreCP(teckel, cpExternalId, idTestPlan, nombreScript);
		String estado = "NUEVO";
		
		titulo = URLEncoder.encode(titulo, "UTF-8");
		desc = URLEncoder.encode(desc, "UTF-8");
		gestorBugs = URLEncoder.encode(gestorBugs, "UTF-8");
		rutaEvidencias = rutaEvidencias.replace("\\", "\\\\"); //Barra invertida se sustituye por doble barra invertida para que se mantenga la cadena
		
		teckel.getVerbose().reportMsg(thisMethod + " => creando defecto en Teckel...");
		idDefecto = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea()
				+ "?s=reportaDefectoTeckel" 
				+ "&idPlanif=" + idPlanif
				+ "&idPaq=" + idPaquete
				+ "&idCP=" + cpExternalId
				+ "&nombreProyectoBug=" + nombreProyectoBug
				+ "&nombreCP=" + nombreScript
				+ "&tituloCP=" + titulo
				+ "&desc=" + desc
				+ "&estado=" + estado
				+ "&rutaEvidencias=" + rutaEvidencias
				+ "&gestorBugs=" + gestorBugs);
		teckel.getVerbose().reportMsg(thisMethod + " => peticion enviada. idDefecto=" + idDefecto);

		return idDefecto;
	}

	
	/**
	 * Método para crear en el gestor de CPs una version de ejecucion del test plan (run en Azure DevOps)
	 * @param teckel				Instancia Teckel
	 * @param nameVETP				Nombre a asignar a la Versión de Ejec. del Test Plan
	 * @param nombreScript			Ruta a packs o packs/ compuesto con el nombre del caso de prueba 
	 * @return Id de la version de ejecucion creada, o vacio si el gestor no lo soporta
	 * @throws Exception
	 */
	public static String crearVersionEjecucionTestPlan(TeckelCom teckel, String nameVETP,String nombreScript) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - Nombre Ejecución=" + nameVETP);
		
		String idVETP ="";
		
		Contexto contexto = teckel.getContexto();//obtenemos parametros de contexto 
		// The manager is read from properties here rather than from TeckelCom, so it does not
		// depend on an earlier result report having stored it. A null property makes the switch
		// throw to the caller.
		String gestorCPs = teckel.getPropiedad("GESTORCPS", contexto.getIdConfiguracion());	
		switch (gestorCPs) {
			case "AZURE DEVOPS":
				AzureDevopsBean azb = new AzureDevopsBean(teckel, nombreScript);
				// The Azure manager is built without a run id because the run is being created,
				// and the id returned by crearRun is the method's result. For any other manager
				// nothing is created and an empty string is returned.
				AzureManager az = new AzureManager(teckel, azb.getUrl(), azb.getUser(), azb.getToken(), azb.getProyecto(), azb.getTestPlan(), null);
				idVETP=az.crearRun(nameVETP);
				teckel.getVerbose().reportMsg(thisMethod +" => Id Run = " + idVETP);
				break;
		default:
			break;
		}
		return idVETP;		
	}

	
	/********************************************************************************************
	 **********************************SINCRONIZACION CON SUITE**********************************
	 ********************************************************************************************/
	
	/**
	 * Método para reportar el resultado de un step de caso de prueba tanto en la suite como en el gestor de CPs y en el gestor de defectos
	 * @param teckel				Instancia Teckel
	 * @param nombreScript			Nombre caso de prueba
	 * @param ordenStep				Orden del step
	 * @param trazas				Trazas
	 * @param resultado 			Resultado (OK/KO/INFO/OMITTED)
	 * @param datos 				Info defecto (defecto autónomo o automatización en función de los datos que contenga)
	 */
	public static void reportaStepHerramientas(TeckelCom teckel, String nombreScript, int ordenStep, String trazas, String resultado, HashMap<String, String> datos) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - ordenStep=" + ordenStep + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()) + " - resultado=" + resultado);

		try {
			//VARIABLES
			String gestorCPs = "";
			String gestorBugs = "";
			
			Contexto contexto = teckel.getContexto();
			// Unlike reportaResultadoHerramientas, this method does not store the managers on
			// TeckelCom, and it creates no defect for a failing step.
			gestorCPs = teckel.getPropiedad("GESTORCPS", contexto.getIdConfiguracion());
			gestorBugs = teckel.getPropiedad("GESTORBUGS", contexto.getIdConfiguracion());
			
			String scriptsYaReportanResultadosCPs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSCPS", contexto.getIdConfiguracion());
			String scriptsYaReportanResultadosBugs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSBUGS", contexto.getIdConfiguracion());
			
			if (scriptsYaReportanResultadosCPs != null && scriptsYaReportanResultadosCPs.equals("N")) {
				teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba no tiene reporte de resultados propio... se realiza el reporte");
				
				// For a KO under Testlink plus Mantis, or Azure DevOps for both, the step result
				// is sent only when the bugs flag is N; every other case sends it straight away.
				// Either way, only the Zephyr branch of reportaResultadoStep reaches a manager.
				if (((gestorCPs.toUpperCase().equals("TESTLINK") && gestorBugs.equals("MANTIS")) || (gestorCPs.toUpperCase().equals("AZURE DEVOPS") && gestorBugs.equals("AZURE DEVOPS"))) && resultado.equals("KO")) {
					teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba KO. Gestores: " + gestorCPs + " y " + gestorBugs);
					
					if (scriptsYaReportanResultadosBugs != null && scriptsYaReportanResultadosBugs.equals("N")) {
				
						reportaResultadoStep(teckel, gestorCPs, nombreScript, ordenStep, trazas, resultado);
					}
				}else {
					teckel.getVerbose().reportMsg(thisMethod + " => reportando resultado en el gestor de CPs: " + gestorCPs);
					reportaResultadoStep(teckel, gestorCPs, nombreScript, ordenStep, trazas, resultado);
					
				}
			}else{
				teckel.getVerbose().reportMsg(thisMethod + " => el caso de prueba tiene reporte propio implementado... no se realizara ninguna accion de reporting");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Método para reportar el resultado de un step de caso de prueba tanto en la suite como en el gestor de CPs y en el gestor de defectos
	 * @param teckel				Instancia Teckel
	 * @param nombreScript			Nombre caso de prueba
	 * @param idInterno				Id interno fila
	 * @param ordenStep				Orden del step
	 * @param trazas				Trazas
	 * @param resultado 			Resultado (OK/KO/INFO/OMITTED)
	 * @param datos 				Info defecto (defecto autónomo o automatización en función de los datos que contenga)
	 */
	public static void reportaStepHerramientas(TeckelCom teckel, String nombreScript, String idInterno, int ordenStep, String trazas, String resultado, HashMap<String, String> datos) throws Exception {
		// Row-level twin that delegates to reportResultadoStep with idInterno, so the Zephyr step
		// result goes to the case found for that row.
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idInterno=" + idInterno + " - trazas(acortado)=" + trazas.substring(0, trazas.length()>25?25:trazas.length()) + " - resultado=" + resultado + " - datos=" + datos);

		try {
			//VARIABLES
			String gestorCPs = "";
			String gestorBugs = "";
			
			Contexto contexto = teckel.getContexto();
			gestorCPs = teckel.getPropiedad("GESTORCPS", contexto.getIdConfiguracion());
			gestorBugs = teckel.getPropiedad("GESTORBUGS", contexto.getIdConfiguracion());
			
			String scriptsYaReportanResultadosCPs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSCPS", contexto.getIdConfiguracion());
			String scriptsYaReportanResultadosBugs = teckel.getPropiedad("SCRIPTSYAREPORTANRESULTADOSBUGS", contexto.getIdConfiguracion());
			
			if (scriptsYaReportanResultadosCPs != null && scriptsYaReportanResultadosCPs.equals("N")) {
				teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba no tiene reporte de resultados propio... se realiza el reporte");
				
				if (((gestorCPs.toUpperCase().equals("TESTLINK") && gestorBugs.equals("MANTIS")) || (gestorCPs.toUpperCase().equals("AZURE DEVOPS") && gestorBugs.equals("AZURE DEVOPS"))) && resultado.equals("KO")) {
					teckel.getVerbose().reportMsg(thisMethod + " => caso de prueba KO. Gestores: " + gestorCPs + " y " + gestorBugs);
					
					if (scriptsYaReportanResultadosBugs != null && scriptsYaReportanResultadosBugs.equals("N")) {
				
						reportResultadoStep(teckel, gestorCPs, nombreScript, idInterno, ordenStep, trazas, resultado);
					}
				}else {
					teckel.getVerbose().reportMsg(thisMethod + " => reportando resultado en el gestor de CPs: " + gestorCPs);
					reportResultadoStep(teckel, gestorCPs, nombreScript, idInterno, ordenStep, trazas, resultado);
					teckel.getVerbose().reportMsg(thisMethod + " => reporte de resultado realizado");
				}
			}else{
				teckel.getVerbose().reportMsg(thisMethod + " => el caso de prueba tiene reporte propio implementado... no se realizara ninguna accion de reporting");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
