/*
 * Wraps Octane SDK entity lists for tests, defects, manual and automated runs, suite runs, work
 * items, phases, application modules, releases and milestones behind lookup, create and update
 * calls. The constructor binds each entity list once from the given Octane instance. Each method
 * then builds a Query, runs a get, create or update on one of those lists, and returns the raw
 * OctaneCollection. Most lookups treat a null or zero-count result as failure and throw
 * NoSuchElementException with a Spanish message, so callers can read the first element directly.
 * Some lookups chain: module filters resolve the module by name first, and milestone lookup takes
 * the release collection from getReleaseByName.
 */
package tools.octane;

import com.hpe.adm.nga.sdk.Octane;
import com.hpe.adm.nga.sdk.entities.EntityList;
import com.hpe.adm.nga.sdk.entities.OctaneCollection;
import com.hpe.adm.nga.sdk.entities.get.GetEntities;
import com.hpe.adm.nga.sdk.entities.get.GetEntity;
import com.hpe.adm.nga.sdk.model.EntityModel;
import com.hpe.adm.nga.sdk.model.FieldModel;
import com.hpe.adm.nga.sdk.query.Query;
import com.hpe.adm.nga.sdk.query.QueryMethod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.NoSuchElementException;

/**
 * Package-private, so only code in tools.octane can build it. An instance holds nothing but its
 * final entity lists, and no method keeps anything between calls.
 */
class ApiUtils {

	// ENTITY LIST
	private final EntityList testEntityList;
	private final EntityList defectEntityList;
	private final EntityList manualRunEntityList;
	private final EntityList automatedRunEntityList;
	private final EntityList suiteRunEntityList;
	private final EntityList workItemsEntityList;
	private final EntityList workspaceEntityList;
	private final EntityList phaseEntityList;
	private final EntityList applicationModulesEntityList;
	private final EntityList releaseEntityList;
	private final EntityList milestoneEntityList;

	/**
	 * Constructor for ApiUtils
	 *
	 * @param octane
	 *            - Octane SDK instance
	 */
	public ApiUtils(Octane octane) {
		// Each list is bound once here and reused by every request the methods below send, so the
		// Octane instance must be ready before this constructor runs.
		this.testEntityList = octane.entityList("tests");
		this.defectEntityList = octane.entityList("defects");
		this.manualRunEntityList = octane.entityList("manual_runs");
		this.automatedRunEntityList = octane.entityList("automated_runs");
		this.suiteRunEntityList = octane.entityList("suite_run");
		this.workItemsEntityList = octane.entityList("work_items");
		this.workspaceEntityList = octane.entityList("");
		this.phaseEntityList = octane.entityList("phases");
		this.applicationModulesEntityList = octane.entityList("application_modules");
		this.releaseEntityList = octane.entityList("releases");
		this.milestoneEntityList = octane.entityList("milestones");
	}

	// ********************************
	// TESTS
	// ********************************

