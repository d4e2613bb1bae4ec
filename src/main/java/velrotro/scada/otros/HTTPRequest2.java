/*
 * Sends one reading to an HTTP endpoint as a POST, in its own Runnable. The response code, or the
 * exception, is printed and never thrown, so the caller learns nothing of the outcome.
 */
package velrotro.scada.otros;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts one measure to the IoT agent (UltraLight 2.0 over HTTP): the body
 * "atributo|valor" to url + entidad, the device id closing the URL.
 */
public class HTTPRequest2 implements Runnable {

	public HTTPRequest2(String url, String entidad, String atributo, String valor) {
		this.url = url;
		this.entidad = entidad;
		this.atributo = atributo;
		this.valor = valor;
	}

	@Override
	public void run() {
		try {
			// The URL is url and entidad joined as they are, so url must end where the device id
			// goes, e.g. "…&i=" + "Tank001" gives "…&i=Tank001".
			HttpURLConnection conexion = (HttpURLConnection) new URL(url + entidad).openConnection();
			// Connect and read are each capped at 5 s, so a dead endpoint ends the thread instead
			// of hanging it.
			conexion.setConnectTimeout(5000);
			conexion.setReadTimeout(5000);
			conexion.setRequestMethod("POST");
			conexion.setRequestProperty("Content-Type", "text/plain");
			conexion.setDoOutput(true);
			// The stream is closed before getResponseCode, which sends the request and waits for
			// the answer.
			try (OutputStream out = conexion.getOutputStream()) {
				out.write((atributo + "|" + valor).getBytes(StandardCharsets.UTF_8));
			}
			System.out.println("IoT agent " + conexion.getResponseCode() + ": " + entidad + ", " + atributo + "|" + valor);
			conexion.disconnect();
		} catch (Exception e) {
			System.out.println("IoT agent ERROR: " + entidad + ", " + atributo + ": " + e);
		}
	}

	private String url;
	private String entidad;
	private String atributo;
	private String valor;
}
