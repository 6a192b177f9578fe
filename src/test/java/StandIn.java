import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Starts the stand-in server from stubs/ once, on a free port, and points the programs at it. */
class StandIn {
    static File dir;
    static String url;

    static synchronized String start() throws Exception {
        if (url == null) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            dir = Files.createTempDirectory("gamedata").toFile();
            GameServer.start(port, dir);
            url = "http://localhost:" + port + "/";
            System.setProperty("pairs.server", url);
            new File(System.getProperty("user.home")).mkdirs();
        }
        return url;
    }

    /** Waits up to ten seconds for the game's log file to hold the text. */
    static String logHolding(String id, String text) throws Exception {
        File log = new File(dir, id + "data.new.txt");
        String got = "";
        for (int i = 0; i < 100 && !got.contains(text); i++) {
            Thread.sleep(100);
            if (log.exists())
                got = Files.readString(log.toPath());
        }
        return got;
    }
}
