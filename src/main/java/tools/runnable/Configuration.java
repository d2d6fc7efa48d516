/*
 * Holds the settings for one run of the tool as strings plus a key/value map. Jackson fills it
 * from a JSON file, or readProperties fills it from JVM system properties. Every string field
 * starts as "", so a setting that neither source supplies reads back as "" rather than null.
 * readProperties overwrites only the fields whose property is present and prints each value it
 * takes to standard output. Other code reads the settings through the getters, and toString
 * renders every field with the client secret masked.
 */
package tools.runnable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

/**
 * JSON keys that match no property are skipped instead of failing deserialization, so a config
 * file may carry extra entries; properties missing from the file keep their "" defaults.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {
	private String url = "";
	private String clientId = "";
	/**
	 * toString never prints this value and writes a fixed mask in its place.
	 */
	private String clientSecret = "";
	private String sharedSpaceId = "";
	private String workspaceId = "";
	private String workspaceNam = "";
	private String releaseId = "";
	private String testSuiteNam = "";
	private String testSuiteId = "";
	private String suiteRunName = "";
	private String suiteRunId = "";
	private String testName = "";
	private String testId = "";
	private String testRunId = "";
	private String testRunName = "";
	private String defectId = "";
	private String appModuleNam = "";
	private String appModuleId = "";
	/**
	 * Chooses what Main.action does; only the string values matched in its switch have an effect,
	 * and any other text, including "", does nothing.
	 */
	private String accion = "";
	/**
	 * resultado, notas, rutaEvidencias, externalId and bugId are the arguments Main.action passes
	 * to reportaResultado.
	 */
	private String resultado = "";
	private String notas = "";
	private String rutaEvidencias = "";
	private String externalId = "";
	private String bugId = "";
	private String titulo = "";
	private String descripcion = "";
	/**
	 * Starts empty and is added to, not replaced, by readProperties, so entries already present
	 * survive a read of the "datos" property.
	 */
	private HashMap<String, String> datos = new HashMap<String, String>();
	/**
	 * idRun and fichero are the two arguments Main.action passes to uploadFile.
	 */
	private String idRun = "";
	private String fichero = "";
	
	/**
	 * Reads each recognised system property by its field's name; when a property is absent, the
	 * field keeps whatever value it already had. testName and testRunId have no property here and
	 * change only through their setters. Calling the method twice is harmless for the plain
	 * fields, but the second call merges more entries into datos.
	 */
	public void readProperties() {
		// A property given as an empty string, as in -DidRun=, is still non-null and overwrites
		// the field with "".
		String idRunPro = System.getProperty("idRun");
		if (idRunPro != null) {
			this.idRun = idRunPro;
			System.out.println(new StringBuilder("idRun  ").append(idRunPro).toString());
		}
		
		String ficheroPro = System.getProperty("fichero");
		if (ficheroPro != null) {
			this.fichero = ficheroPro;
			System.out.println(new StringBuilder("fichero  ").append(ficheroPro).toString());
		}
		
		String tituloPro = System.getProperty("titulo");
		if (tituloPro != null) {
			this.titulo = tituloPro;
			System.out.println(new StringBuilder("titulo  ").append(tituloPro).toString());
		}
		
		String descripcionPro = System.getProperty("descripcion");
		if (descripcionPro != null) {
			this.descripcion = descripcionPro;
			System.out.println(new StringBuilder("descripcion  ").append(descripcionPro).toString());
		}
		
		String datosProp = System.getProperty("datos");
		if (datosProp != null) {
			// formato: clave1=valor1;clave2=valor2
			String[] splitDatos = datosProp.split(";");
			// String.split drops trailing empty pieces, so "a=1;b=2;" yields two entries. A middle
			// empty piece, as in "a=1;;b=2", has no '=' and throws ArrayIndexOutOfBoundsException
			// at keyAndValue[1]. The same happens when the whole property is "", because it splits
			// into one empty piece.
			for (String d : splitDatos) {
				// Each entry must hold a key and '=', the value may be empty ("k=" stores k -> "").
				// Only the text between the first and second '=' is kept, so "a=b=c" stores a -> b.
				String[] keyAndValue = d.split("=", -1);
				// Duplicate keys overwrite earlier ones: "a=1;b=2;a=3" leaves a -> 3 and a size of
				// 2. Keys and values are not trimmed, so " a=1" stores the key with its leading
				// space.
				datos.put(keyAndValue[0], keyAndValue[1]);
			}
			System.out.println(new StringBuilder("datos  ").append(datosProp).toString());
			// This counts the whole map, including entries that were there before this call, so it
			// can exceed the number of pairs in the property.
			System.out.println(new StringBuilder("datosSize  ").append(datos.size()).toString());
		}
		
		String bugIdPro = System.getProperty("bugId");
		if (bugIdPro != null) {
			this.bugId = bugIdPro;
			System.out.println(new StringBuilder("bugId  ").append(bugIdPro).toString());
		}
		
		String accionProp = System.getProperty("accion");
		if (accionProp != null) {
			this.accion = accionProp;
			System.out.println(new StringBuilder("accion  ").append(accionProp).toString());
		}
		
		String urlProp = System.getProperty("url");
		if (urlProp != null) {
			this.url = urlProp;
			System.out.println(new StringBuilder("externalId  ").append(urlProp).toString());
		}
		
		String clientIdProp = System.getProperty("clientId");
		if (clientIdProp != null) {
			this.clientId = clientIdProp;
			System.out.println(new StringBuilder("clientId  ").append(clientIdProp).toString());
		}
		
		String clientSecretProp = System.getProperty("clientSecret");
		if (clientSecretProp != null) {
			this.clientSecret = clientSecretProp;
			System.out.println(new StringBuilder("clientSecret  ").append(urlProp).toString());
		}
		
		String sharedSpaceIProp = System.getProperty("sharedSpaceId");
		if (sharedSpaceIProp != null) {
			this.sharedSpaceId = sharedSpaceIProp;
			System.out.println(new StringBuilder("sharedSpaceI  ").append(sharedSpaceIProp).toString());
		}
		
		String workspaceIdProp = System.getProperty("workspaceId");
		if (workspaceIdProp != null) {
			this.workspaceId = workspaceIdProp;
			System.out.println(new StringBuilder("workspaceId  ").append(workspaceIdProp).toString());
		}
		
		String workspaceNamProp = System.getProperty("workspaceNam");
		if (workspaceNamProp != null) {
			this.workspaceNam = workspaceNamProp;
			System.out.println(new StringBuilder("workspaceNam  ").append(workspaceNamProp).toString());
		}
		
		String releaseIdProp = System.getProperty("releaseId");
		if (releaseIdProp != null) {
			this.releaseId = releaseIdProp;
			System.out.println(new StringBuilder("releaseId  ").append(releaseIdProp).toString());
		}
		
		String testSuiteNamProp = System.getProperty("testSuiteNam");
		if (testSuiteNamProp != null) {
			this.testSuiteNam = testSuiteNamProp;
			System.out.println(new StringBuilder("testSuiteNam  ").append(testSuiteNamProp).toString());
		}
		
		String testSuiteIdProp = System.getProperty("testSuiteId");
		if (testSuiteIdProp != null) {
			this.testSuiteId = testSuiteIdProp;
			System.out.println(new StringBuilder("testSuiteId  ").append(testSuiteIdProp).toString());
		}
		
		String suiteRunNameProp = System.getProperty("suiteRunName");
		if (suiteRunNameProp != null) {
			this.suiteRunName = suiteRunNameProp;
			System.out.println(new StringBuilder("suiteRunName  ").append(suiteRunNameProp).toString());
		}
		
		String suiteRunIdProp = System.getProperty("suiteRunId");
		if (suiteRunIdProp != null) {
			this.suiteRunId = suiteRunIdProp;
			System.out.println(new StringBuilder("suiteRunId  ").append(suiteRunIdProp).toString());
		}
		
		String testIdPro = System.getProperty("testId");
		if (testIdPro != null) {
			this.testId = testIdPro;
			System.out.println(new StringBuilder("testId  ").append(testIdPro).toString());
		}
		
		String testRunNamePro = System.getProperty("testRunName");
		if (testRunNamePro != null) {
			this.testRunName = testRunNamePro;
			System.out.println(new StringBuilder("testRunName  ").append(testRunNamePro).toString());
		}
		
		String defectIdPro = System.getProperty("defectId");
		if (defectIdPro != null) {
			this.defectId = defectIdPro;
			System.out.println(new StringBuilder("defectId  ").append(defectIdPro).toString());
		}
		
		String appModuleNamPro = System.getProperty("appModuleNam");
		if (appModuleNamPro != null) {
			this.appModuleNam = appModuleNamPro;
			System.out.println(new StringBuilder("appModuleNam  ").append(appModuleNamPro).toString());
		}
		
		String appModuleIdPro = System.getProperty("appModuleId");
		if (appModuleIdPro != null) {
			this.appModuleId = appModuleIdPro;
			System.out.println(new StringBuilder("appModuleId  ").append(appModuleIdPro).toString());
		}
		
		String externalIdProp = System.getProperty("externalId");
		if (externalIdProp != null) {
			this.externalId = externalIdProp;
			System.out.println(new StringBuilder("externalId  ").append(externalIdProp).toString());
		}
		
		String resultadoProp = System.getProperty("resultado");
		if (resultadoProp != null) {
			this.resultado = resultadoProp;
			System.out.println(new StringBuilder("resultado  ").append(resultadoProp).toString());
		}
		
		String notasProp = System.getProperty("notas");
		if (notasProp != null) {
			this.notas = notasProp;
			System.out.println(new StringBuilder("resultado  ").append(notasProp).toString());
		}
		
		String rutaEvidenciasProp = System.getProperty("rutaEvidencias");
		if (rutaEvidenciasProp != null) {
			this.rutaEvidencias = rutaEvidenciasProp;
			System.out.println(new StringBuilder("rutaEvidencias  ").append(rutaEvidenciasProp).toString());
		}
	}
	
	/**
	 * The accessors below read and write their fields with no checks. A setter accepts null, which
	 * replaces the "" default, and Jackson uses these methods when it builds the object from JSON.
	 */
	public String getResultado() {
		return resultado;
	}
	public void setResultado(String resultado) {
		this.resultado = resultado;
	}
	public String getNotas() {
		return notas;
	}
	public void setNotas(String notas) {
		this.notas = notas;
	}
	public String getRutaEvidencias() {
		return rutaEvidencias;
	}
	public void setRutaEvidencias(String rutaEvidencias) {
		this.rutaEvidencias = rutaEvidencias;
	}
	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getSharedSpaceId() {
		return sharedSpaceId;
	}

	public void setSharedSpaceI(String sharedSpaceId) {
		this.sharedSpaceId = sharedSpaceId;
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	public String getWorkspaceNam() {
		return workspaceNam;
	}

	public void setWorkspaceNam(String workspaceNam) {
		this.workspaceNam = workspaceNam;
	}

	public String getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(String releaseId) {
		this.releaseId = releaseId;
	}

	public String getTestSuiteNam() {
		return testSuiteNam;
	}

	public void setTestSuiteNam(String testSuiteNam) {
		this.testSuiteNam = testSuiteNam;
	}

	public String getTestSuiteId() {
		return testSuiteId;
	}

	public void setTestSuiteId(String testSuiteId) {
		this.testSuiteId = testSuiteId;
	}

	public String getSuiteRunName() {
		return suiteRunName;
	}

	public void setSuiteRunName(String suiteRunName) {
		this.suiteRunName = suiteRunName;
	}

	public String getSuiteRunId() {
		return suiteRunId;
	}

	public void setSuiteRunId(String suiteRunId) {
		this.suiteRunId = suiteRunId;
	}

	public String getTestName() {
		return testName;
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	public String getTestId() {
		return testId;
	}

	public void setTestId(String testId) {
		this.testId = testId;
	}

	public String getTestRunId() {
		return testRunId;
	}

	public void setTestRunId(String testRunId) {
		this.testRunId = testRunId;
	}

	public String getTestRunName() {
		return testRunName;
	}

	public void setTestRunName(String testRunName) {
		this.testRunName = testRunName;
	}

	public String getDefectId() {
		return defectId;
	}

	public void setDefectId(String defectId) {
		this.defectId = defectId;
	}

	public String getAppModuleNam() {
		return appModuleNam;
	}

	public void setAppModuleNam(String appModuleNam) {
		this.appModuleNam = appModuleNam;
	}

	public String getAppModuleId() {
		return appModuleId;
	}

	public void setAppModuleId(String appModuleId) {
		this.appModuleId = appModuleId;
	}

	public String getAccion() {
		return accion;
	}

	public void setAccion(String accion) {
		this.accion = accion;
	}

	public String getBugId() {
		return bugId;
	}

	public void setBugId(String bugId) {
		this.bugId = bugId;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	/**
	 * Returns the live map rather than a copy, so changes made by the caller show up in this
	 * object and in toString.
	 */
	public HashMap<String, String> getDatos() {
		return datos;
	}

	/**
	 * Replaces the map outright. A later readProperties adds its pairs into the map supplied here,
	 * and a null map makes that call fail as soon as a "datos" property is present.
	 */
	public void setDatos(HashMap<String, String> datos) {
		this.datos = datos;
	}

	public String getIdRun() {
		return idRun;
	}

	public void setIdRun(String idRun) {
		this.idRun = idRun;
	}

	public String getFichero() {
		return fichero;
	}

	public void setFichero(String fichero) {
		this.fichero = fichero;
	}

	@Override
	public String toString() {
		// The fields appear in a fixed order with the secret shown as "****" whatever its value,
		// even when it is empty. datos is rendered by HashMap.toString, so its pairs follow hash
		// iteration order, not the order in which they were given.
		return new StringBuilder("Configuration [url=").append(url).append(", clientId=").append(clientId)
				.append(", clientSecret=").append("****").append(", sharedSpaceId=").append(sharedSpaceId)
				.append(", workspaceId=").append(workspaceId).append(", workspaceNam=").append(workspaceNam)
				.append(", releaseId=").append(releaseId).append(", testSuiteNam=").append(testSuiteNam)
				.append(", testSuiteId=").append(testSuiteId).append(", suiteRunName=").append(suiteRunName)
				.append(", suiteRunId=").append(suiteRunId).append(", testName=").append(testName).append(", testId=")
				.append(testId).append(", testRunId=").append(testRunId).append(", testRunName=").append(testRunName)
				.append(", defectId=").append(defectId).append(", appModuleNam=").append(appModuleNam)
				.append(", appModuleId=").append(appModuleId).append(", accion=").append(accion).append(", resultado=")
				.append(resultado).append(", notas=").append(notas).append(", rutaEvidencias=").append(rutaEvidencias)
				.append(", externalId=").append(externalId).append(", bugId=").append(bugId).append(", titulo=")
				.append(titulo).append(", descripcion=").append(descripcion).append(", datos=").append(datos)
				.append(", idRun=").append(idRun).append(", fichero=").append(fichero).append("]").toString();
	}
	
	
}
