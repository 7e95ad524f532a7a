import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The frame jobs that both programs share, run through a program's own steps in the order of its main,
 * against the database and the files that install.sh lays.
 */
public abstract class FrameJobs {

	static final String ASCII = "<=>\u0080\u0002#7#node1#3#TEMP:21.5#HUM:40#";
	static final String BINARY = "<=>\u0000\u0006\u0007\u0000\u0000\u0000node1#\u0005"
			+ "\u0001\u0055" + "\u0002\u0000\u0001\u0000\u0002\u00ff\u00fe" + "\u0003\u0000\u0000\u00ac\u0041"
			+ "\u0004\u0005hello" + "\u0005\u00e8\u0003\u0000\u0000" + "\u0006\u0003abc";
	static final Path FRAME_LOG = Paths.get("/mnt/lib/cfg/parser/frame.log");
	static final Path SENSOR_LOG = Paths.get("/mnt/lib/cfg/parser/sensor.log");
	static final Path LAST_FRAME = Paths.get("/mnt/lib/cfg/parser/last_frame.log");
	static final Path USER_SENSORS = Paths.get("/mnt/lib/cfg/parser/user_sensors.xml");

	final Class<?> program;
	final ByteArrayOutputStream port = new ByteArrayOutputStream();
	Connection db;
	int lastId;

	FrameJobs(Class<?> program) {
		this.program = program;
	}

	@Before
	public void start() throws Exception {
		call("parseXML");
		call("parseUserXML");
		call("parseConfig");
		call("connectDB");
		set("outStream", port);
		db = DriverManager.getConnection("jdbc:mysql://" + get("ip") + "/" + get("database"), (String) get("user"), (String) get("password"));
		rows();
	}

	@After
	public void stop() throws Exception {
		db.close();
	}

	Object get(String name) throws Exception {
		Field field = program.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	void set(String name, Object value) throws Exception {
		Field field = program.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	Object call(String name) throws Exception {
		Method method = program.getDeclaredMethod(name);
		method.setAccessible(true);
		try {
			return method.invoke(null);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** One pass of main's loop, with data waiting on the port. */
	void poll(String data) throws Exception {
		set("inStream", new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1)));
		int type = (Integer) call("readMessage");
		if (type != -1) {
			if (program == MeshliumParserMisco.class) {
				set("available_MITAD", 0);
			}
			call(new String[] {"parseBIN", "parseASCII", "parseRAW", "parseCamera"}[type]);
		}
		call("parseUserXML");
	}

	/** The rows stored since the last call, as id_wasp|id_secret|frame_type|frame_number|sensor|value|raw. */
	List<String> rows() throws Exception {
		List<String> rows = new ArrayList<>();
		PreparedStatement select = db.prepareStatement("SELECT id, id_wasp, id_secret, frame_type, frame_number, sensor, value, raw FROM "
				+ get("table") + " WHERE id > ? ORDER BY id");
		select.setInt(1, lastId);
		ResultSet result = select.executeQuery();
		while (result.next()) {
			lastId = result.getInt(1);
			List<String> row = new ArrayList<>();
			for (int i = 2; i <= 8; i++) {
				row.add(result.getString(i));
			}
			rows.add(String.join("|", row));
		}
		select.close();
		return rows;
	}

	/** The last line of a log, which the program writes in the JVM's charset (UTF-8 under the tests). */
	static String lastLine(Path file) throws Exception {
		List<String> lines = Files.readAllLines(file, StandardCharsets.ISO_8859_1);
		return new String(lines.get(lines.size() - 1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	@Test
	public void asciiFrameIsStoredAndLogged() throws Exception {
		poll(ASCII);
		assertEquals(Arrays.asList("node1|7|128|3|TEMP|21.5|null", "node1|7|128|3|HUM|40|null"), rows());
		assertEquals(ASCII, lastLine(FRAME_LOG));
		assertEquals("ASCII-7-node1-128-3-,TEMP:21.5,HUM:40", lastLine(SENSOR_LOG));
		assertTrue(lastLine(LAST_FRAME).matches("<b>ASCII frame</b><br/><b>Internal ID:</b>7 .*"
				+ "<b>Frame Type:</b>128 <b>Frame Number:</b>3<br /><b>TEMP:</b>21.5<br /><b>HUM:</b>40<br />"));
	}

	@Test
	public void binaryFrameIsDecodedBySensorTable() throws Exception {
		poll(BINARY);
		assertEquals(Arrays.asList("node1|7|0|5|BAT| 85|null", "node1|7|0|5|ACC| 1 2 -2|null", "node1|7|0|5|TEMP| 21.5|null",
				"node1|7|0|5|STR|hello|null", "node1|7|0|5|TIME| 1000|null", "node1|7|0|5|LPS|abc|null"), rows());
		assertEquals(BINARY, lastLine(FRAME_LOG));
		assertEquals("BINARY-7-node1-0-5-,BAT: 85,ACC: 1 2 -2,TEMP: 21.5,STR:hello,TIME: 1000,LPS:abc", lastLine(SENSOR_LOG));
		assertTrue(lastLine(LAST_FRAME).startsWith("<b>BINARY frame</b>"));
	}

	@Test
	public void binaryFrameIsFoundByItsStartAndTheHashAfterTheNodeId() throws Exception {
		poll("xx<=>\u0000\u0002\u0023\u0000\u0000\u0000node1#\u0023\u0001\u0023\u0003\u0000\u0000\u00ac");
		assertEquals(Arrays.asList("node1|35|0|35|BAT| 35|null", "node1|35|0|35|TEMP||null"), rows().subList(0, 2));
		poll("<=>\u0000\u0001\u0023\u0000\u0000\u0000node1\u0001\u0055");
		assertEquals(0, rows().size());
		poll("<=>\u0000\u0001\u0007\u0000\u0000\u0000node1#\u0007\u0004");
		assertEquals(Arrays.asList("node1|7|0|7|STR||null"), rows());
	}

	@Test
	public void dataWithoutFrameStartIsStoredRaw() throws Exception {
		poll("data without a frame start");
		assertEquals(Arrays.asList("null|null|null|null|null|null|data without a frame start"), rows());
		assertEquals("data without a frame start", lastLine(FRAME_LOG));
		assertEquals("RAW-data without a frame start", lastLine(SENSOR_LOG));
		assertEquals("<b>RAW frame</b><br/><b>Frame:</b>data without a frame start<br />", lastLine(LAST_FRAME));
	}

	@Test
	public void twoFramesInOneReadAreHandledOneAfterTheOther() throws Exception {
		poll(ASCII + "<=>\u0080\u0001#7#node1#4#PRES:1013#");
		assertEquals(Arrays.asList("node1|7|128|3|TEMP|21.5|null", "node1|7|128|3|HUM|40|null"), rows());
		poll("");
		assertEquals(Arrays.asList("node1|7|128|4|PRES|1013|null"), rows());
	}

	@Test
	public void sensorAddedToUserSensorsWhileRunningIsDecoded() throws Exception {
		byte[] before = Files.readAllBytes(USER_SENSORS);
		try {
			Files.write(USER_SENSORS, "<sensors><sensor><id>20</id><string>LIGHT</string><fields>1</fields><type>0</type></sensor></sensors>".getBytes());
			poll("");
			poll("<=>\u0000\u0001\u0007\u0000\u0000\u0000node1#\u0006\u0014\u002a");
			assertEquals(Arrays.asList("node1|7|0|6|LIGHT| 42|null"), rows());
		} finally {
			Files.write(USER_SENSORS, before);
		}
	}
}
