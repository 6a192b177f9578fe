/**
 * Delivers requests for a Connect parent through talkToP from a worker loop that runs every 250 ms
 * over eight slots. A slot is freed only when the reply's first element is "OK"; any other reply
 * leaves it for the next sweep. A null reply pauses 650 ms and an empty one 600 ms, ending the
 * sweep. addToQueue fills the first free slot, setting the message last, and drops the request
 * when all eight are taken.
 */
public class MyQueue implements Runnable {
    double timeOut = 0.0;

    Connect parent;
    private final int maxQueue = 8;
    String[][] queue = new String[maxQueue][3];

    public MyQueue(Connect p) {
        parent = p;
    }


    public synchronized boolean queueing() {
        for (int i = 0; i < maxQueue; i++) {
            if (queue[i][0] != null) return true;
        }

        return false;
    }

    public void run() {
        while (true) {
            processQueueH();
            sleep(250);
        }
    }

    void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    void processQueue() {
    }

    void processQueueH() {
        for (int i = 0; i < maxQueue; i++) {
            String[] item;
            synchronized (this) {
                item = queue[i].clone();
            }
            if (item[0] != null) {
                String[] ret = parent.talkToP(item[0], item[1], item[2]);
                if (ret == null) {
                    sleep(650);
                    return;
                }
                if (ret.length == 0) {
                    sleep(600);
                    return;
                }
                if (ret[0].equals("OK"))
                    synchronized (this) {
                        queue[i][0] = null;
                    }
            }
        }
    }


    public synchronized void addToQueue(String s, String row, String gameID) {
        for (int i = 0; i < maxQueue; i++) {

            if (queue[i][0] == null) {
                queue[i][1] = row;
                queue[i][2] = gameID;
                queue[i][0] = s;
                return;
            }
        }
    }


}
