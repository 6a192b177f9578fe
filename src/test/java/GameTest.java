import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.security.Permission;

import org.junit.Test;

public class GameTest {
    /** A game posted by the editor, as "Start a game" does. */
    static String postedGame() throws Exception {
        Main m = EditorTest.startedMain("perro", "dog", "gato", "cat", "casa", "house");
        m.postNewItem();
        return m.info.getText();
    }

    /** A client started as `PairsClient id name` starts, at its 1-player/2-player buttons. */
    static PairsClient client(String id, String name) {
        // args holds the ID and player name, as given on the command line.
        PairsClient.args = new String[] {id, name};
        PairsClient pc = new PairsClient(id);
        // The client is added to a Frame so that it has a parent before init.
        new Frame().add(pc);
        pc.setBounds(0, 0, 875, 600);
        pc.init();
        pc.initApp();
        // Each update advances the client by 20 ms until it reaches the 1-player/2-player screen.
        while (pc.status != pc.statusType_choose)
            pc.update(20.0);
        return pc;
    }

    static void click(PairsClient pc, int x, int y) {
        MouseEvent e = new MouseEvent(pc, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false);
        // The pointer is moved to the spot first, then pressed there, then one update handles the
        // press.
        pc.mouseMoved(e);
        pc.mousePressed(e);
        pc.update(20.0);
    }

    static void clickPlayers(PairsClient pc, int players) {
        int w = pc.onePlayer.getWidth();
        // The two buttons sit either side of the centre, one button wide: with w = 100 and
        // APPWIDTH 875, one player gives 387 - 100 + 50 = 337 and two players give 537.
        click(pc, (pc.APPWIDTH - w) / 2 - w + (players - 1) * 2 * w + w / 2, pc.APPHEIGHT / 2);
    }

    static void clickCard(PairsClient pc, int card) {
        Point p = pc.getCardPos(card);
        click(pc, p.x + pc.cardWidth / 2, p.y + pc.cardHeight / 2);
    }

    /** The player's next card: a miss on the first turn, then always a pair. */
    static int nextCard(PairsClient pc, boolean miss) {
        // Returns -1 when no unwon card fits.
        for (int i = 0; i < pc.deckSize; i++)
            if (pc.game.cardWon(i) == 0 && (pc.numChosen == 0 ? i != pc.chosen[0] || miss
                    : i != pc.chosen[0] && pc.game.isPair(i, pc.chosen[0], 2) != miss))
                return i;
        return -1;
    }

    @Test
    public void readsTheGameFromTheServerAndRetriesAnUnknownOne() throws Exception {
        String id = postedGame();
        PairsClient pc = new PairsClient(id);
        pc.initApp();
        // An unknown ID makes the retry return false instead of true.
        assertTrue(pc.getFromServerRetry());
        assertEquals(3, pc.arityRows);
        assertEquals("house", pc.answers[2][1]);
        assertEquals("Sorry, you lost.", pc.lostText);
        pc.fileNumber = "0000";
        assertFalse(pc.getFromServerRetry());
    }

