import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JApplet;

/**
 * The client side of the two-player link through the server's relay (php-bin/talk.php). Parts
 * go out through a MyQueue and come in through a MyGetQueue, each on its own thread; process
 * drives it from the game's thread.
 */
public class Connect {
    final String NAME = "name=";    // marks the end-of-game name among the moves

    String serverName;
    String gameID;
    Sendable game;
    MyQueue sendQueue = new MyQueue(this);
    MyGetQueue getQueue = new MyGetQueue(this);

    int status = 0;
    String playerID;        // the server's row for this player
    String pairName;
    boolean first;
    boolean asked = false;  // a request is waiting in getQueue
    /** How many of the partner's parts have been read; MyGetQueue asks from here. */
    volatile int readPos = 0;
    int sent = 0;
    long driven = System.currentTimeMillis();   // when the game last drove the link
    List<String> outgoing = new ArrayList<>();
    List<String> incoming = new ArrayList<>();

    public Connect(JApplet applet, String gameID, Sendable game) {
        serverName = Server.getName(applet);
        this.gameID = gameID;
        this.game = game;
        startThread(sendQueue);
        startThread(getQueue);
    }

    void startThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Nothing is asked of the server until the game first drives the link.
     */
    public void process(double seconds) {
        driven = System.currentTimeMillis();
        poll();
        if (status == 0 && !asked)
            ask("join");
        if (status == 2) {
            if (first) {
                game.sendInitial();
                status = 11;
            } else
                game.getInitial();
        }
        flush();
    }

    void ask(String message) {
        asked = true;
        getQueue.addToQueue(message, playerID, gameID);
    }

    /**
     * Takes the reply to the request asked, and asks the next one.
     */
    void poll() {
        String[] got = getQueue.getItem();
        if (got != null) {
            asked = false;
            if (status == 0) {
                playerID = got[0];
                status = 1;
            } else if (status == 1) {
                pairName = got[0];
                first = got[1].equals("1");
                status = 2;
            } else {
                for (String part : got)
                    incoming.add(part);
                readPos += got.length;
            }
        }
        if (status > 0 && !asked)
            ask(status == 1 ? "pair" : "read");
    }

    /**
     * Sends what is waiting as one message, the index of its first part on the first line, once
     * the last message has gone.
     */
    void flush() {
        if (playerID == null || outgoing.isEmpty() || sendQueue.queueing())
            return;
        String message = "" + sent;
        for (String part : outgoing)
            message += "\n" + part;
        sent += outgoing.size();
        outgoing.clear();
        sendQueue.addToQueue(message, playerID, gameID);
    }

    public void gotInitial() {
        status = 12;
    }

    public int getStatus() {
        return status;
    }

    public String getPartnerName() {
        return pairName;
    }

    public void sendArray(String[] a) {
        for (int i = 1; i < a.length; i++)
            outgoing.add(a[i]);
        flush();
    }

    /**
     * The partner's parts not yet taken, or null when none come within timeOut seconds.
     */
    public String[] getArray(double timeOut) {
        long end = System.currentTimeMillis() + (long) (timeOut * 1000);
        while (true) {
            poll();
            if (!incoming.isEmpty())
                return incoming.toArray(new String[0]);
            if (System.currentTimeMillis() >= end)
                return null;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    public void received(String[] got, int n) {
        incoming.subList(0, n).clear();
    }

    public void sendName(String name) {
        outgoing.add(NAME + name);
        flush();
    }

    /**
     * The partner's name, passing over the moves before it, or null before it has come.
     */
    public String getName(double timeout) {
        String[] got = getArray(timeout);
        if (got == null)
            return null;
        for (int i = 0; i < got.length; i++)
            if (got[i].startsWith(NAME)) {
                received(got, i + 1);
                return got[i].substring(NAME.length());
            }
        received(got, got.length);
        return null;
    }

    public String[] talkToP(String message, String row, String gameID) {
        return talk("cmd=put&data=" + encode(message), row, gameID);
    }

    public String[] talkTo(String message, String row, String gameID, String readPos) {
        return talk("cmd=" + encode(message) + "&pos=" + readPos, row, gameID);
    }

    String encode(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    /**
     * One POST to the relay: the reply's lines, or null when the server can't be reached. A link
     * the game no longer drives (it disconnected) asks nothing more.
     */
    String[] talk(String query, String row, String gameID) {
        if (System.currentTimeMillis() - driven > 3000)
            return null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(serverName + "php-bin/talk.php").openConnection();
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            out.write(query + "&row=" + encode(row) + "&game=" + encode(gameID));
            out.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            List<String> lines = new ArrayList<>();
            for (String line = in.readLine(); line != null; line = in.readLine())
                lines.add(line);
            in.close();
            return lines.toArray(new String[0]);
        } catch (Exception e) {
            return null;
        }
    }
}
