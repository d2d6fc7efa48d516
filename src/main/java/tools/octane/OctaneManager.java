package tools.octane;

import com.TeckelCom;
import com.hpe.adm.nga.sdk.Octane;
import com.hpe.adm.nga.sdk.authentication.Authentication;
import com.hpe.adm.nga.sdk.authentication.SimpleClientAuthentication;
import com.hpe.adm.nga.sdk.entities.OctaneCollection;
import com.hpe.adm.nga.sdk.model.EntityModel;
import com.hpe.adm.nga.sdk.model.FieldModel;
import com.hpe.adm.nga.sdk.model.MultiReferenceFieldModel;
import com.hpe.adm.nga.sdk.model.ReferenceFieldModel;
import com.hpe.adm.nga.sdk.model.StringFieldModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import util.report.InfoProvider;

/**
 * Wraps an Octane SDK client plus hand-made REST calls for one shared space and workspace. Methods
 * store the ids they resolve or create (suiteRunId, testRunId, testId, defectId) in fields, so one
 * call's result feeds the next.
 */
public class OctaneManager {

	private TeckelCom teckel;

	private String url;
	private String clientId;
	private String clientSecret;
	private String sharedSpaceId;
	private String workspaceId;
	private String workspaceName;
	private String releaseId;
	private String testSuiteName;
	private String testSuiteId;
	private String suiteRunName;
	private String suiteRunId;
	private String testName;
	private String testId;
	private String testRunId;
	private String testRunName;
	private String defectId;
	private String appModuleName;
	private String appModuleId;

	//parametros opcionales
	private String soporte1 = null;
	private String soporte2 = null;
	
	private Octane octane;
	private ApiUtils apiUtils;
	
	
	/********************************************************************************************/

	/**
	 * Crea un objeto OctaneManager con los parámetros de entrada proporcionados. Además, otros
	 * campos se recuperan de la instancia de Octane creada. Los parámetros 'soporte1' y 'soporte2'
	 * serán nulos por defecto.
	 * @param teckel
	 * @param url
	 * @param clientId
	 * @param clientSecret
	 * @param sharedSpace
	 * @param workspace
	 * @param releaseId
	 * @param testSuiteName
	 * @param suiteRunName
	 * @param appModuleName
	 */
	public OctaneManager(TeckelCom teckel, String url, String clientId, String clientSecret, String sharedSpace, String workspace,
			String releaseId, String testSuiteName, String suiteRunName, String appModuleName) {
		
		this(teckel, url, clientId, clientSecret, sharedSpace, workspace, releaseId, testSuiteName, suiteRunName, appModuleName, null, null);
	}
	
	/**
	 * Crea un objeto OctaneManager con los parámetros de entrada proporcionados. Además, otros
	 * campos se recuperan de la instancia de Octane creada.
	 * @param teckel
	 * @param url
	 * @param clientId
	 * @param clientSecret
	 * @param sharedSpace
	 * @param workspace
	 * @param releaseId
	 * @param testSuiteName
	 * @param suiteRunName
	 * @param appModuleName
	 * @param soporte1
	 * @param soporte2
	 */
	public OctaneManager(TeckelCom teckel, String url, String clientId, String clientSecret, String sharedSpace, String workspace,
			String releaseId, String testSuiteName, String suiteRunName, String appModuleName, String soporte1, String soporte2) {

		this.teckel = teckel;

		// quitar el '/' final si lo hubiera
		this.url = url;
		// Only one trailing '/' is removed. A null url throws NullPointerException.
		if (url.endsWith("/")) this.url = url.substring(0, url.length()-1);

		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.sharedSpaceId = sharedSpace;
		this.workspaceId = workspace;
		this.releaseId = releaseId;
		this.testSuiteName = testSuiteName;
		this.suiteRunName = suiteRunName;
		this.appModuleName = appModuleName;

		// Receives the url argument exactly as passed, so the SDK sees any trailing '/'. Only the
		// hand-built REST calls use the trimmed this.url. Long.valueOf throws
		// NumberFormatException here if the shared space or workspace id is not numeric, and that
		// exception is not caught.
		octane = authentication(url, clientId, clientSecret, sharedSpace, workspace);
		apiUtils = new ApiUtils(octane);

		// obtener datos a partir de los ya conocidos
		workspaceName = apiUtils.getWorkspaceName();
		
		// Lookups run in dependency order. The test suite search uses appModuleName, and the suite
		// run search uses the testSuiteId found just before. If a name matches nothing, next()
		// throws NoSuchElementException and the constructor fails.
		if (appModuleName != null && !appModuleName.isEmpty()) {
			appModuleId = apiUtils.getApplicationModuleByName(this.appModuleName).iterator().next().getId();
		}
		
		if (testSuiteName != null && !testSuiteName.isEmpty()) {
			testSuiteId = apiUtils.getTestsByName(testSuiteName, this.appModuleName).iterator().next().getId();
		}
		
		if (suiteRunName != null && !suiteRunName.isEmpty()) {
			// If suiteRunName is given but testSuiteName is null or empty, testSuiteId is still
			// null when it is passed here.
			suiteRunId = apiUtils.getSuiteRunByName(suiteRunName, testSuiteId).iterator().next().getId();
		}
		
		// Opcional
		this.soporte1 = soporte1;
		this.soporte2 = soporte2;

	}

	
	public String getUrl() {
		return url;
	}

