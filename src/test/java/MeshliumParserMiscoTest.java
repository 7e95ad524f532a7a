import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;

public class MeshliumParserMiscoTest extends FrameJobs {

	static final byte[] PHOTO = new byte[640];
	static {
		for (int i = 0; i < PHOTO.length; i++) {
			PHOTO[i] = (byte) ('a' + i % 26);
		}
		System.arraycopy("2026:12:17 10:20:30".getBytes(), 0, PHOTO, 522, 19);
	}
	static final String ACK_INITIAL = "3c3d3e651106", ACK = "3c3d3e671106", NACK = "3c3d3e671115";

	public MeshliumParserMiscoTest() {
		super(MeshliumParserMisco.class);
	}

	static String cameraPackage(int pos) {
		return "<=>f" + (char) pos + (char) pos + "\u0000" + new String(PHOTO, pos * 64, 64, StandardCharsets.ISO_8859_1);
	}

	/** The bytes written to the port since the last call, in hex. */
	String answers() {
		StringBuilder hex = new StringBuilder();
		for (byte b : port.toByteArray()) {
			hex.append(String.format("%02x", b));
		}
		port.reset();
		return hex.toString();
	}

	static File[] saved() {
		return new File("/mnt/user/camera").listFiles((dir, name) -> name.endsWith("_SER12345_17-12-2026--10-20-30.jpg"));
	}

	@Test
	public void frameCutAcrossTwoReadsIsJoined() throws Exception {
		poll("<=>\u0080\u0001#7#no");
		assertEquals(0, rows().size());
		poll("de1#4#PRES:1013#");
		assertEquals(Arrays.asList("node1|7|128|4|PRES|1013|null"), rows());
		poll("xx<=>");
		poll("\u0080\u0001#7#node1#4#PRES:1013#");
		assertEquals(Arrays.asList("node1|7|128|4|PRES|1013|null"), rows());
	}

	@Test
	public void cameraTransferIsAckedSavedAndLogged() throws Exception {
		for (File old : saved()) {
			old.delete();
		}
		poll("<=>dSER12345#test.jpg#10#");
		for (int pos = 0; pos < 10; pos++) {
			poll(cameraPackage(pos));
		}
		poll("<=>h\u0001\u0004");
		assertEquals(ACK_INITIAL + ACK.repeat(10), answers());
		assertEquals(1, saved().length);
		assertArrayEquals(PHOTO, Files.readAllBytes(saved()[0].toPath()));
		String protocol = Files.readAllLines(Paths.get("/mnt/lib/cfg/zigbee")).get(0);
		assertTrue(lastLine(Paths.get("/mnt/lib/cfg/camera/camera.log")).matches(
				"Name File: test\\.jpg   Time: \\d+'\\d+''   Size: 640   \\w+: SER12345   Protocol: " + Pattern.quote(protocol)));
	}

	@Test
	public void cameraErrorsAreNackedAndNokDropsTheFile() throws Exception {
		poll("<=>dSER12345#a.jpg#1#");
		poll("<=>dSER12345#../a.jpg#1#");
		assertEquals(NACK + NACK, answers());
		poll("<=>dSER12345#nok.jpg#1#");
		poll("<=>f\u0000\u0000\u0000short");
		poll(cameraPackage(0));
		poll("<=>h\u0001\u0018");
		assertEquals(ACK_INITIAL + NACK + ACK, answers());
		assertFalse(new File("/tmp/nok.jpg").exists());
		poll("<=>dSER12345#nok.jpg#1#");
		poll(cameraPackage(0));
		poll("<=>dSER12345#nok.jpg#1#");
		poll(cameraPackage(0));
		poll("<=>h\u0001\u0018");
		assertEquals(ACK_INITIAL + ACK + ACK_INITIAL + ACK, answers());
	}
}
