/*
 * Stand-in for Oracle SQL*Loader (sqlldr), which this machine lacks. It takes the control files that
 * MsgSaveBySqlLdr writes:
 *   OPTIONS (SKIP=<lines>) load data CHARACTERSET ZHS16GBK infile '<data file>' append into table <table>
 *   FIELDS TERMINATED BY "<separator>" TRAILING NULLCOLS (<column> [date "<mask>" | char(<n>)], ...)
 * and is called as sqlldr is: userid=<user>/<password>@<connect> control=... log=... bad=...,
 * where <connect> is a JDBC URL. Each line of the data file is inserted over JDBC; a line the
 * database rejects is written to the bad file. Exit code 0, or 2 when lines were rejected, as sqlldr.
 * See README, "Stand-ins".
 */
package sqlldr;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlLoader {

	private static final Pattern CONTROL = Pattern.compile(
			"(?is).*infile\\s+'([^']*)'.*into\\s+table\\s+(\\S+)\\s+FIELDS\\s+TERMINATED\\s+BY\\s+\"([^\"]*)\".*?\\((.*)\\)\\s*$");
	private static final Pattern SKIP = Pattern.compile("(?i)OPTIONS\\s*\\(\\s*SKIP\\s*=\\s*(\\d+)");
	private static final Pattern DATE_COLUMN = Pattern.compile("(?i)(\\w+)\\s+date\\s+\"([^\"]*)\"");

	public static void main(String[] args) throws Exception {
		Map<String, String> arg = new HashMap<String, String>();
		for (String a : args) {
			int eq = a.indexOf('=');
			arg.put(a.substring(0, eq).toLowerCase(), a.substring(eq + 1));
		}
		String control = new String(Files.readAllBytes(Paths.get(arg.get("control"))), StandardCharsets.UTF_8);
		Matcher m = CONTROL.matcher(control.trim());
		if (!m.matches()) {
			System.err.println("SQL*Loader stand-in: control file not understood: " + control);
			System.exit(1);
		}
		Charset charset = control.toUpperCase().contains("ZHS16GBK") ? Charset.forName("GBK") : StandardCharsets.UTF_8;
		List<String> lines = Files.readAllLines(Paths.get(m.group(1)), charset);
		Matcher skip = SKIP.matcher(control);
		lines = lines.subList(skip.find() ? Math.min(Integer.parseInt(skip.group(1)), lines.size()) : 0, lines.size());
		String table = m.group(2);
		String separator = m.group(3);

		List<String> columns = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for (String spec : m.group(4).split(",")) {
			Matcher date = DATE_COLUMN.matcher(spec.trim());
			if (date.matches()) {
				columns.add(date.group(1));
				values.add("to_date(?, '" + date.group(2) + "')");
			} else {
				columns.add(spec.trim().split("\\s+")[0]);
				values.add("?");
			}
		}
		String sql = "insert into " + table + " (" + String.join(", ", columns) + ") values ("
				+ String.join(", ", values) + ")";

		String userid = arg.get("userid");
		int at = userid.indexOf('@');
		String[] login = userid.substring(0, at).split("/", 2);
		int loaded = 0;
		int rejected = 0;
		try (Connection connection = DriverManager.getConnection(userid.substring(at + 1), login[0],
				login.length > 1 ? login[1] : "");
				PreparedStatement ps = connection.prepareStatement(sql);
				PrintWriter bad = new PrintWriter(new FileOutputStream(arg.get("bad")))) {
			for (String line : lines) {
				String[] fields = line.split(Pattern.quote(separator), -1);
				try {
					for (int i = 0; i < columns.size(); i++) {
						// TRAILING NULLCOLS: missing or empty fields are null
						ps.setString(i + 1, i < fields.length && !fields[i].isEmpty() ? fields[i] : null);
					}
					ps.executeUpdate();
					loaded++;
				} catch (SQLException e) {
					bad.println(line);
					rejected++;
				}
			}
		}
		try (PrintWriter log = new PrintWriter(new FileOutputStream(arg.get("log")))) {
			log.println("Table " + table + ":");
			log.println("  " + loaded + " Rows successfully loaded.");
			log.println("  " + rejected + " Rows not loaded due to data errors.");
		}
		System.exit(rejected == 0 ? 0 : 2);
	}
}
