/*
 * Drives the reads for one device, one instance per address. The constructor sets up a
 * ModbusClient for TCP (type 0) or for a serial port (type 1). run waits for each Timer pulse,
 * counts it, collects the rows whose refresh slot is due on that pulse and hands them to a new
 * ModbusReader thread. All readers of this device share the one client, and ModbusReader
 * synchronizes on it so their reads do not overlap.
 */
package velrotro.scada.client;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import modbus.client.ModbusClient;

public class ModbusInitCounter implements Runnable {

	public ModbusInitCounter(int tipoModbus, AtomicBoolean pulso, String[] direcciones, String[][][] variables) {
		this.pulso = pulso;
		this.variables = variables;

		// Type 2, used for all-digit addresses, matches no case and leaves the client at its
		// defaults.
		switch (tipoModbus) {
		case 0:
			modbusClient.setipAddress(direcciones[0]);
			modbusClient.setPort(Integer.parseInt(direcciones[1]));
			break;
		case 1:
			modbusClient.setSerialPort(direcciones[0]);
			break;
		default:
			break;
		}
	}

	@Override
	public void run() {

		while (true) {
			// wait() needs pulso's monitor and releases it while waiting, so Timer can enter and
			// call notifyAll. cuentaPulsos runs while still holding it.
			synchronized (pulso) {
				// Esperar un notify del Timer.
				try {
					pulso.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				cuentaPulsos();
			}
		}
	}

	/**
	 * Each divisor counts 250 ms pulses: 2 is 500 ms, 4 is 1 s, 40 is 10 s, 240 is 1 min, 2400 is
	 * 10 min, 14400 is 1 h, 172800 is 12 h and 345600 is 24 h.
	 */
	private void cuentaPulsos() {
		// The buffer is reused every pulse; each reader gets its own copy, so clearing it here
		// does not affect a read still running.
		buffer.clear();
		cuenta++;
		// PILA de variables en funcion de la cuenta
		if (cuenta % 1 == 0) {
			int pos = 0; // 250 ms
			if (variables[pos] == null) {
			} else {
				for (int i = 0; i < variables[pos].length; i++) {
					buffer.add(variables[pos][i]);
				}
			}
		}
		if (cuenta % 2 == 0) {
			int pos = 1; // 500 ms
			if (variables[pos] == null) {
			} else {
				for (int i = 0; i < variables[pos].length; i++) {
					buffer.add(variables[pos][i]);
				}
			}
		}
		if (cuenta % 4 == 0) {
			int pos = 2; // 1 seg
			if (variables[pos] == null) {
			} else {
				for (int i = 0; i < variables[pos].length; i++) {
					buffer.add(variables[pos][i]);
				}
			}
		}
		if (cuenta % 40 == 0) {
			int pos = 3; // 10 seg
			if (variables[pos] == null) {
			} else {
				for (int i = 0; i < variables[pos].length; i++) {
					buffer.add(variables[pos][i]);
				}
			}
		}
		if (cuenta % 240 == 0) {
			int pos = 4; // 1 min
			if (variables[pos] == null) {
			} else {
				for (int i = 0; i < variables[pos].length; i++) {
					buffer.add(variables[pos][i]);
				}
			}
		}
		if (cuenta % 2400 == 0) {
			int pos = 5; // 10 min
			if (variables[pos] == null) {
			} else {
				for (int i = 0; i < variables[pos].length; i++) {
					buffer.add(variables[pos][i]);
				}
			}
		}

		if (cuenta % 14400 == 0) {
			int pos = 6; // 1 hora
			if (variables[pos] == null) {
			} else {
				for (int i = 0; i < variables[pos].length; i++) {
					buffer.add(variables[pos][i]);
				}
			}
		}

		if (cuenta % 172800 == 0) {
			int pos = 7; // 12 horas
			if (variables[pos] == null) {
			} else {
				for (int i = 0; i < variables[pos].length; i++) {
					buffer.add(variables[pos][i]);
				}
			}
		}

		if (cuenta % 345600 == 0) {
			// 345600 is a multiple of every other divisor, so at that pulse every slot is due.
			// Resetting the count after those checks restarts the cycle without skipping any slot.
			cuenta = 0;
			int pos = 8; // 24 horas
			if (variables[pos] == null) {
			} else {
				for (int i = 0; i < variables[pos].length; i++) {
					buffer.add(variables[pos][i]);
				}
			}
		}
		if (buffer.isEmpty()) {
		} else {
			// A new reader thread is started on every pulse with due rows; if an earlier read
			// still holds the client, the new one waits for it.
			leeVariables = new Thread(new ModbusReader(modbusClient, new ArrayList<>(buffer)));
			leeVariables.start();
		}
	}

	private ModbusClient modbusClient = new ModbusClient();
	String[][][] variables;
	private int cuenta = 0; // Para generar los timers de cada tiempo de lectura.
	private AtomicBoolean pulso;
	ArrayList<String[]> buffer = new ArrayList<>(); // rellena la variable como un buffer para leer las variables que
													// han sido solicitadas en esta llamda al run();
	Thread leeVariables = new Thread(new ModbusReader(modbusClient, buffer));

}
