/*
 * Captures browser screenshots as test evidence and can upload them. doCapturaCF and doCapturaSF
 * build a numbered PNG name from a shared static counter. They then call capturarEvidencia to
 * write the full-page image under the evidence path, and advance the counter afterwards.
 * doCapturaCF also posts the written file to the server as a multipart request. The counter is
 * static and nothing shown resets it, so numbering continues across every script run in the same
 * JVM.
 */
package util.screenshots;

import com.Configuracion;
import com.Contexto;
import com.TeckelCom;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

import ru.yandex.qatools.ashot.AShot;
import ru.yandex.qatools.ashot.Screenshot;
import ru.yandex.qatools.ashot.shooting.ShootingStrategies;

public class ScreenShots {
	
	/**
	 * Next capture number, starting at 1. It is shared by both doCaptura methods, so calls to
	 * either one continue the same sequence.
	 */
	private static int contadorCaptura = 1;
	
	
	public static void capturarEvidencia ( TeckelCom teckel, String nombreScript, String nombreCaptura ) throws Exception {

		try {
		
			Contexto contexto = teckel.getContexto();
			String rutaEvidenciasNodo = teckel.getPropiedad("RUTAEVIDENCIASNODO", contexto.getIdConfiguracion());
			
			// The directory is evidence root + planning id + script name. The root is concatenated
			// directly, so the property must end with a separator: root /ev/, planning 42, script
			// S gives /ev/42/S.
			File dir = new File ( rutaEvidenciasNodo + contexto.getIdPlanificacion() + File.separator + nombreScript );
			if(!dir.exists()) {
				dir.mkdirs(); // Crea también los directorios padre que falten
				dir.setReadable(true);
				dir.setWritable(true);
				dir.setExecutable(true);
			}

			WebDriver driver = teckel.getDriver();
			// With no driver, nothing is captured and no error is raised; only the directory is
			// created.
			if (driver != null) {
				// Obtenemos relacion de escalado de la pantalla
				JavascriptExecutor js = (JavascriptExecutor) driver;
				// devicePixelRatio (for example 2 on a high-density display) feeds the scaling
				// strategy so that the stitched image matches real pixels. The "f" appended before
				// Float.parseFloat is accepted by that parser.
				String scale = js.executeScript("return window.devicePixelRatio;").toString();
				Screenshot fpScreenshot = null;
				// viewportPasting scrolls the page and stitches the viewports together, waiting
				// 1000 ms between scrolls as AShot's scroll-timeout argument.
				try {
					// Captura de pagina completa pegando viewports, escalada segun la relacion de pixeles
					fpScreenshot = new AShot ().shootingStrategy ( ShootingStrategies.viewportPasting ( ShootingStrategies.scaling(Float.parseFloat(scale+"f")), 1000)).takeScreenshot(driver);
				} catch (RuntimeException re) {
					// Suele ocurrir al capturar justo despues de un click de accion, antes de que cargue la pagina
					throw new RuntimeException ("Error al realizar captura para evidencia. Es posible que la página no haya cargado al intentar realizar la captura. Pruebe a realizar una espera antes de llamar a los métodos reportaTraza o capturarEvidencia.", re);
				}

				try {
					// Writes to the directory built above, using nombreCaptura as the full file
					// name. An IOException on write is swallowed, so the caller may then find no
					// file.
					ImageIO.write(fpScreenshot.getImage(), "PNG", new File(rutaEvidenciasNodo + contexto.getIdPlanificacion() + File.separator + nombreScript + File.separator + nombreCaptura));
					if(driver!=null) js.executeScript("return document.body.scrollHeight");
				} catch (IOException e) {
					// Se ignora el error de escritura de la captura
				}
			}
		
		} catch (Exception e) {
			// Any failure is printed and rethrown unchanged, so callers still receive it.
			e.printStackTrace();
			throw e;
		}

	}
	
	
	// Realiza la captura y la sube al servidor.
	// Si vale N, no captura.
	
