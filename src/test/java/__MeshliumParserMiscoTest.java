import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class __MeshliumParserMiscoTest extends FrameJobs {

	public __MeshliumParserMiscoTest() {
		super(__MeshliumParserMisco.class);
	}

	@Test
	public void lastFrameLogIsHtmlEscaped() throws Exception {
		poll("<=>\u0080\u0001#7#node1#3#NOTE:<a href=\"x\">&'#");
		assertTrue(lastLine(LAST_FRAME).endsWith("<b>NOTE:</b>&lt;a href=&quot;x&quot;&gt;&amp;&#39;<br />"));
	}

	@Test
	public void asciiFrameMissingFieldsIsStoredRaw() throws Exception {
		poll("<=>\u0080\u0003#7#node1#3#TEMP:21.5#");
		assertEquals(Arrays.asList("null|null|null|null|null|null|<=>\u0080\u0003#7#node1#3#TEMP:21.5#"), rows());
		poll("xx<=>");
		assertEquals(Arrays.asList("null|null|null|null|null|null|<=>"), rows());
	}

	@Test
	public void databaseIsReachedOnTheConfiguredPort() throws Exception {
		set("conexion", null);
		set("port", "1");
		call("connectDB");
		assertNull(get("conexion"));
	}
}
