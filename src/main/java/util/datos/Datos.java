package util.datos;

import com.Configuracion;
import com.Contexto;
import com.TeckelCom;

import java.io.File;
import java.net.URLEncoder;

import util.http.HTTP;
import util.xls.XLSManager;

/**
 * Clase que contiene informacion de los datos de las pruebas
 */
public class Datos {
	private String rutaRaiz; // Ruta de la carpeta del proyecto
	private String ficheroDatos; // Nombre del fichero de datos
	private String ficheroScripts;// Nombre del fichero que contiene los scripts
									// disponibles
	private HTTP http;
	private TeckelCom egea;
	private Configuracion configuracion = new Configuracion();
	private Contexto contexto = new Contexto();

	public Datos() {
		http = new HTTP();

	}

	/**
	 * Este metodo se encarga de inicializar los componentes Datos
	 * 
	 * @param egea
	 * @param ficheroConf
	 * @throws Exception
	 */
	public void inicializarDatos(TeckelCom egea, String ficheroConf) throws Exception {
		// Must run before any method that checks the mode, since egea is only set here. In CF mode
		// ficheroConf is not used.
		this.egea = egea;

		// Invocar al metodo que se encarga de leer la configuracion
		if (this.egea.getModo().equalsIgnoreCase("CF"))
			configuracion.leerConfiguracionCF();
		else
			configuracion.leerConfiguracion(ficheroConf);

		// Invocar al metodo que se encarga de leer el fichero del contexto
		contexto.readContextoEjecucion();

		// Inicializar los atributos de la clase con los datos obtenidos desde
		// el objeto configuracion
		rutaRaiz = configuracion.getRutaRaiz();
		// The paths are copied only after the configuration has been read. Reading it again later
		// does not update these fields.
		ficheroDatos = configuracion.getFicheroDatos();
		ficheroScripts = configuracion.getFicheroScripts();

	}

	/**
	 * Dado el nombre de un scriptPrueba, el metodo obtiene el dato que le
	 * corresponda en el fichero de datos y en la etiqueta indicada
	 * 
	 * @param nombreScript
	 * @param etiqueta
	 * @return dato de prueba con ese nombreScript en la columna etiqueta
	 */
	public String getDatoPrueba(String nombreScript, String etiqueta) throws Exception {
		String resultado = "";

		// Creamos el objeto de excel manager con la ruta al fichero de datos
		String ruta = rutaRaiz + ficheroDatos;
		XLSManager xls = new XLSManager(ruta, 0);
		int numFilas = xls.getNumFilas();
		String cp = "";
		boolean cpEncontrado = false;
		// Row 0 is the header. The loop stops on the first match, so the current row stays on it
		// when the etiqueta column is read afterwards.
		for (int i = 1; i <= numFilas && cpEncontrado == false; i++) {
			xls.setFilaActual(i);
			// The SCRIPT cell has its first letter upper-cased, so "login" matches "Login"; an
			// empty SCRIPT cell makes substring throw StringIndexOutOfBoundsException.
			cp = xls.getCellData("SCRIPT").substring(0, 1).toUpperCase() + xls.getCellData("SCRIPT").substring(1);

			if (cp.equals(nombreScript))
				cpEncontrado = true;
		}
		if (cpEncontrado == true) {
			resultado = xls.getCellData(etiqueta);
		}

		// Returns "" when no row matches.
		return resultado;
	}

	/**
	 * Dado el nombre de un dato compartido y el nombre del script que lo ha
	 * generado, lee el fichero de datos compartidos y devuelve la columna
	 * 'dato', correspondiente a esa fila
	 * 
	 * @param nombreScript
	 * @param nombreDato
	 * @return
	 * @throws Exception
	 */
	public String getDatoPruebaCompartido(String nombreScript, String nombreDato) throws Exception {
		String resultado = "";

		// Creamos el objeto de excel manager con la ruta al fichero de datos
		String ruta = rutaRaiz + ficheroDatos;
		XLSManager xls = new XLSManager(ruta, 0);
		int numFilas = xls.getNumFilas();
		String cp = "";
		String nombreDatoAux = "";
		boolean cpEncontrado = false;
		for (int i = 1; i <= numFilas && cpEncontrado == false; i++) {
			xls.setFilaActual(i);
			cp = xls.getCellData("SCRIPT").substring(0, 1).toUpperCase() + xls.getCellData("SCRIPT").substring(1);
			nombreDatoAux = xls.getCellData("NOMBREDATO");
			// The row needs both the SCRIPT and the NOMBREDATO match; the first such row wins.
			if (cp.equals(nombreScript) && nombreDatoAux.equals(nombreDato))
				cpEncontrado = true;
		}
		if (cpEncontrado == true) {
			resultado = xls.getCellData("DATO");
		}

		return resultado;
	}

