package util.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Responde al proxy con el usuario y la contraseña configurados (PROXYUSER, PROXYPASS).
 */
public class ProxyAuthenticator extends Authenticator {

	private final String user;
	private final String password;

	public ProxyAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password.toCharArray());
	}
}
