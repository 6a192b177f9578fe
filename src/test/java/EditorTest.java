import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * StandIn.start comes before the editor is built, so the server setting is in place before it
     * is read.
     */
    static Main launched() throws Exception {
        StandIn.start();
        Main m = new Main();
        m.init();
        m.start();
        return m;
    }

    /** A started editor, its grid (read from the defaults file) cleared and filled anew. */
    static Main startedMain(String... pairs) throws Exception {
        // allButton is clicked first so no pair from the defaults file is left in rows that this
        // call does not fill.
        Main m = launched();
        m.allButton.doClick();
        for (int i = 0; i < pairs.length; i++)
            m.gridText[i / 2][i % 2].setText(pairs[i]);
        return m;
    }

    /** A file chooser that picks the file at once, as a user would. */
    static JFileChooser choosing(File f) {
        // Both dialogs return APPROVE_OPTION without showing, and the selected file stands for the
        // user's choice.
        JFileChooser fc = new JFileChooser(f.getParentFile()) {
            public int showOpenDialog(Component c) {
                return APPROVE_OPTION;
            }

            public int showSaveDialog(Component c) {
                return APPROVE_OPTION;
            }
        };
        fc.setSelectedFile(f);
        return fc;
    }

    static String waitFor(Main m, String text) throws Exception {
        // Polls for up to ten seconds (100 × 100 ms) and returns the last text even on a miss, so
        // assertEquals can show both values.
        for (int i = 0; i < 100 && !m.logData.getText().equals(text); i++)
            Thread.sleep(100);
        return m.logData.getText();
    }

    @Test
    public void savesLoadsAndRestartsWithTheLastGrid() throws Exception {
        Main m = startedMain("perro", "dog", "gato", "cat", "casa", "house");
        m.fc = choosing(tmp.newFolder().toPath().resolve("x").toFile());
        m.saveButton.doClick();
        // The saved name gets ".pr1" added to the chosen name "x".
        File saved = new File(m.fc.getSelectedFile() + ".pr1");
        assertEquals(List.of("4", "2", "perro", "dog", "gato", "cat", "casa", "house", "", "",
                "Well done, you won!", "Sorry, you lost."), Files.readAllLines(saved.toPath()));
        m.allButton.doClick();
        assertEquals("", m.gridText[2][1].getText());
        m.fc = choosing(saved);
        m.loadButton.doClick();
        assertEquals("house", m.gridText[2][1].getText());
        // A second editor, launched after the save, already shows the saved grid.
        assertEquals("gato", launched().gridText[1][0].getText());
    }

    @Test
    public void makesFrontAndBackPagesLandscapeOrNot() throws Exception {
        Main m = startedMain("perro", "dog", "gato", "cat");
        // makePictures is called directly here, so it is given a label and a dialog of its own.
        m.progress = new JLabel();
        m.waitDialog = new Dialog((Frame) null);
        m.acrossSelector.setSelectedItem("9 across");
        for (boolean landscape : new boolean[] {true, false}) {
            m.landscapeButton.setSelected(landscape);
            String name = tmp.getRoot() + "/cards" + landscape;
            m.makePictures(name);
            BufferedImage front = ImageIO.read(new File(name + "_1.png"));
            BufferedImage back = ImageIO.read(new File(name + "_back_1.png"));
            assertEquals(2000, front.getWidth());
            // The 0xffffff mask drops the alpha byte so that only the colour is compared.
            assertEquals(0xfff3b0, front.getRGB(24, 24) & 0xffffff);
            assertEquals(0x2f55b5, back.getRGB(24, 24) & 0xffffff);
            // between the first two rows of landscape cards, inside the first upright card
            assertEquals(!landscape, (front.getRGB(24, 165) >>> 24) != 0);
            // With two pairs, one page is enough, so no second sheet is written.
            assertFalse(new File(name + "_2.png").exists());
        }
    }

    @Test
    public void loadsAppliesAndEditsRules() throws Exception {
        Main m = startedMain();
        File spanish = tmp.newFile("spanish.bsr.txt");
        // The third line carries accented letters, so the later check on enterText also covers how
        // the file's text is decoded.
        Files.write(spanish.toPath(), List.of("yes", "no", "áéíóú", "yo", "tú", "_ar", "o", "as",
                "_er", "o", "es", "ser", "soy", "eres"), StandardCharsets.UTF_8);
        m.fcr = choosing(spanish);
        m.ruleChange.doClick();
        assertEquals("spanish", m.rulesName.getText());
        m.verbText[0].setText("hablar");
        m.verbText[1].setText("comer");
        m.verbText[2].setText("ser");
        m.ruleButton.doClick();
        // Each verb fills one row: the "_ar" ending block gives habl + o and habl + as, and "ser"
        // is given its forms outright.
        assertEquals("yo hablo|tú hablas|yo como|tú comes|yo soy|tú eres", grid(m, 3));
        m.disablePronouns.setSelected(true);
        m.ruleButton.doClick();
        assertEquals("hablo|hablas|como|comes|soy|eres", grid(m, 3));

        m.ruleEditButton.doClick();
        assertTrue(m.editPanel.isVisible());
        assertTrue(m.enterText.getText().startsWith("yes\nno\náéíóú\n"));
        m.enterText.setText("yes\nyes\né\nje\ntu\n_er\ne\nes\n");
        m.ruleStuff.saveButton.doClick();
        m.ruleStuff.returnButton.doClick();
        assertFalse(m.editPanel.isVisible());
        m.disablePronouns.setSelected(false);
        m.verbText[0].setText("aimer");
        m.verbText[1].setText("parler");
        m.verbText[2].setText("");
        m.ruleButton.doClick();
        // The rewritten rules are applied after returning, and "je" is expected to become "j'"
        // before aimer.
        assertEquals("j'aime|tu aimes|je parle|tu parles", grid(m, 2));
    }

    static String grid(Main m, int rows) {
        String s = "";
        for (int r = 0; r < rows; r++)
            s += "|" + m.gridText[r][0].getText() + "|" + m.gridText[r][1].getText();
        // substring(1) drops the leading "|", so rows must be at least 1.
        return s.substring(1);
    }

    @Test
    public void startsAGameAndFollowsItsNumberedFilteredLog() throws Exception {
        Main m = startedMain("perro", "dog", "gato & co", "cat=50%+");
        m.startServer();
        String id = m.info.getText();
        assertTrue(id.matches("\\d{4}"));
        // The game file is read as ISO-8859-1, as newGame writes it; the "&", "=", "%" and "+"
        // survive the form encoding.
        assertEquals("PairsClient\n3\n2\nperro\ndog\ngato & co\ncat=50%+\n\n\nWell done, you won!\nSorry, you lost.\n",
                Files.readString(new File(StandIn.dir, id + "data.txt").toPath(), StandardCharsets.ISO_8859_1));
        new Logger(id, "ann", StandIn.url).logMessage("Pairs START!");
        // Waiting for ann's line before bob logs makes the numbering fixed: ann is (1) and bob is
        // (2).
        StandIn.logHolding(id, "ann");
        Logger bob = new Logger(id, "bob", StandIn.url);
        bob.logMessage("Pairs START!");
        bob.logMessage("WON! own game");
        String all = "(1) ann: Pairs START!\n(2) bob: Pairs START!\n(2) bob: WON! own game\n";
        assertEquals(all, waitFor(m, all));
        assertEquals("(2) bob", m.filterBox.getItemAt(6));
        m.filterBox.setSelectedItem("(2) bob");
        assertEquals("(2) bob: Pairs START!\n(2) bob: WON! own game\n",
                waitFor(m, "(2) bob: Pairs START!\n(2) bob: WON! own game\n"));
        m.filterText.setText("won");
        m.filterText.postActionEvent();
        assertEquals("(2) bob: WON! own game\n", waitFor(m, "(2) bob: WON! own game\n"));

        m.stopServerButton.doClick();
        m.launchEntry.setText(id);
        m.resumeButton.doClick();
        assertEquals(all, waitFor(m, all));
        m.stopServerButton.doClick();
        m.launchEntry.setText("0000");
        m.resumeButton.doClick();
        // No game can have ID 0000, so the followed log stays empty.
        assertEquals("", waitFor(m, ""));
        m.stopServerButton.doClick();
    }

    @Test
    public void opensAClientOnTheShownGame() throws Exception {
        Main m = startedMain("perro", "dog");
        m.startServer();
        m.clientButton.doClick();
        // The client opened on the shown game logs its start under the name test2.
        assertTrue(StandIn.logHolding(m.info.getText(), "test2: Pairs START!").contains("test2: Pairs START!"));
        m.stopServer();
    }
}