	// GET ALL TESTS
	public OctaneCollection<EntityModel> getAllTests() throws NoSuchElementException {
		// Only name, backlog_coverage and subtype are requested. Every test lookup in this class
		// asks for the same three fields, so callers get the same shape from each of them.
		GetEntities ge = testEntityList.get().addFields("name", "backlog_coverage", "subtype");
		OctaneCollection<EntityModel> oc = ge.execute();
		// A null result and a zero total count are handled the same way, so a caller never gets an
		// empty collection back from this method.
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ningún \"Test\"");
		}
		return oc;
	}

	// GET ALL TESTS BY QUERY
	public OctaneCollection<EntityModel> getTests(Query query) throws NoSuchElementException {
		GetEntities ge = testEntityList.get().addFields("name", "backlog_coverage", "subtype");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException(
					"No se ha encontrado ningún \"Test\" que cumpla con las condiciones de la query");
		}
		return oc;
	}

	// GET ALL TESTS BY NAME & APPLICATION MODULE
	public OctaneCollection<EntityModel> getTestsByName(String testName, String appModuleName) throws NoSuchElementException {
		// The name goes through the UTF-8 round trip and then escaping before it enters the query.
		// For example, a test named it's is sent as it\qs.
		Query.QueryBuilder queryBuilder = Query.statement("name", QueryMethod.EqualTo, escapeSpecialCharacters(encodeStringToUtf8(testName)));

		// El módulo raíz ("Application Modules") y "Unassigned" no filtran por módulo
		if (appModuleName != null && !"Application Modules".equalsIgnoreCase(appModuleName) && !"Unassigned".equalsIgnoreCase(appModuleName)) {
			OctaneCollection<EntityModel> appModule = getApplicationModuleByName(appModuleName);
			// getApplicationModuleByName throws when nothing matches, so a non-empty collection
			// reaches this line. If several modules share the name, only the first one returned is
			// used.
			String appModuleId = appModule.iterator().next().getId();
			// The module condition nests an id statement inside the application_modules statement,
			// so a test matches only when it is linked to the module with that id.
			queryBuilder = queryBuilder.and(Query.statement("application_modules", QueryMethod.EqualTo, Query.statement("id", QueryMethod.EqualTo, appModuleId)));
		}
		Query query = queryBuilder.build();

		GetEntities ge = testEntityList.get().addFields("name", "backlog_coverage", "subtype");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ningún \"Test\" con nombre=" + testName + " y \"Application Module\"=" + appModuleName);
		}
		return oc;
	}

	// GET ALL TESTS BY ID
	public OctaneCollection<EntityModel> getTestsById(String id) throws NoSuchElementException {
		// The id is placed into the query as given, without the UTF-8 round trip or escaping that
		// the name lookups apply.
		Query.QueryBuilder queryBuilder = Query.statement("id", QueryMethod.EqualTo, id);
		Query query = queryBuilder.build();

		GetEntities ge = testEntityList.get().addFields("name", "backlog_coverage", "subtype");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ningún \"Test\" con id=" + id);
		}
		return oc;
	}

	// GET ALL TEST BY APPLICATION MODULE NAME
	public OctaneCollection<EntityModel> getAllTestsByApplicationModuleName(String appModuleName) throws NoSuchElementException {
		// When the module name matches nothing, the module lookup throws NoSuchElementException
		// before any test query is sent. Unlike getTestsByName, the root and Unassigned names get
		// no special handling here and are looked up like any other module.
		OctaneCollection<EntityModel> appModule = getApplicationModuleByName(appModuleName);
		String appModuleId = appModule.iterator().next().getId();

		Query.QueryBuilder queryBuilder = Query.statement("application_modules", QueryMethod.EqualTo, Query.statement("id", QueryMethod.EqualTo, appModuleId));
		Query query = queryBuilder.build();

		GetEntities ge = testEntityList.get().addFields("name", "backlog_coverage", "subtype");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ningún \"Test\" con \"Application Module\"=" + appModuleName);
		}
		return oc;
	}

	// ********************************
	// DEFECTS
	// ********************************

	// POST SINGLE DEFECT
	public OctaneCollection<EntityModel> postSingleDefect(EntityModel entityModel) {

		// The single model is wrapped in a one-element ArrayList because create takes a
		// collection. Whatever the create request yields is returned, with no null or empty check.
		OctaneCollection<EntityModel> createdEntities = defectEntityList.create().entities(new ArrayList<EntityModel>(Collections.singletonList(entityModel))).execute();
		return createdEntities;
	}

	// GET DEFECT BY ID
	public OctaneCollection<EntityModel> getDefectById(String id) {

		Query.QueryBuilder queryBuilder = Query.statement("id", QueryMethod.EqualTo, id);
		Query query = queryBuilder.build();

		// Requests name, attachments, test, description and phase for the defect.
		GetEntities ge = defectEntityList.get().addFields("name", "attachments", "test", "description", "phase");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ningún \"Defect\" con id=" + id);
		}
		return oc;
	}

	// PUT DEFECT
	public void putDefect(OctaneCollection<EntityModel> entities) {

		// Sends one update request covering every entity in the given collection and gives the
		// caller nothing back.
		entities = defectEntityList.update().entities(entities).execute();
	}

	// ********************************
	// MANUAL RUN
	// ********************************

	// POST SINGLE MANUAL RUN
	public OctaneCollection<EntityModel> postSingleManualRun(EntityModel entityModel) {

		// Uses the same one-element-list wrapping as postSingleDefect and does no check on the
		// result.
		OctaneCollection<EntityModel> createdEntities = manualRunEntityList.create().entities(new ArrayList<EntityModel>(Collections.singletonList(entityModel))).execute();

		return createdEntities;
	}

	// GET MANUAL RUN BY ID
	public OctaneCollection<EntityModel> getManualRunById(String id) throws NoSuchElementException {
		Query.QueryBuilder queryBuilder = Query.statement("id", QueryMethod.EqualTo, id);
		Query query = queryBuilder.build();

		// The same four fields (name, test_name, test, native_status) are requested by every
		// manual and automated run lookup in this class.
		GetEntities ge = manualRunEntityList.get().addFields("name", "test_name", "test", "native_status");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ninguna \"Manual Run\" con id=" + id);
		}
		return oc;
	}

	// PUT MANUAL RUN
	public void putManualRun(OctaneCollection<EntityModel> entities) {

		manualRunEntityList.update().entities(entities).execute();

	}

	// GET MANUAL RUN BY SUITE RUN ID AND TEST ID
	public OctaneCollection<EntityModel> getManualRunBySuiteRunIdAndTestId(String parentSuiteId, String testId) throws NoSuchElementException {
		// Both conditions are reference filters. The run must belong to the suite run with id
		// parentSuiteId and point at the test with id testId, and both ids are inserted as given.
		Query.QueryBuilder queryBuilder = Query.statement("parent_suite", QueryMethod.EqualTo, Query.statement("id", QueryMethod.EqualTo, parentSuiteId))
				.and(Query.statement("test", QueryMethod.EqualTo, Query.statement("id", QueryMethod.EqualTo, testId)));
		Query query = queryBuilder.build();

		GetEntities ge = manualRunEntityList.get().addFields("name", "test_name", "test", "native_status");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException(
					"No se ha encontrado ninguna \"Manual Run\" para la \"Suite Run\" con id=" + parentSuiteId + " y el \"Test\" con id=" + testId);
		}
		return oc;
	}

	// ********************************
	// AUTOMATED RUN
	// ********************************

	// GET AUTOMATED RUN BY ID
	public OctaneCollection<EntityModel> getAutomatedRunById(String id) throws NoSuchElementException {
		Query.QueryBuilder queryBuilder = Query.statement("id", QueryMethod.EqualTo, id);
		Query query = queryBuilder.build();

		GetEntities ge = automatedRunEntityList.get().addFields("name", "test_name", "test", "native_status");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ninguna \"Automated Run\" con id=" + id);
		}
		return oc;
	}

	// GET AUTOMATED RUN BY SUITE RUN ID AND TEST ID
	public OctaneCollection<EntityModel> getAutomatedRunBySuiteRunIdAndTestId(String parentSuiteId, String testId) throws NoSuchElementException {
		Query.QueryBuilder queryBuilder = Query.statement("parent_suite", QueryMethod.EqualTo, Query.statement("id", QueryMethod.EqualTo, parentSuiteId))
				.and(Query.statement("test", QueryMethod.EqualTo, Query.statement("id", QueryMethod.EqualTo, testId)));
		Query query = queryBuilder.build();

		GetEntities ge = automatedRunEntityList.get().addFields("name", "test_name", "test", "native_status");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ninguna \"Automated Run\" para la \"Suite Run\" con id=" + parentSuiteId
					+ " y el \"Test\" con id=" + testId);
		}
		return oc;
	}

	// GET AUTOMATED RUN BY TEST ID AND RUN NAME
	public OctaneCollection<EntityModel> getAutomatedRunByTestIdAndRunName(String testId, String runName) throws NoSuchElementException {
		// Matches the runs of one test whose name equals runName exactly.
		Query.QueryBuilder queryBuilder = Query.statement("test", QueryMethod.EqualTo, Query.statement("id", QueryMethod.EqualTo, testId))
				.and(Query.statement("name", QueryMethod.EqualTo, runName));
		Query query = queryBuilder.build();

		GetEntities ge = automatedRunEntityList.get().addFields("name", "test_name", "test", "native_status");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ninguna \"Automated Run\" con nombre=" + runName + " para el \"Test\""
					+ " con id=" + testId);
		}
		return oc;
	}

	// PUT AUTOMATED RUN
	public void putAutomatedRun(OctaneCollection<EntityModel> entities) {

		automatedRunEntityList.update().entities(entities).execute();

	}

	// ********************************
	// SUITE RUN
	// ********************************

	// POST SINGLE SUITE RUN
	public OctaneCollection<EntityModel> postSingleSuiteRun(EntityModel suiteRun) {

		// Creates one suite run from the given model and returns the create result unchecked.
		OctaneCollection<EntityModel> createdEntities = suiteRunEntityList.create().entities(new ArrayList<EntityModel>(Collections.singletonList(suiteRun))).execute();

		return createdEntities;
	}

	// GET SUITE RUN BY ID
	public OctaneCollection<EntityModel> getSuiteRunById(String id) throws NoSuchElementException {
		Query.QueryBuilder queryBuilder = Query.statement("id", QueryMethod.EqualTo, id);
		Query query = queryBuilder.build();

		// runs_in_suite is fetched along with the name.
		GetEntities ge = suiteRunEntityList.get().addFields("name", "runs_in_suite");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ninguna \"Suite Run\" con id=" + id);
		}
		return oc;
	}

	// GET SUITE RUN BY NAME AND TEST SUITE ID
	public OctaneCollection<EntityModel> getSuiteRunByName(String name, String testSuiteId) throws NoSuchElementException {
		Query.QueryBuilder queryBuilder = Query.statement("name", QueryMethod.EqualTo, escapeSpecialCharacters(encodeStringToUtf8(name)));
		// With testSuiteId null, the query filters by name only, so suite runs with that name
		// under any test suite can match. Otherwise the suite run's test reference must have id
		// testSuiteId.
		if (testSuiteId != null) {
			queryBuilder = queryBuilder.and(Query.statement("test", QueryMethod.EqualTo, Query.statement("id", QueryMethod.EqualTo, testSuiteId)));
		}
		Query query = queryBuilder.build();

		GetEntities ge = suiteRunEntityList.get().addFields("name", "runs_in_suite");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException(
					"No se ha encontrado ninguna \"Suite Run\" con nombre=" + name + " perteneciente a la \"Test Suite\" con id=" + testSuiteId
							+ ". Se recomienda revisar el nombre proporcionado para la \"Test Suite\" y la \"Suite Run\"."
							+ " también es posible que haya varias \"Test Suite\" con el mismo nombre y sea necesario especificar el \"Application Module\".");
		}

		return oc;
	}

	// PUT SUITE RUN
	public void putSuiteRun(OctaneCollection<EntityModel> entities) {

		suiteRunEntityList.update().entities(entities).execute();
	}

	// ********************************
	// WORK ITEM
	// ********************************

	// POST SINGLE WORK ITEM
	public OctaneCollection<EntityModel> postSingleWorkItem(EntityModel entityModel) {

		OctaneCollection<EntityModel> createdEntities = workItemsEntityList.create().entities(new ArrayList<EntityModel>(Collections.singletonList(entityModel))).execute();

		return createdEntities;
	}

	// GET WORK ITEM BY ID
	public OctaneCollection<EntityModel> getWorkItemById(String id) throws NoSuchElementException {

		Query.QueryBuilder queryBuilder = Query.statement("id", QueryMethod.EqualTo, id);
		Query query = queryBuilder.build();

		// Only the run field is requested for a work item.
		GetEntities ge = workItemsEntityList.get().addFields("run");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ningún \"Work Item\" con id=" + id);
		}
		return oc;
	}

	// PUT WORK ITEM
	public void putWorkItem(OctaneCollection<EntityModel> entities) {

		entities = workItemsEntityList.update().entities(entities).execute();
	}

	// ********************************
	// WORKSPACE
	// ********************************

	// GET WORKSPACE NAME
	public String getWorkspaceName() {
		// Fetches one entity through the workspace list, requests only its name field, and returns
		// that field's value through toString.
		EntityList.Entities entitys = workspaceEntityList.at("");
		GetEntity get = entitys.get().addFields("name");
		EntityModel entityModel = get.execute();
		FieldModel nameField = entityModel.getValue("name");
		Object value = nameField.getValue();
		return value.toString();
	}

	// ********************************
	// PHASE
	// ********************************

	// GET DEFECT PHASES
	public OctaneCollection<EntityModel> getDefectPhases() {

		// Phases are filtered to those whose entity field equals defect. Unlike the other lookups,
		// a null or empty result goes straight back to the caller instead of raising
		// NoSuchElementException.
		Query.QueryBuilder queryBuilder = Query.statement("entity", QueryMethod.EqualTo, "defect");
		Query query = queryBuilder.build();

		GetEntities ge = phaseEntityList.get();
		OctaneCollection<EntityModel> oc = ge.query(query).execute();

		return oc;
	}

	// ********************************
	// APPLICATION MODULE
	// ********************************

	// GET APPLICATION MODULE BY NAME
	public OctaneCollection<EntityModel> getApplicationModuleByName(String name) throws NoSuchElementException {
		// Uses the same name handling as the other name lookups: the UTF-8 round trip first, then
		// escaping.
		Query.QueryBuilder queryBuilder = Query.statement("name", QueryMethod.EqualTo, escapeSpecialCharacters(encodeStringToUtf8(name)));
		Query query = queryBuilder.build();
		GetEntities ge = applicationModulesEntityList.get();
		OctaneCollection<EntityModel> oc = ge.query(query).execute();

		// Si no se encuentra el Application Module, se repite la misma consulta
		// una vez más.
		if (oc == null || oc.getTotalCount() == 0) {
			queryBuilder = Query.statement("name", QueryMethod.EqualTo, escapeSpecialCharacters(encodeStringToUtf8(name)));
			query = queryBuilder.build();
			oc = ge.query(query).execute();
			if (oc == null || oc.getTotalCount() == 0) {
				throw new NoSuchElementException("No se ha encontrado ningún \"Application Module\" con nombre=" + name);
			}
		}
		return oc;
	}

	// ********************************
	// RELEASE
	// ********************************

	// GET RELEASE BY NAME
	public OctaneCollection<EntityModel> getReleaseByName(String releaseName) throws NoSuchElementException {
		Query.QueryBuilder queryBuilder = Query.statement("name", QueryMethod.EqualTo, escapeSpecialCharacters(encodeStringToUtf8(releaseName)));
		Query query = queryBuilder.build();

		// Requests name and id for each matching release.
		GetEntities ge = releaseEntityList.get().addFields("name", "id");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException("No se ha encontrado ninguna \"Release\" con nombre=" + releaseName);
		}

		return oc;
	}

	// ********************************
	// MILESTONE
	// ********************************

	// GET MILESTONE BY NAME
	public OctaneCollection<EntityModel> getMilestoneByName(String milestoneName, OctaneCollection<EntityModel> releaseCollection) throws NoSuchElementException {
		// Takes the first release in the collection, so the collection must not be empty. A result
		// from getReleaseByName meets this, because that method throws rather than return an empty
		// collection.
		EntityModel release = releaseCollection.iterator().next();

		// A milestone matches only when its name equals the escaped milestoneName and its release
		// reference has the id of that first release.
		Query.QueryBuilder queryBuilder = Query.statement("name", QueryMethod.EqualTo, escapeSpecialCharacters(encodeStringToUtf8(milestoneName)))
				.and(Query.statement("release", QueryMethod.EqualTo, Query.statement("id", QueryMethod.EqualTo, release.getId())));
		Query query = queryBuilder.build();

		GetEntities ge = milestoneEntityList.get().addFields("name", "id");
		OctaneCollection<EntityModel> oc = ge.query(query).execute();
		if (oc == null || oc.getTotalCount() == 0) {
			throw new NoSuchElementException(
					"No se ha encontrado ninguna \"Milestone\" con nombre=" + milestoneName + " para la \"Release\" con id=" + release.getId());
		}
		return oc;
	}

	// ********************************
	// AUXILIARES
	// ********************************

	String encodeStringToUtf8(String stringToConvert) {
		// Returns null for null input. Otherwise it encodes the text to UTF-8 bytes and decodes
		// them back. For well-formed text this gives an equal string, so Módulo stays Módulo,
		// while an unpaired surrogate comes back as a question mark.
		String newString = null;
		if (stringToConvert != null) {
			byte[] bytes = stringToConvert.getBytes(StandardCharsets.UTF_8);
			newString = new String(bytes, StandardCharsets.UTF_8);

		}

		return newString;
	}

	// Escapes the characters that have a special meaning in Octane query values
	private String escapeSpecialCharacters(String stringToConvert) {
		// Null passes through unchanged. Each replace works on the output of the one before it, so
		// the order of the steps matters.
		String newString = stringToConvert;
		if (newString != null) {
			// Backslashes are doubled first. If this step ran later, it would also double the
			// backslashes that the other steps add. For example, a"b becomes a\"b as written, but
			// with this step moved last it would become a\\"b.
			newString = newString.replace("\\", "\\\\");
			newString = newString.replace("\"", "\\\"");
			newString = newString.replace("^", "\\^");
			// These three characters are replaced by letter codes rather than by a backslash
			// before the same character: ' becomes \q, < becomes \l and > becomes \g. For example,
			// a<b is sent as a\lb.
			newString = newString.replace("'", "\\q");
			newString = newString.replace("<", "\\l");
			newString = newString.replace(">", "\\g");
			newString = newString.replace("{", "\\{");
			newString = newString.replace("(", "\\(");
			newString = newString.replace(")", "\\)");
			newString = newString.replace("[", "\\[");
			newString = newString.replace("?", "\\?");
		}

		return newString;
	}
}
