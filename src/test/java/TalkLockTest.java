/*
 * Tests drive the MIDlet end to end against a Python stub process that serves files from a
 * temporary directory. The stub is also made the JVM's HTTP proxy, so the MIDlet's HTTP requests
 * reach it. Before each test a fresh MIDlet is launched headless and awaited until it shows a
 * screen. Commands are then fired by reading Command fields reflectively and passing them to
 * commandAction with the current screen. Results are read from form items, alerts, the List screen
 * or getRecords. Files written with serve stay in place for later tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Runs the MIDlet in MicroEmulator's headless host and presses its commands as the menu does. */
public class TalkLockTest {

	static File served;
	static Process voicebox;
	static String port;
	MIDlet midlet;

	@BeforeClass
	public static void startVoicebox() throws Exception {
		// The stub serves this directory, and serve writes into its subdirectory created on the
		// next line.
		served = Files.createTempDirectory("voicebox").toFile();
		new File(served, "talkLock").mkdir();
		port = freePort();
		// The stub gets the port and directory as arguments; inheritIO puts its output in the test
		// log.
		voicebox = new ProcessBuilder("python3", "stubs/voicebox.py", port, served.getPath()).inheritIO().start();
		// Routing the JVM's HTTP traffic through the stub means requests reach it whatever host
		// the MIDlet names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		// Polls until a TCP connect succeeds, so no test starts before the stub is listening.
		await(() -> {
			try {
				new Socket("127.0.0.1", Integer.parseInt(port)).close();
				return true;
			} catch (Exception notYet) {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopVoicebox() {
		voicebox.destroy();
	}

	@After
	public void restoreProxy() {
		// Some tests point the proxy at a dead port, and without this reset every later test would
		// lose the stub.
		System.setProperty("http.proxyPort", port);
	}

	/**
	 * Binding port 0 lets the OS choose a free port; nothing listens there after close, so tests
	 * also use the result as an unreachable proxy port.
	 */
	static String freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return String.valueOf(s.getLocalPort());
	}

	/**
	 * Overwrites any earlier file of that name; nothing deletes served files between tests.
	 */
	static void serve(String name, byte[] data) throws Exception {
		Files.write(new File(served, "talkLock/" + name).toPath(), data);
	}

	@Before
	public void start() throws Exception {
		// The bridge still reports the previous test's MIDlet, so the wait below compares against
		// it to detect the new instance.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"talkLock"});
		await(() -> MIDletBridge.getCurrentMIDlet() != before
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Polls every 50 ms and fails the test after 20 s; exceptions thrown by the condition
	 * propagate.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the runtime class, so fields inherited from a superclass
		// cannot be read this way.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	void press(String command) throws Exception {
		((CommandListener) midlet).commandAction((Command) field(midlet, command), screen());
	}

	Displayable screen() {
		return Display.getDisplay(midlet).getCurrent();
	}

	Form form() throws Exception {
		return (Form) field(midlet, "screenForm");
	}

	/**
	 * StringItems give their text, TextFields give "label=value", an ImageItem holding an image
	 * gives "logo", and anything else gives its toString.
	 */
	String[] lines() throws Exception {
		Form f = form();
		String[] out = new String[f.size()];
		for (int i = 0; i < out.length; i++) {
			Item item = f.get(i);
			out[i] = item instanceof StringItem ? ((StringItem) item).getText()
					: item instanceof TextField ? item.getLabel() + "=" + ((TextField) item).getString()
					: item instanceof ImageItem && ((ImageItem) item).getImage() != null ? "logo" : String.valueOf(item);
		}
		return out;
	}

	String alert() throws Exception {
		await(() -> screen() instanceof Alert);
		return ((Alert) screen()).getString();
	}

	String records() throws Exception {
		// String.valueOf turns a null result into "null".
		return String.valueOf(midlet.getClass().getMethod("getRecords").invoke(midlet));
	}

	List talk() throws Exception {
		press("talkTalkCommand");
		// The List may appear only after press returns, so the test waits for it.
		await(() -> screen() instanceof List);
		List circle = (List) screen();
		assertEquals("trusted circle", circle.getTitle());
		return circle;
	}

	void configureServerOnly() throws Exception {
		submit("127.0.0.1:" + port, "ann", "pw");
		// Loopback is on the JVM's default non-proxy list, so requests to the configured server
		// still reach the stub directly, while proxied requests fail.
		System.setProperty("http.proxyPort", freePort());
	}

	void submit(String server, String user, String pass) throws Exception {
		// Setup places the logo and a status line first, so the server, user and password fields
		// sit at indexes 2 to 4.
		press("talkServerCommand");
		Form f = form();
		((TextField) f.get(2)).setString(server);
		((TextField) f.get(3)).setString(user);
		((TextField) f.get(4)).setString(pass);
		press("setupSubmitCommand");
	}

	@Test
	public void startShowsLogoAndNotices() throws Exception {
		assertSame(form(), screen());
		assertEquals("talkLock", form().getTitle());
		String[] l = lines();
		assertEquals(5, l.length);
		assertEquals("logo", l[0]);
		assertEquals("talkLock is Copyright Pat Example, 2008", l[1]);
		assertEquals("This program comes with ABSOLUTELY NO WARRANTY", l[4]);
	}

	@Test
	public void runSetupShowsFieldsWithDefaults() throws Exception {
		press("talkServerCommand");
		assertArrayEquals(new String[] {"logo", "running setup", "server name=voicebox.example",
				"user name=username", "password=pass"}, lines());
	}

	@Test
	public void submitSavesConfigAndReplacesTheOld() throws Exception {
		submit("first.example", "ann", "pw1");
		submit("host.example", "bob", "secret");
		String[] l = lines();
		String[] tail = new String[] {"Saving configuration...", "server name host.example", "user name bob",
				"1 server id", "2 user id", "3 pass id"};
		// Only the last six lines are compared, because the form keeps earlier output above them.
		for (int i = 0; i < tail.length; i++) {
			assertEquals(tail[i], l[l.length - tail.length + i]);
		}
		assertEquals("host.example,bob,secret", records());
	}

	@Test
	public void getRecordsWithoutConfigAsksForSetup() throws Exception {
		records();
		String[] l = lines();
		assertEquals("no configuration - run setup", l[l.length - 1]);
	}

	@Test
	public void zapGremlinsLeavesTheLogoAlone() throws Exception {
		press("talkServerCommand");
		press("ZapGremlins");
		assertArrayEquals(new String[] {"logo"}, lines());
	}

	@Test
	public void bigRedButtonWarnsAndTellsThreadsToQuit() throws Exception {
		press("BigRedButton");
		assertEquals("DO NOT PUSH THE BIG RED BUTTON ", alert());
		// Reads the quit flag from each thread object held by the MIDlet.
		assertEquals(Boolean.TRUE, field(field(midlet, "gettingthrd"), "quit"));
		assertEquals(Boolean.TRUE, field(field(midlet, "puttingthread"), "quit"));
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		press("talkExitCommand");
		// A destroyed MIDlet has no context left in the bridge.
		await(() -> MIDletBridge.getMIDletContext(midlet) == null);
	}

	@Test
	public void talkShowsTheTrustedCircle() throws Exception {
		configureServerOnly();
		// The expected result lists four names, so the final unterminated line is not shown.
		serve("buddies.html", "alice\nbob\ncarol\ndave\nno newline".getBytes());
		List circle = talk();
		String[] names = new String[circle.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = circle.getString(i);
		}
		assertArrayEquals(new String[] {"alice", "bob", "carol", "dave"}, names);
	}

	@Test
	public void talkWithoutConfigAsksForSetupAndStillFetches() throws Exception {
		serve("buddies.html", "alice\n".getBytes());
		assertEquals(1, talk().size());
		assertTrue(Arrays.asList(lines()).contains("no configuration - run setup"));
	}

	@Test
	public void talkToServerWithoutBuddiesSaysDamnit() throws Exception {
		// run is called on the test thread with no buddy file served.
		new File(served, "talkLock/buddies.html").delete();
		((Runnable) midlet).run();
		assertTrue(Arrays.asList(lines()).contains("damnit"));
		assertSame(form(), screen());
	}

	@Test
	public void talkWithNoServerRaisesGuruMeditation() throws Exception {
		// With nothing listening on the proxy port, the request cannot connect.
		System.setProperty("http.proxyPort", freePort());
		((Runnable) midlet).run();
		assertTrue(alert().startsWith("guru meditation # "));
	}

	@Test
	public void talkPlaysTheServersAudio() throws Exception {
		byte[] samples = new byte[8000];
		for (int i = 0; i < samples.length; i++) {
			// i * 7 is truncated to a byte, giving varied sample bytes; 8000 bytes at 16-bit mono
			// make 8000 / 2 = 4000 frames.
			samples[i] = (byte) (i * 7);
		}
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples),
				new AudioFormat(8000, 16, 1, true, false), samples.length / 2), AudioFileFormat.Type.WAVE, wav);
		serve("testaudio.amr", wav.toByteArray());
		File played = new File("target/played.wav");
		// Deleting old output keeps a previous run's file from satisfying the wait.
		played.delete();
		configureServerOnly();
		press("talkTalkCommand");
		// ISO-8859-1 maps each byte to exactly one char, so contains acts as a byte-sequence
		// search of the played file.
		String expected = new String(samples, "ISO-8859-1");
		await(() -> played.exists() && new String(Files.readAllBytes(played.toPath()), "ISO-8859-1").contains(expected));
	}
}