	/**
	 * Changing url or credentials after construction affects authenticate and the REST URLs only.
	 * The SDK instance built in the constructor keeps the original values.
	 */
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

	public void setSharedSpaceId(String sharedSpace) {
		this.sharedSpaceId = sharedSpace;
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String workspace) {
		this.workspaceId = workspace;
	}

	public String getWorkspaceName() {
		return workspaceName;
	}

	public void setWorkspaceName(String workspaceName) {
		this.workspaceName = workspaceName;
	}

	public String getTestSuiteName() {
		return testSuiteName;
	}

	public void setTestSuiteName(String testSuiteName) {
		this.testSuiteName = testSuiteName;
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

	public String getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(String releaseId) {
		this.releaseId = releaseId;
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

	public String getDefectId() {
		return defectId;
	}

	public void setDefectId(String defectId) {
		this.defectId = defectId;
	}

	public String getAppModuleName() {
		return appModuleName;
	}

	public void setAppModuleName(String appModuleName) {
		this.appModuleName = appModuleName;
	}

	public String getAppModuleId() {
		return appModuleId;
	}

	public void setAppModuleId(String appModuleId) {
		this.appModuleId = appModuleId;
	}

	/********************************************************************************************/

	ApiUtils getApiUtils() { return apiUtils; }

	void setApiUtils(ApiUtils apiUtils) { this.apiUtils = apiUtils; }

	/********************************************************************************************/

	/** 
	 * Crea o actualiza una Test Run asociada a la Test de ALM Octane con identificador 'externalId'
	 * con el resultado y notas indicados. Si la Test asociada es automática, la Run se crea mediante
	 * la Octane REST API enviando los resultados en XML; si es manual, se actualiza la Manual Run
	 * de la Test Suite Run y se suben las evidencias proporcionadas.
	 * 
	 * @param externalId
	 * @param notas
	 * @param resultado
	 * @param rutaEvidencias
	 * @param bugId
	 * @throws Exception
	 */
	public void reportaResultado(String externalId, String notas, String resultado, String rutaEvidencias, String bugId) throws Exception {

		// Element 0 of a fresh stack trace is the current method, so log lines are prefixed with
		// Class.method.
		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => externalId="+externalId + 
				" - resultado="+resultado + " - rutaEvidencias="+rutaEvidencias + " - notas=(omitido)");

		String testCaseId = externalId;
		// A null resultado throws NullPointerException inside the String switch.
		String nativeStatusId = resultadoToRunNativeStatusId(resultado);

		// -- ESTABLECER LOS ESTADOS NECESARIOS DE TEST/TEST SUITE RUN --

		teckel.getVerbose().reportMsg(thisMethod + " => suiteRunId="+this.suiteRunId);
		String subtipo = (String) apiUtils.getTestsById(externalId).iterator().next().getValue("subtype").getValue();
		testName = (String) apiUtils.getTestsById(externalId).iterator().next().getValue("name").getValue();

		if (subtipo.equals("test_automated")) {
			String cookie = authenticate();
			String resultId = createOrUpdateAutomatedRun(cookie, resultado, notas);
			int i = 0;
			String status = "";
	
			// Polls at most three times, about one second apart, and stops early on "success".
			// After three tries it continues whatever the last status was.
			while (!status.equals("success") && i < 3) {
				Thread.sleep(1000);
				status = verifyUpdatedAutomatedRun(cookie, resultId);
				i++;
			}
	
			// Depends on createOrUpdateAutomatedRun having just set testRunName. If the new run is
			// not yet visible, next() throws NoSuchElementException.
			OctaneCollection<EntityModel> automatedRunCollection = apiUtils.getAutomatedRunByTestIdAndRunName(externalId, this.testRunName);
			testRunId = automatedRunCollection.iterator().next().getId();

	
			// actualizar la Automated Run recién creada para seleccionar el Application que corresponda
			// 		LEER LO SIGUIENTE DE LA CONFIGURACIÓN
			String idConfig = teckel.getContexto().getIdConfiguracion();
			String application = teckel.getPropiedad("ALMO___APPLICATION_UDFALMO___LIST_NODEALMO___APPLICATION", idConfig);
			if (application != null && !application.isEmpty()) {
				// The property holds code and label joined by "_***_", and only the code before it
				// is sent. The asterisks are escaped because split takes a regex. For example,
				// "APP1_***_Portal" gives "APP1".
				application = application.split("_\\*\\*\\*_")[0];
				updateAutomatedRunApplication(automatedRunCollection, application);
			}

		} else {

			// Coger el Id de la Manual Run que pertenece a la Test Suite Run y a la Test Case
			OctaneCollection<EntityModel> manualRunCollection = apiUtils.getManualRunBySuiteRunIdAndTestId(suiteRunId, testCaseId);
			testRunId = manualRunCollection.iterator().next().getId();
	
			reportTestCaseResult(testCaseId, nativeStatusId, notas, testRunId, null);
	
			// Intentar subir todos los ficheros que no sean .log encontrados en el directorio indicado
			File dir = new File(rutaEvidencias);
			if (dir.exists()) {
				File[] listaFicheros = dir.listFiles();
				if (listaFicheros != null) {
					for (File fichero : listaFicheros) {
						// The filter uses contains, not endsWith, so "app.log.1" and "x.logo.png"
						// are skipped as well. A directory that does not exist uploads nothing and
						// raises no error.
						if (fichero.isFile() && !fichero.getName().contains(".log")) {
							uploadFile(testRunId, fichero.getAbsolutePath());
						}
					}
				}
			}
		}
	}

	/**
	 * Modifica la ejecución de una prueba manual en función de los parametros de entrada.
	 * @param testCaseId
	 * @param statusValue
	 * @param notas
	 * @param idRun
	 * @param bugId
	 * @return
	 */
	public String reportTestCaseResult(String testCaseId, String statusValue, String notas, String idRun, String bugId) 
			throws NoSuchElementException {

		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => testCaseId="+testCaseId + " - statusValue="+statusValue + " - notas=(omitido)");

		OctaneCollection<EntityModel> manualRunCollection = apiUtils.getManualRunById(idRun);
		final EntityModel manualRun = manualRunCollection.iterator().next();
		final EntityModel extractedTestFromRun = (EntityModel)manualRun.getValue("test").getValue();
		// A run that belongs to another test is not updated. The mismatch is only logged, and the
		// run id is still returned.
		if (extractedTestFromRun.getId().equals(testCaseId)) {
			// The status is sent as a list_node reference whose id is a full value such as
			// "list_node.run_native_status.passed".
			FieldModel<EntityModel> nativeStatus = new ReferenceFieldModel("native_status", 
					new EntityModel(new HashSet<FieldModel>(Arrays.asList(new StringFieldModel("type","list_node"),
							new StringFieldModel("id",statusValue)))));
			manualRun.setValue(nativeStatus);
			
			manualRun.setValue(new StringFieldModel("description", notas));

			apiUtils.putManualRun(manualRunCollection);

			OctaneCollection<EntityModel> testCollection = apiUtils.getTestsById(testCaseId);
			// testId is recorded only when the run matched the test.
			testId = testCollection.iterator().next().getId();
		} else {
			teckel.getVerbose().reportMsg(thisMethod + " => Error. El idRun y el testCaseId no estan relacionados.");
		}

		return manualRunCollection.iterator().next().getId();
	}

	/**
	 * 
	 * @param titulo
	 * @param descripcion
	 * @param rutaEvidencias
	 * @return El Id del defecto creado
	 * @throws NoSuchElementException
	 */
	public String reportaDefecto(String titulo, String descripcion, HashMap<String, String> datos, String rutaEvidencias) 
			throws NoSuchElementException {

		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => titulo="+titulo + 
				" - rutaEvidencias="+rutaEvidencias + " - descripcion=(omitido)");

		if (titulo == null) {
			teckel.getVerbose().reportMsg(thisMethod + " => Error. Es necesario proporcionar un título para el defecto.");
		}
		DefectBuilder db = new DefectBuilder(titulo, workspaceId, "phase.defect.new");

		// añadir la descripción si se ha indicado
		if (descripcion != null) {
			db.description(descripcion);
		} else {
			teckel.getVerbose().reportMsg(thisMethod + " => No se ha proporcionado descripción para el defecto.");
		}

		// Si se ha proporcionado un Módulo de Aplicación, recuperar su entidad e incluirlo
		if (this.appModuleName != null) {
			// Only null is checked here, so an empty module name still triggers a lookup. The
			// constructor skips empty names.
			db.applicationModules(apiUtils.getApplicationModuleByName(this.appModuleName));
		}

		EntityModel defectEM = db.build();

		OctaneCollection<EntityModel> defectCollection = apiUtils.postSingleDefect(defectEM);
		if (defectCollection != null && defectCollection.getTotalCount() >= 0) {

			// defectId is only overwritten on this path. On the other branch the method returns
			// whatever the field already held, either null or an earlier defect's id.
			defectId = defectCollection.iterator().next().getId();

			teckel.getVerbose().reportMsg(thisMethod + " => El defecto ha sido creado satisfactoriamente con el Id: " + defectId);

			// intentar adjuntar los ficheros que no sean .log del directorio de Evidencias
			File dir = new File(rutaEvidencias);
			if (dir.exists()) {
				File[] listaFicheros = dir.listFiles();
				if (listaFicheros != null) {
					for (File fichero : listaFicheros) {
						if (fichero.isFile() && !fichero.getName().contains(".log")) {
							uploadFileDefecto(defectId, fichero.getAbsolutePath());
						}
					}
				}
			}
		} else {
			teckel.getVerbose().reportMsg(thisMethod + " => Se ha producido un error durante la creación del defecto.");
		}

		return defectId;
	}

