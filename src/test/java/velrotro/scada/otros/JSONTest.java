/*
 * Checks JSON.jsonRead against the sample variables.json and against broken input, using the
 * column keys of a new Client_GUI. The expected row fixes the column order, so a change to
 * colValues or to the file means updating it.
 */
package velrotro.scada.otros;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrotro.scada.client.Client_GUI;

class JSONTest {

	/**
	 * colValues is an instance field, so a Client_GUI is built only to read it.
	 */
	private final String[] colValues = new Client_GUI().colValues;

	@Test
	void sampleFileGivesOneRowPerVariableInColumnOrder() {
		// A relative path, resolved against the working directory.
		String[][] filas = JSON.jsonRead("variables.json", colValues);
		assertEquals(4, filas.length);
		assertArrayEquals(new String[] { "Tank001", "level", "Analog Input", "TCP", "127.0.0.1", "5020", "1", "0",
				"250 ms", null, null, null, null }, filas[0]);
		assertEquals("Holding Register", filas[3][Client_GUI.posType]);
	}

	@Test
	void malformedOrMissingFileGivesNull(@TempDir Path dir) throws Exception {
		Path roto = Files.writeString(dir.resolve("roto.json"), "[{\"Entity\": ");
		assertNull(JSON.jsonRead(roto.toString(), colValues));
		assertNull(JSON.jsonRead(dir.resolve("missing.json").toString(), colValues));
		// Path.of(null) throws, and jsonRead's catch turns that into null.
		assertNull(JSON.jsonRead(null, colValues));
	}
}
