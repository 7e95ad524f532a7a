/*
 * Reads frames from a serial port, sorts each into ASCII, binary, unrecognised or camera, and
 * stores the decoded readings in a MySQL table and in log files. main loads the sensor lookup
 * tables from XML, reads the database settings, opens the port and the connection, then polls
 * readMessage every 500 ms and dispatches on the type it returns. readMessage leaves its result in
 * shared static fields (chunk, ind, answer and the camera buffer), and the parse method called
 * next reads them, so each parse call depends on the read just before it. Split or chained frames
 * are carried between reads in chunk_MITAD and chunk_old. Camera frames drive a file transfer: an
 * initial packet creates a temporary file, each data packet appends a 64-byte block and is
 * acknowledged, and an end packet moves the file into the camera folder.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MeshliumParserMisco {

	/**
	 * Lookup tables indexed by the sensor type byte of a binary frame, so 256 entries cover every
	 * unsigned byte value. SENSOR_TABLE holds the name, SENSOR_TYPE_TABLE the data type code used
	 * by parseBIN's switch, and SENSOR_FIELD_TABLE the number of values; entries not set from XML
	 * stay null and 0.
	 */
	static String[] SENSOR_TABLE = new String[256];
	static int[] SENSOR_TYPE_TABLE = new int[256];
	static int[] SENSOR_FIELD_TABLE = new int[256];

	/**
	 * Plain text file read by parseConfig, one setting per line.
	 */
	static final String config = "/mnt/lib/cfg/sensorDBParser"; 
	static final String frame_log = "/mnt/lib/cfg/parser/frame.log";
	static final String sensor_log = "/mnt/lib/cfg/parser/sensor.log";
	/**
	 * Opened without append for every frame, so it holds only the latest frame as HTML fragments.
	 */
	static final String last_frame = "/mnt/lib/cfg/parser/last_frame.log";
	static final File camera_log = new File ("/mnt/lib/cfg/camera/camera.log");
	static final String path = "/mnt/user/camera/";
	static final String path_tmp = "/tmp/";
	/**
	 * Single-byte status codes: ok and nok are compared with the status of a camera end packet,
	 * ack and nack are sent back as the last byte of a reply.
	 */
	static final byte[] ok = {0x04};
	static final byte[] nok = {0x18};
	static final byte[] ack = {0x06};
	static final byte[] nack = {0x15};
	/**
	 * Set to 1 by an initial camera packet whose file name contains "mp4"; closeFile reads it to
	 * choose the extension and clears it.
	 */
	static int video = 0;
	
	/**
	 * Camera transfer state shared by parseCamera, createFile, writeFile and closeFile; fos stays
	 * open from the initial packet until the end packet.
	 */
	static File file_camera;
	static File new_file;
	static FileOutputStream fos;
	static String new_name_file;
	static String name_path;
	static String name_file;
	static String serial_id;
	static int type_frame_camera;
	static byte[] data_camera_aux;
	/**
	 * Number of data packets announced by the initial packet; count_package is the position
	 * expected next and only advances when a packet at that position is written.
	 */
	static int n_packages;
	static int count_package = 0;

	/**
	 * initializePort opens only the serial port whose name equals this string.
	 */
	static String portZB = "/dev/ttyS0";
	static OutputStream outStream;
	static InputStream inStream;

	/**
	 * Position of the first frame marker in chunk, set by readMessage; parseBIN moves it to the
	 * hash after the device id.
	 */
	static int ind;
	/**
	 * Bytes of the current frame, with answer holding its text from the marker onward; readMessage
	 * sets both and the parse methods read them.
	 */
	static byte[] chunk;
	static String answer;
	/**
	 * Created once by connectDB; every insert prepares its statement on this statement's
	 * connection.
	 */
	static Statement st;

	static BufferedWriter framelog;
	static BufferedWriter sensorlog;
	static BufferedWriter last;

	/**
	 * Fields of the frame being parsed, shared by the log writes and the inserts; parseRAW sets
	 * the identifiers back to null or -1.
	 */
	static String id_wasp = null;
	static String id_secret = null;
	static int frame_type = -1;
	static int frame_number = -1;
	static String sensor = null;
	static String value = null;
	static String raw = null;

	static String database = null;
	static String table = null;
	static String ip = null;
	static String port = null;
	static String user = null;
	static String password = null;

	/**
	 * Bytes from a second marker in the same read, replayed by the next readMessage call instead
	 * of reading the port.
	 */
	static int available_old = 0;
	static byte[] chunk_old;

	/**
	 * A frame that looked incomplete; the next readMessage appends newly available bytes to it.
	 * main clears available_MITAD once a frame is returned.
	 */
	static int available_MITAD = 0;
	static byte[] chunk_MITAD;

	/**
	 * Wall-clock times of the initial and end camera packets, used for the transfer time written
	 * to the camera log.
	 */
	static long endTime;
	static long startTime;

	// main function
	public static void main(String[] args) {

		// start application
		System.out.println("=============================================================================\n" +
				"                     ** Example Vendor Meshlium Parser Misco **\n" +
				"=============================================================================\n");

		// load sensor types
		parseXML();
		// Base file first, then the user file, so user entries overwrite base entries with the
		// same id. parseConfig must run before connectDB, which builds its URL from the fields it
		// fills.
		parseUserXML();

		// read configuration from file
		parseConfig();

		// initialize port
		initializePort();

		// connect to database
		connectDB();


		// loop for reading messages
		while (true) {

			// read message
			int type = readMessage();


			// discard empty messages
			if (type != -1) {	

				// reset value
				available_MITAD = 0;

				// ASCII frame
				if (type == 1) {

					// Type codes come from readMessage: 1 ASCII, 0 binary, 2 text without a
					// marker, 3 camera, -1 nothing usable yet.
					parseASCII();
				}			
				// BINARY frame
				else if (type == 0) {

					parseBIN();
				}
				// CORRUPTED frame
				else if (type == 2) {

					parseRAW();
				}
				//Camera frame
				else if (type == 3){

					try {
						// An IOException from the camera transfer is printed and the loop goes on
						// with the next read.
						parseCamera();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// One dot per pass shows the loop is running; the user sensor file is then reloaded so
			// edits take effect without a restart.
			System.out.print(".");
			// load sensor types
			parseUserXML();

			// sleep for a time
			try {
				// Pause between polls; bytes arriving meanwhile wait in the port's input stream.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}


	}

	/**
	 * This function parses the XML file
	 * 
	 */
	private static void parseXML() {

		// Each sensor element needs id, string, fields and type children with text. id indexes the
		// 256-entry tables, so it must lie in 0..255; an id outside that range or a non-numeric
		// value throws an unchecked exception that none of these catch blocks handle.
		try {
			File archivo = new File("/mnt/lib/cfg/parser/sensors.xml");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory 
					.newInstance();
			// External general and parameter entities are turned off so the parser does not load
			// entity content from outside the file.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(archivo);
			// normalize merges adjacent text nodes, so item(0) of each child holds the whole
			// value.
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("sensor");

			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;
					// Example: an element with id 5, fields 3 and type 1 makes parseBIN read three
					// 16-bit values after sensor byte 5.
					int id = Integer.parseInt(eElement.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
					SENSOR_TABLE[id] = eElement.getElementsByTagName("string").item(0).getChildNodes().item(0).getNodeValue();
					SENSOR_FIELD_TABLE[id] = Integer.parseInt(eElement.getElementsByTagName("fields").item(0).getChildNodes().item(0).getNodeValue());
					SENSOR_TYPE_TABLE[id] = Integer.parseInt(eElement.getElementsByTagName("type").item(0).getChildNodes().item(0).getNodeValue());
				}
			}
		} catch (IOException e) {
			// A missing or malformed file only prints the error; entries loaded earlier stay in
			// the tables.
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This function parses the user XML file
	 * 
	 */
	private static void parseUserXML() {

		// Same reading as parseXML but for the user file. It runs at start-up and on every loop
		// pass, overwriting entries by id each time, and entries removed from the file keep their
		// last loaded values.
		try {
			File archivo = new File("/mnt/lib/cfg/parser/user_sensors.xml");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory 
					.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(archivo);
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("sensor");

			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;
					int id = Integer.parseInt(eElement.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
					SENSOR_TABLE[id] = eElement.getElementsByTagName("string").item(0).getChildNodes().item(0).getNodeValue();
					SENSOR_FIELD_TABLE[id] = Integer.parseInt(eElement.getElementsByTagName("fields").item(0).getChildNodes().item(0).getNodeValue());
					SENSOR_TYPE_TABLE[id] = Integer.parseInt(eElement.getElementsByTagName("type").item(0).getChildNodes().item(0).getNodeValue());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	private static void parseConfig() {

		// open configuration file
		try {
			// Lines are read in fixed order: database, table, ip, port, user, password. A shorter
			// file leaves the remaining fields null, and a missing file only prints the error.
			BufferedReader in = new BufferedReader(new FileReader(config));
			database = in.readLine();
			table = in.readLine();
			ip = in.readLine();
			port = in.readLine();
			user = in.readLine();
			password = in.readLine();
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private static void connectDB() {

		try {
			Class.forName("com.mysql.jdbc.Driver"); 
			Connection conexion = DriverManager.getConnection("jdbc:mysql://" + ip + ":" + port + "/" + database, user, password);
			// The parse methods prepare their inserts on this statement's connection for the rest
			// of the run.
			st = conexion.createStatement(); 
		} catch (ClassNotFoundException e2) {
			e2.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private static void initializePort() {

		try
		{
			// Walks every port the library reports and opens only the serial one named portZB; if
			// none matches, outStream and inStream stay null.
			Enumeration ports = CommPortIdentifier.getPortIdentifiers();
			while (ports.hasMoreElements())
			{
				CommPortIdentifier pID = (CommPortIdentifier)ports.nextElement();
				if (pID.getPortType() == CommPortIdentifier.PORT_SERIAL)
				{
					if(pID.getName().equals(portZB)){

						/* Open the port represented by the CommPortIdentifier object. */
						SerialPort serPort = (SerialPort)pID.open(portZB, 2000);

						/* Open an output stream to the port. */
						outStream = serPort.getOutputStream();
						// Both directions use this port: readMessage reads inStream, write_id and
						// write_wasp write outStream. The port is then set to 38400 baud, 8 data
						// bits, 1 stop bit and no parity.
						inStream = serPort.getInputStream();
						
						/* Configure the serial port. */
						serPort.setSerialPortParams(38400, SerialPort.DATABITS_8,
								SerialPort.STOPBITS_1,
								SerialPort.PARITY_NONE);
					}
				}
			}
		}
		catch (PortInUseException e)
		{
			// Errors are only printed, so main enters its loop even without an open port.
			System.out.println("PortInUseException : " + e);
		} 
		catch (Exception e)
		{
			System.out.println("Exception : " + e);
		}
	}

	/**
	 * Returns 1 for a complete ASCII frame, 0 for binary, 2 for text without a marker, 3 for
	 * camera, and -1 when nothing arrived, a read failed or the frame looks incomplete. Input
	 * comes, in this order of preference, from a saved second frame, from a saved partial frame
	 * plus new bytes, or from a fresh read of the port.
	 */
	private static int readMessage() {

		try {

			int available;
			
			// available_old is reset to 0 when this tail holds a single frame and reassigned when
			// it holds two again.
			if (available_old > 0) {

				// use the remainder kept from the previous read
				available = available_old;
				chunk = chunk_old;

			}
			// needs to concatenate
			else if (available_MITAD > 0) {
				
				// Reads what the port holds now and appends it to the stored partial frame, so a
				// frame split across two polls is examined as one.
				int available_concat = inStream.available();
				
				byte[] toconcatenate = new byte[available_concat];
				
				inStream.read(toconcatenate, 0, available_concat);
				
				// usar aqui como available el tamano del concatenado
				chunk = new byte[available_MITAD + available_concat];
				
				// copy original plus what was read
				System.arraycopy(chunk_MITAD, 0, chunk, 0, available_MITAD);
				System.arraycopy(toconcatenate, 0, chunk, available_MITAD, available_concat);
				
				// update size
				available = available_MITAD + available_concat;
			}
			else {
				// available() gives the bytes readable without blocking; when it is 0 nothing
				// below runs and -1 is returned.
				available = inStream.available();
				
				chunk = new byte[available];
				inStream.read(chunk, 0, available);		
			}

			// if available, receive
			if(available > 0) {	

				// message text
				String answer_ = new String(chunk, "ISO-8859-1");				
				// ISO-8859-1 maps each byte to one char, so the string indexes used below equal
				// byte indexes in chunk.
				System.out.println(answer_);

				// '<=>' character position 
				ind = answer_.indexOf("<=>");
				
				// encontrar '<=>'
				if (ind != -1){
					
					// Searching from ind + 2 starts at the marker's last character, skipping the
					// first marker; adding 2 to in2 makes it relative to ind. Example: for
					// <=>AB<=>CD with ind 0, ans2 is >AB<=>CD, in2 becomes 3 then 5, the first
					// frame is bytes 0..4 and the saved tail starts at byte 5.
					String ans2 = answer_.substring(ind + 2);
					int in2 = ans2.indexOf("<=>");
					
					// si DOS encadenadas
					if (in2 != -1){
					
						in2 = in2 + 2;
						
						System.out.println ("DOS ENCADENADAS");

						// Keeps the bytes from the second marker to the end for the next call,
						// then cuts chunk down to everything before it, including any bytes before
						// the first marker.
						chunk_old = new byte[available - in2 - ind];
						
						for (int ij = (in2 + ind); ij < available; ij++){
							chunk_old[ij - in2 - ind] = chunk[ij];
						}
						
						available_old = available - in2 - ind;
						
						byte[] chunk_swap = new byte[ind + in2];
						
						for (int jk = 0; jk < ind + in2; jk++) {
							chunk_swap[jk] = chunk[jk];
						}
						
						chunk = chunk_swap;
						
						// text inside frame '<=>___<=>'
						answer = answer_.substring(ind, in2 + ind);
						
						// actualizar available segun el tamano
						available = ind + in2;
						
					}
				
					else {
						// text inside frame '<=>___<=>'
						answer = answer_.substring(ind);
						available_old = 0;
					}

					// check if message is corrupted
					if (chunk.length < ind + 5) {

						// Fewer than five bytes from the marker means the type byte at ind + 3 or
						// the count byte at ind + 4 is missing, so the bytes are kept and joined
						// with the next read.
						System.out.print("POSIBLE MITAD");

						// how many arrived
						available_MITAD = available;

						// keep what was read
						chunk_MITAD = chunk;
						
						return -1;
					}
					
					// get frame type
					int type = chunk[ind + 3] & 0xFF;

					// camera frame
					if (type >= 100 && type <= 104) {

						// Types 100 to 104 are camera frames; the whole chunk, including any bytes
						// before the marker, is copied for parseCamera, whose offsets count from
						// the start of this copy.
						type_frame_camera = type;

						if(chunk.length > 0) {

							data_camera_aux = new byte[chunk.length];

							for (int i = 0; i < chunk.length;i++){

								data_camera_aux[i] = chunk[i];
							}
							
							return 3;
						}

						return 3;
					}
					// ASCII
					else if (type >= 128){

						// get number of fields
						int n_fields  = chunk[ind + 4] & 0xFF;

						// for counting hashs
						int n_hash = 0;

						// Scanning starts at the count byte and must find n_fields + 4 hashes: one
						// after the header, one after each of the internal id, device id and frame
						// number, and one after each field. Example: with 2 fields the loop stops
						// after the sixth hash.
						int contad = ind + 4;

						// while not all expected hashs are found, seek for them
						while((n_fields + 4) > n_hash) {

							// if read more than available
							if (contad >= available) {
								
								// Running out of bytes before all hashes are seen marks the frame
								// as partial.
								System.out.print("POSIBLE MITAD");

								// how many arrived
								available_MITAD = available;

								// keep what was read
								chunk_MITAD = chunk;
								
								return -1;
							}

							if (chunk[contad] == 0x23){   // hash
								n_hash ++;     
							}

							contad++;
						}  

						// if the frame seems correct and complete
						if ((chunk[ind + 4]) == (answer.split("#").length - 4) || 
								(chunk[ind + 4]) == (answer.split("#").length - 5)  )	{

							// The count byte must equal the number of hash-separated segments
							// minus 4 or minus 5. Example: header, then #A#B#7#T:1#H:2# splits
							// into 6 segments because split drops the trailing empty one, and 6 -
							// 4 = 2 matches a count of 2.
							System.out.println("\nFrame: " + answer);
							return 1;
						}
						else {	

							// A count that disagrees is also kept as partial and checked again
							// with more bytes.
							System.out.println("POSIBLE MITAD " + chunk[ind + 4]
									+ " - " + (answer.split("#").length - 4));
							
							// how many arrived
							available_MITAD = available;

							// keep what was read
							chunk_MITAD = chunk;
							
							return -1;
						}
					}
					// binary
					else {
						// Any other type below 128 is treated as binary without a length check
						// here; parseBIN bounds its own reads.
						System.out.println("\nFrame: " + answer);
						return 0;
					}
				}
				
				// corrupted frame
				else {
				
					// Without a marker the whole read is passed on as an unrecognised frame.
					answer = answer_;

					System.out.println("\nFrame: " + answer);
					return 2;
				}
			}
		} catch (IOException e) {

			// something went wrong
			e.printStackTrace();  
			// Read errors are printed and reported the same as no message.
			return -1;
		}

		return -1;
	}


	/**
	 * Segments 1 to 3 of answer give the internal id, device id and frame number; each later
	 * segment of the form name:value becomes one log entry and one database row, and segments that
	 * do not split into exactly two parts on ':' are skipped.
	 */
	private static void parseASCII() {

		// get fields by separator
		String[] palabra = answer.split("#");

		try {
			// frame_log and sensor_log are opened for appending and last_frame is truncated; all
			// three are closed at the end of the method.
			framelog = new BufferedWriter(new FileWriter(frame_log, true));
			sensorlog = new BufferedWriter(new FileWriter(sensor_log, true));
			last = new BufferedWriter (new FileWriter(last_frame));

			framelog.write(answer);
			framelog.newLine();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// 0 - '<=>', 1 - 'my_id' , 2 - WASPMOTE ID , 3 - FRAME NUMBER , 4 - SENSOR & VALUE
		id_secret = palabra[1];
		id_wasp = palabra[2];
		// answer starts at the marker, so char 3 is the frame type byte, 128 to 255 for frames
		// sent here.
		frame_type = answer.charAt(3) & 0xff;
		// A frame number that is not a decimal integer throws NumberFormatException, which no
		// catch block here handles.
		frame_number = Integer.valueOf(palabra[3]);		    
		raw = null;

		try{
			// Each frame makes one sensor log line: this prefix, then a ,name:value pair per
			// sensor, ended by the newLine at the end of the method.
			sensorlog.write("ASCII-" + id_secret + "-" + id_wasp + "-" + frame_type + "-" + frame_number + "-");
			last.write("<b>ASCII frame</b>" + "<br/><b>Internal ID:</b>" + id_secret + " <b>Waspmote ID:</b>" + id_wasp + " <b>Frame Type:</b>" + frame_type + " <b>Frame Number:</b>" + frame_number + "<br />");
		}
		catch(IOException eio2){
			eio2.printStackTrace();
		}

		for(int i = 0; i < palabra.length; i++){
			if (i > 3){
				String[] dato = palabra[i].split(":");
				if (dato.length == 2){

					sensor = dato[0];	
					value = dato[1];

					try {
						sensorlog.write("," + sensor + ":" + value);
						last.write("<b>" + sensor + ":</b>" + value + "<br />");
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					try {

						// insert into database
						System.out.println("INSERT INTO " + table + " (id_wasp, id_secret, frame_type, frame_number, sensor, value, sync) "
								+ "VALUES ('" + id_wasp + "','" + id_secret + "','" + frame_type + "','" + frame_number + "','" + sensor + "','" + value + "','0')");
						
						// Values are bound as parameters, while the table name from the
						// configuration file is joined into the SQL text; each row is written with
						// sync 0. A failed insert is printed and the next sensor is still
						// processed.
						PreparedStatement insert = st.getConnection().prepareStatement("INSERT INTO " + table + " (id_wasp, id_secret, frame_type, frame_number, sensor, value, sync) "
								+ "VALUES (?,?,?,?,?,?,'0')");
						insert.setString(1, String.valueOf(id_wasp));
						insert.setString(2, String.valueOf(id_secret));
						insert.setString(3, String.valueOf(frame_type));
						insert.setString(4, String.valueOf(frame_number));
						insert.setString(5, String.valueOf(sensor));
						insert.setString(6, String.valueOf(value));
						insert.executeUpdate();
						insert.close();
					} 
					catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}

		try {
			last.close();
			sensorlog.newLine();
			framelog.close();
			sensorlog.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}


	/**
	 * Decodes a binary frame: a little-endian 32-bit internal id at marker + 5, a device id text
	 * up to the next hash, a frame number byte, then records of a sensor type byte followed by
	 * data laid out as the sensor tables describe. Each record becomes a log entry and a database
	 * row.
	 */
	private static void parseBIN(){

		// Fewer than two hash-separated segments means no hash follows the header, and the frame
		// is dropped without logging.
		String[] palabra = answer.split("#");

		// if corrupted return
		if(palabra.length < 2) return;

		try {
			framelog = new BufferedWriter(new FileWriter(frame_log, true));
			sensorlog = new BufferedWriter(new FileWriter(sensor_log, true));
			last = new BufferedWriter (new FileWriter(last_frame));

			framelog.write(answer);
			framelog.newLine();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// search for the hash after the waspmote id (none: corrupted)
		int ind2 = chunk.length - ind;
		// The search starts at ind + 9, after the marker, type, count and four id bytes; ind2 is
		// an offset from the marker and stays at the end of chunk when no hash is found.
		for (int i = ind + 9; i < chunk.length; i++){    
			if ((chunk[i] & 0xFF) == 0x23){
				ind2 = (i - ind);
				break;
			}      	
		}
		int start = ind;
		// From here ind points at the hash ending the device id and start keeps the marker
		// position. Example for the id below: bytes 0x01 0x02 0x00 0x00 at start + 5 give 513.
		ind += ind2;

		// now read bytes

		// get internal id
		id_secret = ((((chunk[start + 5]) & 0xFF) | (((chunk[start + 6]) & 0xFF) << 8) | (((chunk[start + 7]) & 0xFF) << 16) | (((chunk[start + 8]) & 0xFF) << 24))) + "";
		// get waspmote id
		if((chunk[start + 9] & 0xFF) != 0x23){    // hash

			id_wasp = "";

			int condpar = start + 9;

			// until the next hash
			while(condpar < chunk.length && (chunk[condpar] & 0xFF) != 0x23){    // hash

				// answer begins at the marker, so chunk index condpar matches answer index condpar
				// - start.
				id_wasp = id_wasp + answer.charAt(condpar - start);

				// increase
				condpar++;
			}
		}
		else {
			id_wasp = "";
		}

		frame_type = answer.charAt(3) & 0xff;

		// No byte after the hash means there is no frame number; the frame is then kept in
		// frame_log only.
		if (ind+1 >= chunk.length){
			System.out.println("Message corrupted");
			try {
				last.close();
				framelog.close();
				sensorlog.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}

		frame_number = (chunk[ind+1]) & 0xFF;
		raw = null;

		try{
			sensorlog.write("BINARY-" + id_secret + "-" + id_wasp + "-" + frame_type + "-" + frame_number + "-");
			last.write("<b>BINARY frame</b>" + "<br/><b>Internal ID:</b>" + id_secret + " <b>Waspmote ID:</b>" + id_wasp + " <b>Frame Type:</b>" + frame_type + " <b>Frame Number:</b>" + frame_number + "<br />");
		}
		catch(IOException eio2){
			eio2.printStackTrace();
		}

		// Records start two bytes after the hash. Each pass consumes the type byte, so the loop
		// ends even for types without a table entry, which give sensor null and an empty value, as
		// does any data type outside 0 to 5.
		int cont = (ind + 2);
		System.out.println("--");

		while(cont < chunk.length) {

			System.out.println(chunk[cont] & 0xFF);

			// get sensor type
			int type = chunk[cont++] & 0xFF;

			// get sensor name
			sensor = SENSOR_TABLE[type];

			// get sensor data type
			int data_type = SENSOR_TYPE_TABLE[type];

			// get sensor fields
			int field_n = SENSOR_FIELD_TABLE[type];

			value = "";

			switch (data_type) {

			// INT8 sensor
			case 0:
				// INT8: one unsigned byte per field. This and the other loops stop when the bytes
				// left cannot hold one more value, so a truncated frame yields fewer values.
				for(int n = 0; n < field_n && cont < chunk.length; n++,cont++) {

					value += " "+(chunk[cont] & 0xFF);
				}

				break;

				// INT16 sensor
			case 1:
				for(int n = 0; n < field_n && cont + 1 < chunk.length; n++,cont+=2) {
					// INT16: big-endian, with the high byte unmasked so it carries the sign.
					// Example: 0xFF 0x38 gives -200, 0x01 0x02 gives 258.
					value += " "+(chunk[cont] << 8 | (chunk[cont+1] & 0xFF));	
				}

				break;

				// FLOAT sensor
			case 2:
				for(int n = 0; n < field_n && cont + 3 < chunk.length; n++,cont+=4) {
					// FLOAT: four little-endian bytes reinterpreted as an IEEE 754 float; bytes 00
					// 00 80 3F give 1.0.
					int asInt = ((chunk[cont] & 0xFF) 
							| ((chunk[cont+1] & 0xFF) << 8) 
							| ((chunk[cont+2] & 0xFF) << 16) 
							| ((chunk[cont+3] & 0xFF) << 24));
					value += " "+ Float.intBitsToFloat(asInt);
				}

				break;

				// STRING sensor
			case 3:
				// STRING: a length byte, then that many bytes taken as chars; field_n is not used.
				int lon = cont < chunk.length ? chunk[cont] & 0xFF : 0; cont++;
				for(int m = 0; m < lon && cont < chunk.length; m++,cont++) {
					value += (char)chunk[cont];
				}

				break;

				// LONG sensor
			case 4:
				for(int n = 0; n < field_n && cont + 3 < chunk.length; n++,cont+=4) {
					// LONG: four little-endian bytes as a signed 32-bit int.
					value += " "+((chunk[cont] & 0xFF) 
							| ((chunk[cont+1] & 0xFF) << 8) 
							| ((chunk[cont+2] & 0xFF) << 16) 
							| ((chunk[cont+3] & 0xFF) << 24));
				}

				break;

				// LPS sensor: length and string
			case 5:
				// LPS is read the same way as STRING: a length byte, then that many bytes.
				int lon2 = cont < chunk.length ? chunk[cont] & 0xFF : 0; cont++;
				for(int m = 0; m < lon2 && cont < chunk.length; m++,cont++) {
					value += (char)chunk[cont];
				}

				break;
			}

			try {
				sensorlog.write("," + sensor + ":" + value);
				last.write("<b>" + sensor + ":</b>" + value + "<br />");	
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {

				// insert into database
				System.out.println("INSERT INTO " + table + " (id_wasp, id_secret, frame_type, frame_number, sensor, value, sync) "
						+ "VALUES ('" + id_wasp + "','" + id_secret + "','" + frame_type + "','" + frame_number + "','" + sensor + "','" + value + "','0')");

				// Same insert as in parseASCII, one row per sensor record with sync 0.
				PreparedStatement insert = st.getConnection().prepareStatement("INSERT INTO " + table + " (id_wasp, id_secret, frame_type, frame_number, sensor, value, sync) "
						+ "VALUES (?,?,?,?,?,?,'0')");
				insert.setString(1, String.valueOf(id_wasp));
				insert.setString(2, String.valueOf(id_secret));
				insert.setString(3, String.valueOf(frame_type));
				insert.setString(4, String.valueOf(frame_number));
				insert.setString(5, String.valueOf(sensor));
				insert.setString(6, String.valueOf(value));
				insert.executeUpdate();
				insert.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		try {
			last.close();
			sensorlog.newLine();
			framelog.close();
			sensorlog.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}


	/**
	 * Stores an unrecognised frame whole: logged as RAW, shown in the last-frame file and inserted
	 * with only the sync and raw columns given.
	 */
	private static void parseRAW() {

		try {
			framelog = new BufferedWriter(new FileWriter(frame_log, true));
			sensorlog = new BufferedWriter(new FileWriter(sensor_log, true));
			last = new BufferedWriter (new FileWriter(last_frame));

			framelog.write(answer);
			framelog.newLine();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// NULL not identified instances 
		id_secret = null;
		// Clearing the shared fields keeps values of the previous frame out of this frame's
		// output.
		id_wasp = null;
		frame_type = -1;
		frame_number = -1;
		raw = answer;
		sensor = null;
		value = null;

		try {
			sensorlog.write("RAW-" + answer);
			last.write("<b>RAW frame</b><br/><b>Frame:</b>" + answer + "<br />");
		} catch (IOException e1) {
			e1.printStackTrace();
		}


		try {

			// insert into database
			System.out.println("INSERT INTO " + table + " (sync, raw) "
					+ "VALUES ('0','" + raw + "')");

			PreparedStatement insert = st.getConnection().prepareStatement("INSERT INTO " + table + " (sync, raw) "
					+ "VALUES ('0',?)");
			insert.setString(1, String.valueOf(raw));
			insert.executeUpdate();
			insert.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try {
			last.close();
			sensorlog.newLine();
			framelog.close();
			sensorlog.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Two lowercase hex digits per byte; %02x formats a Byte as unsigned 8 bits, so -1 gives ff.
	 */
	private static String bytesToHex(byte[] in) {
		final StringBuilder builder = new StringBuilder();
		for(byte b : in) {
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}

	/*--------------------------------------------------------------*/
	/*--------------------------------------------------------------*/

	// Functions created to check the camera

	private static int createFile(String name) {

		// Create file
		file_camera = new File (name);

		// Returns 1 once fos is open on a new empty file. An existing file is deleted and the
		// method calls itself to create it again; an IOException, or a file that could not be
		// created and does not exist, returns 0.
		try {

			if (file_camera.createNewFile()) {

				//Create the new FileOutputStream pointing at the new created file
				fos = new FileOutputStream(file_camera);

				return 1;
			}
			else if (file_camera.exists()){

				//Erases the existing file
				file_camera.delete();

				//Creates a new file
				createFile(name);

				return 1;
			}
		}
		catch (IOException e) {		
			e.printStackTrace();
		}

		return 0;		
	}

	/**
	 * Appends exactly the first 64 bytes of data to fos; name is not used and data must hold at
	 * least 64 bytes. Returns true or rethrows the write failure to parseCamera.
	 */
	protected static boolean writeFile(String name, byte[] data) throws IOException {

		try {
			//Append the data to the end of the file
			fos.write(data, 0 , 64);

		}
		catch (IOException e)
		{throw e;}

		return true;
	}

	/**
	 * Ends a camera transfer: closes fos, names the final file from serial_id and the date read
	 * from the temporary file, copies it into the camera folder and deletes the temporary file. It
	 * uses fos and file_camera, so createFile must have run first.
	 */
	protected static void closeFile() throws IOException {

		//Close the file

		try {  	
			//Flush data to the file
			fos.flush();
			//Close output stream
			fos.close();

		}
		catch(IOException e)
		{
			throw e;
		} 

		//Calculate the name of the file
		String date_file = calculate_date(file_camera);

		// The name joins path, a fixed prefix, serial_id and the date; video chooses .mp4 and is
		// cleared for the next transfer, otherwise .jpg is used.
		if (video == 1) {
			new_name_file = path + "Waspmote_" + serial_id + "_" + date_file + ".mp4";
			video = 0;
		} else {
			new_name_file = path + "Waspmote_" + serial_id + "_" + date_file + ".jpg";
			System.out.println("Fotoo!");
		}

		//Create File object
		new_file = new File(new_name_file);

		// serial_id comes from the received frame, so the resolved name must stay inside path;
		// otherwise the temporary file is deleted and nothing is copied.
		if (!isInsideFolder(path, new_file)) {
			System.out.println("Invalid file name: " + new_name_file);
			file_camera.delete();
			return;
		}

		//Copy the received file to the destination folder

		copyFile(file_camera, new_file);

		//Delete the temporary file

		file_camera.delete();

	}

	/**
	 * Compares canonical paths, which have . and .. resolved. The trailing separator makes
	 * /mnt/user/camera2/x fail for base /mnt/user/camera, which a bare prefix test would accept.
	 */
	private static boolean isInsideFolder(String base, File f) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Copies in 1024-byte blocks until read returns no more bytes. These local streams shadow the
	 * serial port fields of the same names; errors are printed, not rethrown.
	 */
	private static void copyFile(File sourceFile, File destFile) {

		InputStream inStream       = null;
		OutputStream outStream     = null;

		try {

			inStream = new FileInputStream(sourceFile);
			outStream = new FileOutputStream(destFile);

			byte[] buffer = new byte[1024];

			int length;

			//copy the file content in bytes 
			while ((length = inStream.read(buffer)) > 0){

				outStream.write(buffer, 0, length);

			}

			inStream.close();
			outStream.close();

			System.out.println("File is copied successful!");

		} catch(IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Reads the first 541 bytes of the file and takes a 19-character text at offset 522, laid out
	 * as year, month, day, hour, minute and second with one separator byte between each, so
	 * YYYY?MM?DD?HH?MM?SS becomes DD-MM-YYYY--HH-MM-SS. The bytes are decoded with the platform
	 * default charset; an I/O error returns "00".
	 */
	private static String calculate_date(File name) {

		int initial = 522;
		int fin = 541;
		byte[] bytes_date = new byte [fin];

		byte[] dia = new byte [2];
		byte[] mes = new byte[2];
		byte[] anyo = new byte[4];
		byte[] hora = new byte[2];
		byte[] min = new byte[2];
		byte[] seg = new byte[2];

		try {

			FileInputStream fr = new FileInputStream(name);

			//Each position has the value to date
			fr.read(bytes_date);

			fr.close();

			for (int i = 0; i < 4; i++){
				anyo[i] = bytes_date[initial + i];
			}

			String s_anyo = new String(anyo);

			for (int i = 0; i < 2; i++){
				mes[i] = bytes_date[initial + 5 + i];
			}

			String s_mes = new String(mes);

			for (int i = 0; i < 2; i++){
				dia[i] = bytes_date[initial + 8 + i];
			}

			String s_dia = new String(dia);

			for (int i = 0; i < 2; i++){
				hora[i] = bytes_date[initial + 11 + i];
			}

			String s_hora = new String(hora);

			for (int i = 0; i < 2; i++){
				min[i] = bytes_date[initial + 14 + i];
			}

			String s_min = new String(min);

			for (int i = 0; i < 2; i++){
				seg[i] = bytes_date[initial + 17 + i];
			}

			String s_seg = new String(seg);

			return s_dia + "-" + s_mes + "-" + s_anyo + "--" + s_hora + "-" + s_min + "-" + s_seg;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "00";
		} catch (IOException e) {
			e.printStackTrace();
			return "00";
		}
	}

	/**
	 * Reads only b[0] and b[1] as an unsigned big-endian 16-bit value, so b must hold at least two
	 * bytes; {0x01, 0x02} gives 258.
	 */
	public static int convertByteToInt(byte[] b) {
		// adapt the byte array size to the data you wish to represent

		int value = 0;

		for (int i = 0; i < 2; i++) {

			int shift = (2 - 1 - i) * 8;

			value += (b[i + 0] & 0x000000FF) << shift;

		}
		return value;
	}

	/**
	 * Handles one camera frame by type_frame_camera: 100 opens a transfer, 102 writes one 64-byte
	 * block, 104 ends it, and other types do nothing. Replies go back over the serial port with
	 * the fixed session byte in id_session.
	 */
	private static void parseCamera() throws IOException {

		byte[] id_session = {0x11};

		//If frame type is initial
		if (type_frame_camera == 100) {

			// An initial packet shorter than 22 bytes is refused with nack.
			if (data_camera_aux.length < 22) {

				write_wasp(id_session, nack);

			} else {

				//---Starts Initial Package----

				String[] initial_packet = answer.split("#"); 

				System.out.println("Initial_Package");

				// Segment 0 holds the marker, type byte and serial id, so substring(4) leaves the
				// serial id; segment 1 is the file name and segment 2 the packet count.
				String aux = initial_packet[0];

				//The aux array has now the data sends by waspmote
				//Warning! The primary <=> is beginning of the aux

				serial_id = aux.substring(4);

				name_file = initial_packet[1];

				// The name is checked before use so that a name containing .. cannot resolve
				// outside /tmp/; a refused name gets nack.
				if (!isInsideFolder(path_tmp, new File(path_tmp + name_file))) {
					System.out.println("Invalid file name: " + name_file);
					write_wasp(id_session, nack);
					return;
				}

				if (name_file.indexOf("mp4")>-1){
					video = 1;
					System.out.println("Video");
				}

				System.out.println("Name: " + name_file);

				name_path = path_tmp + name_file;

				n_packages = Integer.parseInt(initial_packet[2]);

				startTime = System.currentTimeMillis();

				// Resetting the expected position and the start time here lets a new transfer
				// begin even when the previous one never ended.
				count_package = 0;

				// The ack for an initial packet goes out through write_id; replies to data packets
				// use write_wasp.
				createFile(name_path);

				/*--------------------------------------------------------------*/
				write_id(id_session, ack);



			}

			//--------------------Ends Initial Package--------------------------

			//If frame type is package
		} 

		else if (type_frame_camera == 102){

			int[] check_package = new int[n_packages];

			for(int i=0; i < n_packages ;i++) {
				check_package[0]=0;
			}

			//Concatenate the higher and lower bytes of pos
			byte[] p = new byte[2];

			// The block position is little-endian at bytes 5 and 6, so swapping them lets
			// convertByteToInt read it; 0x03 at byte 5 and 0x00 at byte 6 give 3.
			p[0] = data_camera_aux[6];
			p[1] = data_camera_aux[5];

			//Converts the array value in a int value


			int p_int = convertByteToInt(p);

			byte[] data = new byte[64];

			// A data packet must be exactly 71 bytes: 7 header bytes, then the 64 data bytes
			// copied from offset 7.
			if (data_camera_aux.length != 71) {

				write_wasp(id_session, nack);

				return;

			}

			//Not repeat frame
			if(p_int == count_package) {

				//Copy data
				for(int i=0; i < 64; i++){
					data[i] = data_camera_aux[i+7];
				}

				//Write
				if (writeFile(name_path,data)) {

					//Sent OK

					write_wasp(id_session, ack);

					// count_package moves only after the block is written and acknowledged, so the
					// next packet must carry the next position.
					count_package++;

				}

				// A packet whose position differs from count_package, such as a repeat of the last
				// block, is neither written nor answered.
				return;
			} 


		}
		//If frame type is end of transfer
		else if (type_frame_camera == 104){

			//Close the file. Returns hour
			String end_data = answer;

			//Pos of h
			int inicio = end_data.indexOf("h");

			//Hour
			String s_hour = end_data.substring((inicio) + 1);

			//Sequence Number
			String s_seq = end_data.substring(4,5);

			//status of the packet
			byte[] status = end_data.substring((inicio) + 2, (inicio) + 3).getBytes();


			//Close file. No more data will be sent
			//status is ok

			/*-----------------------------------------------------------------*/
			if(status[0] == ok[0]) {

				// The status is the second character after the first h in the frame text; ok
				// finishes the file, nok discards it, and any other value leaves the transfer
				// open.
				closeFile();

				// Elapsed time runs from the startTime set by the initial packet.
				endTime = System.currentTimeMillis();

				long diff = endTime - startTime;

				long hours = TimeUnit.MILLISECONDS.toHours(diff);

				//substract the hours to the time
				diff -= (hours * (60 * 1000));

				long min = TimeUnit.MILLISECONDS.toMinutes(diff);

				//substract the minutes to the time 
				diff -= (min * (60 * 1000));

				long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

				FileWriter fw = new FileWriter(camera_log.getAbsoluteFile(), true);
				BufferedWriter bw = new BufferedWriter(fw);	

				// The first line of this file is logged as the protocol next to the name, time,
				// size of the copied file and serial id.
				File archivo = new File ("/mnt/lib/cfg/zigbee");

				FileReader fr = new FileReader (archivo);

				BufferedReader br = new BufferedReader(fr);

				String linea = br.readLine();

				br.close();

				bw.write("Name File: " + name_file + "   Time: " + min + "'" + seconds + "''" + "   Size: " + new_file.length() + "   Waspmote: " + serial_id + "   Protocol: " + linea + "\n"); 

				bw.close();

				//Put zero the count_package
				count_package = 0;

				//status is nok
			} else if (status[0] == nok[0]) {

				// A nok status closes and deletes the temporary file without copying anything.
				fos.close();

				file_camera.delete();

				count_package = 0;

			}
		}

	}

	/**
	 * Sends a six-byte reply: three fixed prefix bytes, reply kind 0x65, the session byte and the
	 * status byte from message. Write errors are printed, and the method returns -1 in every case.
	 */
	private static int write_id(byte[] id_session, byte[] message) {

		try{

			byte[] response = {0x3c, 0x3d, 0x3e, 0x65, id_session[0], message[0]};

			//Writes the data to the port
			outStream.write(response, 0 , 6);

		}catch(IOException e){
			e.printStackTrace();
		}

		return -1;
	}


	private static int write_wasp(byte[] id_session, byte[] message) {

		//WRITE TO WASP
		try{

			// Same six-byte layout as write_id but with reply kind 0x67; the stream is flushed
			// before the reply is written.
			outStream.flush();

			byte[] response = {0x3c, 0x3d, 0x3e, 0x67, id_session[0], message[0]};

			//Writes the data to the port
			outStream.write(response, 0 , 6);

		}catch(IOException e){
			e.printStackTrace();
		}

		return -1;
	}
}
