/*
 * Reads each given variable once from its device and reports the result. For each row it sets the
 * unit id from the node field and chooses the MODBUS read function by matching the type text. It
 * then connects if needed, reads one item at the register address and passes the outcome to
 * returnValue. Successful values are stored in the GUI with a timestamp and also sent by an
 * HTTPRequest2 thread. Errors are stored with a null timestamp and not sent. After the whole list,
 * one table refresh is requested.
 */
package velrotro.scada.client;

import velrotro.scada.otros.HTTPRequest2;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;

import jssc.SerialPortException;

import modbus.client.ModbusClient;

public class ModbusReader implements Runnable {

	public ModbusReader(ModbusClient modbusClient, ArrayList<String[]> variables) {
		this.modbusClient = modbusClient;
		this.variables = variables;
	}

	@Override
	public void run() {
		// Serializes every reader that shares one device's client, since ModbusInitCounter starts
		// a new reader on each pulse that has due rows.
		synchronized (modbusClient) { // un solo hilo a la vez con el cliente del dispositivo
			modbusRead();
		}
	}

	void modbusRead() {

		for (int i = 0; i < variables.size(); i++) {
			
			// The node number is narrowed to a byte, keeping its low 8 bits: 200 becomes -56,
			// which carries the same bit pattern.
			modbusClient.setUnitIdentifier((byte) Integer.parseInt(variables.get(i)[Client_GUI.posNode]));
			// The type matches by substring, and all four entries are checked, so a type text
			// containing two names would be read twice.
			for (int j = 0; j < tipoVar.length; j++) {
				if (variables.get(i)[Client_GUI.posType].contains(tipoVar[j])) {
					switch (j) {
					case 0:
						try {
							if (!modbusClient.isConnected()){
								modbusClient.Connect();
							} 
							// The count is 1, so only element 0 of the response is used; the
							// register address comes from the posReg field.
							int[] serverResponse = modbusClient.ReadInputRegisters(Integer.parseInt(variables.get(i)[Client_GUI.posReg]), 1);
							// posIndex holds the index assigned by Client_GUI.actualizarTabla and
							// selects the valoresRetorno slot.
							returnValue(String.valueOf(serverResponse[0]), Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", "+serverResponse[0]);
						}
						catch (SerialPortException e1) {
							// A SerialPortException is reported as "Port ERROR". Any other
							// exception, including connection failures and bad numbers, is
							// reported as "TIMEOUT".
							returnValue("Port ERROR", Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", Port ERROR");
						} catch (Exception e) {
							returnValue("TIMEOUT", Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", TIMEOUT");
						}
						break;
					// Cases 1 to 3 repeat case 0 with the discrete-input, coil and
					// holding-register reads; boolean results become "true" or "false".
					case 1:
						try {
							if (!modbusClient.isConnected()){
								modbusClient.Connect();
							}
							boolean[] serverResponse = modbusClient.ReadDiscreteInputs(Integer.parseInt(variables.get(i)[Client_GUI.posReg]), 1);
							returnValue(String.valueOf(serverResponse[0]), Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", "+serverResponse[0]);
						} catch (SerialPortException e1) {
							returnValue("Port ERROR", Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", Port ERROR");
						} catch (Exception e) {
							returnValue("TIMEOUT", Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", TIMEOUT");
						}
						break;
					case 2:
						try {
							if (!modbusClient.isConnected()){
								modbusClient.Connect();
							}
							boolean[] serverResponse = modbusClient.ReadCoils(Integer.parseInt(variables.get(i)[Client_GUI.posReg]), 1);
							returnValue(String.valueOf(serverResponse[0]), Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", "+serverResponse[0]);
						} catch (SerialPortException e1) {
							returnValue("Port ERROR", Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", Port ERROR");
						} catch (Exception e) {
							returnValue("TIMEOUT", Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", TIMEOUT");
						}
						break;
					case 3:
						try {
							if (!modbusClient.isConnected()){
								modbusClient.Connect();
							}
							int[] serverResponse = modbusClient.ReadHoldingRegisters(Integer.parseInt(variables.get(i)[Client_GUI.posReg]), 1);
							returnValue(String.valueOf(serverResponse[0]), Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", "+serverResponse[0]);
						} catch (SerialPortException e1) {
							returnValue("Port ERROR", Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", Port ERROR");
						} catch (Exception e) {
							returnValue("TIMEOUT", Integer.parseInt(variables.get(i)[Client_GUI.posIndex]), variables.get(i)[Client_GUI.posEnt], variables.get(i)[Client_GUI.posAtr]);
							System.out.println(variables.get(i)[Client_GUI.posEnt]+", "+ variables.get(i)[Client_GUI.posAtr] +", TIMEOUT");
						}
						break;
					}
				}
			}
		}
		// One refresh request per batch, after every row has stored its result.
		Client_GUI.setActualizarTabla();
	}

	/**
	 * "TIMEOUT" and "Port ERROR" work as error markers. Read values come from String.valueOf of an
	 * int or boolean, so they can never equal either marker.
	 */
	void returnValue(String value, int index, String entidad, String atributo) {

		String timeStamp = null;
		if (!value.equals("TIMEOUT") && !value.equals("Port ERROR")) {
			// The timestamp is the local date and time in LocalDateTime's ISO text form.
			LocalDateTime fechaHora = LocalDateTime.of(LocalDate.now(), LocalTime.now());
			timeStamp = String.valueOf(fechaHora);
			Client_GUI.setVarValues(index, value, timeStamp);
			// Each upload runs on its own thread, so the read loop and the client lock do not wait
			// for HTTP.
			Thread t = new Thread(new HTTPRequest2(url, entidad , atributo, value));
			t.start();
		} else {
			Client_GUI.setVarValues(index, value, timeStamp);
		}

	}

	/**
	 * The base address comes from the iot.url system property; the given default is used only when
	 * the property is unset.
	 */
	String url = System.getProperty("iot.url", "http://203.0.113.10:7896/iot/d?k=YOUR_API_KEY&i=");
	/**
	 * The position of each name is the switch case that handles it.
	 */
	String[] tipoVar = { "Analog Input", "Digital Input", "Digital Output", "Holding Register" };
	private ArrayList<String[]> variables; // ArrayList para almacenar las variables que se estan gestionando en el hilo.
	private ModbusClient modbusClient;

}