    @Test
    public void playsTheComputerToTheEndScreenAndLogsIt() throws Exception {
        String id = postedGame();
        PairsClient pc = client(id, "ann");
        clickPlayers(pc, 1);
        pc.update(20.0);
        assertEquals(pc.statusType_deal, pc.status);
        boolean missed = false;
        // A card is clicked only when two are not already turned and all three timers have run
        // out; otherwise time moves on by 50 ms. The cap of 20000 steps ends a run that never
        // finishes.
        for (int i = 0; i < 20000 && pc.status != pc.statusType_ended; i++) {
            if (pc.status == pc.statusType_draw && pc.numChosen < 2 && pc.flipTimer <= 0
                    && pc.offTimer <= 0 && pc.reflipTimer <= 0) {
                clickCard(pc, nextCard(pc, !missed));
                // missed becomes true once the first turn's second card is down, so later turns
                // look for pairs.
                missed |= pc.numChosen == 2;
            } else
                pc.update(50.0);
        }
        assertEquals(pc.statusType_ended, pc.status);
        int mine = pc.stack1[0] / 2, computer = pc.stack2[0] / 2;
        // Halving each stack gives the pairs won; the three posted pairs must all be taken.
        assertEquals(3, mine + computer);
        // endMessage is checked after a paint on an image off screen, and a tie counts as a win.
        pc.paintApp(new BufferedImage(875, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
        assertEquals(mine >= computer ? "Well done, you won!" : "Sorry, you lost.", pc.endMessage);
        assertEquals("ann " + mine, pc.opponentNames[0]);
        assertEquals("Computer " + computer, pc.opponentNames[1]);
        String log = StandIn.logHolding(id, "! own game");
        // The ID before "$" may be negative; the log must hold start, joined and result lines, in
        // that order.
        assertTrue(log, log.matches("(?s)-?\\d+\\$ann: Pairs START!\n.*\\$ann: joined own game\n.*\\$ann: (WON|LOST)! own game\n"));

        while (pc.flipPlace <= 3)
            pc.update(50.0);
        clickPlayers(pc, 1);
        assertEquals(pc.statusType_choose, pc.status);
        // the next end screen waits again before a click restarts
        pc.startEnded();
        clickPlayers(pc, 1);
        assertEquals(pc.statusType_ended, pc.status);
    }

    @Test
    public void computerTurnsTheRememberedPartnerOfACard() {
        Game g = new Game(6, null, "", true);
        int a = 0, b = 1;
        while (!g.isPair(a, b, 2))
            b++;
        // a is 0 here, so card 2 is the one remembered alongside b.
        g.remember(b, a == 2 ? 3 : 2);
        g.rand = 0.9;
        // A high rand is expected to turn the remembered partner b, a low one never to turn a
        // itself.
        assertEquals(b, g.getMove(a, 1, 0.02));
        g.rand = 0.1;
        for (int i = 0; i < 50; i++)
            assertNotEquals(a, g.getMove(a, 1, 0.02));
        g.pairWon(a, b, 1);
        g.rand = 0.9;
        for (int i = 0; i < 50; i++)
            assertEquals(0, g.cardWon(g.getMove(-1, 0, 0.02)));
    }

    @Test
    public void twoPlayersShareOneLayoutTheirMovesAndNames() throws Exception {
        String id = postedGame();
        Game a = new Game(6, null, id, false), b = new Game(6, null, id, false);
        // Both sides are driven in turn, for up to 1000 rounds, until each reaches status 11 or
        // more.
        for (int i = 0; i < 1000 && (a.connectStatus() < 11 || b.connectStatus() < 11); i++) {
            a.processConnection(0.01);
            b.processConnection(0.01);
            Thread.sleep(10);
        }
        Game first = a.connectStatus() == 11 ? a : b, second = first == a ? b : a;
        // Connect sets 11 on the side that sent the layout and 12 on the side that took it.
        assertEquals(12, second.connectStatus());
        assertEquals(first.getGameID(), second.getGameID());
        for (int i = 0; i < 6; i++)
            assertEquals(first.getCard(i), second.getCard(i));

        first.sendMove(4);
        first.sendMove(5);
        assertEquals(4, nextMove(first, second));
        assertEquals(5, nextMove(first, second));
        second.sendMove(-1);
        second.sendName("bob 1");
        String name = null;
        for (int i = 0; i < 500 && name == null; i++) {
            second.processConnection(0.01);
            // getOpponent reads past the -1 move to reach the name.
            name = first.getOpponent("ann", 0.02);
        }
        assertEquals("bob 1", name);

        // a second request asked before the first reply is taken gets its own reply
        MyGetQueue q = new MyGetQueue(new Connect(null, id, null));
        q.addToQueue("join", null, id);
        q.processQueueH();
        q.addToQueue("join", null, id);
        q.processQueueH();
        String[] one = q.getItem(), two = q.getItem();
        assertNotEquals(one[0], two[0]);
    }

    static int nextMove(Game from, Game to) {
        int move = -1;
        for (int i = 0; i < 500 && move < 0; i++) {
            // The sender's processConnection sends what waits; the receiver is then asked for a
            // move within 20 ms.
            from.processConnection(0.01);
            move = to.getMove(0.02);
        }
        return move;
    }

    @Test
    public void theTopRightButtonHandsAWaitingGameToTheComputer() throws Exception {
        PairsClient pc = client(postedGame(), "ann");
        clickPlayers(pc, 2);
        for (int i = 0; i < 200 && pc.game.connectStatus() < 1; i++) {
            pc.update(20.0);
            Thread.sleep(10);
        }
        // Status 1 means joined but not yet paired: no second player is in this game.
        assertEquals(1, pc.game.connectStatus());
        assertTrue(pc.canDisconnect());
        // The press lands five pixels in from the top right corner.
        click(pc, pc.APPWIDTH - 5, 5);
        assertFalse(pc.game.connected());
        pc.update(20.0);
        assertEquals(pc.statusType_deal, pc.status);
        pc.status = pc.statusType_choose;
        clickPlayers(pc, 1);
        assertFalse(pc.game.connected());
    }

    @Test
    public void escapeClosesTheGame() {
        PairsClient pc = new PairsClient("");
        pc.appMode = true;
        // This manager allows everything except exit, which it turns into an exception carrying
        // the status.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            pc.keyPressed(new KeyEvent(pc, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            throw new AssertionError("Escape did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The manager is removed in finally so that later tests run without it.
            System.setSecurityManager(null);
        }
    }
}
