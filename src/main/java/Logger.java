/*
 * Collects log messages in a ring buffer and posts them over HTTP from its own thread. logMessage
 * stores each message under the buffer lock. run() sweeps every slot once a second and sends each
 * non-null message to serverName plus php-bin/gamelog.php as form fields file and data. A slot is
 * cleared only after a successful send, so failed messages are retried on the next sweep. The
 * thread starts inside the constructor.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

public class Logger extends Thread {
    public void run() {
        while (true) {
            // The sweep covers all 65 slots, though logMessage writes only slots 0 to 63.
            for (int i = 0; i < MAXBUFFER; i++) {
                String message;
                synchronized (buffer) {
                    message = buffer[i];
                }
                if (message != null) {
                    if (sendLog(message)) {
                        // a message logged into the slot meanwhile stays for the next pass
                        synchronized (buffer) {
                            if (buffer[i] == message)
                                buffer[i] = null;
                        }
                    }
                }
            }

            try {
                sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    final int BUFFERSIZE = 64;
    final int MAXBUFFER = BUFFERSIZE + 1;

    String[] buffer;
    String filename;
    String herName;
    String serverName;

    int bufpos = 0;
    String id;

    public Logger(String filename, String herName, String serverName) {
        this.serverName = serverName;
        buffer = new String[MAXBUFFER];
        bufpos = 0;
        this.herName = herName;
        this.filename = filename;
        start();
        id = Integer.toString(new Random().nextInt());
    }


    /**
     * After 64 messages bufpos wraps to 0, overwriting any slot still unsent.
     */
    public void logMessage(String message) {
        synchronized (buffer) {
            buffer[bufpos] = message;
            bufpos++;
            bufpos = bufpos % BUFFERSIZE;
        }
    }

    /**
     * Returns true only after a response line was read. An IOException or bad URL gives false, so
     * the message stays queued.
     */
    boolean sendLog(String text) {
        text = herName + ": " + text;
        try {
            // set up the connection
            HttpURLConnection urlConn = (HttpURLConnection) new URL(serverName + "php-bin/gamelog.php").
                    openConnection();
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestMethod("POST");

            OutputStream out = urlConn.getOutputStream();
            OutputStreamWriter post = new OutputStreamWriter(out);
            // The data field is the per-instance random id, a $ sign, then the name-prefixed text.
            String para = id + "$" + text;
            String fname = "file=" + URLEncoder.encode(String.valueOf(filename), "UTF-8");

            post.write(fname + "&data=" + URLEncoder.encode(para, "UTF-8"));
            post.close();

            //read back
            DataInputStream in = new DataInputStream(urlConn.getInputStream());
            try {
                // The response line is read and discarded, so the request completes before the
                // stream closes.
                in.readLine();
            } finally {
                in.close();
            }
            return true;

        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ie) {
            System.out.println(ie);
        }

        return false;
    }

}