	/**
	 * Sube un fichero como archivo adjunto de la Manual Test Run especificada en el proyecto de ALM Octane propio de la instancia
	 * @param idRun
	 * @param fichero
	 */
	public void uploadFile(String idRun, String fichero) {

		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => idRun=" + idRun + " - fichero=" + fichero);

		try {
			OctaneCollection<EntityModel> testRunCollection = apiUtils.getManualRunById(idRun);
			EntityModel testRun = testRunCollection.iterator().next();

			File file = new File(fichero);
			FileInputStream fileInputStream = new FileInputStream(file);

			EntityModel initialAttachment = new EntityModel();
			initialAttachment.setValue(new StringFieldModel("name", file.getName()));
			initialAttachment.setValue(new ReferenceFieldModel("owner_run", testRun));

			// Every attachment is declared as image/png, whatever the file extension is.
			String type = "image/png";
			octane.attachmentList()
					.create()
					.attachment(initialAttachment, fileInputStream, type, "")
					.execute();	

		} catch (NoSuchElementException e) {

			teckel.getVerbose().reportMsg(thisMethod + " => " + e.getMessage());

		} catch (FileNotFoundException e) {

			teckel.getVerbose().reportMsg(thisMethod + " => Error al leer el fichero \"" + fichero + "\" " +
					"para subirlo como evidencia de la Test Run con id=" + idRun);

		}

	}

