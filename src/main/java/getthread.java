/*
 * Downloads a fixed audio file from the configured server over HTTP GET and plays it with a media
 * Player, as a Runnable meant for its own thread. The caller must assign server before starting
 * it. run() opens the connection, checks for HTTP 200 and reads the body byte by byte into a
 * string. It then turns that string back into bytes and feeds them to a Player that is realized,
 * prefetched and started.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class getthread implements Runnable {

        public boolean quit = false;

        /**
         * Progress marker that run() advances as it passes each connection stage.
         */
        String step;
        String server;
        /* connection stuff*/
        HttpConnection conn = null;
        int respCode;

        StringBuffer sb;
        OutputStream os;
        InputStream is;
        int chr;
        String audio;
        byte[] audiob;

        Player getplayp;

        InputStream ois;

        public void run() {

                try {
                        conn = (HttpConnection) Connector.open("http://"+server+"/"+"talkLock"+"/testaudio.amr", Connector.READ_WRITE);
                        step = "1";
                        step = "2";
                        /* Set HTTP Request Method*/
                        conn.setRequestMethod(HttpConnection.GET);
                        step = "3";
                        /* Set HTTP Headar field */
                        conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");

                        respCode = conn.getResponseCode();
                        if (respCode == HttpConnection.HTTP_OK) {

                                sb = new StringBuffer();
                                is= conn.openDataInputStream();
                                // read() returns each byte as 0-255 and -1 only at end of stream,
                                // so each char appended stays in the 0-255 range.
                                while ((chr=is.read())!=-1) {
                                        sb.append((char) chr);
                                }
                                is.close();
                                audio=sb.toString();
                                // ISO-8859-1 maps chars 0-255 back to the same byte values, so
                                // audiob holds exactly the bytes received.
                                audiob=audio.getBytes("ISO-8859-1");
                                try {

                                ois=new ByteArrayInputStream(audiob);
                                // The player reads the whole download from memory; realize and
                                // prefetch move it through its states before start begins
                                // playback.
                                getplayp = Manager.createPlayer(ois,"audio/x-wav");
                                getplayp.realize();
                                getplayp.prefetch();
                                getplayp.start();
                                if (conn != null) {
                                        conn.close();
                                }

                                }
                                catch(Exception ex)
                                {
                                        // A player failure is only printed, and the finally block
                                        // still closes the connection.
                                        ex.printStackTrace();
                                }

                        }

                } catch (IOException net) {
                                net.printStackTrace();
                } finally {
                        try {
                                // Runs after success, a non-200 response or an IOException alike;
                                // any exception from close, such as a second close, is ignored.
                                conn.close();
                        } catch (Exception closed) {}
                }
        }
        public void quit(){this.quit = true;}
}
