/*
 * Loops on the clock and calls notifyAll on pulso once at least 250 ms have passed since the last
 * pulse. This wakes every ModbusInitCounter waiting on pulso.
 */
package velrotro.scada.client;

import java.util.concurrent.atomic.AtomicBoolean;

public class Timer implements Runnable {
	private AtomicBoolean pulso;

	public Timer(AtomicBoolean pulso) {
		// store parameter for later use
		this.pulso = pulso;
	}

	public void run() {
		boolean loop = true;
		// capture start time
		long startTime = System.currentTimeMillis();
		long currentTime = 0;
		long diff = 0;
		System.out.println("250ms timer running");
		while (loop) {
			// notifyAll is only legal while holding pulso's monitor.
			synchronized (pulso) {
				currentTime = System.currentTimeMillis();
				diff = currentTime - startTime;
				if (diff >= 250) {
					startTime = System.currentTimeMillis();
					currentTime = 0;
					pulso.notifyAll();
				}

			}
		}

		Thread.currentThread().interrupt();
	}
}
