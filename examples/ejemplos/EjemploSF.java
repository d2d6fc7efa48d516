package ejemplos;

import java.nio.file.Paths;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import com.TeckelCom;

/**
 * Script de ejemplo en modo SF: abre una pagina con Chromium sin ventana, reporta una traza con su
 * captura, lee un dato de prueba y reporta el resultado final. Se lanza desde la raiz del
 * proyecto (ver README); deja el log y la captura en examples/evidencias/.
 */
public class EjemploSF {

	public static void main(String[] args) throws Exception {
		String script = "CP01";
		WebDriver driver = chromeHeadless();
		try {
			TeckelCom teckel = new TeckelCom(driver);
			teckel.setModo("SF");
			teckel.leerConfiguracion("examples/config.txt");

			driver.get(Paths.get("examples/pagina.html").toUri().toString());
			teckel.reportaTraza(script, "NORMAL", "OK", "Pagina abierta: " + driver.getTitle(), "S");

			String usuario = teckel.getDatoPrueba(script, "USUARIO");
			String resultado = usuario.isEmpty() ? "KO" : "OK";
			teckel.reportaTraza(script, "NORMAL", resultado, "Resultado final: " + resultado + " (usuario de prueba " + usuario + ")", "N");
			teckel.reportaResultado(script, teckel.getTrazaLog(script), resultado);
			System.out.println(teckel.getTrazaLog(script));
		} finally {
			driver.quit();
		}
	}

	/** Chromium sin ventana con el ChromeDriver de Debian (paquetes chromium y chromium-driver). */
	public static WebDriver chromeHeadless() {
		System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
		ChromeOptions opciones = new ChromeOptions();
		opciones.setBinary("/usr/bin/chromium");
		opciones.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync", "--window-size=1024,768");
		return new ChromeDriver(opciones);
	}
}
