/*
 * Reads frames from a serial port, sorts each one as ASCII, binary or unparsed by a "<=>" marker
 * and a type byte, decodes the sensor readings, appends them to log files and inserts one database
 * row per reading. main runs setup once, in this order: sensor definitions from two XML files fill
 * three 256-slot tables indexed by sensor id, the config file supplies connection details, then
 * the port is opened and the connection made. It then polls once per second. readMessage leaves
 * the frame in the shared static fields answer, chunk and ind, which the chosen parse method
 * reads. The user sensor file is re-read on every pass, so edits to it take effect without a
 * restart.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class __MeshliumParserMisco {
	
	//********************** sensor tables definition *************************
	static String[] SENSOR_TABLE = new String[256];		// list of sensor names
	/**
	 * Data type code that selects the decoding case in parseBIN (0 to 5); slots never defined stay
	 * 0.
	 */
	static int[] SENSOR_TYPE_TABLE = new int[256];		// list of sensor types
	/**
	 * How many values of that type follow the sensor id byte; the two string types ignore it.
	 */
	static int[] SENSOR_FIELD_TABLE = new int[256];		// list of the number of fields
	//*************************************************************************
	
	//****************************** CONFIG ***********************************
	static String config = "/mnt/lib/cfg/sensorDBParser";	// config file name with db info
	/**
	 * Appended with the full text of every frame handled.
	 */
	static String frame_log = "/mnt/lib/cfg/parser/frame.log";	// frame log file
	/**
	 * Appended with one line per frame: a header, then ",sensor:value" per reading.
	 */
	static String sensor_log = "/mnt/lib/cfg/parser/sensor.log";// sensor log file
	/**
	 * Truncated on each frame, so it holds an HTML summary of only the latest frame.
	 */
	static String last_frame = "/mnt/lib/cfg/parser/last_frame.log";	// last frame received log file
	/**
	 * Device name matched against the enumerated port names in initializePort.
	 */
	static String portZB = "/dev/ttyS0";				// define ZigBee port
	//*************************************************************************
	
	//************************** serial port **********************************
	static OutputStream outStream;
	/**
	 * Both streams are set only if a serial port with the name portZB is found; otherwise they
	 * stay null.
	 */
	static InputStream inStream;
	//*************************************************************************
	
	// general index
	static int ind;

	// frame received
	static byte[] chunk;
	/**
	 * Frame text starting at the marker, set by readMessage and read by every parse method.
	 */
	static String answer;
	
	//*************************** DB connector ********************************
	static Connection conexion;
	//*************************************************************************
	//****************************** LOGS *************************************
	static BufferedWriter framelog;		// frame file log
	static BufferedWriter sensorlog;	// sensor file log
	/**
	 * Opened and closed again by each parse call.
	 */
	static BufferedWriter last;	// last frame file log
	//*************************************************************************
	
	// frame decoded parameters
	static String id_wasp = null;
	/**
	 * Decoded fields are overwritten per frame; parseRAW resets them to null and -1.
	 */
	static String id_secret = null;
	static int frame_type = -1;
	static int frame_number = -1;
	static String sensor = null;
	static String value = null;
	static String raw = null;
	
	// data DB
	static String database = null;
	/**
	 * Filled from consecutive lines of the config file by parseConfig.
	 */
	static String table = null;
	static String ip = null;
	static String port = null;
	static String user = null;
	static String password = null;
	
	// pending bytes of a following frame read together with the current one
	static int available_old = 0;
	/**
	 * Bytes from a second marker onward, handled on the next readMessage call instead of a port
	 * read.
	 */
	static byte[] chunk_old;

	//***************************** MAIN function *****************************
	public static void main(String[] args) {

		System.out.println("=============================================================================\n"
			+"                     ** Libelium Meshlium Parser Misco **\n"
			+"=============================================================================\n");
		
		int type;

		// The user file is read afterwards and writes to the same tables, so its entries replace
		// built-in ones with the same id.
		parseXML();		// read MySensors description file
		parseUserXML();	// read user sensors description file
		
		// Must run before connectDB, which builds its URL from the fields read here.
		parseConfig();	// read DB config file

		initializePort();	// initialize ZB serial port
		
		connectDB();		// connect to the corresponding DB from config file
		
		// main loop
		while(true){
			
			// check if a frame has arrived and read it
			type = readMessage();

			// -1 means nothing was read; 1 is ASCII, 0 binary, 2 an unparsed or rejected frame.
			if(type!=-1){
				if(type==1){
					parseASCII();		// parse ASCII frame
				}
				else if(type==0){
					parseBIN();			// parse binary frame
				}
				else if(type==2){
					parseRAW();		// save frame like RAW
				}
			}
			
			System.out.print(".");
			parseUserXML();	// read user sensors description file
			
			try {
				// Bytes arriving during the pause collect in the port buffer and can come in as
				// several frames at once, which readMessage splits.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	//*********************************** parseXML ***************************************************
	private static void parseXML(){
		
		// Each <sensor> element supplies id, string, fields and type; the id indexes the 256-slot
		// tables, so it must lie in 0 to 255.
		try{
			// open xml file
			File archivo = new File("/mnt/lib/cfg/parser/sensors.xml");
				
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Turns off resolution of external general and parameter entities.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(archivo);
					
			// Merges adjacent text nodes so item(0) of each child list holds the whole text value.
			doc.getDocumentElement().normalize();
					
			// extract sensor list
			NodeList nList = doc.getElementsByTagName("sensor");
					
			for (int temp = 0; temp < nList.getLength(); temp++) {
						
				Node nNode = nList.item(temp);
				//Store sensor definitions in the tables
				
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					int id = Integer.parseInt(eElement.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
					SENSOR_TABLE[id] = eElement.getElementsByTagName("string").item(0).getChildNodes().item(0).getNodeValue();
					SENSOR_FIELD_TABLE[id] = Integer.parseInt(eElement.getElementsByTagName("fields").item(0).getChildNodes().item(0).getNodeValue());
					SENSOR_TYPE_TABLE[id] = Integer.parseInt(eElement.getElementsByTagName("type").item(0).getChildNodes().item(0).getNodeValue());
				}
			}
					
		}catch(IOException e) {
			// On any error the tables keep what they held before.
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	//********************************* parseUserXML ***************************************************
	private static void parseUserXML(){

		// Same reading as parseXML but for the user file; nothing is cleared first, so ids removed
		// from the file keep their last definition.
		try{
			// open xml file
			File archivo = new File("/mnt/lib/cfg/parser/user_sensors.xml");
	
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(archivo);
			
			doc.getDocumentElement().normalize();
			
			// extract sensor list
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

		}catch(IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}		
	}
	
	//***************************parseConfig********************************************************
	private static void parseConfig(){
		
		//leer de fichero db, user, password	
		try {
			// Six lines in this order: database, table, host, port, user, password; missing lines
			// leave nulls.
			BufferedReader in = new BufferedReader(new FileReader(config));

			database=in.readLine();
			table=in.readLine();
			ip=in.readLine();
			port=in.readLine();
			user=in.readLine();
			password=in.readLine();
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	//***************************** connectDB ******************************************************
	private static void connectDB(){
		
		try {
			// Loads the MySQL JDBC driver class so DriverManager can find it.
			Class.forName("com.mysql.jdbc.Driver");
			conexion = DriverManager.getConnection("jdbc:mysql://"+ip+":"+port+"/"+database, user, password);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}


	//*********************************** initializePort **********************************************
	private static void initializePort() {

		try {
			
			Enumeration ports = CommPortIdentifier.getPortIdentifiers();

			CommPortIdentifier pID;

			while (ports.hasMoreElements()) {
				pID = (CommPortIdentifier) ports.nextElement();
				if (pID.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					if (pID.getName().equals(portZB)) {
						// Opens the port under the owner name portZB, waiting up to 2000 ms if it
						// is held.
						SerialPort serPort = (SerialPort) pID.open(portZB, 2000);	// 2s timeout open
						outStream	= serPort.getOutputStream();				// get output stream
						inStream	= serPort.getInputStream();					// get input stream
						// 38400 baud, 8 data bits, 1 stop bit, no parity.
						serPort.setSerialPortParams(38400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					}
				}
			}
		} catch (PortInUseException e) {
			System.out.println("PortInUseException : "+e);
		}
		catch (Exception e){
			System.out.println("Exception : "+e);
		}
	}
	
	//****************************** readMessage ******************************
	// Input - none
	// Output - type of frame (ASCII,BIN,RAW)
	private static int readMessage() {
		
		int available = 0;
		
		try {
			
			// A leftover frame from the previous call is handled first, and the port is not read
			// this call.
			if (available_old > 0){
				available = available_old;
				chunk = chunk_old;
			}else{
				
				// available() does not block, so the buffer is sized to what has already arrived.
				available = inStream.available();
								
				chunk = new byte[available];
				
				inStream.read(chunk,0,available);		// read all available bytes
			}
			
			if (available > 0 ) {	// if something has arrived

				// ISO-8859-1 maps each byte to one char, so string indices equal byte indices in
				// chunk.
				String answer_ = new String(chunk, "ISO-8859-1");
				
				System.out.println(answer_);

				ind = answer_.indexOf("<=>");
				
				//===================================
				
				if( ind != -1){
				
					// The substring starts at the marker's last character, so the next search
					// finds the following marker; adding 2 turns in2 into an offset from ind.
					// Example: markers at 0 and 40 give in2 = 38, then 40, so bytes 40 onward are
					// kept for later and the current frame is bytes 0 to 39.
					String ans2 = answer_.substring(ind+2);

					int in2 = ans2.indexOf("<=>");
				
					if (in2 != -1 ){
						
						in2 += 2;
					
						System.out.println("nueva y vieja");
					
						chunk_old = new byte[available-in2-ind];
					
						for (int ij=in2+ind; ij < available; ij++)	
							chunk_old[ij-in2-ind] = chunk[ij] ;
					
						available_old = available-in2-ind;
					
						byte[] chunk_swap = new byte[ind+in2];
					
						for (int jk=0; jk < ind+in2; jk++)
							chunk_swap[jk]=chunk[jk];
					
						chunk = chunk_swap;
					
						answer = answer_.substring(ind,in2+ind);
					
						available = ind+in2;
					}
					else{
					
						// Only one marker: the frame runs from the marker to the end and nothing
						// is held over.
						answer = answer_.substring(ind);
						available_old=0;
					}
					
					// At least the type byte (ind+3) and field-count byte (ind+4) must exist.
					if(chunk.length < ind+5){
						System.out.print("Message corrupted");
						return 2;
					}
					
					// A type of 128 or more is ASCII; anything lower is binary.
					int type = chunk[ind+3] & 0xFF;
					
					System.out.println(type+"");
					
					//================================================================================
					
					if(type >= 128){	//ASCII
						
						int n_fields = chunk[ind+4] & 0xFF;
						
						int n_hash = 0;
						int contad=ind+4;
						// Needs n_fields+4 '#' characters from ind+4 on; for 3 fields that is 7.
						// Running out of bytes first rejects the frame.
						while((n_fields + 4) > n_hash){
							
							if(contad >= available){
								System.out.print("Message corrupted");
								return 2;
							}	
							
							if(chunk[contad] == '#')
								n_hash++;
							       
							contad++;
						}
						      
						// The signed count byte is checked against the number of '#' pieces minus
						// 4 or minus 5. Example: 8 pieces gives 4 or 3, so a count of 3 passes;
						// counts above 127 are negative as bytes and never match.
						if( ( chunk[ind+4] == (answer.split("#").length - 4) ) || ( chunk[ind+4] == (answer.split("#").length - 5 ) ) ){//incluido el 1 despues del delimitador ID_WASPMOTE si lo hubiera
							
							System.out.println("\nFrame: "+answer);
							return 1;
						}
						else{
							    
							System.out.println("Message corrupted "+chunk[ind+4]+" - "+(answer.split("#").length - 4));
							return 2;
						}
					}
					else{		//BINARY
						
						System.out.println("\nFrame: "+answer);
						
						return 0;
					}
					
				}else{
				
					// No marker at all: the whole text is stored as a RAW frame.
					answer = answer_;
					
					System.out.println("\nFrame: "+answer);
					
					return 2;
				}
				
				
			} else {
				return -1;
			}

		} catch (IOException e) {
			// A read error is handled like an empty poll.
			e.printStackTrace();
			return -1;
		}
	}

	//******************************* parseASCII ******************************
	private static void parseASCII() {
		
		// Piece 1 is id_secret, 2 the text id, 3 the frame number, and pieces 4 onward are
		// sensor:value pairs.
		String[] palabra = answer.split("#");
		
		// open log files
		try {
			framelog = new BufferedWriter(new FileWriter(frame_log, true));
			sensorlog = new BufferedWriter(new FileWriter(sensor_log, true));
			last = new BufferedWriter(new FileWriter(last_frame));
			framelog.write(answer);
			framelog.newLine();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		id_secret = palabra[1];
		id_wasp = palabra[2];
		// answer begins at the marker, so character 3 is the type byte, with its value 0 to 255.
		frame_type = answer.charAt(3) & 0xFF;
		// A non-numeric frame number throws NumberFormatException, which nothing here catches.
		frame_number = Integer.valueOf(palabra[3]);
		raw = null;
		
		// log: create sensor.log line and small log with the last received frame info
		try {
			sensorlog.write("ASCII-"+id_secret+"-"+id_wasp+"-"+frame_type+"-"+frame_number+"-");
			last.write("<b>ASCII frame</b><br/><b>Internal ID:</b>"+escapeHtml(id_secret)+" <b>Waspmote ID:</b>"+escapeHtml(id_wasp)+" <b>Frame Type:</b>"+frame_type+" <b>Frame Number:</b>"+frame_number+"<br />");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		for(int i=0;i < palabra.length;i++){
			
					
			if(i>3){
				
				String[] dato = palabra[i].split(":");
				
				// Only pieces with exactly one colon become readings; others are skipped.
				if(dato.length==2){
				
					sensor = dato[0];
					value = dato[1];
					
					// log: add sensor and data received as well as a last received small log
					try {
						sensorlog.write(","+sensor+":"+value);
						last.write("<b>"+escapeHtml(sensor)+":</b>"+escapeHtml(value)+"<br />");
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					// MySQL: insert data received
					try {
						// Console echo with values inlined; the statement actually executed binds
						// them as parameters.
						System.out.println("INSERT INTO "+table+" (id_wasp, id_secret, frame_type, frame_number, sensor, value, sync) " +
								"VALUES ('"+id_wasp+"','"+id_secret+"','"+frame_type+"','"+frame_number+"','"+sensor+"','"+value+"','0')");
						// The table name comes from the config file and is joined into the SQL
						// text; one row per reading, with sync set to '0'.
						PreparedStatement insert = conexion.prepareStatement("INSERT INTO "+table+" (id_wasp, id_secret, frame_type, frame_number, sensor, value, sync) " +
								"VALUES (?,?,?,?,?,?,'0')");
						try {
							insert.setString(1, id_wasp);
							insert.setString(2, id_secret);
							insert.setString(3, String.valueOf(frame_type));
							insert.setString(4, String.valueOf(frame_number));
							insert.setString(5, sensor);
							insert.setString(6, value);
							insert.executeUpdate();
						} finally {
							// Closed even when executeUpdate throws.
							insert.close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
						        								    		        							
				 }
			}			
		}
		
		// close log files
		try {
			// The sensor line is ended with newLine before it is closed.
			last.close();
			sensorlog.newLine();
			framelog.close();
			sensorlog.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	//****************************** parseBIN *********************************

	private static void parseBIN() {
		
		int ind2;
		
		// The split is used only to require at least one '#'.
		String[] palabra = answer.split("#");
		
		if(palabra.length < 2)
			return;
		
		// open log files
		try {
			framelog = new BufferedWriter(new FileWriter(frame_log, true));
			sensorlog = new BufferedWriter(new FileWriter(sensor_log, true));
			last = new BufferedWriter(new FileWriter(last_frame));
			framelog.write(answer);
			framelog.newLine();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
				
		
		//**********  encontrar el # tras el ID WASPMOTE (sin #: corrupto) **********	
		ind2 = chunk.length-ind;
		// Searches from ind+9, after the marker, type byte, count byte and the 4-byte internal id,
		// for the '#' that ends the text id.
		for(int i=ind+9;i < chunk.length;i++){
						
			if( (chunk[i] & 0xFF) == '#'){
				ind2=i-ind;
				break;
			}
					    		    		        
		}
				
		int start = ind;
		// ind now points at that '#'; readMessage sets it afresh on the next frame.
		ind += ind2;
		//*************************************************************			
		id_secret = Long.toString(	(chunk[start+5]  & 0xFF) | (chunk[start+6]  & 0xFF)<<8 | (chunk[start+7]  & 0xFF)<<16 | (chunk[start+8]  & 0xFF)<<24);
		
		if ((chunk[start+9] & 0xFF) != '#'){	// the waspmote TX the ID WASPMOTE
			
			id_wasp = "";
			
			int condpar=start+9;
			
			while(condpar < chunk.length && (chunk[condpar] & 0xFF) != '#'){
				// answer starts at the marker, so chunk index condpar matches answer index
				// condpar-start.
				id_wasp += answer.charAt(condpar-start);
				condpar++;
			}
		}else{
			
			id_wasp = "";
		}
		frame_type = answer.charAt(3) & 0xFF;
		
		// A frame-number byte must follow the '#'.
		if((ind+1) >= chunk.length){
			
			System.out.println("Message corrupted");
			try {
				last.close();
				framelog.close();
				sensorlog.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return ;
		}
		
		// One unsigned byte, 0 to 255.
		frame_number = chunk[ind+1] & 0xFF;
		raw = null;
		
		// log: create sensor.log line and small log with the last received frame info
		try {
			sensorlog.write("BINARY-"+id_secret+"-"+id_wasp+"-"+frame_type+"-"+frame_number+"-");
			last.write("<b>BINARY frame</b><br/><b>Internal ID:</b>"+escapeHtml(id_secret)+" <b>Waspmote ID:</b>"+escapeHtml(id_wasp)+" <b>Frame Type:</b>"+frame_type+" <b>Frame Number:</b>"+frame_number+"<br />");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		int cont = ind +2;//Contador byte a byte
		int type;
		int data_type;
		int field_n;
		
		System.out.println("--");
		
		// Each reading is an id byte followed by data laid out by the tables; an undefined id has
		// a null name and 0 fields, so it uses only its id byte and stores an empty value.
		while(cont < chunk.length){//Despues del delimitador DEL ID_WASPMOTE
		    
			System.out.println((chunk[cont] & 0xFF));
			
			type =  chunk[cont] & 0xFF;//tipo de sensor
			cont++;
			
			sensor = SENSOR_TABLE[type];
		    
			data_type = SENSOR_TYPE_TABLE[type];
		    
			field_n = SENSOR_FIELD_TABLE[type];
		    
			value = "";
		    
			switch (data_type){
			        	    		
				case 0:		//DEC - INT8
				{
					for (int n=0;((n<field_n)&&(cont<chunk.length));n++){
						// Unsigned bytes, each value preceded by a space.
						value += " "+(chunk[cont] & 0xFF);
						cont++;
					}
				}
				break;
			        	    		
				case 1:		//DEC - INT16
				{
					for (int n=0;((n<field_n)&&(cont+1<chunk.length));n++){
			    		// Big-endian with a signed high byte: FF 38 gives -200.
			    		value += " "+(chunk[cont]<<8|(chunk[cont+1] & 0xFF));
			    		cont+=2;
					}
				}
				break;
			        	    		
				case 2:		//FLOAT - IEEE-754
				{
							
					int num;
					float temp;
					for (int n=0;((n<field_n)&&(cont+3<chunk.length));n++){
			    		// Little-endian IEEE-754 bits: 00 00 80 3F gives 1.0.
			    		num = (chunk[cont]  & 0xFF) |  (chunk[cont+1] & 0xFF)<<8 | (chunk[cont+2] & 0xFF)<<16 | (chunk[cont+3] & 0xFF)<<24;
			    		temp = Float.intBitsToFloat(num);
			    		value += " "+temp;
			    		cont+=4;
				    }
				}
				break;
			    		 			    		   
				case 3:	{	//CHAR * CHAR * STR+\0
							
					int lon, m;
					// A length byte, then that many bytes taken as chars; the field count is
					// ignored and reading stops at the buffer end.
					lon = cont < chunk.length ? chunk[cont] & 0xFF : 0; cont++;
							
				    for (m=0;((m<lon)&&(cont<chunk.length));m++,cont++)
				    value += (char)chunk[cont];
				    
				}
				break;
			        	    		
				case 4:{	//LONG - INT32
						
				    for (int n=0;((n<field_n)&&(cont+3<chunk.length));n++){
				    	// Little-endian signed 32-bit values.
				    	value += " "+( (chunk[cont]  & 0xFF)       | (chunk[cont+1]  & 0xFF)<<8 | (chunk[cont+2]  & 0xFF)<<16 | (chunk[cont+3]  & 0xFF)<<24 );
						cont+=4;
					}
				}
				break;
			        	    		
				case 5:{	//LPS - LON(1 byte)+STR+\0
						
					int lon2, m;
							
					// Same layout as case 3; type codes outside 0 to 5 read nothing past the id
					// byte.
					lon2 = cont < chunk.length ? chunk[cont] & 0xFF : 0; cont++;
									
					for (m=0;((m<lon2)&&(cont<chunk.length));m++,cont++)
						value += (char)chunk[cont];
				}
				break;
			}
			
			// log: add sensor and data received as well as a last received small log
			try {
				sensorlog.write(","+sensor+":"+value);
				last.write("<b>"+escapeHtml(sensor)+":</b>"+escapeHtml(value)+"<br />");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
				
			// MySQL: insert data received
			try {
				System.out.println("INSERT INTO "+table+" (id_wasp, id_secret, frame_type, frame_number, sensor, value, sync) " +
						"VALUES ('"+id_wasp+"','"+id_secret+"','"+frame_type+"','"+frame_number+"','"+sensor+"','"+value+"','0')");
				PreparedStatement insert = conexion.prepareStatement("INSERT INTO "+table+" (id_wasp, id_secret, frame_type, frame_number, sensor, value, sync) " +
						"VALUES (?,?,?,?,?,?,'0')");
				try {
					insert.setString(1, id_wasp);
					insert.setString(2, id_secret);
					insert.setString(3, String.valueOf(frame_type));
					insert.setString(4, String.valueOf(frame_number));
					insert.setString(5, sensor);
					insert.setString(6, value);
					insert.executeUpdate();
				} finally {
					insert.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}	        	        	        		    		    
		}
		
		// close log files
		try {
			last.close();
			sensorlog.newLine();
			framelog.close();
			sensorlog.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
			
	//***************************************** escapeHtml *******************************************
	private static String escapeHtml(String s) {
		// Null passes through; each of & < > " ' is replaced by its HTML entity for the last-frame
		// file.
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	//***************************************** parseRAW *********************************************
	private static void parseRAW() {
		
		
		// open log files
		try {
			framelog = new BufferedWriter(new FileWriter(frame_log, true));
			sensorlog = new BufferedWriter(new FileWriter(sensor_log, true));
			last = new BufferedWriter(new FileWriter(last_frame));
			framelog.write(answer);
			framelog.newLine();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Cleared so no values from an earlier decoded frame are left behind.
		id_secret = null;
		id_wasp = null;
		frame_type = -1;
		frame_number = -1;
		raw = answer;
		sensor = null;
		value = null;
		
		// log: create sensor.log line and small log with the last received frame info
		try {
			sensorlog.write("RAW-"+answer);
			last.write("<b>RAW frame</b><br/><b>Frame:</b>"+escapeHtml(answer)+"<br />");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// MySQL: insert data received
		try {
			System.out.println("INSERT INTO "+table+" (sync, raw) " +
					"VALUES ('0','"+raw+"')");					
			// Only the sync and raw columns are set; the row's other columns get whatever the
			// table supplies.
			PreparedStatement insert = conexion.prepareStatement("INSERT INTO "+table+" (sync, raw) " +
					"VALUES ('0',?)");
			try {
				insert.setString(1, raw);
				insert.executeUpdate();
			} finally {
				insert.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		
		// close log files
		try {
			last.close();
			sensorlog.newLine();
			framelog.close();
			sensorlog.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}		
	}
}
