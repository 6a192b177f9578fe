/**
 * Holds card values by position, shuffled by 2000 random swaps, plus a parallel won array of
 * player numbers. won() marks two positions and adds 2 to numwon, which finished() and deckLeft()
 * compare with size. isPair matches cards whose values agree after integer division by pic. For
 * example, with pic 2, cards 4 and 5 pair. nextCard hands out positions in order through draw.
 */
class Deck {
    int size;
    int deck[];
    int won[];
    int draw;
    int numwon = 0;

    public Deck(int[] deckstack, int size) {
        deck = deckstack;
        this.size = size;
        numwon = 0;
    }

    public boolean finished() {
        return numwon == size;
    }

    public void won(int c1, int c2, int player) {
        won[c1] = player;
        won[c2] = player;
        numwon += 2;
    }

    public boolean isPair(int c1, int c2, int pic) {
        return (deck[c1] / pic) == (deck[c2] / pic);
    }


    public void setCards(int[] newCards) {
        deck = newCards;
    }


    public int cardWon(int pos) {
        return won[pos];
    }

    public Deck(int num) {
        deck = new int[num];
        won = new int[num];
        size = num;
        for (int i = 0; i < num; i++) deck[i] = i;
        for (int i = 0; i < 2000; i++) {
            int pos1 = (int) (Math.random() * num);
            int pos2 = (int) (Math.random() * num);
            int tmp = deck[pos1];
            deck[pos1] = deck[pos2];
            deck[pos2] = tmp;
        }
        draw = 0;
    }

    public int deckLeft() {
        return size - numwon;
    }

    public int getSize() {
        return size;
    }

    public int nextCard() {
        return deck[draw++];
    }

    public int getCard(int pos) {
        return deck[pos];
    }
}
