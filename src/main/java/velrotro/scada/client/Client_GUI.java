/*
 * Runs the SWT window that loads a JSON list of MODBUS variables, shows one table row per variable
 * and starts or stops the reading threads. cargarJSON turns the rows from JSON.jsonRead into a
 * list of distinct device addresses and a 4-D array valores, grouped by device and then by refresh
 * time. manageThreads hands that array, the address list and the shared pulso monitor to a Timer
 * thread and a ThreadGenerator thread in the hilosLectura group. Reader threads store results
 * through the static setVarValues and call setActualizarTabla, which raises a static flag and
 * wakes the display. The event loop in open then repaints the rows on the UI thread.
 */
package velrotro.scada.client;

import velrotro.scada.otros.JSON;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class Client_GUI {

	protected Shell shell;
	private static Table table;
	/**
	 * One TableItem per loaded variable, indexed like valoresRetorno and like the value written
	 * into each row's posIndex column.
	 */
	private static TableItem[] item;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			Client_GUI window = new Client_GUI();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			// The repaint runs here, on the display thread, because SWT widgets may only be
			// touched from that thread; reader threads only raise the flag.
			if (actualizaTabla) {
				actualizarTabla(valores);
			}
			// readAndDispatch returns false when no event is queued; sleep then blocks until an
			// event arrives or setActualizarTabla calls wake().
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shell = new Shell();
		shell.setSize(1124, 646);
		shell.setText("MODBUS Connector | NORTHWIND");
		table = new Table(shell, SWT.FULL_SELECTION | SWT.BORDER);
		table.setBounds(33, 77, 1025, 366);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// One column per row field (numPosiciones = 13), titled from colValues in the same pos*
		// order.
		TableColumn[] col = new TableColumn[numPosiciones];
		for (int i = 0; i < col.length; i++) {
			col[i] = new TableColumn(table, SWT.NONE);
			// The width is split evenly with integer division, e.g. 1025 / 13 gives 78 px per
			// column.
			col[i].setWidth(table.getSize().x / col.length);
			col[i].setText(colValues[i]);
		}
		
		txtStat = new Text(shell, SWT.BORDER);
		txtStat.setBounds(33, 470, 1025, 81);
		
		shell.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				// The table keeps its 33 px left offset and shrinks by 99 px in width and 280 px
				// in height. The status box starts at 100 + table height, which leaves a 23 px gap
				// below the table, since the table starts at y = 77.
				table.setBounds(33, 77, shell.getSize().x - 99, shell.getSize().y - 280);
				txtStat.setBounds(33,(100+table.getSize().y), shell.getSize().x - 99, 81);
				
				for (int i = 0; i < col.length; i++) {
					col[i].setWidth(table.getSize().x / col.length);
				}
				
			}
		});
		
		
		Button btnCargarJson = new Button(shell, SWT.NONE);
		btnCargarJson.setBounds(34, 26, 107, 30);
		btnCargarJson.setText("Load JSON file");
		btnCargarJson.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				cargarJSON();

			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

		});
		btnEmpezar = new Button(shell, SWT.NONE);
		btnEmpezar.setBounds(169, 26, 90, 30);
		btnEmpezar.setText("Start");
		btnEmpezar.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
				manageThreads();
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

		});
	}

	/**
	 * Walks valores in device, refresh-slot, row order and numbers every row with a non-null
	 * entity using l. The rows are the same arrays as in jsonRespStr and in ThreadGenerator's copy
	 * of valores, so the index written into posIndex is the one ModbusReader later passes to
	 * setVarValues. This order therefore fixes which valoresRetorno slot and which table item each
	 * variable uses.
	 */
	static void actualizarTabla(String[][][][] valoresJSON) {
		int l = 0;
		if (valoresJSON != null) {

			for (int i = 0; i < valoresJSON.length; i++) {
				for (int j = 0; j < valoresJSON[i].length; j++) {
					for (int k = 0; k < valoresJSON[i][j].length; k++) {
						// Rows with a null entity are skipped and do not use up an index.
						if (valoresJSON[i][j][k][posEnt] != null) {
							valoresJSON[i][j][k][posIndex] = String.valueOf(l);
							valoresJSON[i][j][k][posValor] = valoresRetorno[l][0];
							valoresJSON[i][j][k][posHora] = valoresRetorno[l][1];
							item[l].setText(valoresJSON[i][j][k]);
							l++;
						}
					}
				}
			}
		}
		actualizaTabla = false;
	}

	void cargarJSON() {
		try {
			FileDialog fd = new FileDialog(shell, SWT.OPEN);
			fd.setText("Open JSON file");
			fd.setFilterPath("C:/");
			String[] filterExt = { "*.json", "*.JSON" };
			fd.setFilterExtensions(filterExt);
			// Any exception from the dialog or from JSON.jsonRead returns at once, leaving the
			// previously loaded data and threads untouched.
			String path = fd.open();
			System.out.println(path + " cargado");
			jsonRespStr = JSON.jsonRead(path, colValues);
		} catch (Exception e1) {
			return;
		}
		if (jsonRespStr == null) {
			return;
		}
		// numVariables counts JSON rows; numValores is the number of fields per row, taken from
		// colValues (13).
		numVariables = jsonRespStr.length;
		numValores = colValues.length;
		
		table.removeAll();
		item = new TableItem[numVariables];
		for (int i = 0; i < item.length; i++) {
			item[i] = new TableItem(table, SWT.NONE);
		}
		
		// Each variable gets a [value, timestamp] pair that shows "Not started" until its first
		// read.
		valoresRetorno = new String[numVariables][numValoresRetorno];
		
		for (int i = 0; i < valoresRetorno.length; i++) {
			for (int j = 0; j < valoresRetorno[i].length; j++) {
				valoresRetorno[i][j] = "Not started";
			}
		}

		// Numero de direcciones que se van a conectar.
		for (int i = 0; i < numVariables; i++) {
			// The key is the (IP/COM, port) pair. A matching entry is removed and then re-added,
			// so each pair is kept once, ordered by its last occurrence: rows at A, B, A leave the
			// list as B, A.
			String[] add = { jsonRespStr[i][posIpCOM], jsonRespStr[i][posPort] };
			for (int j = 0; j < direccionesList.size(); j++) {
				if (add[0].equals(direccionesList.get(j)[0]) && add[1].equals(direccionesList.get(j)[1])) {
					direccionesList.remove(j);
				}
			}
			direccionesList.add(add);
		}
		// One counter thread is started later for each distinct address.
		numHilos = direccionesList.size();
		// valores[device][slot] holds the rows whose refresh-time text equals tiempos[slot]
		// exactly, e.g. "1 seg" goes to slot 2. ModbusInitCounter relies on this slot order for
		// its pulse divisors.
		valores = new String[numHilos][numTiempos][][];

		ArrayList<String[]> tiemposList = new ArrayList<>();
		// Llena array de tiempos de lectura por orden y de longitud indefinida
		// por
		// cada iteracion se van borrando entradas en tiemposList;
		for (int i = 0; i < numHilos; i++) {
			for (int j = 0; j < numTiempos; j++) {
				for (int k = 0; k < jsonRespStr.length; k++) {
					if (jsonRespStr[k][posIpCOM].equals(direccionesList.get(i)[0])
							&& jsonRespStr[k][posPort].equals(direccionesList.get(i)[1])
							&& jsonRespStr[k][posTiem].equals(tiempos[j])) {
						tiemposList.add(jsonRespStr[k]);
					}
				}
				// A device and slot with no rows gets a zero-length array, not null.
				valores[i][j] = new String[tiemposList.size()][numValores];

				for (int l = 0; l < valores[i][j].length; l++) {
					valores[i][j][l] = tiemposList.get(l);
				}
				tiemposList.clear();
			}
		}
		// Raised so the event loop fills the new rows with "Not started" and assigns their
		// indexes.
		setActualizarTabla();
	}

	/**
	 * Toggles reading. Start runs the 250 ms Timer and the ThreadGenerator, which spawns one
	 * ModbusInitCounter per device. Threads created from these inherit the hilosLectura group, so
	 * Stop can find them all.
	 */
	private void manageThreads() {
		if (!timerOn) {
			t1 = new Thread(hilosLectura, new Timer(pulso));
			// valores and direccionesList are taken as they are when Start is pressed, so a JSON
			// file must be loaded first; ThreadGenerator sizes its threads from valores.
			t2 = new Thread(hilosLectura, new ThreadGenerator(pulso, valores, direccionesList));
			t2.setName("variableReader");
			// Daemon threads do not keep the JVM running after the window loop ends, and threads
			// they create inherit daemon status.
			t1.setDaemon(true); // al cerrar la ventana terminan, con los hilos que salen de ellos
			t2.setDaemon(true);
			t1.start();
			t2.start();
			timerOn = true;
			btnEmpezar.setText("Stop");
		} else {
			// Detiene los hilos de la lectura: t1, t2 y los que salen de ellos.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!t.equals(Thread.currentThread()) && t.getThreadGroup() == hilosLectura) {
					t.stop();
				}
			}
			timerOn = false;
			btnEmpezar.setText("Start");
		}
	}
	/**
	 * Can be called from any thread; wake() makes a sleeping display loop check the flag again.
	 */
	public static void setActualizarTabla() {
		actualizaTabla = true;
		Display.getDefault().wake();
	}
	/**
	 * index is the row's posIndex value; the timestamp is null when value is an error text.
	 */
	public static void setVarValues(int index, String value, String timeStamp) {
		valoresRetorno[index][0] = value;
		valoresRetorno[index][1] = timeStamp;
	}

	private static boolean actualizaTabla = false;

	private String[][] jsonRespStr;
	/**
	 * Array order is the slot order used by valores and by the pulse divisors in
	 * ModbusInitCounter, and the texts must match the JSON refresh-time field exactly.
	 */
	private String[] tiempos = { "250 ms", "500 ms", "1 seg", "10 seg", "1 min", "10 min", "1 hora", "12 horas",
			"24 horas" };
	private int numValores = 0;
	private int numVariables = 0;
	private int numTiempos = tiempos.length;
	private int numHilos; // Coincide con el numero de dispositivos MODBUS devices
	private ArrayList<String[]> direccionesList = new ArrayList<>(); // Almacena las direcciones de cada MODBUS device
	private String[][][][] valores; // para todos los tiempos de lectura agrupadas las variables por orden
									// de un mismo tipo.

	private static String[][] valoresRetorno;
	private static int numValoresRetorno = 2;

	/**
	 * Positions of each field in a row array and in colValues; ModbusReader reads rows through
	 * these.
	 */
	public static int posEnt = 0;
	public static int posAtr = 1;
	public static int posType = 2;
	public static int posProtoc = 3;
	public static int posIpCOM = 4;
	public static int posPort = 5;
	public static int posNode = 6;
	public static int posReg = 7;
	public static int posTiem = 8;
	public static int posValor = 9;
	public static int posHora = 10;
	public static int posHilo = 11;
	public static int posIndex = 12;
	public static int numPosiciones = 13;

	public String[] colValues = { "Entity", "Atribute", "Type", "Protocol", "IP/COM port", "Port/Phone", "Node",
			"Registro", "Refresh time", "Value", "Ultima lect.", "Thread", "Index" };

	Thread t1;
	Thread t2;
	ThreadGroup hilosLectura = new ThreadGroup("lectura"); // t1, t2 y todos los hilos que crean
	/**
	 * Only its monitor is used here: Timer calls notifyAll on it and each ModbusInitCounter waits
	 * on it.
	 */
	AtomicBoolean pulso = new AtomicBoolean(true);

	boolean timerOn = false;
	private Button btnEmpezar;
	private Text txtStat;

}
