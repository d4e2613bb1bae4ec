package velrotro.scada.otros;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSON {

	/**
	 * Reads a JSON array of variables: one row per variable, column i holding the
	 * value of the key colValues[i] (null when the variable has no such key).
	 * Returns null when the file can't be read or parsed.
	 */
	public static String[][] jsonRead(String path, String[] colValues) {
		try {
			// A null path or an unreadable file also ends in the catch, giving null.
			JSONArray variables = new JSONArray(Files.readString(Path.of(path)));
			String[][] filas = new String[variables.length()][colValues.length];
			for (int i = 0; i < filas.length; i++) {
				// If an element is not an object, the whole file gives null, not just that row.
				JSONObject variable = variables.getJSONObject(i);
				for (int j = 0; j < colValues.length; j++) {
					// Numbers come back as text, so 5020 gives "5020"; a missing key or a JSON
					// null gives null.
					filas[i][j] = variable.optString(colValues[j], null);
				}
			}
			return filas;
		} catch (Exception e) {
			System.out.println(path + " no cargado: " + e.getMessage());
			return null;
		}
	}
}
