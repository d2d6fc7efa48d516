package util.report;

import com.TeckelCom;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import util.xls.XLSManager;

public class InfoProvider {
	/**
	 * Process-wide caches shared by every caller, where the empty string means not yet resolved.
	 * Nothing in this class clears them, so once one is filled its memoizing getter returns it
	 * whatever arguments later calls pass.
	 */
	private static String nombreCP = "";
	private static String idTestPlanPlanificacion = "";
	private static String nombreProyecto = "";
	private static String externalIdCP = "";
	
	/**
	 * Returns the cached case name if set. Otherwise, in CF mode, it asks the server using the
	 * external id, test plan and configuration. In any other mode it finds nombreScript in column
	 * 0 of the scripts spreadsheet and takes column 2. An empty answer or an unmatched script
	 * leaves the cache empty, so the next call looks it up again.
	 */
	public static String getNombreCP(TeckelCom teckel, String externalId, String idTestPlan, String nombreScript) throws Exception {
		// Frame 0 of a new Throwable is this method itself, so every log line is prefixed with
		// util.report.InfoProvider.getNombreCP.
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => externaId=" + externalId + " - idTestPlan=" + idTestPlan + " - nombreScript=" + nombreScript);
		if (nombreCP.equals("")) {
			if (teckel.getModo().equals("CF")) {
				teckel.getVerbose().reportMsg(thisMethod + " => modo CF. Enviando peticion a Teckel...");
				String idConfiguracion = teckel.getContexto().getIdConfiguracion();
				String soporte1 = "";
				String soporte2 = "";
				// Switching on a String throws NullPointerException if the manager name is null.
				// Any manager other than ZEPHYR leaves both values empty.
				switch(teckel.getConfiguracion().getGestorCPs()) {
				case "ZEPHYR":
					soporte1 = getValorInfoAdicionalBuild(teckel, "VERSION");
					soporte2 = getValorInfoAdicionalBuild(teckel, "FOLDER");
					break;
				}
				// URLEncoder turns a VERSION of "Sprint 1" into "Sprint+1". externalId, idTestPlan
				// and idConfiguracion are appended as given, so they must already be query-safe.
				soporte1 = URLEncoder.encode(soporte1, "UTF-8");
				soporte2 = URLEncoder.encode(soporte2, "UTF-8");
				teckel.getVerbose().reportMsg(thisMethod + " => soporte1=" + soporte1 + " - soporte2=" + soporte2);
				nombreCP = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getNombreCP&id=" + externalId + "&idTestPlan=" + idTestPlan + "&idConfiguracion=" + idConfiguracion + "&soporte1=" + soporte1 + "&soporte2=" + soporte2);
				teckel.getVerbose().reportMsg(thisMethod + " => peticion enviada. nombreCP=" + nombreCP);
			} else {
				teckel.getVerbose().reportMsg(thisMethod + " => modo SF. Leyendo informacion desde fichero excel " + teckel.getConfiguracion().getRutaRaiz() +  "src" + File.separator +teckel.getConfiguracion().getFicheroScripts() + "...");
				// rutaRaiz is joined to "src" with no separator in between, so it must end with
				// one: "/opt/app/" plus "src/" plus "scripts.xls".
				XLSManager xls = new XLSManager(teckel.getConfiguracion().getRutaRaiz() +  "src" + File.separator + teckel.getConfiguracion().getFicheroScripts(), 0);
				int numFilas = xls.getNumFilas();
				boolean enc = false;
				// Row 0 is skipped. The loop stops at the first row whose column 0 equals
				// nombreScript exactly, so with duplicate script names the earliest row wins.
				for (int i = 1; i <= numFilas && !enc; i++) {
					String scriptIt = xls.getCellData(i, 0);
					if (scriptIt.equals(nombreScript)) {
						nombreCP = xls.getCellData(i, 2);
						enc = true;
					}
				}
				teckel.getVerbose().reportMsg(thisMethod + " => fichero leido. nombreCP=" + nombreCP);
			}
		}
		return nombreCP;
	}
	
