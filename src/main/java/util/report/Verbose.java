package util.report;

/**
 * Trazas internas de la libreria. VerboseON las imprime por consola y VerboseOFF las descarta
 * (VERBOSELIBS=S activa el modo ON).
 */
public interface Verbose {

	void reportMsg(String msg);

	public static class VerboseON implements Verbose {
		@Override
		public void reportMsg(String msg) {
			System.out.println(msg);
		}
	}

	public static class VerboseOFF implements Verbose {
		@Override
		public void reportMsg(String msg) {
			// Silencioso
		}
	}
}