	/**
	 * Este metodo se encarga de insertar o escribir un dato en al fichero de
	 * salida
	 * 
	 * @param idPlanificacion
	 * @param nombreScript
	 * @param dato
	 * @throws Exception
	 */
	public void escribirDato(String idPlanificacion, String nombreScript, String dato) throws Exception {

		// Localizar el fichero de datos (Ruta raiz del proyecto + la carpeta
		// src)
		String ruta = rutaRaiz + "src" + File.separator + ficheroDatos;
		XLSManager xls = new XLSManager(ruta, "DATOS_GENERADOS");
		// Appends below the last row, in the DATOS_GENERADOS sheet under src, not under the root
		// path used by getDatoPrueba.
		int i = xls.getNumFilas() + 1;
		xls.setIdPlanificacion(i, idPlanificacion);
		xls.setScript(i, nombreScript);
		xls.setDato(i, dato);

	}

	/**
	 * Escribe la tupla nombreScript, nombreDato, dato en el fichero de datos
	 * (hoja DATOS_COMPARTIDOS)
	 * 
	 * @param idPlanificacion
	 * @param nombreScript
	 * @param nombreDato
	 * @param dato
	 * @throws Exception
	 */
	public void escribirDatoCompartido(String idPlanificacion, String nombreScript, String nombreDato, String dato)
			throws Exception {

		// Localizar el fichero de datos (Ruta raiz del proyecto)
		String ruta = rutaRaiz + ficheroDatos;
		XLSManager xls = new XLSManager(ruta, "DATOS_COMPARTIDOS");
		// Appends a new row every time. An existing entry with the same script and name is not
		// replaced.
		int i = xls.getNumFilas() + 1;
		xls.setIdPlanificacion(i, idPlanificacion);
		xls.setScript(i, nombreScript);
		xls.setNombreDato(i, nombreDato);
		xls.setDato(i, dato);
	}

	/**
	 * Dado un nombre de script y un nombre de dato, escribe en la BBDD el dato
	 * compartido
	 * 
	 * @param nombreScript
	 * @param nombreDato
	 * @param dato
	 * @throws Exception
	 */
	public void escribirDatoCompartidoDB(String nombreScript, String nombreDato, String dato) throws Exception {

		// The context is reread on every call so that the planning and package ids are current.
		contexto = new Contexto();
		contexto.readContextoEjecucion();

		if (egea.getModo().equals("CF")) {

			// Obtenemos el idTestPlan
			String idTestPlan = getIdTestPlanPlanificacion(contexto.getIdPlanificacion());
			// obtenemos el external id
			String externalId = getExternalIdCP(nombreScript, idTestPlan);

			// Name and value are URL-encoded so that & or = in them cannot split the query.
			// nombreScript goes in unencoded and must not contain them.
			nombreDato = URLEncoder.encode(nombreDato, "UTF-8");
			dato = URLEncoder.encode(dato, "UTF-8");

			String peticion = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor()
					+ configuracion.getEndpointEgea() + "?s=escribirDatoCompartido&idPlanif="
					+ contexto.getIdPlanificacion() + "&idPaq=" + contexto.getIdPaquete() + "&script=" + nombreScript
					+ "&extId=" + externalId + "&n=" + nombreDato + "&v=" + dato;

			http.get(peticion);

		} else if (egea.getModo().equals("SF")) {
			// Any mode other than CF or SF writes nothing.
			escribirDatoXLS(nombreScript, nombreDato, dato, "DATOS_COMPARTIDOS");
		}

	}