	public static void doCapturaCF(TeckelCom teckel, String nombreScript, String rutaCaptura ) throws Exception {

		// Builds Class.method from the current stack frame for the log line.
		String thisMethod = new Throwable().getStackTrace()[0].getClassName()+"."+new Throwable().getStackTrace()[0].getMethodName();

		teckel.getVerbose().reportMsg ( thisMethod+" => nombreScript" + nombreScript + " - rutaCaptura="+rutaCaptura );


	// Only the literal N skips capture and upload; any other value captures. A null rutaCaptura
	// throws NullPointerException.
	if(!rutaCaptura.equals("N")){

		Configuracion configuracion = teckel.getConfiguracion();

		Contexto contexto = teckel.getContexto();

		HttpClient httpclient = null;
		HttpPost httppost = null;


		String nombreCaptura = nombreScript;

		// Zero-pads the counter to four digits: 7 gives S_0007.png, 42 gives S_0042.png, and from
		// 1000 upward there is no padding.
		if(contadorCaptura < 10)
			nombreCaptura += "_000"+contadorCaptura+".png";
		else if (contadorCaptura >= 10 && contadorCaptura < 100)
			nombreCaptura += "_00"+contadorCaptura+".png";
		else if (contadorCaptura >= 100 && contadorCaptura < 1000)
			nombreCaptura += "_0"+contadorCaptura+".png";
		else
			nombreCaptura += "_"+contadorCaptura+".png";

		capturarEvidencia ( teckel, nombreScript, nombreCaptura);

		// The counter advances only after capturarEvidencia returns; if that call throws, the same
		// number is used again next time.
		contadorCaptura++;

		String rutaNodo = teckel.getPropiedad("RUTAEVIDENCIASNODO", contexto.getIdConfiguracion());
		// Rebuilds the exact path that capturarEvidencia wrote to, so both must use the same
		// property and directory layout.
		rutaNodo+=contexto.getIdPlanificacion()+File.separator+nombreScript+File.separator+nombreCaptura;

		// The upload target is plain HTTP to the configured server and port, with planning id and
		// script name as query parameters.
		String url ="http://"+configuracion.getServidor()+":"+configuracion.getPuertoServidor()+configuracion.getEndpointEgea()+"?s=uploadEvidencia&idPlanif="+contexto.getIdPlanificacion()+"&script="+nombreScript;

		httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		httppost = new HttpPost(url);

		try {
			File file = new File(rutaNodo);
			MultipartEntity mpEntity = new MultipartEntity();
			ContentBody contentFile = new FileBody(file);
			mpEntity.addPart("imagenEvidencia", contentFile);

			httppost.setEntity(mpEntity);
			// The response is neither read nor checked. Only a missing file is caught and logged;
			// other errors propagate to the caller.
			httpclient.execute(httppost);
		} catch (FileNotFoundException e) {
			System.out.println("Captura de la evidencia no encontrada: "+rutaNodo);
		}



	}


	}



	/**
	 * Same naming and counter rules as doCapturaCF, but the capture is only stored locally, with
	 * no upload and no log line.
	 */
	public static void doCapturaSF(TeckelCom teckel, String nombreScript, String rutaCaptura ) throws Exception {

		if(!rutaCaptura.equals("N")){

			String nombreCaptura = nombreScript;

			if(contadorCaptura < 10)
				nombreCaptura += "_000"+contadorCaptura+".png";
			else if (contadorCaptura >= 10 && contadorCaptura < 100)
				nombreCaptura += "_00"+contadorCaptura+".png";
			else if (contadorCaptura >= 100 && contadorCaptura < 1000)
				nombreCaptura += "_0"+contadorCaptura+".png";
			else
				nombreCaptura += "_"+contadorCaptura+".png";

			capturarEvidencia(teckel, nombreScript, nombreCaptura);

			contadorCaptura++;

		}


	}

}
