/**
 * What Connect calls back on the game once two players are paired.
 */
public interface Sendable {
    /** The first player sends the layout. */
    void sendInitial();

    /** The second player takes the layout, and tells Connect once it has it. */
    void getInitial();
}
