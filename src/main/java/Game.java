/*
 * Runs a pairs game on a Deck, against a partner through Connect or, in test mode, against a local
 * computer player. With a connection, the deck layout and single card positions travel as string
 * arrays, and waiting adds up the time spent waiting for a move. Without one, most connection
 * calls return at once, and getMove(int,int,double) picks from a six-slot memory that remember
 * fills. pairWon marks wins in the deck, which drives deckLeft and gameWon.
 */
import javax.swing.JApplet;

public class Game implements Sendable {

    public void processConnection(double timeOut) {
        if (gameConnection == null)
            return;
        gameConnection.process(timeOut);
    }

    public double getWaiting() {
        if (gameConnection == null)
            return 0.0;
        return waiting;
    }

    public void sendName(String name) {
        if (gameConnection == null)
            return;
        gameConnection.sendName(name);
    }

    public String getOpponent(String mine, double timeout) {
        if (gameConnection == null)
            return "Computer";
        return gameConnection.getName(timeout);
    }

    public String getGameID() {
        if (gameConnection == null)
            return "own game";
        return "game id " + gameConnection.getPartnerName();
    }

    public void sendInitial() {
        if (gameConnection == null)
            return;
        // Slot 0 stays null and card x goes to slot x+1, the same layout sendMove uses for its
        // single card.
        String[] ret = new String[deck.getSize() + 1];
        for (int x = 0; x < ret.length - 1; x++)
            ret[x + 1] = "" + deck.getCard(x);
        gameConnection.sendArray(ret);
    }

    public void getInitial() {
        if (gameConnection == null)
            return;
        waiting = 0.0;
        String[] gotArray = gameConnection.getArray(1.0);
        if (gotArray == null)
            return;
        if (gotArray.length < deck.getSize())
            return;
        int[] newCards = new int[deck.getSize()];
        for (int i = 0; i < deck.getSize(); i++) {
            // A non-numeric entry makes Integer.parseInt throw NumberFormatException before the
            // deck is replaced.
            newCards[i] = Integer.parseInt(gotArray[i]);
        }
        deck.setCards(newCards);
        gameConnection.gotInitial();
        gameConnection.received(gotArray, deck.getSize());
    }

    double waiting = 0.0;

    /**
     * Reached only with a live connection. Waiting grows by each slice until a move arrives, so
     * three empty 0.5 calls leave 1.5, and a received move resets it to 0.
     */
    public int getMove(double timeOut) { // time is elapsed time
        /*
         * message is array:
         * first item is the card, -1 if nothing was received
         */
        waiting += timeOut;
        String[] gotArray = gameConnection.getArray(timeOut);
        if (gotArray == null)
            return -1;
        if (gotArray.length < 1)
            return -1;
        int card = Integer.parseInt(gotArray[0]);
        waiting = 0.0;
        gameConnection.received(gotArray, 1); 	// just one message part
        return card;
    }


    public void sendMove(int card) {
        if (gameConnection == null)
            return;
        String[] ret = new String[2];
        ret[1] = "" + card;
        waiting = 0.0;
        gameConnection.sendArray(ret);
    }

    public int connectStatus() {
        if (gameConnection == null)
            return 11;
        return gameConnection.getStatus();
    }

    public void disconnect() {
        gameConnection = null;
    }

    public boolean connected() {
        return gameConnection != null;
    }

    public int deckLeft() {
        return deck.deckLeft();
    }

    Connect gameConnection;
    Deck deck;
    int deckSize;
    double rand;

    public Game(int deckSize, JApplet applet, String from, boolean test) {
        this.deckSize = deckSize;
        deck = new Deck(deckSize);
        gameConnection = null;
        if (!test)
            gameConnection = new Connect(applet, from, this);
        // Field initialisers run before this body, so memory already exists. The value -1 marks an
        // empty slot, which the searches skip.
        for (int i = 0; i < memsize; i++)
            memory[i] = -1;
    }

    public int cardWon(int pos) {
        return deck.cardWon(pos);
    }

    public int opponentChoose(int last) {
        // Returns 0 about one call in ten, and -1 otherwise.
        if (Math.random() > 0.099)
            return -1;
        return 0;
    }

    public int getMove(int turned, int numChosen, double timeSlice) {
        if (gameConnection != null)
            return getMove(timeSlice);
        // turned is the position already turned this turn, or negative when the first card is
        // being chosen; numChosen below 1 forces a first pick.
        if (numChosen < 1) {
            turned = -1;
        }
        // rand is drawn only on a first pick and kept in the field, so one draw decides whether
        // both picks of a turn use memory, with about a 60% chance.
        if (turned < 0) {
            rand = Math.random();
        }
        if (rand > 0.4) {
            if (turned >= 0)
                for (int i = 0; i < memsize; i++) {
                    // Halving matches partners. For example, turned card 7 and remembered card 6
                    // both give 3 and differ, so the remembered position is returned. A cardWon of
                    // 0 means the card is still in play.
                    if ((memory[i] >= 0)
                            && (deck.getCard(memory[i]) / 2 ==
                            deck.getCard(turned) / 2)
                            && (deck.getCard(memory[i]) != deck.getCard(turned))
                            && (deck.cardWon(memory[i]) == 0)) {
                        return memory[i];
                    }
                }
            if (turned < 0) {
                // On a first pick, look for two remembered unwon partners and open with the first
                // of them.
                for (int i = 0; i < memsize - 1; i++)
                    for (int j = i + 1; j < memsize; j++) {
                        if ((memory[i] >= 0) && (memory[j] >= 0) &&
                                (deck.getCard(memory[i]) / 2 ==
                                        deck.getCard(memory[j]) / 2)
                                && (deck.getCard(memory[i]) !=
                                deck.getCard(memory[j]))
                                && (deck.cardWon(memory[i]) == 0)
                                ) {
                            return memory[i];
                        }
                    }
            }
        }

        int card = (int) (Math.random() * deck.getSize());
        // Needs at least one unwon position other than turned, otherwise this loop never ends.
        while ((deck.cardWon(card) > 0) || (turned == card))
            card = (int) (Math.random() * deck.getSize());
        return card;
    }

    public boolean gameWon() {
        return (deck.deckLeft() == 0);
    }

    int memsize=6;
    int[] memory = new int[memsize];
    int mempos = 0;


    /**
     * Ring buffer of six positions that overwrites the oldest. With mempos 5, card1 lands in slot
     * 5, card2 in slot 0, and mempos becomes 1.
     */
    public void remember(int card1, int card2) {
        memory[mempos++] = card1;
        mempos = mempos % memsize;
        memory[mempos++] = card2;
        mempos = mempos % memsize;
    }


    /**
     * A fresh shuffled Deck clears all won marks, and memory is emptied so no old positions are
     * recalled; mempos keeps its place.
     */
    public void reshuffle() {
        deck = new Deck(deck.getSize());
        for (int i = 0; i < memsize; i++)
            memory[i] = -1;
    }


    public int getCard(int pos) {
        return deck.getCard(pos);
    }


    public boolean isPair(int c1, int c2, int pic) {
        return deck.isPair(c1, c2, pic);
    }

    public void pairWon(int c1, int c2, int player) {
        deck.won(c1, c2, player);
    }
}
