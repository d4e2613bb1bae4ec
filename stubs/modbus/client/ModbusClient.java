/*
 * Stand-in for the EasyModbus Java client (modbus.client.ModbusClient), which no registry
 * serves: only the members the program calls, the Modbus TCP and RTU work handed to j2mod.
 */
package modbus.client;

import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.util.BitVector;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import jssc.SerialPortException;

public class ModbusClient {

	private static final int TIMEOUT_MS = 1000;

	private String ipAddress;
	private int port = 502;
	private String serialPort;
	private int unitIdentifier = 1;
	private AbstractModbusMaster master;

	public void setipAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** Modbus RTU on this serial port (a device path such as /dev/ttyUSB0) instead of TCP. */
	public void setSerialPort(String serialPort) {
		this.serialPort = serialPort;
	}

	public void setUnitIdentifier(byte unitIdentifier) {
		this.unitIdentifier = unitIdentifier & 0xFF; // the byte as unit id 0-255
	}

	public boolean isConnected() {
		return master != null && master.isConnected();
	}

	/** Throws SerialPortException when the serial port can't be opened; TCP failures as they come. */
	public void Connect() throws Exception {
		if (serialPort == null) {
			master = new ModbusTCPMaster(ipAddress, port, TIMEOUT_MS, false);
			master.connect();
		} else {
			connectSerial();
		}
		master.setRetries(1); // one try a request, within the timeout
	}

	private void connectSerial() throws SerialPortException {
		SerialParameters parameters = new SerialParameters();
		parameters.setPortName(serialPort);
		parameters.setEncoding("rtu");
		master = new ModbusSerialMaster(parameters, TIMEOUT_MS);
		try {
			master.connect();
		} catch (Exception e) {
			master = null;
			throw new SerialPortException(serialPort, "Connect", e.getMessage());
		}
	}

	public int[] ReadInputRegisters(int startingAddress, int quantity) throws Exception {
		return values(master.readInputRegisters(unitIdentifier, startingAddress, quantity));
	}

	public int[] ReadHoldingRegisters(int startingAddress, int quantity) throws Exception {
		return values(master.readMultipleRegisters(unitIdentifier, startingAddress, quantity));
	}

	public boolean[] ReadDiscreteInputs(int startingAddress, int quantity) throws Exception {
		return bits(master.readInputDiscretes(unitIdentifier, startingAddress, quantity), quantity);
	}

	public boolean[] ReadCoils(int startingAddress, int quantity) throws Exception {
		return bits(master.readCoils(unitIdentifier, startingAddress, quantity), quantity);
	}

	private static int[] values(InputRegister[] registers) {
		int[] values = new int[registers.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = registers[i].getValue();
		}
		return values;
	}

	private static boolean[] bits(BitVector vector, int quantity) {
		boolean[] bits = new boolean[quantity];
		for (int i = 0; i < quantity; i++) {
			bits[i] = vector.getBit(i);
		}
		return bits;
	}
}