	/**
	 * Sube un fichero como archivo adjunto del defecto especificado en el proyecto de ALM Octane propio de la instancia
	 * @param idDefecto
	 * @param fichero
	 */
	public void uploadFileDefecto(String idDefecto, String fichero) {

		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => idDefecto=" + idDefecto + " - fichero=" + fichero);

		try {

			OctaneCollection<EntityModel> defectCollection = apiUtils.getDefectById(idDefecto);
			EntityModel defect = defectCollection.iterator().next();

			File file = new File(fichero);
			FileInputStream fileInputStream = new FileInputStream(file);

			EntityModel initialAttachment = new EntityModel();
			initialAttachment.setValue(new StringFieldModel("name", file.getName()));
			// Defect attachments are linked through owner_work_item, while run attachments use
			// owner_run.
			initialAttachment.setValue(new ReferenceFieldModel("owner_work_item", defect));

			String type = "image/png";
			octane.attachmentList()
					.create()
					.attachment(initialAttachment, fileInputStream, type, "")
					.execute();	

		} catch (NoSuchElementException e) {

			teckel.getVerbose().reportMsg(thisMethod + " => " + e.getMessage());

		} catch (FileNotFoundException e) {

			teckel.getVerbose().reportMsg(thisMethod + " => Error al leer el fichero \"" + fichero + "\" para subirlo como evidencia " +
					"del defecto con id=" + idDefecto);

		}

	}

	/**
	 * Relaciona un defecto con una Suite Run y/o una Test Run existentes en el proyecto de ALM Octane propio de la instancia
	 * @param defectId
	 * @param suiteRunId
	 * @param testRunId
	 */
	public void linkDefectToRuns(String defectId,String suiteRunId, String testRunId) throws NoSuchElementException {

		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => defectId=" +defectId+ " - suiteRunId=" +suiteRunId+ " - testRunId=" +testRunId);

		OctaneCollection<EntityModel> workItemCollection = apiUtils.getWorkItemById(defectId);
		EntityModel workItem = workItemCollection.iterator().next();
		// With a null suiteRunId the work item is written back with no change to its runs.
		if (suiteRunId != null) {
			OctaneCollection<EntityModel> runSuiteCollection = apiUtils.getSuiteRunById(suiteRunId);
			EntityModel suiteRun = runSuiteCollection.iterator().next();

			// The suite run reference is reduced to id and type before it is added to the
			// collection.
			Set<FieldModel> suiteFields = new HashSet<>(Arrays.asList(
					new StringFieldModel("id",suiteRun.getId()),
					new StringFieldModel("type",suiteRun.getType())
					));
			EntityModel suiteRunRef = new EntityModel(suiteFields);

			OctaneCollection<EntityModel> runsInSuiteCollection = extractRunsFromSuiteRun(suiteRunId);
			// Keeps at most the one run whose id equals testRunId, then adds the suite run. The
			// "run" field is therefore set to just these, replacing the collection read from the
			// suite.
			runsInSuiteCollection.removeIf(r -> !r.getId().equals(testRunId));

			runsInSuiteCollection.add(suiteRunRef);

			MultiReferenceFieldModel run = new MultiReferenceFieldModel("run", runsInSuiteCollection);
			Set<FieldModel> runsfm = new HashSet<>(Arrays.asList(run));

			workItem.setValue(runsfm.iterator().next());
		}

		apiUtils.putWorkItem(workItemCollection);
	}

	/**
	 * Relaciona un defecto con una Test Suite y una Test existentes en el proyecto de ALM Octane propio de la instancia
	 * @param defectId
	 * @param testSuiteId
	 * @param testId
	 */
	public void linkDefectToTests(String defectId, String testSuiteId, String testId) 
			throws NoSuchElementException {

		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => defectId="+defectId + " - testSuiteId="+testSuiteId + " - testId="+testId);

		OctaneCollection<EntityModel> testSuiteCollection = apiUtils.getTestsById(testSuiteId);
		EntityModel testSuite = testSuiteCollection.iterator().next();	

		OctaneCollection<EntityModel> testCollection = apiUtils.getTestsById(testId);
		// The "test" field ends up holding the test(s) found for testId plus the suite.
		testCollection.add(testSuite);

		MultiReferenceFieldModel testField = new MultiReferenceFieldModel("test", testCollection);
		Set<FieldModel> testsFM = new HashSet<>(Arrays.asList(testField));

		OctaneCollection<EntityModel> defectCollection = apiUtils.getDefectById(defectId);
		EntityModel defect = defectCollection.iterator().next();	
		defect.setValue(testsFM.iterator().next());

		teckel.getVerbose().reportMsg(thisMethod + " => Enlazando defecto a: testSuite=" + testSuiteId + " - testId="+testId);

		apiUtils.putDefect(defectCollection);

	}

