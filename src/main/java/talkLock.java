/*
 * A MIDlet that stores a server name, user name and password in a record store, fetches a buddy
 * list from that server and starts a background audio download. The constructor builds one Form
 * carrying every command, and startApp shows it and registers this object as the listener. The
 * talk command loads the three saved records into server, user and passwd. It then starts run() on
 * a new thread to fetch buddies.html, and starts a getthread to fetch audio. Setup shows text
 * fields whose values submit writes back as records 1 to 3, and errors are reported through
 * exceptionalert.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class talkLock extends MIDlet implements CommandListener, Runnable {

	private List talkList;
	String buddystr;
	byte[] b;
	private Command talkExitCommand;
	private Command talkTalkCommand;
	private Command talkServerCommand;
	private Command setupSubmitCommand;
	private Command ZapGremlins;
	private Command BigRedButton;

	Display thescreen;

	int mybytes;
	StringBuffer theRecords;
	int recordtime;					//need to define a recording size
	/**
	 * Set before each record-store step so an alert can report how far reading got.
	 */
	String step = "";

	Form screenForm;
	Image screenImage;
	/**
	 * Used until the talk command replaces it with record 1 of the store.
	 */
	String server = "voicebox.example";
	String user;
	String passwd;
	String types;
	/**
	 * Filled by run() from buddies.html; it stays null when the fetch fails or is not 200, and
	 * run() then returns without showing a list.
	 */
	String [] buddies;

	RecordStore talkdb;
	byte[] data;
	byte[] serverb;
	byte[] nameb;
	byte[] passb;
	byte[] netbyte;
	int serversize;
	int records;
	int current;
	int recordid;
	String recordOutput;
	String testaudio;

	/**
	 * Maximum lengths are 100 characters for the server and 10 each for user name and password.
	 */
	TextField serverName = new TextField("server name", "voicebox.example", 100, TextField.ANY);
	TextField userName = new TextField("user name", "username", 10, TextField.ANY);
	TextField pass = new TextField("password", "pass", 10, TextField.ANY | TextField.PASSWORD);
	TextField recordtimefield = new TextField("record time", "1680", 5, TextField.DECIMAL);
	/**
	 * Created once and reused: each talk command sets its server and starts it on a new Thread.
	 */
	getthread gettingthrd;
	putthread puttingthread;

	public talkLock() {
		screenForm = new Form("talkLock");

		talkExitCommand = new Command("exit", Command.EXIT, 0);

		talkTalkCommand = new Command("talk", Command.SCREEN, 1);
		talkServerCommand = new Command("run setup", Command.SCREEN, 2);
		setupSubmitCommand = new Command("submit new config", Command.SCREEN, 0);

		ZapGremlins = new Command("Zap Gremlins", Command.SCREEN, 2);
		BigRedButton = new Command("Big Red Button", Command.SCREEN, 2);

		screenForm.addCommand(talkExitCommand);
		screenForm.addCommand(talkTalkCommand);
		screenForm.addCommand(talkServerCommand);
		screenForm.addCommand(setupSubmitCommand);
		screenForm.addCommand(ZapGremlins);
		screenForm.addCommand(BigRedButton);

		// Empties the form and puts the logo first, so the text lines below follow it.
		cleanTheScreen();
		screenForm.append("talkLock is Copyright Pat Example, 2008");
		screenForm.append("base64 encoding Copyright (C) 2001-2007 Chris Sample");
		screenForm.append("Free Software, distributed according to the GPL");
		screenForm.append("This program comes with ABSOLUTELY NO WARRANTY");
		gettingthrd = new getthread();
        puttingthread = new putthread();
	}

	public void destroyApp(boolean unconditional) {}

	public void pauseApp() {}

	/**
	 * Runs on every start or resume, so the form is shown and the listener set again each time.
	 */
	public void startApp() {
		thescreen = Display.getDisplay(this);
		thescreen.setCurrent(screenForm);

		screenForm.setCommandListener(this);

	}

	/**
	 * Runs on its own thread from the talk command, so the network call does not block the UI
	 * thread that calls commandAction.
	 */
	public void run() {

                try {

                HttpConnection budconn = null;
                        budconn=(HttpConnection)Connector.open("http://"+server+"/"+"talkLock"+"/buddies.html",Connector.READ_WRITE);
                        budconn.setRequestMethod(HttpConnection.GET);
                        /* Set HTTP Headar field */
                        budconn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Confirguration/CLDC-1.0");
                        int respCode=budconn.getResponseCode();
                        if (respCode==HttpConnection.HTTP_OK) {
                        StringBuffer sb=new StringBuffer();
                        InputStream is=budconn.openDataInputStream();
                        int chr;
                        while ((chr=is.read())!=-1) {
                        sb.append((char) chr);
                        }
                        is.close();
                        // Each newline-terminated line of the response becomes one buddy entry.
                        buddies = readlines(sb.toString());

                        }
                        else{screenForm.append("damnit");}
                        if (budconn!=null) {
                        budconn.close();
                        }
                }catch(IOException net) {
                						net.printStackTrace();
						// run() never sets step, so the number shown is whatever the talk command
						// left, for example "5" after all three records were read.
						exceptionalert("guru meditation # " + step);
                                }

		if (buddies == null) {
			return;
		}
		// All entries are null, so the List shows text only.
		Image[] imageElements = new Image[buddies.length];

		// IMPLICIT makes a selection fire the list's select command directly; the list replaces
		// the form on screen.
		this.talkList = new List("trusted circle", Choice.IMPLICIT, buddies, imageElements);
		thescreen.setCurrent(this.talkList);

	}

	/**
	 * Splits s on '\n' in two passes: it counts newlines, records their positions, then cuts the
	 * text between them. For "ann\nbob\n" the newlines sit at 3 and 7, giving ["ann","bob"]. Text
	 * after the last newline is dropped, a "\r" before a newline is kept, and input with no
	 * newline gives an empty array.
	 */
	public String[] readlines(String s) {
		int nlcount = 0;
		for (int i=0; i<s.length(); i++) {
			if (s.charAt(i) == '\n') {
				nlcount++;
			}
		}
		int justacounter = 0;
		int[] NLindexArray= new int [nlcount];
		for (int i=0;i<s.length(); i++) {                               /* get the new line index's */
			if (s.charAt(i) == '\n') {
				NLindexArray[justacounter] = i;
				justacounter++;
			}
		}
		int lastnl = 0;                                                 /*starts at the begining of the string */
        String[] array = new String[nlcount];                           /*init the string with the number of seperated values we found */
        for (int i=0; i < nlcount; i++) {                               /*one entry per newline-terminated line */
			array[i] = s.substring(lastnl, NLindexArray[i]);
			// Next line starts just past the newline; two adjacent newlines yield an empty entry.
			lastnl = NLindexArray[i] + 1;
        	}
		return array;
	}

	/**
	 * Shows the server, user and password fields; setupSubmitCommand saves them.
	 */
	public void talkLockSetup() {
		cleanTheScreen();
		screenForm.append("running setup");
		screenForm.append(serverName);
		screenForm.append(userName);
		screenForm.append(pass);
	}

	/**
	 * Reads records 1 to 3 as server, user and password and returns them joined as
	 * "server,user,pass", for example "host,u,p". With fewer than three records it returns
	 * whatever theRecords held before, which is null on first use.
	 */
	public StringBuffer getRecords() {
		try {
			talkdb = RecordStore.openRecordStore("talkdata", true);
			step = "1";
			records = talkdb.getNumRecords();
			step = "2";
			// Record IDs are assumed to be 1 to 3, which putRecords ensures by recreating the
			// store.
			if (records < 3) {
				screenForm.append("no configuration - run setup");
			} else {
				step = "3";
				serverb = talkdb.getRecord(1);
				// new String(byte[]) uses the default encoding, matching the plain getBytes() used
				// when saving.
				server = new String(serverb);
				step = "4";
				nameb = talkdb.getRecord(2);
				user = new String(nameb);
				step = "5";
				passb = talkdb.getRecord(3);
				passwd = new String(passb);
				theRecords = new StringBuffer();
				theRecords.append(server + ",");
				theRecords.append(user + ",");
				theRecords.append(passwd);
			}
		} catch (Exception whutever) {
			whutever.printStackTrace();
			exceptionalert("could not read records\n guru meditation # " + step);
		}
		try {
			// Closed even after a read failure; errors from closing are ignored.
			talkdb.closeRecordStore();
		} catch (Exception gottaclose) {}
		return theRecords;
	}

	/**
	 * Replaces the whole store so that a fresh store assigns IDs 1, 2 and 3 in the order server,
	 * user, password, matching what the readers expect.
	 */
	public void putRecords(byte[] serverb, byte[] userb, byte[] passb) {
		try {
			// Fails when the store does not exist yet; that is ignored and the store is created
			// below.
			RecordStore.deleteRecordStore("talkdata");
		} catch (Exception didntdel) {}
		try {
			talkdb = RecordStore.openRecordStore("talkdata", true);
			recordid = talkdb.addRecord(serverb, 0, serverb.length);
			screenForm.append(recordid + " server id");
			recordid = talkdb.addRecord(userb, 0, userb.length);
			screenForm.append(recordid + " user id");
			recordid = talkdb.addRecord(passb, 0, passb.length);
			screenForm.append(recordid + " pass id");
		} catch (Exception openstore) {
			exceptionalert("guru meditation # .6");
		}
		try {
			talkdb.closeRecordStore();
		} catch (Exception gottaclose) {}
	}

	public void cleanTheScreen() {
			screenForm.deleteAll();
            //here's your pretty logo
            try {
                    screenImage = Image.createImage("/talkLock.png");
            } catch (IOException ioExc) {
					exceptionalert("could not create logo");
                    ioExc.printStackTrace();
            }
            screenForm.append(screenImage);
	}
	public void exceptionalert(final String exceptmessage) {

		// The alert is shown from a separate thread; exceptmessage is final so the anonymous
		// thread can read it.
		Thread ethrd = new Thread() {
			public void run() {
				try {
					Alert exceptalert = new Alert("hit an exception...",exceptmessage, null, AlertType.INFO);
					thescreen.setCurrent(exceptalert);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		ethrd.start();
	}

	public void commandAction(Command c, Displayable s) {
		if (c == talkExitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if (c == talkTalkCommand) {
			screenForm.append("connecting");
                                try {

                        // Repeats the read in getRecords without building theRecords; server must
                        // be loaded before the threads below start.
                        talkdb= RecordStore.openRecordStore("talkdata", true );
                        step="1";
                        records = talkdb.getNumRecords();
                        step="2";
                        if( records < 3 )
                        {
                                                screenForm.append("no configuration - run setup");
                        } else
                        {
                                                step="3";
                                                serverb = talkdb.getRecord(1);
                                                server = new String(serverb);
                                                step = "4";
                                                nameb = talkdb.getRecord(2);
                                                user = new String(nameb);
                                                step = "5";
                                                passb = talkdb.getRecord(3);
                                                passwd = new String(passb);

                        }

                                } catch(Exception whutever) {
                                                whutever.printStackTrace();
                                                exceptionalert("could not read records\n guru meditation # "+ step);
                                }

                                try {
                                talkdb.closeRecordStore();
                                } catch(Exception gottaclose){}


                        // Starts the buddy-list fetch in run(), which reads the server just
                        // loaded.
                        Thread talkLockThread = new Thread(this);
                        talkLockThread.start();
                        // Must be assigned before the thread starts, because getthread builds its
                        // URL from it.
                        gettingthrd.server = server;
                        new Thread(gettingthrd).start();
		} else if (c == talkServerCommand) {
			talkLockSetup();
		} else if (c == setupSubmitCommand) {
			server = serverName.getString();
			user = userName.getString();
			passwd = pass.getString();
			screenForm.append("Saving configuration...");
			screenForm.append("server name " + server);
			screenForm.append("user name " + user);
			// Saves the raw field text with the default encoding; the talk command reads it back
			// with the same encoding.
			putRecords(server.getBytes(),user.getBytes(), passwd.getBytes());
		} else if (c == ZapGremlins) {
			cleanTheScreen();
		} else if (c == BigRedButton) {
			exceptionalert("DO NOT PUSH THE BIG RED BUTTON ");
			// Only sets the quit flags of both worker objects.
			gettingthrd.quit();
			puttingthread.quit();
		}
	}
}
