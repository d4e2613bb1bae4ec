/*
 * Tests the Modbus polling against in-process ModbusDevice slaves, a socket that never answers, a
 * slow fake client and a local HTTP server. Each test swaps Client_GUI's static valoresRetorno,
 * through reflection, for rows filled with "Not started", so a changed cell shows that a reader
 * reached that variable. Pulses are given by hand: notifyAll on the shared pulso monitor, once
 * every device thread is WAITING. waitFor returns quietly at its deadline, so the assertions after
 * it report a timeout.
 */
package velrotro.scada.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import modbus.client.ModbusClient;
import modbus.device.ModbusDevice;

class PollingTest {

	/**
	 * Fills both columns of every result row; a cell still equal to it was never written.
	 */
	private static final String NOT_STARTED = "Not started";

	/**
	 * The device threads wait on this monitor between rounds; pulse wakes them.
	 */
	private final AtomicBoolean pulso = new AtomicBoolean(true);

	@BeforeAll
	static void display() {
		Display.getDefault(); // the window's display, which the readers wake
	}

	@Test
	void onePulseReadsTheDueVariablesOfEachType() throws Exception {
		String device = String.valueOf(freePort());
		ModbusDevice.start(device, 1);
		String otro = String.valueOf(freePort());
		ModbusDevice.start(otro, 200); // unit ids go past 127
		// Six rows, one for each posIndex 0-5.
		String[][] leidos = valoresRetorno(6);
		// Indexed [device][group][variable][column]; group 1 holds the 500 ms variables, and
		// groups left empty are skipped.
		String[][][][] valores = new String[2][9][0][];
		// Against ModbusDevice.start's tables: input register 1 holds 101, discrete input 0 is
		// true, coil 1 is true, holding register 2 holds 202.
		valores[0][0] = new String[][] { variable(0, "Analog Input", "127.0.0.1", device, "1"),
				variable(1, "Digital Input", "127.0.0.1", device, "0"), variable(2, "Digital Output", "127.0.0.1", device, "1"),
				variable(3, "Holding Register", "127.0.0.1", device, "2") };
		valores[0][1] = new String[][] { variable(4, "Holding Register", "127.0.0.1", device, "3") }; // 500 ms
		valores[1][0] = new String[][] { variable(5, "Holding Register", "127.0.0.1", otro, "0") };
		// Unit 200 is above Byte.MAX_VALUE; ModbusClient.setUnitIdentifier masks the byte with
		// 0xFF, so reading holding register 0 (200) shows the id reached the device whole.
		valores[1][0][0][Client_GUI.posNode] = "200";

		// One pulse only: variable 4, in the 500 ms group, must still be "Not started".
		pulse(startPolling(valores), 1);
		// Waits for the last variable of each device, so both devices' reads are in.
		waitFor(() -> !leidos[3][0].equals(NOT_STARTED) && !leidos[5][0].equals(NOT_STARTED));

		String[] esperados = { "101", "true", "true", "202", NOT_STARTED, "200" };
		for (int i = 0; i < esperados.length; i++) {
			assertEquals(esperados[i], leidos[i][0], "variable " + i);
		}
		assertNotNull(leidos[0][1]);
	}

	@Test
	@SuppressWarnings("unchecked")
	void thePollingThreadsEndAtStopOrWithTheWindowAndNoOthers() throws Exception {
		String device = String.valueOf(freePort());
		ModbusDevice.start(device, 1);
		String[][] leidos = valoresRetorno(1);
		String[][][][] valores = new String[1][9][0][];
		valores[0][0] = new String[][] { variable(0, "Analog Input", "127.0.0.1", device, "1") };
		// The widgets, btnEmpezar among them, exist only after createContents.
		Client_GUI gui = new Client_GUI();
		gui.createContents();
		// The configuration and address list are injected directly, bypassing the JSON load.
		campo("valores").set(gui, valores);
		((ArrayList<String[]>) campo("direccionesList").get(gui)).add(new String[] { "127.0.0.1", device });
		Button boton = (Button) campo("btnEmpezar").get(gui);
		// A long-lived thread outside the polling; it must survive Stop.
		Thread ajeno = new Thread(() -> { // a thread that isn't the polling's
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
		});
		ajeno.start();

		// The one button toggles Start and Stop on MouseUp.
		boton.notifyListeners(SWT.MouseUp, new Event()); // Start
		waitFor(() -> !leidos[0][0].equals(NOT_STARTED));
		assertEquals("101", leidos[0][0]);
		// The polling threads are counted through this group. enumerate leaves trailing slots null
		// when threads end between activeCount and enumerate, hence the null check.
		ThreadGroup lectura = gui.t1.getThreadGroup();
		Thread[] hilos = new Thread[lectura.activeCount()];
		lectura.enumerate(hilos);
		assertTrue(Arrays.stream(hilos).allMatch(hilo -> hilo == null || hilo.isDaemon())); // they end with the window
		boton.notifyListeners(SWT.MouseUp, new Event()); // Stop
		// Every thread of the group must finish after Stop.
		waitFor(() -> lectura.activeCount() == 0);

		assertEquals(0, lectura.activeCount()); // the Timer, the device's thread and its readers
		assertTrue(ajeno.isAlive());
		assertEquals("Start", boton.getText());
		// Ends the 60 s sleep so the thread doesn't outlive the test.
		ajeno.interrupt();
	}