	/**
	 * Devuelve un String con el Id correspondiente al ESTADO DEL DEFECTO de Octane con el valor de entrada
	 * @param idDefecto
	 * @return
	 */
	public String getStatusIssue(String idDefecto) throws NoSuchElementException {

		OctaneCollection<EntityModel> defectCollection = apiUtils.getDefectById(idDefecto);
		EntityModel defect = defectCollection.iterator().next();

		ReferenceFieldModel phaseField = (ReferenceFieldModel)defect.getValue("phase");
		final EntityModel phase = phaseField.getValue();

		return phase.getId();

	}

	/**
	 * Establece el ESTADO DEL DEFECTO de Octane para el defecto con 'idDefecto' con el valor de entrada
	 * @param idDefecto
	 * @param status
	 */
	public void setStatusIssue(String idDefecto, String status) throws NoSuchElementException {

		OctaneCollection<EntityModel> defectCollection = apiUtils.getDefectById(idDefecto);
		EntityModel defect = defectCollection.iterator().next();

		ReferenceFieldModel phaseField = (ReferenceFieldModel)defect.getValue("phase");
		final EntityModel phase = phaseField.getValue();

		// Changes the id inside the defect's existing phase reference instead of building a new
		// one. Any other fields already on that reference keep their values.
		phase.setValue(new StringFieldModel("id", status));
		defect.setValue(phaseField);

		apiUtils.putDefect(defectCollection);

	}

	/**
	 * Devuelve el número de saltos de línea de la descripción del defecto, o -1 si falla el recuento
	 * @param idDefecto
	 */
	public int getCountDescriptionIssue(String idDefecto) throws NoSuchElementException {

		OctaneCollection<EntityModel> defectCollection = apiUtils.getDefectById(idDefecto);
		EntityModel defect = defectCollection.iterator().next();

		// A null description fails here with NullPointerException, before the try, so it never
		// yields -1.
		String description = defect.getValue("description").getValue().toString();
		// Removes only the first occurrence of each wrapper. The closing tag becomes '\n', so a
		// wrapped description counts one more line. For example, "<html><body>a\nb</body></html>"
		// becomes "a\nb\n" and returns 2.
		description = description.replaceFirst("<html><body>", "");
		description = description.replaceFirst("</body></html>", "\n");

		int cont;
		try {
			cont = 0;
			int pos = description.indexOf("\n");
			while(pos != -1) {
				cont++;
				pos = description.indexOf("\n", pos+1);
			}
		} catch(Exception e) {
			cont = -1;
		}

		return cont;

	}

	/**
	 * Crea una nueva Test Suite Run con el nombre especificado dentro de la Test Suite Name recibida en el constructor.
	 * Si la Test Suite Name especificada se encuentra dentro de un Application Module, entonces es OBLIGATORIO haber 
	 * indicado el nombre del Application Module en el constructor.
	 * @param nombreRun
	 * @return
	 * @throws NoSuchElementException 
	 */
	public String crearRun(String nombreRun) throws NoSuchElementException {

		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();
		teckel.getVerbose().reportMsg(thisMethod + " => Creando nueva Test Run con nombre=" + nombreRun);

		// recuperar la Test Suite con nombre 'testSuiteName'
		OctaneCollection<EntityModel> testSuiteCollection = apiUtils.getTestsByName(testSuiteName, appModuleName);
		EntityModel testSuite = testSuiteCollection.iterator().next();

		// crear una Suite Run con el nombre proporcionado y vinculada a la Test y al Release Indicados en el constructor
		EntityModel runSuite = new RunBuilder(nombreRun, "list_node.run_native_status.not_completed", releaseId, testSuite).build();
		OctaneCollection<EntityModel> runSuiteCollection = apiUtils.postSingleSuiteRun(runSuite);

		// guardar el id de la nueva run de Test Suite
		suiteRunId = runSuiteCollection.iterator().next().getId();
		teckel.getVerbose().reportMsg(thisMethod + " => suiteRunId=" + suiteRunId);

		return suiteRunId;
	
	}

	
	
	
		// ================ FUNCIONES DE APOYO PARA GESTIONAR LAS AUTOMATED RUNS  ================
		
	/**
	 * Método para autenticarse en Octane con el 'clientId' y 'clientSecret' presentes en el objeto OctaneManager
	 * @return Cookie de acceso a Octane
	 */
	public String authenticate() throws Exception {

		HttpClient client = HttpClientBuilder.create().build();

		HttpPost request = new HttpPost(this.url + "/authentication/sign_in");
		request.setHeader("Content-Type", "application/json");

		String body = new JSONObject().put("client_id", this.clientId).put("client_secret", this.clientSecret).toString();
		StringEntity stringEntity = new StringEntity(body);
		request.setEntity(stringEntity);
		
		HttpResponse response = client.execute(request);

		// Recuperar las cookie de la respuesta
		String LWSSO_COOKIE_KEY = "";
		String OCTANE_USER = "";
		String ROUTEID = "";
		String ui_visited = "";

		// Scans every header value, not only Set-Cookie, and takes the text between the first '='
		// and the next ';'. For example, "LWSSO_COOKIE_KEY=abc; Path=/" gives "abc".
		Header[] headers = response.getAllHeaders();
		for (Header header : headers) {
			String value = header.getValue();
			if (value.contains("LWSSO_COOKIE_KEY")) {
				String secondValue = extractCookieFromHeader(value,"=",1);
				LWSSO_COOKIE_KEY = extractCookieFromHeader(secondValue,";",0);
			}
			if (value.contains("OCTANE_USER")) {
				String secondValue = extractCookieFromHeader(value,"=",1);
				OCTANE_USER = extractCookieFromHeader(secondValue,";",0);
			}
			if (value.contains("ROUTEID")) {
				String secondValue = extractCookieFromHeader(value,"=",1);
				ROUTEID = extractCookieFromHeader(secondValue,";",0);
			}
			if (value.contains("ui_visited")) {
				String secondValue = extractCookieFromHeader(value,"=",1);
				ui_visited = extractCookieFromHeader(secondValue,";",0);

			}
		}

		// Any cookie not found stays empty but is still sent, for example "ROUTEID=;".
		String cookie = "LWSSO_COOKIE_KEY=" + LWSSO_COOKIE_KEY + ";" + 
				"OCTANE_USER=" + OCTANE_USER + ";" + 
				"ROUTEID=" + ROUTEID + ";" + 
				"ui_visited=" + ui_visited;

		return cookie;
	}