	/**
	 * Dados un nombre de script y un nombre de dato, obtiene el valor del dato
	 * compartido desde la DB
	 * 
	 * @param nombreScript
	 * @param nombreDato
	 * @return
	 * @throws Exception
	 */
	public String obtenerDatoCompartidoDB(String nombreScript, String nombreDato) throws Exception {

		contexto = new Contexto();
		contexto.readContextoEjecucion();
		String dato = "";

		// Unlike the write methods, every mode other than CF falls back to the spreadsheet.
		if (egea.getModo().equals("CF")) {
			// Obtenemos el idTestPlan
			String idTestPlan = getIdTestPlanPlanificacion(contexto.getIdPlanificacion());
			// Obtenemos el external id del cp
			String externalId = getExternalIdCP(nombreScript, idTestPlan);

			nombreDato = URLEncoder.encode(nombreDato, "UTF-8");

			String peticion = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor()
					+ configuracion.getEndpointEgea() + "?s=obtenerDatoCompartido&idPlanif="
					+ contexto.getIdPlanificacion() + "&idPaq=" + contexto.getIdPaquete() + "&script=" + nombreScript
					+ "&extId=" + externalId + "&n=" + nombreDato;

			dato = http.get(peticion);

		} else {
			dato = getDatoCompartidoXLS(nombreScript, nombreDato);
		}

		return dato;
	}

	/**
	 * Dado un nombre de script y un nombre de dato, escribe en la BBDD el dato
	 * generado
	 * 
	 * @param nombreScript
	 * @param nombreDato
	 * @param dato
	 * @throws Exception
	 */
	public void escribirDatoGeneradoDB(String nombreScript, String nombreDato, String dato) throws Exception {
		// This reuses the contexto last read. The two lookups below replace it with a freshly read
		// one before the request is built.
		if (egea.getModo().equals("CF")) {

			// obtenemos el idTestPlan
			String idTestPlan = getIdTestPlanPlanificacion(contexto.getIdPlanificacion());
			// obtenemos el external id
			String externalId = getExternalIdCP(nombreScript, idTestPlan);

			nombreDato = URLEncoder.encode(nombreDato, "UTF-8");
			dato = URLEncoder.encode(dato, "UTF-8");

			String peticion = "http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor()
					+ configuracion.getEndpointEgea() + "?s=escribirDatoGenerado&idPlanif="
					+ contexto.getIdPlanificacion() + "&idPaq=" + contexto.getIdPaquete() + "&script=" + nombreScript
					+ "&extId=" + externalId + "&n=" + nombreDato + "&v=" + dato;

			http.get(peticion);

		} else if (egea.getModo().equals("SF")) {
			escribirDatoXLS(nombreScript, nombreDato, dato, "DATOS_GENERADOS");
		}
	}

	/**
	 * Escribe en el fichero de datos (datos.xls) el dato obtenido por el
	 * script. Recibe el nombre del script, nombre del dato y el dato
	 * 
	 * @param nombreScript
	 * @param nombreDato
	 * @param dato
	 * @param hoja
	 * @throws Exception
	 */
	public void escribirDatoXLS(String nombreScript, String nombreDato, String dato, String hoja) throws Exception {
		// The file is always src/datos.xls under the root path, whatever ficheroDatos is set to.
		XLSManager xls = new XLSManager(configuracion.getRutaRaiz() + "src" + File.separator + "datos.xls", hoja);

		int numFilas = xls.getNumFilas();
		xls.getNumColumnas();
		String externalId = "";

		// Obtenemos el external id del CP
		externalId = getExternalIdCP(nombreScript, "");

		// Escribimos el dato
		numFilas++;

		// Columns 0, 1 and 3 get the placeholder "---". Column 2 holds the external id, 4 the
		// script, 5 the name and 6 the value.
		if (hoja.equals("DATOS_GENERADOS")) {
			xls.setCellData(numFilas, 0, "---");
			xls.setCellData(numFilas, 1, "---");
			xls.setCellData(numFilas, 2, externalId);
			xls.setCellData(numFilas, 3, "---");
			xls.setCellData(numFilas, 4, nombreScript);
			xls.setCellData(numFilas, 5, nombreDato);
			xls.setCellData(numFilas, 6, dato);
		} else {
			xls.setCellData2(numFilas, 0, "---");
			xls.setCellData2(numFilas, 1, "---");
			xls.setCellData2(numFilas, 2, externalId);
			xls.setCellData2(numFilas, 3, "---");
			xls.setCellData2(numFilas, 4, nombreScript);
			xls.setCellData2(numFilas, 5, nombreDato);
			xls.setCellData2(numFilas, 6, dato);
		}
	}