	@Test
	void readersOfOneDeviceTakeTurnsWithItsClient() throws Exception {
		// The readers write into valoresRetorno, so the rows must exist even though nothing reads
		// them here.
		valoresRetorno(2);
		AtomicInteger leyendo = new AtomicInteger();
		AtomicInteger maximo = new AtomicInteger();
		// Each read takes 300 ms; isConnected is forced true because no device stands behind this
		// client.
		ModbusClient lento = new ModbusClient() { // a device slower than the 250 ms pulse
			@Override
			public boolean isConnected() {
				return true;
			}

			@Override
			public int[] ReadInputRegisters(int startingAddress, int quantity) throws Exception {
				// Counts a read in before the sleep and out after it; maximo keeps the peak, which
				// reaches 2 if both reads overlap.
				maximo.accumulateAndGet(leyendo.incrementAndGet(), Math::max);
				Thread.sleep(300);
				leyendo.decrementAndGet();
				return new int[] { startingAddress };
			}
		};
		// Two readers of different variables share one client, as two variables of one device
		// would.
		Thread primero = new Thread(new ModbusReader(lento, new ArrayList<>(List.<String[]>of(variable(0, "Analog Input", "", "", "0")))));
		Thread segundo = new Thread(new ModbusReader(lento, new ArrayList<>(List.<String[]>of(variable(1, "Analog Input", "", "", "1")))));
		primero.start();
		// Starting the second reader only once the first is inside its read makes an overlap
		// possible.
		waitFor(() -> leyendo.get() == 1);
		segundo.start();
		primero.join();
		segundo.join();

		// A peak of 1 means the second reader waited for the client.
		assertEquals(1, maximo.get());
	}

	@Test
	void aSilentDeviceGivesTimeoutAndAMissingSerialPortGivesPortError() throws Exception {
		String[][] leidos = valoresRetorno(2);
		try (ServerSocket silencioso = new ServerSocket(0)) { // takes connections, never answers
			String[][][][] valores = new String[2][9][0][];
			// In the 500 ms group. The port accepts the connection but never replies, so the read
			// waits out ModbusClient's 1000 ms timeout.
			valores[0][1] = new String[][] {
					variable(0, "Holding Register", "127.0.0.1", String.valueOf(silencioso.getLocalPort()), "0") };
			// A device path rather than an IP; no such port exists, and "Port ERROR" is expected.
			valores[1][0] = new String[][] { variable(1, "Analog Input", "/tmp/no-such-COM9", "", "0") };

			// the 500 ms variable is read on the 2nd pulse; the 3rd comes while the device is silent
			pulse(startPolling(valores), 3);
			// The socket stays open until both results are in, so the timeout comes from silence,
			// not a refused connection.
			waitFor(() -> !leidos[0][0].equals(NOT_STARTED) && !leidos[1][0].equals(NOT_STARTED));
		}
		assertEquals("TIMEOUT", leidos[0][0]);
		assertEquals("Port ERROR", leidos[1][0]);
	}