	/**
	 * Crea o actualiza una Automated Run para la Test cuyo nombre se ha proporcionado en el constructor con 
	 * el resultado y descripción dados
	 * @param cookie
	 * @param result
	 * @param descripcion
	 * @return El Id de la Automated Run creada
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws JSONException
	 */
	public String createOrUpdateAutomatedRun(String cookie, String result, String descripcion) 
			throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {

		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();

		// This local url shadows the field. skip-errors=true is passed on the query string to the
		// test-results endpoint.
		String url = this.url + "/api/shared_spaces/" + sharedSpaceId + "/workspaces/" + workspaceId +"/test-results?skip-errors=true";

		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Cookie", cookie);
		con.setRequestProperty("Content-Type", "application/xml");
		con.setRequestProperty("Accept", "application/json");
		con.setDoOutput(true);
		con.setDoInput(true);

		// Recuperar los datos de Release, Milestone, Environment y Program
		String idConfig = teckel.getContexto().getIdConfiguracion();
		// These locals shadow the releaseId field. The constructor's releaseId is not used by this
		// method.
		String releaseName = null, releaseId = null, milestoneName = null, milestoneId = null, environment = null, program = null;

		// recuperar nombre de la planificación para crear el nombre de la run
		LocalDateTime ldt = LocalDateTime.now();
		String nombrePlanificacion = "";
		try {
			nombrePlanificacion = InfoProvider.getNombrePlanificacionById(teckel);
		} catch (Exception e) {
			teckel.getVerbose().reportMsg(e.getMessage());
		}
		// Stores the run name in the field so reportaResultado can find the run afterwards. If the
		// planning lookup fails, the name starts with "RUN__".
		testRunName = "RUN_" + nombrePlanificacion + "_" + ldt.format(DateTimeFormatter.ofPattern("MM_dd_hh_mm_ss"));

		try {
			releaseName = InfoProvider.getValorInfoAdicionalBuild(teckel, "RELEASE");

			// recuperar milestone de la release proporcionada
			milestoneName = InfoProvider.getValorInfoAdicionalBuild(teckel, "MILESTONE");

			OctaneCollection<EntityModel> releaseCollection = apiUtils.getReleaseByName(releaseName);
			// Release and milestone share one try block. If the milestone lookup fails,
			// releaseName has already been read and is still sent, but no milestone_ref is added.
			milestoneId = apiUtils.getMilestoneByName(milestoneName, releaseCollection).iterator().next().getId();

			releaseId = releaseCollection.iterator().next().getId();

		} catch (Exception e) {
			teckel.getVerbose().reportMsg(e.getMessage());
		}


		// recuperar environment y program de las propiedades de configuración
		try {
			environment = teckel.getPropiedad("ALMO___DEFAULT_TAXONOMIESALMO___TAXONOMY_ITEM_NODEALMO___DEFAULT_ENVIRONMENT", idConfig);
			program = teckel.getPropiedad("ALMO___PROGRAMALMO___PROGRAMALMO___PROGRAM", idConfig);

		} catch (Exception e) {
			teckel.getVerbose().reportMsg(e.getMessage());
		}

		// los valores leidos de AlmConfig traen código y valor separados por _***_
		// de environment se coge el 2o item y de program el 1o
		if (environment != null && !environment.isEmpty()) environment = environment.split("_\\*\\*\\*_")[1];
		if (program != null && !program.isEmpty()) program = program.split("_\\*\\*\\*_")[0];

		String resultStatus = resultadoToAutomatedResult(result);

		// construir el cuerpo de la peticion
		String bodyRequest = "<test_result>\r\n"; 
		
			if (program != null && !program.isEmpty()) {
				bodyRequest += "        <program_ref id=\"" + escaparXml(program) + "\"></program_ref>\r\n";
			}
			
			if (releaseName != null && !releaseName.isEmpty()) {
				bodyRequest += "            <release name=\"" + escaparXml(releaseName) + "\"></release>\r\n";
			}
			if (milestoneId != null && !milestoneId.isEmpty()) {
				bodyRequest += "            <milestone_ref id=\"" + escaparXml(milestoneId) + "\"></milestone_ref>\r\n";
			}
			
			if (environment != null && !environment.isEmpty()) {
				bodyRequest += "        <environment>\r\n" + 
						"            <taxonomy type=\"Environment\" value=\"" + escaparXml(environment) + "\"></taxonomy>\r\n" + 
						"        </environment>\r\n";
			}
			
			bodyRequest += "    <test_runs>\r\n";
			
				// Attribute values go through escaparXml so quotes and angle brackets cannot break
				// the XML. The status comes from resultadoToAutomatedResult and is inserted as it
				// is.
				bodyRequest += "        <test_run name=\"" + escaparXml(testName) + "\" duration=\"3\" status=\"" + resultStatus + "\" run_name=\"" + escaparXml(testRunName) + "\">\r\n";
				
				// The description is URL-encoded rather than XML-escaped. The element text
				// therefore holds %XX sequences and '+' for spaces. A null description throws
				// NullPointerException here.
				descripcion = URLEncoder.encode(descripcion, "UTF-8");
				
					bodyRequest += "            <test_fields>\r\n" + 
							"                <test_field type=\"Testing_Tool_Type\" value=\"Selenium\"></test_field>\r\n" + 
							"                <test_field type=\"Test_Type\" value=\"Regression\"></test_field>\r\n" + 
							"            </test_fields>\r\n" + 
							"            <description>" + descripcion + "</description>\r\n";
							
				bodyRequest += "        </test_run>\r\n";
				
			bodyRequest += "    </test_runs>\r\n"; 
			
		bodyRequest += "</test_result>";

		OutputStream os = con.getOutputStream(); 
		os.write(bodyRequest.getBytes("UTF-8"));
		int responseCode = con.getResponseCode();
		
		// Only 202 counts as success. For status codes of 400 or above,
		// HttpURLConnection.getInputStream below throws IOException after the error body has been
		// logged.
		if (responseCode != HttpURLConnection.HTTP_ACCEPTED) {
			
			BufferedReader err = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			String errorResponse = "";
			StringBuilder errsb = new StringBuilder();
			String errline = null;
			
			while ((errline = err.readLine()) != null) {
				errsb.append(errline);
			}
			err.close();
			
			errorResponse = errsb.toString(); 
									
			teckel.getVerbose().reportMsg(thisMethod + " => Error al crear o actualizar la Automated Run: " + errorResponse);
			
		} 
		
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String bodyResponse = "";
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = in.readLine()) != null) {
			sb.append(line);
		}
		in.close();
		bodyResponse = sb.toString();
		
		// recuperar el valor de "id" en la respuesta recibida
		JSONObject jsonObject = new JSONObject(bodyResponse);
		int idNum = 0; String id = null;
		idNum = jsonObject.getInt("id");
		
		// An id of 0 is returned as null.
		if (idNum != 0) id = String.valueOf(idNum);

		return id;
	}
	
	/**
	 * Verifica que la Test Run actualizada se encuentra completada antes de continuar
	 * @param cookie
	 * @param resultId
	 * @return Devuelve el texto de 'status' del Json de la respuesta correspondiente al id informado
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws JSONException
	 */
	public String verifyUpdatedAutomatedRun(String cookie, String resultId) 
			throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {

		String thisMethod = getClass().getName() + "." + new Throwable().getStackTrace()[0].getMethodName();

		String url = this.url + "/api/shared_spaces/" + this.sharedSpaceId + "/workspaces/" + this.workspaceId + 
				"/test-results/" + resultId;

		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("Cookie", cookie);
		con.setRequestProperty("Accept", "application/json");
		con.setDoOutput(true);

		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String bodyResponse = "";
		String line = null;
		while ((line = in.readLine()) != null) {
			bodyResponse += line;
		}
		in.close();

		JSONObject jsonObject = new JSONObject(bodyResponse);
		// Returns the raw status text. The caller treats only "success" as done.
		String status = jsonObject.getString("status");

		teckel.getVerbose().reportMsg(thisMethod + " => Estado de la actualización de la Run:" + status);

		return status;
	}
	
	/**
	 * Asigna el Application indicado a la primera Automated Run de la colección y la actualiza en Octane
	 * @param runCollection
	 * @param app
	 */
	public void updateAutomatedRunApplication(OctaneCollection<EntityModel> runCollection, String app) {
		
		// Only the first run in the collection gets the application. The whole collection is then
		// written back.
		EntityModel run = runCollection.iterator().next();

		FieldModel<EntityModel> applicationUdf =  new ReferenceFieldModel("application_udf", 
				new EntityModel(new HashSet<FieldModel>(Arrays.asList(new StringFieldModel("type","list_node"),
						new StringFieldModel("id",app)))));
		run.setValue(applicationUdf);

		apiUtils.putAutomatedRun(runCollection);

	}
	
	
	
		// ================ OTROS MÉTODOS PRIVADOS DE APOYO ================

	private String extractCookieFromHeader(String value, String delimitador, int pos) {
		String[] res;
		// The limit of 2 keeps any later '=' inside the second part. If the delimiter is absent
		// and pos is 1, this throws ArrayIndexOutOfBoundsException.
		res = value.split(delimitador, 2);
		return res[pos];
	}

	// Escapa los caracteres especiales de XML de un valor de atributo
	private String escaparXml(String valor) {
		// Null passes through as null. '&' is replaced first so the entities added afterwards are
		// not escaped twice.
		if (valor == null) return null;
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Crea la instancia de Octane autenticada con el cliente y secreto indicados
	 * @param url
	 * @param clientId
	 * @param clientSecret
	 * @param sharedSpace
	 * @param workspace
	 * @return La instancia de Octane, o null si no se ha podido crear
	 */
	private Octane authentication(
			String url, String clientId, String clientSecret, String sharedSpace, String workspace) {

		Authentication authentication = new SimpleClientAuthentication(clientId, clientSecret);
		Octane octane = null;

		try {
			// A NoSuchMethodError is only printed, so this returns null and the constructor builds
			// ApiUtils on a null Octane instance.
			octane = new Octane.Builder(authentication).Server(url)
					.sharedSpace(Long.valueOf(sharedSpace)).workSpace(Long.valueOf(workspace)).build();
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}

		return octane;

	}

	// Método para convertir los resultados en el código de estado de Octane
	// OK -> list_node.run_native_status.passed 
	// BQ -> list_node.run_native_status.blocked 
	// KO -> list_node.run_native_status.failed
	// UNEXECUTED -> list_node.run_native_status.skipped
	// UNSPECIFIED y otro -> list_node.run_native_status.not_completed
	private String resultadoToRunNativeStatusId(String resultado) {

		String nativeStatusId;
		// A null resultado throws NullPointerException.
		switch(resultado) {
			case "OK":
				nativeStatusId = "list_node.run_native_status.passed"; break;
			case "BQ":
				nativeStatusId = "list_node.run_native_status.blocked"; break;
			case "KO":
				nativeStatusId = "list_node.run_native_status.failed"; break;
			case "UNSPECIFIED":
				nativeStatusId = "list_node.run_native_status.not_completed"; break;
			case "UNEXECUTED":
				nativeStatusId = "list_node.run_native_status.skipped"; break;
			default:
				// Unknown values map to not_completed here but to Skipped in
				// resultadoToAutomatedResult.
				nativeStatusId = "list_node.run_native_status.not_completed";
		}
		return nativeStatusId;

	}

	// Método para convertir los resultados en resultados automatizados de Octane
	// OK -> Passed 
	// BQ -> Blocked
	// KO -> Failed
	// UNSPECIFIED -> Not_completed
	// UNEXECUTED y otro -> Skipped
	private String resultadoToAutomatedResult(String resultado) {
		
		String automatedTestResult;
		switch(resultado) {
			case "OK":
				automatedTestResult = "Passed"; break;
			case "BQ":
				automatedTestResult = "Blocked"; break;
			case "KO":
				automatedTestResult = "Failed"; break;
			case "UNSPECIFIED":
				automatedTestResult = "Not_completed"; break;
			case "UNEXECUTED":
				automatedTestResult = "Skipped"; break;
			default:
				// Unlike the manual mapping, unknown values become Skipped.
				automatedTestResult = "Skipped";  
		}
		
		return automatedTestResult;

	}

	/**
	 * Devuelve las runs contenidas en la Suite Run indicada
	 * @param runSuiteId
	 * @return
	 * @throws NoSuchElementException
	 */
	private OctaneCollection<EntityModel> extractRunsFromSuiteRun(String runSuiteId) throws NoSuchElementException {

		OctaneCollection<EntityModel> runSuiteCollection = apiUtils.getSuiteRunById(runSuiteId);
		EntityModel suiteRun = runSuiteCollection.iterator().next();

		FieldModel<EntityModel> runsInSuite = suiteRun.getValue("runs_in_suite");
		// The cast assumes the runs_in_suite field holds an OctaneCollection.
		OctaneCollection<EntityModel> runsInSuiteCollection = (OctaneCollection<EntityModel>) runsInSuite.getValue();

		return runsInSuiteCollection;
	}

	/**
	 * Devuelve el argumento recibido tras aplicarle la codificación adecuada si este contiene 
	 * algún carácter que requiere una codificación especial (UTF-8)
	 * @param cadena
	 * @return
	 */
	private String rencodeIfNeeded(String cadena) {

		char[] caracteres = new char[] {'á','é','í','ó','ú','Á','É','Í','Ó','Ú','ñ','Ñ'};	

		for (int i=0; i<caracteres.length; i++) {
			if (cadena.contains(String.valueOf(caracteres[i]))) {
				cadena = new String(cadena.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
				break;
			}
		}

		return cadena;
	}
	
	public static void aceptSSLCertificate() {
		try  
		{
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	
			// Verificador de nombres de host que rechaza los que no coinciden con el certificado
			HostnameVerifier allHostValid = new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return false;
				}
			};
	
			HttpsURLConnection.setDefaultHostnameVerifier(allHostValid);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	
	/********************************************************************************************/

	
	@Override
	public String toString() {
		// The client secret is printed as a fixed placeholder, so it never appears in this text.
		return "OctaneManager [\n\turl=" + url + "\n\tclientId=" + clientId + "\n\tclientSecret=(omitido)"
				+ "\n\tsharedSpaceId=" + sharedSpaceId + "\n\tworkspaceId=" + workspaceId + "\n\tworkspaceName="
				+ workspaceName + "\n\treleaseId=" + releaseId + "\n\ttestSuiteName=" + testSuiteName
				+ "\n\ttestSuiteId=" + testSuiteId + "\n\tsuiteRunName=" + suiteRunName + "\n\tsuiteRunId="
				+ suiteRunId + "\n\ttestName=" + testName + "\n\ttestId=" + testId + "\n\ttestRunId=" + testRunId
				+ "\n\tdefectId=" + defectId + "\n\tappModuleName=" + appModuleName + "\n\tappModuleId=" + appModuleId
				+ "\n]";
	}

}
