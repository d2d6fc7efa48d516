package com;

/**
 * Contexto de ejecucion: identifica la planificacion, el paquete y la configuracion del test que
 * se esta ejecutando. Se lee de las propiedades de sistema de la JVM que fija quien lanza el script.
 */
public class Contexto {

	private String idPlanificacion;
	private String idPaquete;
	private String idConfiguracion;
	// N => ejecucion normal, G => generacion de datos
	private String modoEjecucion;

	public Contexto() {
		readContextoEjecucion();
	}

	/**
	 * Lee el contexto de ejecucion de las propiedades de sistema idPlanificacion, idPaquete,
	 * idConfiguracion y modoEjecucion. Sin modoEjecucion se considera una ejecucion normal (N).
	 */
	public void readContextoEjecucion() {
		idPlanificacion = System.getProperty("idPlanificacion");
		idPaquete = System.getProperty("idPaquete");
		idConfiguracion = System.getProperty("idConfiguracion");
		modoEjecucion = System.getProperty("modoEjecucion", "N");
	}

	public String getIdPlanificacion() {
		return idPlanificacion;
	}
	public String getIdPaquete() {
		return idPaquete;
	}
	public String getIdConfiguracion() {
		return idConfiguracion;
	}
	public String getModoEjecucion() {
		return modoEjecucion;
	}
}
