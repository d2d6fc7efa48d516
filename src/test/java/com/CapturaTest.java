/*
 * Takes real screenshots with a headless Chrome from EjemploSF in SF mode, against a local page
 * whose red block is 2000 pixels tall.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;

import ejemplos.EjemploSF;

/**
 * Capturas de pagina completa con Chromium sin ventana (paquetes chromium y chromium-driver).
 */
public class CapturaTest {

	@Test
	public void capturaEvidenciaYTrazaConCaptura() throws Exception {
		Path proyecto = Soporte.proyecto("TC-1");
		Path pagina = proyecto.resolve("pagina.html");
		Files.writeString(pagina, "<html><body style='margin:0'><div style='height:2000px;background:#c00'>alto</div></body></html>");
		WebDriver driver = EjemploSF.chromeHeadless();
		try {
			Soporte.contexto("1", "1", "1");
			TeckelCom teckel = new TeckelCom(driver);
			teckel.setModo("SF");
			teckel.leerConfiguracion(proyecto.resolve("config.txt").toString());
			driver.get(pagina.toUri().toString());

			teckel.capturarEvidencia(Soporte.SCRIPT, "pagina.png");
			BufferedImage imagen = ImageIO.read(Soporte.evidencias(proyecto).resolve("pagina.png").toFile());
			// A height of at least 2000 shows the capture covers the whole page, not just the
			// viewport.
			assertTrue(imagen.getHeight() >= 2000, "captura de pagina completa: " + imagen.getHeight());
			// The pixel at y 1500 must be the block's #c00 red, 0xCC0000 once alpha is masked off.
			assertEquals(0xCC0000, imagen.getRGB(5, 1500) & 0xFFFFFF);

			teckel.reportaTraza(Soporte.SCRIPT, "NORMAL", "OK", "con captura", "S");
			teckel.reportaTraza(Soporte.SCRIPT, "NORMAL", "OK", "sin captura", "N");
			// Only the trace with capture flag S produces a file, numbered 0001; the N trace
			// leaves no 0002.
			assertTrue(Files.exists(Soporte.evidencias(proyecto).resolve("CP01_0001.png")));
			assertTrue(Files.notExists(Soporte.evidencias(proyecto).resolve("CP01_0002.png")));
		} finally {
			driver.quit();
		}
	}
}
