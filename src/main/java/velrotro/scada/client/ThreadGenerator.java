/*
 * Starts one ModbusInitCounter thread per device, pairing direccionesList.get(i) with valores[i]
 * by index, since cargarJSON builds both with the same count. An address containing "COM" gets
 * serial type 1, an all-digit address gets type 2, and any other gets TCP type 0. Threads are
 * named by index and inherit this thread's group.
 */
package velrotro.scada.client;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadGenerator implements Runnable {

	private AtomicBoolean pulso;
	private String[][][][] valores;
	private ArrayList<String[]> direccionesList = new ArrayList<>();
	Thread[] hilos;

	public ThreadGenerator(AtomicBoolean pulso, String[][][][] valores, ArrayList<String[]> direccionesList) {
		this.pulso = pulso;
		this.valores = valores;
		this.direccionesList = direccionesList;
	}

	@Override
	public void run() {
		generaThreads();
	}

	void generaThreads() {

		hilos = new Thread[valores.length];

		for (int i = 0; i < hilos.length; i++) {

			//Creo hilos de puerto serie COMx i = 1
			if (direccionesList.get(i)[0].contains("COM")) {
				hilos[i] = new Thread(new ModbusInitCounter(1, pulso, direccionesList.get(i), valores[i]));
			}
			//Creo hilos de tlf i = 2
			else if (direccionesList.get(i)[0].matches("[0-9]+")) {
				hilos[i] = new Thread(new ModbusInitCounter(2, pulso, direccionesList.get(i), valores[i]));
			}
			//Creo hilos de IP i = 0
			else {

					hilos[i] = new Thread(new ModbusInitCounter(0, pulso, direccionesList.get(i), valores[i]));

			}
			
			hilos[i].setName(String.valueOf(i));
			hilos[i].start();
		}
	}
}