	/**
	 * Dado el nombre del script y el nombre del dato, obtiene el dato
	 * correspondiente del fichero
	 * 
	 * @param nombreScript
	 * @param nombreDato
	 * @return
	 * @throws Exception
	 */
	public String getDatoCompartidoXLS(String nombreScript, String nombreDato) throws Exception {

		XLSManager xls = new XLSManager(configuracion.getRutaRaiz() + "src" + File.separator + "datos.xls",
				"DATOS_COMPARTIDOS");

		String valor = "";
		int numFilas = xls.getNumFilas();
		int numCol = xls.getNumColumnas();
		int colScript = -1;
		int colNombreDato = -1;
		int colValorDato = -1;

		// Establecemos las posiciones de los campos
		colScript = getLabelColum("SCRIPT", xls, numCol);
		// These columns are found by header name, while escribirDatoXLS writes by fixed position
		// (script 4, name 5, value 6).
		colNombreDato = getLabelColum("NOMBREDATO", xls, numCol);
		colValorDato = getLabelColum("VALORDATO", xls, numCol);

		// Starts at row 0, so the header row is compared too. The last matching row wins, since
		// the loop does not stop early.
		for (int i = 0; i <= numFilas; i++) {
			String filaScript = xls.getCellData(i, colScript);
			if (filaScript.equals(nombreScript)) {
				String filaNombreDato = xls.getCellData(i, colNombreDato);
				if (filaNombreDato.equals(nombreDato)) {
					valor = xls.getCellData(i, colValorDato);
				}
			}
		}

		return valor;
	}

	/**
	 * Returns 0 when no header matches, so a missing label reads column 0. With repeated labels,
	 * the last one wins.
	 */
	public int getLabelColum(String etiqueta, XLSManager xls, int numCol) throws Exception {
		int pos = 0;
		String val = "";

		for (int i = 0; i < numCol; i++) {
			val = xls.getCellData(0, i).toString();
			if (val.equalsIgnoreCase(etiqueta)) {
				pos = i;
			}
		}
		return pos;
	}

	/**
	 * Dato el id de una planificación, obtenemos el idTestPlan asociado. (con
	 * TestLink)
	 * 
	 * @param idPlanificacion
	 */
	private String getIdTestPlanPlanificacion(String idPlanificacion) throws Exception {
		contexto = new Contexto();
		contexto.readContextoEjecucion();
		String resultado = "";

		try {
			// Obtenemos el idTestPlan realizando la peticion correspondiente
			resultado = http
					.get("http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor()
							+ configuracion.getEndpointEgea() + "?s=getIdTestPlanPlanificacion&idPlanif="
							+ idPlanificacion);

		} catch (Exception e) {
			// Errors are only printed. The caller then goes on with an empty idTestPlan.
			e.printStackTrace();
		}
		return resultado;
	}

	/**
	 * Obtiene el externalID asociado a un CP (TestLink)
	 * 
	 * @param nombreScript
	 * @param idTestPlan
	 * @return
	 */
	private String getExternalIdCP(String nombreScript, String idTestPlan) throws Exception {
		contexto = new Contexto();
		contexto.readContextoEjecucion();
		String resultado = "";

		if (egea.getModo().equals("CF")) {
			// Obtenemos el id de configuracion
			String idConfiguracion = contexto.getIdConfiguracion();

			// Realizamos la peticion correspondiente para obtener el
			// externalIdTestLink

			resultado = http
					.get("http://" + configuracion.getServidor() + ":" + configuracion.getPuertoServidor()
							+ configuracion.getEndpointEgea() + "?s=getExternalIdTestLink" + "&cp=" + nombreScript
							+ "&idTestPlan=" + idTestPlan + "&idConfiguracion=" + idConfiguracion);
		} else {
			// obtenemos el external id del script correspondiente a partir del
			// fichero de scripts
			// Creamos el objeto de excel manager con la ruta al fichero de
			// scripts
			String ruta = rutaRaiz + "src" + File.separator + ficheroScripts;
			XLSManager xls = new XLSManager(ruta, 0);
			int numFilas = xls.getNumFilas();
			// COLUMNA 0 es el nombre script y la columna 1 es el external id
			boolean enc = false;
			// Column 0 is matched exactly, case included, and column 1 is returned. The first
			// match wins, and "" is returned if none matches.
			for (int i = 1; i <= numFilas && enc == false; i++) {
				String scriptIt = xls.getCellData(i, 0);
				if (scriptIt.equals(nombreScript)) {
					resultado = xls.getCellData(i, 1);
					enc = true;
				}
			}

		}

		return resultado;
	}
}
