/**
 * Sends requests for a Connect parent from a worker loop that runs every 250 ms over eight slots
 * of message, row and game ID. Each slot is copied under the lock, and parent.talkTo runs outside
 * it with parent.readPos, so addToQueue is not blocked during the call. A reply is stored in
 * returns and frees the slot. A null reply pauses 650 ms and an empty one 500 ms; either ends the
 * sweep and leaves the slot for retry. getItem returns and clears the first stored reply by slot
 * index, not arrival order.
 */
public class MyGetQueue implements Runnable {
    double timeOut = 0.0;

    Connect parent;
    private final int maxQueue = 8;
    String[][] queue = new String[maxQueue][3];
    String[][] returns = new String[maxQueue][];

    public MyGetQueue(Connect p) {
        parent = p;
    }


    public synchronized boolean queueing() {
        for (int i = 0; i < maxQueue; i++) {
            if (queue[i][0] != null) return true;
        }

        return false;
    }

    public synchronized String[] getItem() {
        for (int i = 0; i < maxQueue; i++) {
            if (returns[i] != null) {
                String[] ret = returns[i];
                returns[i] = null;
                return ret;
            }
        }
        return null;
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
                String[] ret = parent.talkTo(item[0], item[1], item[2], "" + parent.readPos);
                if (ret == null) {
                    sleep(650);
                    return;
                }
                if (ret.length == 0) {
                    sleep(500);
                    return;
                }
                synchronized (this) {
                    returns[i] = ret;
                    queue[i][0] = null;
                }
            }
        }
    }

    public synchronized void addToQueue(String s, String row, String gameID) {
        for (int i = 0; i < maxQueue; i++) {
            // Fields 1 and 2 are set before field 0 because a non-null message makes the slot
            // visible to the worker. A slot whose reply is not yet taken stays in use. When all 8
            // slots are full, the request is dropped.
            if (queue[i][0] == null && returns[i] == null) {
                queue[i][1] = row;
                queue[i][2] = gameID;
                queue[i][0] = s;
                return;
            }
        }
    }


}
