/*
 * Stand-in for a PLC or field device: a Modbus slave (j2mod) with one unit that holds four values
 * in each table (input registers 100-103, holding registers 200-203, discrete inputs true/false,
 * coils false/true) and counts up input register 0 every second. It listens on a TCP port of
 * 127.0.0.1, or speaks Modbus RTU on a serial port when given its path.
 * Arguments: [port or serial path, default 5020] [unit id, default 1]
 */
package modbus.device;

import java.net.InetAddress;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

public class ModbusDevice {

	public static void main(String[] args) throws Exception {
		String where = args.length > 0 ? args[0] : "5020";
		int unit = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		SimpleProcessImage image = start(where, unit);
		System.out.println("Modbus device, unit " + unit + ", on " + where);
		SimpleInputRegister counter = (SimpleInputRegister) image.getInputRegister(0);
		for (int count = 0;; count = (count + 1) % 65536) {
			counter.setValue(count);
			Thread.sleep(1000);
		}
	}

	public static SimpleProcessImage start(String where, int unit) throws ModbusException {
		SimpleProcessImage image = new SimpleProcessImage(unit);
		for (int i = 0; i < 4; i++) {
			image.addInputRegister(new SimpleInputRegister(100 + i));
			image.addRegister(new SimpleRegister(200 + i));
			image.addDigitalIn(new SimpleDigitalIn(i % 2 == 0));
			image.addDigitalOut(new SimpleDigitalOut(i % 2 == 1));
		}
		ModbusSlave slave;
		if (where.matches("[0-9]+")) {
			slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), Integer.parseInt(where), 5, false);
		} else {
			SerialParameters parameters = new SerialParameters();
			parameters.setPortName(where);
			parameters.setEncoding("rtu");
			slave = ModbusSlaveFactory.createSerialSlave(parameters);
		}
		slave.addProcessImage(unit, image);
		slave.open();
		return image;
	}
}