	@Test
	void goodValuesArePostedToTheIotAgentAndFailuresAreNot() throws Exception {
		BlockingQueue<String> recibidos = new LinkedBlockingQueue<>();
		HttpServer agente = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Records each request as "method URI body" and answers 200 with no body.
		agente.createContext("/", exchange -> {
			recibidos.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		agente.start();
		// The reader is expected to take iot.url when it is built, since the property is changed
		// back right after construction.
		String url = System.getProperty("iot.url");
		System.setProperty("iot.url", "http://127.0.0.1:" + agente.getAddress().getPort() + "/iot/d?k=KEY&i=");
		// Only returnValue is called here, so the client and the variable list can be null.
		ModbusReader lector = new ModbusReader(null, null);
		System.setProperty("iot.url", url);
		String[][] leidos = valoresRetorno(2);

		// A TIMEOUT is stored but not posted; "42" must arrive as "level|42", with the entity
		// closing the URL.
		lector.returnValue("TIMEOUT", 0, "Tank001", "level");
		lector.returnValue("42", 1, "Tank001", "level");
		// The post arrives from another thread, so the test waits up to 10 s for it.
		assertEquals("POST /iot/d?k=KEY&i=Tank001 level|42", recibidos.poll(10, TimeUnit.SECONDS));
		// One more quiet second shows the TIMEOUT was not posted late.
		assertNull(recibidos.poll(1, TimeUnit.SECONDS));
		// The failure's row holds the text and null in column 1.
		assertArrayEquals(new String[] { "TIMEOUT", null }, leidos[0]);
		agente.stop(0);
	}

	/** Starts the device threads as Client_GUI.manageThreads does, one per device in valores. */
	private ThreadGenerator startPolling(String[][][][] valores) {
		// One address per device, taken from its first variable across all groups; flatMap skips
		// empty groups, and get() throws if a device has no variables.
		ArrayList<String[]> direcciones = new ArrayList<>();
		for (String[][][] dispositivo : valores) {
			String[] primera = Arrays.stream(dispositivo).flatMap(Arrays::stream).findFirst().get();
			direcciones.add(new String[] { primera[Client_GUI.posIpCOM], primera[Client_GUI.posPort] });
		}
		// run is called on the test thread; the device threads are then reached through hilos.
		ThreadGenerator generador = new ThreadGenerator(pulso, valores, direcciones);
		generador.run();
		return generador;
	}

	/** Gives the Timer's pulses by hand, each once every device thread waits for it. */
	private void pulse(ThreadGenerator generador, int veces) throws InterruptedException {
		for (int i = 0; i < veces; i++) {
			// Notifying only once every thread is WAITING means no thread misses a pulse, which
			// would shift which groups fall due.
			for (Thread hilo : generador.hilos) {
				waitFor(() -> hilo.getState() == Thread.State.WAITING);
			}
			synchronized (pulso) {
				pulso.notifyAll();
			}
			// Gives the woken threads time to start their round before the next check.
			Thread.sleep(50);
		}
	}

	private static String[] variable(int index, String type, String address, String port, String registro) {
		String[] variable = new String[Client_GUI.numPosiciones];
		variable[Client_GUI.posEnt] = "Entity" + index;
		variable[Client_GUI.posAtr] = "value";
		variable[Client_GUI.posType] = type;
		variable[Client_GUI.posIpCOM] = address;
		variable[Client_GUI.posPort] = port;
		variable[Client_GUI.posNode] = "1";
		variable[Client_GUI.posReg] = registro;
		// posIndex selects the valoresRetorno row the result goes to.
		variable[Client_GUI.posIndex] = String.valueOf(index);
		return variable;
	}

	private static String[][] valoresRetorno(int numVariables) throws Exception {
		String[][] valores = new String[numVariables][2];
		for (String[] valor : valores) {
			Arrays.fill(valor, NOT_STARTED);
		}
		// The field is static, so set(null, …) replaces it for every reader; set it before any
		// reader starts.
		campo("valoresRetorno").set(null, valores);
		return valores;
	}

	private static Field campo(String nombre) throws Exception {
		Field campo = Client_GUI.class.getDeclaredField(nombre);
		campo.setAccessible(true);
		return campo;
	}

	private static int freePort() throws Exception {
		// Port 0 asks the OS for a free port; the socket is closed so that a device can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void waitFor(java.util.function.BooleanSupplier condicion) throws InterruptedException {
		// 10 s deadline; on timeout it simply returns.
		long fin = System.currentTimeMillis() + 10000;
		while (!condicion.getAsBoolean() && System.currentTimeMillis() < fin) {
			Thread.sleep(20);
		}
	}
}
