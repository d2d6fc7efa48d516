package util.xls;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Lectura y escritura de una hoja de un fichero Excel (.xls). La fila 0 es la cabecera con las
 * etiquetas de las columnas. Cada escritura guarda el fichero.
 */
public class XLSManager {

	private String ruta;
	private Workbook libro;
	private Sheet hoja;
	private int filaActual;

	public XLSManager(String ruta, int hoja) throws Exception {
		this.ruta = ruta;
		this.libro = abrir(ruta);
		this.hoja = libro.getSheetAt(hoja);
	}

	public XLSManager(String ruta, String nombreHoja) throws Exception {
		this.ruta = ruta;
		this.libro = abrir(ruta);
		this.hoja = libro.getSheet(nombreHoja);
		if (this.hoja == null) {
			throw new Exception("No existe la hoja " + nombreHoja + " en el fichero " + ruta);
		}
	}

	private static Workbook abrir(String ruta) throws Exception {
		try (FileInputStream fis = new FileInputStream(ruta)) {
			return new HSSFWorkbook(fis);
		}
	}

	/**
	 * Indice de la ultima fila con datos (0 si solo hay cabecera).
	 */
	public int getNumFilas() {
		return hoja.getLastRowNum();
	}

	/**
	 * Numero de columnas de la cabecera.
	 */
	public int getNumColumnas() {
		Row cabecera = hoja.getRow(0);
		return cabecera == null ? 0 : cabecera.getLastCellNum();
	}

	/**
	 * Texto de la celda tal como se muestra; "" si la celda no existe.
	 */
	public String getCellData(int fila, int col) {
		Row row = hoja.getRow(fila);
		if (row == null || col < 0) {
			return "";
		}
		Cell celda = row.getCell(col);
		return celda == null ? "" : new DataFormatter().formatCellValue(celda);
	}

	public void setFilaActual(int fila) {
		this.filaActual = fila;
	}

	/**
	 * Dato de la fila actual en la columna cuya cabecera es etiqueta.
	 */
	public String getCellData(String etiqueta) {
		return getCellData(filaActual, getColumna(etiqueta));
	}

	private int getColumna(String etiqueta) {
		for (int i = 0; i < getNumColumnas(); i++) {
			if (getCellData(0, i).equalsIgnoreCase(etiqueta)) {
				return i;
			}
		}
		return -1;
	}

	public void setCellData(int fila, int col, String valor) throws Exception {
		Row row = hoja.getRow(fila);
		if (row == null) {
			row = hoja.createRow(fila);
		}
		row.createCell(col).setCellValue(valor);
		try (FileOutputStream fos = new FileOutputStream(ruta)) {
			libro.write(fos);
		}
	}

	public void setCellData2(int fila, int col, String valor) throws Exception {
		setCellData(fila, col, valor);
	}

	public void setIdPlanificacion(int fila, String valor) throws Exception {
		setCellData(fila, getColumna("IDPLANIFICACION"), valor);
	}

	public void setScript(int fila, String valor) throws Exception {
		setCellData(fila, getColumna("SCRIPT"), valor);
	}

	public void setNombreDato(int fila, String valor) throws Exception {
		setCellData(fila, getColumna("NOMBREDATO"), valor);
	}

	public void setDato(int fila, String valor) throws Exception {
		setCellData(fila, getColumna("DATO"), valor);
	}
}
