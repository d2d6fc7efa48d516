package util.pojo;

/**
 * Holds a defect id and whether its state matches in both stores. Neither field is checked, so id
 * may be null.
 */
public class Defecto {
	private String id;
	private boolean estadosIgualesEnBDYGestor;

	// El booleano es para saber si el defecto tiene el estado igual en ambos
	// productos o no
	public Defecto(String id, boolean estadosIgualesEnBDYGestor) {
		this.estadosIgualesEnBDYGestor = estadosIgualesEnBDYGestor;
		this.id = id;
	}

	public boolean isEstadosIgualesEnBDYGestor() {
		return estadosIgualesEnBDYGestor;
	}

	public void setEstadosIgualesEnBDYGestor(boolean estadosIgualesEnBDYGestor) {
		this.estadosIgualesEnBDYGestor = estadosIgualesEnBDYGestor;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
