/*
 * Runs a manual check against a server. It first sets HTTPS defaults, then builds an OctaneManager
 * from fixed constants and prints it. It then looks up a suite run, automated runs and a test
 * through the manager's ApiUtils, and finally reports one result. Any lookup that finds nothing
 * throws NoSuchElementException, which ends main before the report call.
 */
package tools.octane;

import com.TeckelCom;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import util.report.Verbose;

public class Test {

	/**
	 * A single shared instance; main sets it to verbose and then hands it to OctaneManager.
	 */
	private final static TeckelCom TECKEL = new TeckelCom();

	private static final String URL = "https://almoctane-eur.saas.microfocus.com";
	private static final String CLIENT_ID = "<CLIENT_ID>";
	private static final String CLIENT_SECRET = "<CLIENT_SECRET>";
	private static final String SHAREDSPACE = "<SHAREDSPACE_ID>";
	private static final String WORKSPACE = "2001";
	private static final String RELEASE = "2001";

	private static ApiUtils apiUtils;

	public static void main(String[] args) throws Exception {

		TECKEL.setVerbose(new Verbose.VerboseON());

		// Runs before OctaneManager is built, so the new HTTPS defaults are in place for any
		// HttpsURLConnection opened afterwards in this JVM.
		aceptSSLCertificate();
		
		String suiteRunName = "string";
		String testSuiteName = "testSuite-pipeline3_runs1";
		String appModuleName = null;
		
		OctaneManager om = new OctaneManager(TECKEL, URL, CLIENT_ID, CLIENT_SECRET, SHAREDSPACE, WORKSPACE, RELEASE, testSuiteName, suiteRunName, appModuleName);
		System.out.println(om);
		apiUtils = om.getApiUtils();
		System.out.println("-------------------------------------");
		// The suite run id comes from the manager and feeds the run lookup two lines below.
		String suiteId = om.getSuiteRunId();
		System.out.println("SuiteId=" + suiteId);
		apiUtils.getAutomatedRunBySuiteRunIdAndTestId(suiteId, "1051");
		// Reads the id of the first run returned, which exists because the lookup throws on an
		// empty result.
		String arId = apiUtils.getAutomatedRunById("2002").iterator().next().getId();
		System.out.println(arId);
		apiUtils.getTestsById("1051");
		
		
		// Reached only after every lookup above has succeeded.
		om.reportaResultado("1051","asdf","OK","C:\\Users\\tester\\Proyectos\\c_sharp\\evi",null);
		
	}

	public static void aceptSSLCertificate() throws NoSuchAlgorithmException, KeyManagementException {
		// Use the platform's default trust managers to validate certificate chains
		SSLContext sc = SSLContext.getInstance("SSL");
		// Null key managers mean no client certificate is offered.
		sc.init(null, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		// Host name verifier consulted only when the standard host name check fails
		HostnameVerifier allHostValid = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				// Returning false rejects every connection whose host name fails the standard
				// check, so the handshake fails for such hosts.
				return false;
			}
		};

		// Install the host name verifier
		HttpsURLConnection.setDefaultHostnameVerifier(allHostValid);
	}

}