	/**
	 * Requests the current planning's test plan once and caches it, in any mode. An exception from
	 * the request is printed and swallowed, so "" is returned and the next call retries. An
	 * exception from reading the context is outside the try and still propagates.
	 */
	public static String getIdTestPlanPlanificacion(TeckelCom teckel) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		if (idTestPlanPlanificacion.equals("")) {
			String idPlanificacion = teckel.getContexto().getIdPlanificacion();
			try {
				teckel.getVerbose().reportMsg(thisMethod + " => idPlanificacion=" + idPlanificacion + ". Enviando peticion a Teckel...");
				idTestPlanPlanificacion = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getIdTestPlanPlanificacion&idPlanif=" + idPlanificacion);
				teckel.getVerbose().reportMsg(thisMethod + " => peticion enviada. idTestPlanPlanificacion=" + idTestPlanPlanificacion);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return idTestPlanPlanificacion;
	}
	
	/**
	 * Same caching and error handling as getIdTestPlanPlanificacion, here for the project name of
	 * the current planning. It has no mode check, so it queries the server in SF mode too.
	 */
	public static String getNombreProyecto(TeckelCom teckel) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		if (nombreProyecto.equals("")) {
			String idPlanificacion = teckel.getContexto().getIdPlanificacion();
			try {
				teckel.getVerbose().reportMsg(thisMethod + " => idPlanificacion=" + idPlanificacion + ". Enviando peticion a Teckel...");
				nombreProyecto = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getNombreTestProjectTestLink&idPlanif=" + idPlanificacion);
				teckel.getVerbose().reportMsg(thisMethod + " => peticion enviada. nombreProyecto=" + nombreProyecto);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nombreProyecto;
	}
	
	
	/**
	 * Cached like getNombreCP, but resolves the external id by script name in CF mode, or from
	 * spreadsheet column 1 otherwise. It shares the externalIdCP cache with the five-argument
	 * form, so whichever form runs first can decide what this one returns.
	 */
	public static String getExternalIdCP(TeckelCom teckel, String nombreScript, String idTestPlan, String nombreProyecto) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idTestPlan=" + idTestPlan + " - nombreProyecto=" +nombreProyecto);
		if (externalIdCP.equals("")) {
			if (teckel.getModo().equals("CF")) {
				teckel.getVerbose().reportMsg(thisMethod + " => modo CF");
				String idConfiguracion = teckel.getContexto().getIdConfiguracion();
				// Only spaces are escaped, so "Mi Proyecto" becomes "Mi%20Proyecto" and other
				// characters pass through unchanged. The change affects only this local copy of
				// the argument.
				nombreProyecto = nombreProyecto.replace(" ", "%20");
				String soporte1 = "";
				String soporte2 = "";
				switch(teckel.getConfiguracion().getGestorCPs()) {
				case "ZEPHYR":
					soporte1 = getValorInfoAdicionalBuild(teckel, "VERSION");
					soporte2 = getValorInfoAdicionalBuild(teckel, "FOLDER");
					break;
				}
				soporte1 = URLEncoder.encode(soporte1, "UTF-8");
				soporte2 = URLEncoder.encode(soporte2, "UTF-8");
				teckel.getVerbose().reportMsg(thisMethod + " => soporte1=" + soporte1 + " - soporte2=" + soporte2);
				teckel.getVerbose().reportMsg(thisMethod + " => enviando peticion a Teckel...");
				externalIdCP = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getExternalIdTestLink&cp=" + nombreScript + "&idTestPlan=" + idTestPlan + "&nombreProyecto=" + nombreProyecto + "&idConfiguracion=" + idConfiguracion + "&soporte1=" + soporte1 + "&soporte2=" + soporte2);
				teckel.getVerbose().reportMsg(thisMethod + " => peticion enviada. externalIdCP=" + externalIdCP);
			} else {
				teckel.getVerbose().reportMsg(thisMethod + " => modo SF. Leyendo informacion desde fichero excel " + teckel.getConfiguracion().getRutaRaiz() +  "src" + File.separator +teckel.getConfiguracion().getFicheroScripts() + "...");
				XLSManager xls = new XLSManager(teckel.getConfiguracion().getRutaRaiz() +  "src" + File.separator + teckel.getConfiguracion().getFicheroScripts(), 0);
				int numFilas = xls.getNumFilas();
				boolean enc = false;
				for (int i = 1; i <= numFilas && !enc; i++) {
					String scriptIt = xls.getCellData(i, 0);
					if (scriptIt.equals(nombreScript)) {
						externalIdCP = xls.getCellData(i, 1);
						enc = true;
					}
				}
				teckel.getVerbose().reportMsg(thisMethod + " => fichero leido. externalIdCP=" + externalIdCP);
			}
		}
		return externalIdCP;
	}
	
	
	
	/**
	 * Skips the cache check and, in CF mode, always queries the server by internal id, overwriting
	 * externalIdCP with the answer. In other modes nothing is requested and the current cached
	 * value, possibly "", is returned.
	 */
	public static String getExternalIdCP(TeckelCom teckel, String nombreScript, String idInterno, String idTestPlan, String nombreProyecto) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " -idInterno=" + idInterno + " - idTestPlan=" + idTestPlan + " - nombreProyecto=" +nombreProyecto);
		if (teckel.getModo().equals("CF")) {
			teckel.getVerbose().reportMsg(thisMethod + " => modo CF");
			String idConfiguracion = teckel.getContexto().getIdConfiguracion();
			nombreProyecto = nombreProyecto.replace(" ", "%20");
			String soporte1 = "";
			String soporte2 = "";
			switch(teckel.getConfiguracion().getGestorCPs()) {
			case "ZEPHYR":
				soporte1 = getValorInfoAdicionalBuild(teckel, "VERSION");
				soporte2 = getValorInfoAdicionalBuild(teckel, "FOLDER");
				break;
			}
			soporte1 = URLEncoder.encode(soporte1, "UTF-8");
			soporte2 = URLEncoder.encode(soporte2, "UTF-8");
			teckel.getVerbose().reportMsg(thisMethod + " => soporte1=" + soporte1 + " - soporte2=" + soporte2);
			teckel.getVerbose().reportMsg(thisMethod + " => enviando peticion a Teckel...");
			externalIdCP = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getExternalIdByInternalId&cp=" + nombreScript + "&idInterno=" + idInterno + "&idTestPlan=" + idTestPlan + "&nombreProyecto=" + nombreProyecto + "&idConfiguracion=" + idConfiguracion + "&soporte1=" + soporte1 + "&soporte2=" + soporte2);
			teckel.getVerbose().reportMsg(thisMethod + " => peticion enviada. externalIdCP=" + externalIdCP);
		} else {
			teckel.getVerbose().reportMsg(thisMethod + " => no soportado en modo SF");
		}
		return externalIdCP;
	}
	
	/**
	 * Takes the configuration and both soporte values from the caller instead of deriving them, so
	 * they should arrive already encoded, as getSoportes(TeckelCom) returns them. It caches
	 * nothing and returns "" outside CF mode.
	 */
	public static String getInternalIdByExternalId(TeckelCom teckel, String externalId, String idTestPlan, String idConfiguracion, String soporte1, String soporte2) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => externalId=" + externalId + " - idTestPlan=" + idTestPlan + " - soporte1=" + soporte1 + " - soporte2=" +soporte2);
		String internalId = "";
		if (teckel.getModo().equals("CF")) {
			teckel.getVerbose().reportMsg(thisMethod + " => modo CF");
			teckel.getVerbose().reportMsg(thisMethod + " => enviando peticion a Teckel...");
			internalId = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getInternalIdByExternalId&externalId=" + externalId + "&idTestPlan=" + idTestPlan + "&idConfiguracion=" + idConfiguracion + "&soporte1=" + soporte1 + "&soporte2=" + soporte2);
			teckel.getVerbose().reportMsg(thisMethod + " => peticion enviada. internalIdCP=" + internalId);
		} else {
			teckel.getVerbose().reportMsg(thisMethod + " => no soportado en modo SF");
		}
		return internalId;
	}
	
	/**
	 * Builds the soporte pair the other lookups send: for ZEPHYR the VERSION and FOLDER build
	 * values, otherwise two empty strings. Both are URL-encoded, at index 0 and 1. It has no mode
	 * check, but outside CF the build values come back as "".
	 */
	public static String[] getSoportes(TeckelCom teckel) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		String soporte1 = "";
		String soporte2 = "";
		switch(teckel.getConfiguracion().getGestorCPs()) {
		case "ZEPHYR":
			soporte1 = getValorInfoAdicionalBuild(teckel, "VERSION");
			soporte2 = getValorInfoAdicionalBuild(teckel, "FOLDER");
			break;
		}
		soporte1 = URLEncoder.encode(soporte1, "UTF-8");
		soporte2 = URLEncoder.encode(soporte2, "UTF-8");
		teckel.getVerbose().reportMsg(thisMethod + " => soporte1=" + soporte1 + " - soporte2=" + soporte2);
		return new String[] {soporte1, soporte2};
	}
	
	/**
	 * Asks the server for a script's soporte values by name. Outside CF mode, or on a null or
	 * empty response, it returns the initial two-element array whose entries are null.
	 */
	public static String[] getSoportes(TeckelCom teckel, String nombreScript, String idTestPlan, String nombreProyecto) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => nombreScript=" + nombreScript + " - idTestPlan=" + idTestPlan + " - nombreProyecto=" +nombreProyecto);
		String[] soportes = new String[2];
		if (teckel.getModo().equals("CF")) {
			teckel.getVerbose().reportMsg(thisMethod + " => modo CF");
			String idConfiguracion = teckel.getContexto().getIdConfiguracion();
			nombreProyecto = nombreProyecto.replace(" ", "%20");
			String soporte1 = "";
			String soporte2 = "";
			switch(teckel.getConfiguracion().getGestorCPs()) {
			case "ZEPHYR":
				soporte1 = getValorInfoAdicionalBuild(teckel, "VERSION");
				soporte2 = getValorInfoAdicionalBuild(teckel, "FOLDER");
				break;
			}
			soporte1 = URLEncoder.encode(soporte1, "UTF-8");
			soporte2 = URLEncoder.encode(soporte2, "UTF-8");
			teckel.getVerbose().reportMsg(thisMethod + " => enviando peticion a Teckel...");
			String soporteString = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getSoportesPorNombre&cp=" + nombreScript + "&idTestPlan=" + idTestPlan + "&nombreProyecto=" + nombreProyecto + "&idConfiguracion=" + idConfiguracion + "&soporte1=" + soporte1 + "&soporte2=" + soporte2);
			// The response is split on "_---_", so "V1_---_F2" yields {"V1", "F2"}, while
			// "V1_---_" yields just {"V1"} because split drops trailing empty strings. The array
			// length follows the response, not the initial size of 2.
			if(soporteString!=null && !soporteString.isEmpty()) {
				soportes=soporteString.split("_---_");
			}
			teckel.getVerbose().reportMsg(thisMethod + " => peticion enviada. externalIdCP=" + externalIdCP);
		} else {
			teckel.getVerbose().reportMsg(thisMethod + " => no soportado en modo SF");
		}
		return soportes;
	}
	
	/**
	 * Fetches one build field of the current planning, such as VERSION or FOLDER, with nombreCampo
	 * placed in the query as given. Only CF sends a request: SF logs a message, and any other mode
	 * silently returns "".
	 */
	public static String getValorInfoAdicionalBuild(TeckelCom teckel, String nombreCampo) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod);
		String valor = "";
		if (teckel.getModo().equals("CF")) {
			String idPlanificacion = teckel.getContexto().getIdPlanificacion();
			valor = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getValorInfoAdicionalBuild&idplanificacion=" + idPlanificacion + "&nombrecampo=" + nombreCampo);
		} else if (teckel.getModo().equals("SF")) {
			teckel.getVerbose().reportMsg(thisMethod + " => no soportado en modo SF");
		}
		return valor;
	}
	
	/**
	 * Uses the same mode handling as getValorInfoAdicionalBuild. It returns the planning name from
	 * the server in CF mode and "" otherwise.
	 */
	public static String getNombrePlanificacionById(TeckelCom teckel) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod);
		String nombrePlanificacion = "";
		if (teckel.getModo().equals("CF")) {
			String idPlanificacion = teckel.getContexto().getIdPlanificacion();
			nombrePlanificacion = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getNombrePlanificacionById&idPlanificacion=" + idPlanificacion);
		} else if (teckel.getModo().equals("SF")) {
			teckel.getVerbose().reportMsg(thisMethod + " => no soportado en modo SF");
		}
		return nombrePlanificacion;
	}
	
	/**
	 * CF mode asks the server for the version name by planning id. SF mode reads it from
	 * configuration instead, so SF does yield a value here. Any other mode returns "".
	 */
	public static String getZephyrVersion(TeckelCom teckel) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod);
		String version = "";
		if (teckel.getModo().equals("CF")) {
			String idPlanificacion = teckel.getContexto().getIdPlanificacion();
			version = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getNombreVersionZephyrByIdPlanificacion&idplanificacion=" + idPlanificacion);
		} else if (teckel.getModo().equals("SF")) {
			version = teckel.getConfiguracion().getZpVersion();
		}
		return version;
	}
	
	/**
	 * Mirrors getZephyrVersion for the folder name, with SF reading getZpFolder from
	 * configuration.
	 */
	public static String getZephyrFolder(TeckelCom teckel) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod);
		String folder = "";
		if (teckel.getModo().equals("CF")) {
			String idPlanificacion = teckel.getContexto().getIdPlanificacion();
			folder = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getNombreFolderZephyrByIdPlanificacion&idplanificacion=" + idPlanificacion);
		} else if (teckel.getModo().equals("SF")) {
			folder = teckel.getConfiguracion().getZpFolder();
		}
		return folder;
	}
	
	/**
	 * Requests a version id using the project, planning, test plan and configuration ids. It
	 * caches nothing and returns "" outside CF mode.
	 */
	public static String getZephyrVersionId(TeckelCom teckel, String idProyecto, String idTestPlan) throws Exception {
		String thisMethod = new Throwable().getStackTrace()[0].getClassName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => idProyecto=" + idProyecto + " - idTestPlan=" + idTestPlan);
		String idVersion = "";
		if (teckel.getModo().equals("CF")) {
			teckel.getVerbose().reportMsg(thisMethod + " => modo CF");
			String idConfiguracion = teckel.getContexto().getIdConfiguracion();
			String idPlanificacion = teckel.getContexto().getIdPlanificacion();
			teckel.getVerbose().reportMsg(thisMethod + " => enviando peticion a Teckel...");
			idVersion = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getVersionId&idProyecto=" + idProyecto + "&idplanificacion=" + idPlanificacion + "&idTestPlan=" + idTestPlan + "&idconfiguracion=" + idConfiguracion);
			teckel.getVerbose().reportMsg(thisMethod + " => peticion enviada. ScriptInfo=" + idVersion);
		} else {
			teckel.getVerbose().reportMsg(thisMethod + " => no soportado en modo SF");
		}
		return idVersion;
	}
	
	/**
	 * Sends the request in any mode and parses the body as a decimal int. An empty or non-numeric
	 * body makes Integer.valueOf throw NumberFormatException, which reaches the caller.
	 */
	public static int getCountTrazasDB(TeckelCom teckel, String idPlanif, String nombreScript) throws Exception {
		String numTrazas = "";
		numTrazas = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getCountTrazas&idPlanif=" + idPlanif + "&nombreCP=" + nombreScript);
		int res = Integer.valueOf(numTrazas);
		return res;
	}
	
	/**
	 * Narrows the count by idInterno and follows the same parsing rule. The argument order differs
	 * from the three-argument form, with idInterno coming before idPlanif.
	 */
	public static int getCountTrazasDB(TeckelCom teckel, String idInterno, String idPlanif, String nombreScript) throws Exception {
		String numTrazas = "";
		numTrazas = teckel.getHttp().get("http://" + teckel.getConfiguracion().getServidor() + ":" + teckel.getConfiguracion().getPuertoServidor() + teckel.getConfiguracion().getEndpointEgea() + "?s=getCountTrazasIdInterno&idPlanif=" + idPlanif + "&nombreCP=" + nombreScript + "&idInterno=" + idInterno);
		int res = Integer.valueOf(numTrazas);
		return res;
	}
	
	// Re-decodes text that was read as ISO-8859-1 although it held UTF-8 bytes
	public static String rencodeIfNeeded(String cadena) {
		// Any one of these characters triggers the conversion. The loop breaks at the first hit,
		// so a string is re-decoded at most once. A null cadena throws NullPointerException at
		// contains.
		char[] caracteres = {'\u00c3', '\u00b3', '\u00c2', '\u00a9', '\u00ba', '\u0081'};
		for (int i=0; i<caracteres.length; i++) {
			if (cadena.contains(String.valueOf(caracteres[i]))) {
				// Maps each char back to its single ISO-8859-1 byte and decodes the bytes as
				// UTF-8. A char outside ISO-8859-1 becomes '?', and a malformed UTF-8 sequence
				// becomes U+FFFD.
				cadena = new String(cadena.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				break;
			}
		}
		return cadena;
	}
}
