/*
 * Runs a pairs memory game, either as an applet or inside its own Frame. It downloads a grid of
 * words from a server, draws each word onto a card image, deals the cards face down, and lets the
 * player turn over two cards per turn, alone or with a second player through a Game object. One
 * background thread repeats updateApp and paintApp. updateApp turns elapsed time into seconds and
 * advances the process method that matches the integer status; paintApp draws the matching screen
 * into an off-screen image and scales it onto the component. The mouse and key listeners only
 * record positions and a clicked flag, and update acts on that click under the same lock, so game
 * state only changes on the loop thread. Status runs from startup through choose, connecting and
 * deal, then alternates between draw (the local turn) and waiting (the other side's turn) until
 * ended.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.swing.ImageIcon;
import javax.swing.JApplet;

/**
 * Implements Runnable for the game loop and the three listener interfaces; all layout values are
 * in off-screen pixels, not on-screen pixels.
 */
public class PairsClient extends JApplet implements Runnable, MouseListener, MouseMotionListener, KeyListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Tests the last mouse-move position against a rectangle whose edges are inclusive, so a point
	 * exactly on x2 or y2 still counts as inside.
	 */
	boolean mouseIn(int x1, int y1, int x2, int y2) {
		if (m_pntLocation.x < x1) {
			return false;
		}
		if (m_pntLocation.x > x2) {
			return false;
		}
		if (m_pntLocation.y < y1) {
			return false;
		}
		if (m_pntLocation.y > y2) {
			return false;
		}
		return true;
	}

	int sel_none = 1;

	/**
	 * Hit box of a card is its top-left corner plus the current integer cardWidth and cardHeight,
	 * which change after getSizes runs.
	 */
	boolean mouseInCard(int x, int y) {
		return mouseIn(x, y, x + cardWidth, y + cardHeight);
	}

	boolean mouseInCard(Point p) {
		return mouseIn(p.x, p.y, p.x + cardWidth, p.y + cardHeight);
	}

	int select = sel_none;
	private Point m_pntLocation = new Point();
	/**
	 * Scaled position of the last mouse press; the C variants of the hit tests read this instead
	 * of the hover position.
	 */
	private Point mouseDLocation = new Point();

	/**
	 * Same inclusive rectangle test as mouseIn, but against the press position stored by
	 * mousePressed.
	 */
	boolean mouseInC(int x1, int y1, int x2, int y2) {
		if (mouseDLocation.x < x1) {
			return false;
		}
		if (mouseDLocation.x > x2) {
			return false;
		}
		if (mouseDLocation.y < y1) {
			return false;
		}
		if (mouseDLocation.y > y2) {
			return false;
		}
		return true;
	}

	boolean mouseInCardC(int x, int y) {
		return mouseInC(x, y, x + cardWidth, y + cardHeight);
	}

	/**
	 * Set by mousePressed on the event thread and cleared by mouseClicked() on the loop thread,
	 * both while holding this object's lock.
	 */
	boolean clicked = false;

	@Override
	public void mouseClicked(MouseEvent ev) {}

	@Override
	public void mouseEntered(MouseEvent ev) {
		mouseIn = true;
	}

	@Override
	public void keyTyped(KeyEvent e) {}

	/**
	 * Runs on the loop thread from update, not from AWT. The disconnect check comes first, so one
	 * press in the top-right corner can both disconnect and then be handled by the current status
	 * branch.
	 */
	public void mouseClicked() {
		clicked = false;
		if (canDisconnect()) {
			// The disconnect area is the top-right rectangle as large as the onePlayer image,
			// which is where drawDis paints that image.
			if (mouseDLocation.x > APPWIDTH - onePlayer.getWidth() && mouseDLocation.y < onePlayer.getHeight()) {
				game.disconnect();
				logger.logMessage("disconnected");
			}
		}
		if (status == statusType_choose) {
			chooseClicked();
			return;
		}
		if (status == statusType_place) {
			placeClicked();
			return;
		}
		if (status == statusType_draw) {
			drawClicked();
			return;
		}
		if (status == statusType_ended) {
			// flipPlace rises once per flipDelay in processEnded, so a click only restarts after
			// more than three steps, about 6.8 seconds after the game ended.
			if (flipPlace > 3) {
				reStart();
				return;
			}
		}
	}

	void reStart() {
		// Keeps the playAlone choice from the previous game, so a restart does not show the choose
		// screen's hit areas again.
		game = new Game(arityRows * arityColumns, this, fileNumber, playAlone);
		status = statusType_connecting;
		status = statusType_choose;
	}

	@Override
	public void mouseExited(MouseEvent ev) {
		mouseIn = false;
	}

	String textPin = "209";

	/**
	 * Status codes 0 to 9 in declaration order: startup, deal, dealt, draw, place, placed,
	 * waiting, ended, connecting, choose. paintApp and update compare against these fields, so
	 * their values must stay distinct.
	 */
	int 
		statusType_startup = 0, 
		statusType_deal = statusType_startup + 1, 
		statusType_dealt = statusType_deal + 1, 
		statusType_draw = statusType_dealt + 1, 
		statusType_place = statusType_draw + 1, 
		statusType_placed = statusType_place + 1, 
		statusType_waiting = statusType_placed + 1, 
		statusType_ended = statusType_waiting + 1, 
		statusType_connecting = statusType_ended + 1, 
		statusType_choose = statusType_connecting + 1;

	/**
	 * Seconds without a local move before processDraw calls sendMove(-1); canDisconnect also uses
	 * 2.5 times this, which is 22.5 seconds.
	 */
	double helloTimer = 9.0;

	String fileNumber = "";
	Game game;

	public boolean isActive() {
		return true;
	}

	public boolean checkActive() {
		return started;
	}

	public PairsClient() {
		fileNumber = "";
	}

	public PairsClient(String fileNumber) {
		this.fileNumber = fileNumber;
	}

	Frame frame;
	boolean appMode = false;
	static String args[];

	/**
	 * Standalone start-up: it puts the applet in a Frame and packs it first so getSize is non-zero
	 * when init reads it, then runs the applet life cycle by hand.
	 */
	void mainStartup(int w, int h) {
		appMode = true;
		frame = new Frame();
		frame.add(this);
		frame.setPreferredSize(new Dimension(w, h));
		frame.pack();
		init();
		start();
		frame.pack();
		frame.setVisible(true);
	}

	public static void main(String args[]) {
		PairsClient.args = args;
		int w = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
		int h = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight();
		// Takes 48 pixels off the screen height before the frame is sized.
		h -= 48;
		String fileNumber = "";
		if (PairsClient.args.length > 0)
			fileNumber = PairsClient.args[0];
		new PairsClient(fileNumber).mainStartup(w, h);
	}

	boolean mouseIn = true;
	int inHand;

	void flipClicked() {}

	@Override
	public void mouseDragged(MouseEvent ev) {
		mouseMoved(ev);
	}

	/**
	 * Board indexes of the cards turned this turn; numChosen counts the valid entries, and
	 * flipCard stops at two.
	 */
	int[] chosen = new int[3];
	int numChosen = 0;

	/**
	 * Ignores a second click on the first card and any click after two cards are up. Otherwise it
	 * reports the move through game, records it, and starts a flip that lasts flipTime seconds.
	 */
	void flipCard(int card) {
		if (numChosen > 0)
			if (chosen[0] == card)
				return;
		if (numChosen > 1)
			return;
		game.sendMove(card);
		chosen[numChosen] = card;
		numChosen++;
		flipTimer = flipTime;
		playSound(2);
	}

	/**
	 * Only cards whose cardWon value is zero can be clicked; a press that hits several overlapping
	 * boxes flips each of them, up to flipCard's limit.
	 */
	void drawClicked() {
		for (int i = 0; i < deckSize; i++)
			if (game.cardWon(i) == 0)
				if (mouseInCard(getCardPos(i)))
					flipCard(i);
	}

	/**
	 * Row 0 is kept for the upper stack, so card rows start at y = 1. Example with cardsAcross 4:
	 * index 5 gives column 1 and row 2, placed at gap/2 + 1*(width+gap) across.
	 */
	Point getCardPos(int index) {
		int x = index % cardsAcross;
		int y = index / cardsAcross + 1;
		double w = fcardWidth;
		double g = fcardGap;
		double gy = fcardGapY;
		double h = fcardHeight;
		return new Point((int) (g / 2 + x * (w + g)), (int) (gy / 2 + y * (h + gy)));
	}

	void placeClicked() {}

	double inTimer = 0;
	double outTimer = 0;
	Point fromPlace;
	Point toPlace;
	int cardPlaceNum;

	void startPlaced(int card) {}

	@Override
	public void keyPressed(KeyEvent e) {
		// It exits only when running in its own frame.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			if (appMode) {
				stopGame();
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {}

	@Override
	public synchronized void mouseMoved(MouseEvent e) {
		// Maps the on-screen position into off-screen space. Example: off-screen width 875 and
		// real width 600 turn x = 300 into 437.
		m_pntLocation.x = e.getX() * APPWIDTH / REALAPPWIDTH;
		m_pntLocation.y = e.getY() * APPHEIGHT / REALAPPHEIGHT;
	}

	// width x height of component's applet
	int APPWIDTH 		= getSize().width;
	int APPHEIGHT 		= getSize().height;
	/**
	 * Field initializers run before the applet has a size; init reassigns APPWIDTH and APPHEIGHT,
	 * but FAPPWIDTH and FAPPHEIGHT keep the values copied here.
	 */
	float FAPPWIDTH 	= APPWIDTH;
	float FAPPHEIGHT 	= APPHEIGHT;

	boolean finished;

	// Thread for updating app
	Thread m_thrApp 			= null;
	BufferedImage m_imgOffScr 	= null;
	Graphics m_gOffScr 			= null;
	Color m_clrBg 				= new Color(233, 233, 233);
	Color textBoxCol 			= new Color(253, 253, 253);
	Graphics2D m_gOffScr2d 		= null;
	boolean restart 			= false;
	boolean resetAllowed 		= true;
	FontMetrics fontMetrics;
	Font myFont;

	public void restartNow() {}

	public BufferedImage loadBImage(String file, BufferedImage bimg) {
		Image img = loadImage(file);
		int w = APPWIDTH;
		int h = APPHEIGHT;

		if (w > img.getWidth(null) || h > img.getHeight(null)) {
			w = img.getWidth(null);
			h = img.getHeight(null);
		}
		BufferedImage bi = config.createCompatibleImage(w, h, Transparency.BITMASK);

		return bi;
	}

	int selected = -1;
	int X;

	Color transPink = new Color(255, 0, 255);
	Color textColour = new Color(5, 1, 5);
	Color shadowColour = new Color(125, 120, 125);
	Color darkShadowColour = new Color(25, 30, 26);
	Color whiteColour = new Color(225, 229, 225);

	public BufferedImage makeTransparent(Color transColour, Image image) {
		return makeTransparent(transColour, image, -1, -1);
	}

	public BufferedImage makeTransparent(Color transColour, Image image, int width, int height) {
		// The first pass copies the image with AlphaComposite.Src so source pixels replace the
		// target without blending. Pixels that exactly match transColour are then given a value
		// whose alpha byte is zero, so they become fully transparent in the BITMASK image.
		BufferedImage bi = config.createCompatibleImage(image.getWidth(null), image.getHeight(null), Transparency.BITMASK);
		Graphics2D big = bi.createGraphics();
		big.setComposite(AlphaComposite.Src);
		big.drawImage(image, 0, 0, null);
		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				int rgb = bi.getRGB(x, y);
				if (rgb == transColour.getRGB())
					bi.setRGB(x, y, 0x8f1c1c);
			}
		}
		Image img = bi;
		// A negative width means keep the source size; otherwise the image is redrawn scaled to
		// width by height with bilinear interpolation.
		if (width < 0) {
			width = img.getWidth(null);
			height = img.getHeight(null);
		}
		bi = config.createCompatibleImage(width, height, Transparency.BITMASK);
		Graphics2D big2 = bi.createGraphics();
		big2.setComposite(AlphaComposite.Src);
		big2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		big2.drawImage(img, 0, 0, width, height, null);
		BufferedImage trns_img = config.createCompatibleImage(width, height, Transparency.BITMASK);
		trns_img.getGraphics().drawImage(bi, 0, 0, this);
		big2.dispose();
		return trns_img;
	}

	int maxSize = 4;
	
	// data:
	Image test_image;
	/**
	 * The row and column label arrays are sized from these word lists.
	 */
	String pronouns[] = new String[] {"yo", "tú", "él", "nosotros", "vosotros", "ellas", "7", "8"};
	
	String verbs[] = new String[] {"hablar", "bailar", "cantar", "navegar", "cocinar", "escuchar", "7", "8"};

	BufferedImage rowText[] = new BufferedImage[pronouns.length];
	BufferedImage columnText[] = new BufferedImage[verbs.length];
	BufferedImage accentText[], accentTextU[], backImage;
	int offset = 1;

	int textBoxY = 0;
	Logger logger;

	void setSizes() {}

	void setTexts() {}

	double ratio = 1.0 / 1.4142, flipTime = 0.4;

	boolean useAccents = true;
	int cardWidth 		= 140;
	int cardHeight 		= (int) (cardWidth * ratio);
	int cardGap 		= 10;
	int cardGapY 		= 30;
	double fcardWidth 	= cardWidth;
	double fcardHeight 	= cardWidth * ratio;
	double fcardGap 	= cardGap;
	double fcardGapY 	= cardGapY;

	BufferedImage cardFronts[], cardSpace, allCards[], cardBack, onePlayer, twoPlayer, arrow;

	/**
	 * Builds a card face. It makes the pink key colour transparent as makeTransparent does, scales
	 * the result to width by height, and writes keyWord centred on it with a dark shadow two
	 * pixels down and right.
	 */
	public BufferedImage makeTransparentText(Color transColour, Image image, String keyWord, int width, int height) {
		BufferedImage bi = config.createCompatibleImage(image.getWidth(null), image.getHeight(null), Transparency.BITMASK);
		Graphics2D big = bi.createGraphics();
		big.setComposite(AlphaComposite.Src);
		big.drawImage(image, 0, 0, null);
		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				int rgb = bi.getRGB(x, y);
				if (rgb == transColour.getRGB())
					bi.setRGB(x, y, 0x8f1c1c);
			}
		}
		Image img = bi;
		bi = config.createCompatibleImage(width, height, Transparency.BITMASK);
		Graphics2D big2 = bi.createGraphics();
		big2.setComposite(AlphaComposite.Src);
		big2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		big2.drawImage(img, 0, 0, width, height, null);
		int maxW = width;
		int maxH = height;
		int baseline = 0;
		String line2 = null;
		int fontSize = 65;
		int ww = 1, hh = 0;
		// Starting textW above the limit makes the loop below run at least once, so fontMetrics
		// and baseline are always set.
		int textW = maxW + 1;
		// shrink the font until the text fits on the card
		while ((textW > maxW * 14 / 16 || hh > maxH * 10 / 16) && --fontSize >= 6) {
			myFont = new Font("Comic Sans MS", Font.PLAIN, fontSize);
			big2.setFont(myFont);
			fontMetrics = big2.getFontMetrics();
			ww = fontMetrics.stringWidth(keyWord);
			hh = fontMetrics.getHeight();
			baseline = maxH / 2 + fontMetrics.getAscent() / 4;
			textW = ww;
		}
		// long texts are split in two lines at the space nearest the middle
		if (keyWord.length() > 12 && keyWord.indexOf(' ') > 0) {
			int pos = keyWord.indexOf(' ');
			int mod = Math.max(pos, keyWord.length() - pos);
			int mPos = pos;

			// Picks the space whose longer side is shortest. Example: "el perro come mucho" has
			// spaces at 2, 8 and 13, giving longer sides of 17, 11 and 13, so it splits at 8 into
			// "el perro" and "come mucho".
			while (pos > 0) {
				int mod2 = Math.max(pos, keyWord.length() - pos);
				if (mod2 < mod) {
					mod = mod2;
					mPos = pos;
				}
				pos = keyWord.indexOf(' ', pos + 1);
			}

			line2 = keyWord.substring(mPos + 1, keyWord.length());
			keyWord = keyWord.substring(0, mPos);
			fontSize = 65;
			int w_second = maxW + 1;

			// Refits from size 64 using the wider of the two lines, with a tighter height limit of
			// 8/16 so the two lines fit.
			while ((w_second > maxW * 14 / 16 || hh > maxH * 8 / 16) && --fontSize >= 6) {
				myFont = new Font("Comic Sans MS", Font.PLAIN, fontSize);
				big2.setFont(myFont);
				fontMetrics = big2.getFontMetrics();
				hh = fontMetrics.getHeight();
				w_second = fontMetrics.stringWidth(line2);
				ww = fontMetrics.stringWidth(keyWord);
				baseline = maxH / 2 + fontMetrics.getAscent() / 4;
				if (ww > w_second)
					w_second = ww;
			}
		}
		int loadW = (maxW - ww) / 2;
		// Two-line text is moved up by half an ascent, and the second line is drawn one ascent
		// plus one pixel below the first.
		int loadH = baseline + 4;
		if (line2 != null) {
			loadH -= fontMetrics.getAscent() / 2;
		}
		big2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		big2.setColor(shadowColour);
		big2.drawString(keyWord, loadW + 2, loadH + 2);
		big2.setColor(textColour);
		big2.drawString(keyWord, loadW, loadH);
		if (line2 != null) {
			int left = (maxW - fontMetrics.stringWidth(line2)) / 2;
			int top = loadH + fontMetrics.getAscent() + 1;
			big2.setColor(shadowColour);
			big2.drawString(line2, left + 2, top + 2);
			big2.setColor(textColour);
			big2.drawString(line2, left, top);
		}
		big2.dispose();
		return bi;
	}

	/**
	 * Walks up the component tree to the enclosing Frame to set its cursor; a hand cursor is shown
	 * only during the draw status, when cards can be clicked.
	 */
	void drawHand(int status) {
		Frame comF = null;
		Component parent = getParent();
		while (parent != null && !(parent instanceof Frame)) {
			parent = parent.getParent();
		}
		comF = (Frame) parent;
		if (status == statusType_draw) {
			comF.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			comF.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		if (game != null) {
			if (game.connected()) {
				drawDis();
			}
		}
	}

	int arrowWidth 	= 40;
	int arrowHeight = 40;
	String[][] answers;
	int arityRows;
	int arityColumns;

	/**
	 * Needs answers, arityRows and arityColumns from getData. getSizes must run before the card
	 * images are made, because they are scaled to cardWidth and cardHeight.
	 */
	void setImages() {
		initSound(1);
		initSound(2);
		initSound(3);
		initSound(4);
		initSound(5);
		initSound(6);
		Image bgImage = loadImage(dirname + "BG.jpg");

		// The background is drawn once, stretched to the off-screen size, so paintApp can copy it
		// as each frame's base.
		backImage = config.createCompatibleImage(APPWIDTH, APPHEIGHT);
		backImage.getGraphics().drawImage(bgImage, 0, 0, APPWIDTH, APPHEIGHT, this);

		onePlayer = makeTransparent(transPink, loadImage(dirname + "1player.png"));
		twoPlayer = makeTransparent(transPink, loadImage(dirname + "2player.png"));

		// One front image per column, loaded as cardf0.png, cardf1.png and so on; every row reuses
		// the same column artwork.
		Image cardf[] = new Image[arityColumns];
		for (int i = 0; i < arityColumns; i++) {
			cardf[i] = loadImage(dirname + "cardf" + i + ".png");
		}

		getSizes();
		cardBack = makeTransparent(transPink, loadImage(dirname + "cardb.png"), cardWidth, cardHeight);
		cardSpace = makeTransparent(transPink, loadImage(dirname + "cards.png"), cardWidth, cardHeight);

		// Arrow side is 2/7 of a card width, capped at 1.5 times the horizontal gap. Example:
		// width 192 and gap 40 give 54, which is capped to 60*... no cap applies since 54 is below
		// 60.
		arrowHeight = 2 * cardWidth / 7;
		if (arrowHeight > cardGap * 6 / 4)
			arrowHeight = cardGap * 6 / 4;
		arrowWidth = arrowHeight;
		arrow = makeTransparent(transPink, loadImage(dirname + "arrow.png"), arrowWidth, arrowHeight);
		bgImage.flush();

		// Card index is row * arityColumns + column. Faces are rendered at twice the card size and
		// scaled down when drawn, which keeps the text smoother.
		allCards = new BufferedImage[arityRows * arityColumns];
		int added = 0;
		for (int rows = 0; rows < arityRows; rows++) {
			for (int column = 0; column < arityColumns; column++) {
				allCards[added++] = makeTransparentText(transPink, cardf[column], answers[rows][column], cardWidth * 4 / 2, cardHeight * 4 / 2);
			}
		}

		int posX, posY;

		posY = cardGapY * 2 + cardHeight * 1;
		posX = cardGap + 2 * (cardWidth + cardGap);
		deckPlace = new Point(posX, posY);
		posX = cardGap + 4 * (cardWidth + cardGap);
		cardPlace = new Point(posX, posY);
	}

	/**
	 * Retries every 2010 ms until a download succeeds, so this blocks the loop thread for as long
	 * as the server fails and always returns true.
	 */
	boolean getFromServer() {
		while (!getFromServerRetry()) {
			try {
				Thread.sleep(2010);
			} catch (InterruptedException e) {}
		}
		return true;
	}

	boolean getFromServerRetry() {
		InputStreamReader isr = null;
		try {
			// The file is named by fileNumber under gamedata/ and read as ISO-8859-1. Its first
			// line must be exactly "PairsClient", otherwise the attempt counts as failed.
			URL url = new URL(serverName + "gamedata/" + fileNumber + "data.txt");
			System.err.println(url.toString());
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			isr = new InputStreamReader(conn.getInputStream(), "ISO-8859-1");
			BufferedReader in = new BufferedReader(isr);
			if (!in.readLine().equals("PairsClient")) {
				throw new IOException();
			}
			getData(in);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// If opening the connection threw, isr is still null; the empty catch also absorbs
				// that case.
				isr.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Returns false only if getFromServer throws, in which case error() shows the message for 3
	 * seconds.
	 */
	boolean getWords() {
		try {
			getFromServer();
			return true;
		} catch (Exception e) {
			error("Communication Fault");
			return false;
		}
	}

	int getInt(BufferedReader in) throws IOException {
		return Integer.parseInt(in.readLine());
	}

	/**
	 * Expected layout, one value per line: row count, column count, rows*columns answers in row
	 * order, the won text, then the lost text. A missing line makes readLine return null and the
	 * length check throws.
	 */
	void getData(BufferedReader in) throws IOException {
		arityRows = getInt(in);
		arityColumns = getInt(in);
		answers = new String[arityRows][arityColumns];
		int usedRows = 0;
		for (int row = 0; row < arityRows; row++) {
			for (int column = 0; column < arityColumns; column++) {
				answers[row][column] = in.readLine();
				if (answers[row][column].length() > 0) {
					usedRows = row + 1;
				}
			}
		}
		// only rows up to the last non-empty answer are played
		arityRows = usedRows;
		wonText = in.readLine();
		lostText = in.readLine();
	}

	String wonText = "Well Done, you won";
	String lostText = "Sorry, you lost";
	boolean pinEntered = false;
	double errorTime = 0;
	String errorMessage;
	String endMessage;

	/**
	 * Displays the message for errorTime seconds; newGame counts this down by the frame time and
	 * stops at -1.
	 */
	void error(String errorMessage) {
		errorTime = 3;
		this.errorMessage = errorMessage;
	}

	/**
	 * Draws the light copy offset by one pixel first and the red text on top, at a fixed position
	 * in off-screen space.
	 */
	void drawError() {
		int x = 32;
		int y = 128;
		m_gOffScr2d.setFont(myFont);
		m_gOffScr2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		m_gOffScr2d.setColor(new Color(220, 220, 220));
		m_gOffScr2d.drawString(errorMessage, x + offset, y + offset);
		m_gOffScr2d.setColor(new Color(180, 50, 28));
		m_gOffScr2d.drawString(errorMessage, x, y);
	}

	void drawMessage(int x, int y, String message) {
		m_gOffScr2d.setFont(myFont);
		m_gOffScr2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		m_gOffScr2d.setColor(textColour);
		m_gOffScr2d.drawString(message, x + offset, y + offset);
		m_gOffScr2d.setColor(shadowColour);
		m_gOffScr2d.drawString(message, x, y);
	}

	/**
	 * The end message and the two score names go at 3/8, 4/8 and 5/8 of the height; drawLine skips
	 * any that are still null.
	 */
	void drawEnd() {
		int line = 3;
		drawLine(20, APPHEIGHT * line++ / 8, endMessage);
		drawLine(20, APPHEIGHT * line++ / 8, opponentNames[0]);
		drawLine(20, APPHEIGHT * line / 8, opponentNames[1]);
	}

	int dissx = -1;
	int dissy = -1;
	/**
	 * On-screen size of the component; it is used to scale mouse coordinates in and the finished
	 * frame out.
	 */
	int REALAPPWIDTH;
	int REALAPPHEIGHT;

	void drawLine(int x, int y, String text) {
		if (text == null)
			return;
		myFont = new Font("Comic Sans MS", Font.PLAIN, 32);
		m_gOffScr2d.setFont(myFont);
		m_gOffScr2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		int shadow = 3;
		m_gOffScr2d.setColor(darkShadowColour);
		m_gOffScr2d.drawString(text, x + shadow, y + shadow);
		m_gOffScr2d.setColor(whiteColour);
		m_gOffScr2d.drawString(text, x, y);
	}

	/**
	 * The disconnect control applies once a Game exists and the choose screen is gone, and then
	 * only while game.getWaiting() exceeds 22.5 or connectStatus is below 3.
	 */
	boolean canDisconnect() {
		if (game == null)
			return false;
		if (status == statusType_choose)
			return false;
		if (game.getWaiting() > helloTimer * 2.5)
			return true;
		if (game.connectStatus() < 3)
			return true;
		return false;
	}

	void drawDis() {
		if (!canDisconnect())
			return;
		int x = APPWIDTH - onePlayer.getWidth();
		m_gOffScr2d.drawImage(onePlayer, x, 0, this);
	}

	/**
	 * Runs each frame while status is startup, and returns true once the data has loaded. With
	 * fewer than two program arguments it uses textPin as the file number; otherwise it uses the
	 * first two arguments as file number and player name.
	 */
	boolean newGame(double timer) {
		pinEntered = true;
		errorTime -= timer;
		if (errorTime < -1)
			errorTime = -1;
		if (args == null || args.length < 2) {
			if (!pinEntered)
				return false;
			fileNumber = textPin;
			if (!getWords()) {
				textPin = "";
				pinEntered = false;
				return false;
			}
		} else {
			fileNumber = args[0];
			nameEntry = args[1];
			if (!getWords()) {
				textPin = "";
				pinEntered = false;
				return false;
			}
		}
		// The logger and all images are created only after the word data has arrived, because
		// setImages depends on the grid size.
		logger = new Logger(fileNumber, nameEntry, serverName);
		logger.logMessage("Pairs START!");
		setSizes();
		setTexts();
		setImages();
		started = true;
		return true;
	}

	/**
	 * Ignores the requested size, keeps the current one, and records it as the real on-screen size
	 * used for scaling.
	 */
	@Override
	public void setSize(int w, int h) {
		int width = getSize().width;
		int height = getSize().height;
		super.setSize(width, height);
		REALAPPWIDTH = width;
		REALAPPHEIGHT = height;
		validate();
	}

	int minwidth = 700;
	int minheight = 360;
	GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	GraphicsDevice device = env.getDefaultScreenDevice();
	GraphicsConfiguration config = device.getDefaultConfiguration();

	/**
	 * Reads player name and pin from the page address, builds the off-screen buffer, and registers
	 * the listeners. If the buffer cannot be created it returns early, and run then exits without
	 * starting the game.
	 */
	@Override
	public void init() {
		pinEntered = false;
		// player name and pin come from the page's query string
		try {
			// With delimiters ? = and &, an address like page?a=N&b=P splits into page, a, N, b,
			// P, so the 3rd and 5th tokens are taken. Any shortfall throws, and the defaults stay
			// in place.
			String page = URLDecoder.decode(getDocumentBase().toString(), "UTF-8");
			Scanner scanner = new Scanner(page);
			scanner.useDelimiter("[?=&]");
			scanner.next();
			scanner.next();
			String name = scanner.next();
			scanner.next();
			String pin = scanner.next();
			scanner.close();
			nameEntry = name;
			textPin = pin;
			pinEntered = true;
		} catch (Exception e) {}
		// Asks for focus again once after 1.2 seconds, so key presses still arrive when the
		// component was not yet showable at init.
		final Timer focusTimer = new Timer();
		focusTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				PairsClient.this.requestFocusInWindow();
				PairsClient.this.requestFocus();
				focusTimer.cancel();
			}
		}, 1200);
		requestFocusInWindow();
		requestFocus();
		env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		device = env.getDefaultScreenDevice();
		config = device.getDefaultConfiguration();
		mouseIn = true;
		APPWIDTH = getSize().width;
		APPHEIGHT = getSize().height;
		REALAPPHEIGHT = APPHEIGHT;
		REALAPPWIDTH = APPWIDTH;
		// small windows are drawn at a larger size and scaled down, keeping the aspect
		double aspect = (double) APPWIDTH / APPHEIGHT;
		if (APPWIDTH < minwidth) {
			APPWIDTH = minwidth * 5 / 4;
			APPHEIGHT = (int) (APPWIDTH / aspect);
		}
		if (APPHEIGHT < minheight) {
			APPHEIGHT = minheight * 5 / 4;
			APPWIDTH = (int) (APPHEIGHT * aspect);
		}
		setBackground(m_clrBg);
		try {
			m_imgOffScr = config.createCompatibleImage(APPWIDTH, APPHEIGHT);
			m_gOffScr = m_imgOffScr.getGraphics();
			m_gOffScr2d = m_imgOffScr.createGraphics();
		} catch (Exception e) {
			System.out.println("Failed to set up double-buffered graphics");
			m_imgOffScr = null;
			m_gOffScr = null;
			return;
		}
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		setFocusable(true);
		requestFocus();
		finished = false;
		restartNow();
		status = statusType_startup;
		if (fileNumber == null) {
			status = statusType_startup;
			fileNumber = "";
		}
		// A file number given to the constructor overrides the pin read from the page address.
		if (fileNumber.length() > 0) {
			textPin = fileNumber;
			pinEntered = true;
		}
	}

	int handSize 	= 7;
	String dirname = "/files/";
	
	// maximum number of clips for this class
	final int MAXSOUNDS = 32;
	/**
	 * Sound slots are indexed by sound number (1 to 6 are loaded); entry 0 and the others stay
	 * null.
	 */
	AudioInputStream stream[] = new AudioInputStream[MAXSOUNDS];
	AudioFormat format[] = new AudioFormat[MAXSOUNDS];
	DataLine.Info info[] = new DataLine.Info[MAXSOUNDS];
	Clip clip[] = new Clip[MAXSOUNDS];

	/**
	 * Loads /files/N.wav from the classpath into an open Clip; any failure leaves that slot null
	 * without reporting it.
	 */
	public void initSound(int cSound) {
		String filename;
		try {
			filename = dirname + cSound + ".wav";
			InputStream is = getClass().getResourceAsStream(filename);
			BufferedInputStream bis = new BufferedInputStream(is);
			stream[cSound] = AudioSystem.getAudioInputStream(bis);
			// get known info
			format[cSound] = stream[cSound].getFormat();
			info[cSound] = new DataLine.Info(Clip.class, stream[cSound].getFormat());
			clip[cSound] = (Clip) AudioSystem.getLine(info[cSound]);
			clip[cSound].open(stream[cSound]);
		} catch (Exception e) {}
	}

	/**
	 * Restarts the clip from frame 1 on each call, so repeated calls cut off the previous play; a
	 * slot that failed to load throws, and the exception is printed.
	 */
	public void playSound(int cSound) {
		try {
			clip[cSound].stop();
			clip[cSound].setFramePosition(1);
			clip[cSound].start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void drawDeck() {
		drawDeck(1.0);
	}

	/**
	 * flip runs from 0 to flipTime. The height factor is sin(|1 - 2*flip/flipTime| * pi/2), which
	 * is full at both ends and zero halfway; the face shows in the first half and the back in the
	 * second. Example: flip 0.1 of 0.4 gives sin(pi/4) = 0.71 of full height, face up.
	 */
	void drawFlip(int card, double flip) {
		double flipD = 2.0 * flip / flipTime;
		flipD = Math.abs(1.0 - flipD);
		if (flipD > 1)
			flipD = 1;
		flipD = Math.sin(flipD * 3.141592 / 2);
		if (flipD > 1)
			flipD = 1;
		Point p = getCardPos(card);
		int x = p.x;
		int y = p.y;
		// The scaled card stays centred on its slot's vertical middle while its height shrinks.
		int endY = (int) (y + fcardHeight / 2 - (fcardHeight * flipD) / 2);
		int endY2 = (int) (y + fcardHeight / 2 + (fcardHeight * flipD) / 2);
		m_gOffScr2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (flip < flipTime / 2)
			m_gOffScr2d.drawImage(allCards[game.getCard(card)], x, endY, cardWidth, endY2 - endY, this);
		else
			m_gOffScr2d.drawImage(cardBack, x, endY, cardWidth, endY2 - endY, this);
		m_gOffScr2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		m_gOffScr2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
	}

	double stackWidth = 12;

	/**
	 * Animates both chosen cards from their board slots to the next free place on the winner's
	 * stack while offTimer runs down; prog goes from 1 at the board to 0 at the stack.
	 */
	void drawMoving() {
		if (offTimer <= 0)
			return;
		Point p2 = getCardPos(0);
		int stackPosX = (int) (p2.x + playerstacks[lastPlayer][0] * stackWidth);
		int stackPosY = p2.y - cardHeight - cardGapY / 2;
		// Player 1's stack sits below the last card row and player 2's above the first, the same
		// rule drawStack uses.
		if (lastPlayer < 2) {
			p2 = getCardPos(deckSize - 1);
			stackPosY = p2.y + cardHeight + cardGapY / 2;
		}
		double prog = offTimer / offTime;
		p2 = getCardPos(chosen[0]);
		double posX = stackPosX + (p2.x - stackPosX) * prog;
		double posY = stackPosY + (p2.y - stackPosY) * prog;
		m_gOffScr2d.drawImage(allCards[game.getCard(chosen[0])], (int) (posX), (int) (posY), cardWidth, cardHeight, this);
		stackPosX += stackWidth;
		p2 = getCardPos(chosen[1]);
		posX = stackPosX + (p2.x - stackPosX) * prog;
		posY = stackPosY + (p2.y - stackPosY) * prog;
		m_gOffScr2d.drawImage(allCards[game.getCard(chosen[1])], (int) (posX), (int) (posY), cardWidth, cardHeight, this);
	}

	/**
	 * Each stack array holds the count of cards at index 0 and board indexes from index 1. Cards
	 * are fanned stackWidth pixels apart, and only the top one is drawn with bilinear scaling.
	 */
	void drawStack(int stack) {
		Point p = getCardPos(0);
		int stackPosX = p.x;
		int stackPosY = p.y - cardHeight - cardGapY / 2;
		if (stack < 2) {
			p = getCardPos(deckSize - 1);
			stackPosY = p.y + cardHeight + cardGapY / 2;
		}
		for (int i = 0; i < playerstacks[stack][0]; i++) {
			if (i == playerstacks[stack][0] - 1)
				m_gOffScr2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			int card = playerstacks[stack][i + 1];
			m_gOffScr2d.drawImage(allCards[game.getCard(card)], stackPosX, stackPosY, cardWidth, cardHeight, this);
			stackPosX += stackWidth;
		}
		m_gOffScr2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	void drawStacks() {
		drawStack(1);
		drawStack(2);
	}

	/**
	 * The chosen cards are drawn by drawMoving while offTimer runs, so nothing is drawn here
	 * during that time.
	 */
	void drawFaceUp() {
		if (offTimer > 0)
			return;
		int nC = numChosen;
		// During a turn-back the argument flipTime - reflipTimer is negative until reflipTimer
		// falls to flipTime, so the cards stay face up for showDelay and then turn over.
		if (reflipTimer > 0) {
			for (int card = 0; card < nC; card++) 
			{
				drawFlip(chosen[card], (flipTime - reflipTimer));
			}
			return;
		}
		// Only the last card chosen is still animating; the earlier one is drawn fully face up
		// with flip 0.
		if (flipTimer > 0) {
			drawFlip(chosen[numChosen - 1], flipTimer);
			nC--;
		}
		for (int card = 0; card < nC; card++) {
			drawFlip(chosen[card], 0);
		}
	}

	/**
	 * pos 1 draws each back at its slot. Lower values shift it left by 2*x*(1 - pos) plus 270*(1 -
	 * sqrt(pos)), so at pos 0 a card sits at -x - 270 and the deal slides in from off-screen left.
	 */
	void drawDeck(double pos) {
		for (int i = 0; i < arityColumns * arityRows; i++) {
			Point p = getCardPos(i);
			int pV = (int) (p.x - p.x * 2 * (1.0 - pos) - 270 * (1.0 - Math.sqrt(pos)));
			boolean ok = true;
			if (game.cardWon(i) != 0)
				ok = false;
			for (int ch = 0; ch < numChosen; ch++)
				if (i == chosen[ch])
					ok = false;
			if (ok)
				m_gOffScr2d.drawImage(cardBack, pV, p.y, this);
		}
	}

	void drawOver(double amount) {}

	double crossTimer = 0, crossTime = 0.4;

	/**
	 * Largest card width when items cards fit across: the width limit and the height limit over
	 * the rows needed plus two stack rows, each with a 3% gap. Example: 12 cards, items 4,
	 * 1000x700 gives min(1000/4.085, 700/5.15/0.707) = 192.
	 */
	double getSize(int items) {
		double grat = 0.03f;
		double grat2 = grat * ratio;
		int maxY = (arityRows * arityColumns - 1) / items + 1 + 2;
		double heightOfGaps = maxY + maxY * grat;
		double cardsH = items + items * grat2;
		return Math.min(APPWIDTH / cardsH, (APPHEIGHT / heightOfGaps) / ratio);
	}

	int cardsAcross = 0;
	int deckSize = 0;
	/**
	 * Tries every column count from 1 to deckSize-1 and keeps the first one that gives the largest
	 * card. The leftover width and height is then shared as gaps, half of each gap falling at the
	 * outer edges through getCardPos.
	 */
	void getSizes() {
		deckSize = arityRows * arityColumns;
		double max = 0;
		int across = 0;
		for (int i = 1; i < arityColumns * arityRows; i++) {
			double size = getSize(i);
			if (size > max) {
				max = size;
				across = i;
			}
		}
		cardsAcross = across;
		double size = getSize(across);
		double h = size * ratio;
		int down = (arityColumns * arityRows - 1) / across + 1 + 2;
		double gx = (APPWIDTH - size * across) / (across);
		double gy = (APPHEIGHT - h * down) / (down);
		fcardWidth = size;
		fcardHeight = h;
		fcardGap = gx;
		fcardGapY = gy;
		cardGap = (int) gx;
		cardGapY = (int) gy;
		cardWidth = (int) size;
		cardHeight = (int) h;
		stackWidth = 12;
		// Narrows the stack fan one pixel at a time until a full stack of every card plus one card
		// and gap fits within the width.
		while(stackWidth*deckSize+cardWidth+cardGap>APPWIDTH)
			stackWidth--;
	}

	void drawEnded() {
		drawStacks();
		endMessage = lostText;
		if (wonGame)
			endMessage = wonText;
		drawEnd();
	}

	void drawDealt() {
		drawDeck();
		drawFaceUp();
		drawStacks();
		drawMoving();
	}

	int player = 0;
	int dealer = 1;

	void drawDeal() {
		if (dealTimer > 0)
			drawDeck(statusTimer / dealTimer);
	}

	double flipTimer = 0;
	double slideTimer = 0.4;
	boolean cardDrawn;
	int cardOffType;
	double offTimer = 0;
	double offTime = 0.75;
	double offTime2 = 0.75;

	void drawOff(boolean on) {}

	double delayTimer = 0;

	/**
	 * delayTimer counts time spent in connect state 1. A state above 10 starts the deal, and above
	 * 11 makes the other side start. That check must follow startDeal, because startDeal resets
	 * goingFirst to true.
	 */
	void processConnecting(double timer) {
		if (game.connectStatus() == 1)
			delayTimer += timer;
		else
			delayTimer = 0;
		if (game.connectStatus() > 10) {
			startDeal();
			if (game.connectStatus() > 11)
				goingFirst = false;
		}
		game.processConnection(timer);
	}

	void drawChoose() {
		myFont = new Font("Comic Sans MS", Font.PLAIN, 18);
		// The one-player image is drawn one image width left of centre and the two-player image
		// one width right of centre, with a gap of one width between them.
		int s = (APPWIDTH - onePlayer.getWidth()) / 2;
		int t = (APPHEIGHT - onePlayer.getHeight()) / 2;
		s = s - onePlayer.getWidth();
		m_gOffScr2d.drawImage(onePlayer, s, t, this);
		s = s + onePlayer.getWidth() + onePlayer.getWidth();
		m_gOffScr2d.drawImage(twoPlayer, s, t, this);
	}

	void drawConnecting() {
		myFont = new Font("Comic Sans MS", Font.PLAIN, 18);
		String message = "Connecting....";
		if (game.connectStatus() > 0)
			message = "Waiting for an opponent...";
		if (game.connectStatus() > 1)
			message = "Waiting for a reply...";
		drawMessage(10, APPHEIGHT - 22, message);
	}

	void drawWait() {
		drawDeck();
		drawFaceUp();
		drawStacks();
		drawMoving();
		if (waitstat == waitStatus_off)
			drawOff(false);
		if (waitstat == waitStatus_on)
			drawOff(true);
	}

	void drawPlaced() {
		drawDeck();
	}

	void drawPlace() {}

	/**
	 * Draws the background and the current status screen off-screen, then scales the whole image
	 * to the real component size in a single drawImage.
	 */
	void paintApp(Graphics g) {
		m_gOffScr.drawImage(backImage, 0, 0, this);
		if (status == statusType_waiting)
			drawWait();
		if (status == statusType_placed)
			drawPlaced();
		if (status == statusType_place)
			drawPlace();
		if (status == statusType_deal)
			drawDeal();
		if (status == statusType_dealt)
			drawDealt();
		if (status == statusType_draw)
			drawDealt();
		if (status == statusType_ended)
			drawEnded();
		if (status == statusType_connecting)
			drawConnecting();
		if (status == statusType_choose)
			drawChoose();
		drawHand(status);
		g.drawImage(m_imgOffScr, 0, 0, REALAPPWIDTH, REALAPPHEIGHT, this);
	}

	void eraseApp() {}

	MyTimer averageTimer = new MyTimer();
	/**
	 * Set at construction, so the first elapsed value includes all start-up time before the loop
	 * begins.
	 */
	double currentTime = System.currentTimeMillis();

	/**
	 * Measures wall-clock milliseconds since the previous frame and passes them through
	 * averageTimer; update treats the result as milliseconds.
	 */
	void updateApp() {
		double now = System.currentTimeMillis();
		double elapsed = now - currentTime;
		currentTime = now;
		update(averageTimer.updateAverage(elapsed));
	}

	Color boxCol = new Color(200, 180, 50);
	Color edgeCol = new Color(150, 130, 30);
	String textIn = "";
	int status;
	String nameEntry = "test2";
	Point deckPlace;
	Point cardPlace 	= null;

	int across = 8, down = 5;

	int dragCard = -1;
	int topCard = 0;
	double stackOffset = 2;
	int maxDiscards = 5;

	int[] onTable = new int[across * down];

	@Override
	public void start() {
		if (m_thrApp != null) {
			m_thrApp.stop();
		}
		m_thrApp = new Thread(this);
		m_thrApp.start();
	}

	public void stopGame() {
		System.exit(0);
	}

	@Override
	public void stop() {
		if (m_thrApp != null) {
			m_thrApp.stop();
		}
		m_thrApp = null;
	}

	@Override
	public void paint(Graphics g) {}

	@Override
	public void update(Graphics g) {}

	@Override
	public void run() {
		if (m_gOffScr == null)
			return;
		if (!initApp())
			return;
		Graphics g = getGraphics();
		// The loop ends when stop sets m_thrApp to null.
		while (m_thrApp != null) {
			updateApp();
			eraseApp();
			paintApp(g);
			try {
				Thread.sleep(10);
				// slow down while the mouse is away or the game is long over
				if (!mouseIn)
					Thread.sleep(110);
				// flipPlace above 13 is about 22 seconds after the game ended.
				if (status == statusType_ended && flipPlace > 13)
					Thread.sleep(110);
			} catch (InterruptedException e) {
				stop();
			}
		}
	}

	void dropped() {}

	@Override
	public synchronized void mousePressed(MouseEvent ev) {
		mouseDLocation.x = ev.getX() * APPWIDTH / REALAPPWIDTH;
		mouseDLocation.y = ev.getY() * APPHEIGHT / REALAPPHEIGHT;
		clicked = true;
	}

	@Override
	public void mouseReleased(MouseEvent ev) {}

	double switchTime = 0.5;
	double switchTimer = 0;

	int loops = 1;

	public void update(double timer) {
		loops = 1;
		if (timer > 1000.0 / 50.0)
			loops++;
		if (timer > 1000.0 / 33.0)
			loops++;
		if (timer > 1000.0 / 22.0)
			loops++;
		if (timer > 1000.0 / 16.0)
			loops++;
		if (timer > 1000.0 / 13.0)
			loops++;
		if (timer > 1000.0 / 10.0)
			loops++;
		if (timer > 1000.0 / 8.0)
			loops++;
		// Converts milliseconds to seconds; every process method and timer below works in seconds.
		timer /= 1000;
		crossTimer -= timer;
		if (status == statusType_connecting) {
			processConnecting(timer);
		}
		if (status == statusType_ended) {
			processEnded(timer);
		}
		if (status == statusType_waiting) {
			processWait(timer);
		}
		if (status == statusType_place) {
			processPlace(timer);
		}
		if (status == statusType_draw) {
			processDraw(timer);
		}
		if (status == statusType_deal) {
			processDeal(timer);
		}
		
		if (status == statusType_startup) {
			if (newGame(timer)) {
				status = statusType_choose;
			}
		}
		// The lock keeps a concurrent mousePressed from changing the press position while the
		// click is being handled.
		synchronized (this) {
			if (clicked) {
				mouseClicked();
			}
		}
	}

	double dealTimer = 1.2;
	double statusTimer = 0;

	void startPlace() {
		status = statusType_place;
		statusTimer = 0;
	}

	boolean started = false;

	boolean goingFirst = true;
	/**
	 * Allocates stacks of deckSize + 2 ints, enough for the count at index 0 plus every card, and
	 * links them as entries 1 and 2 of playerstacks.
	 */
	void startDeal() {
		crossTimer = 0;
		playSound(1);
		dragCard = -1;
		statusTimer = 0;
		status = statusType_deal;
		stack1 = new int[deckSize + 2];
		stack2 = new int[deckSize + 2];
		playerstacks[1] = stack1;
		playerstacks[2] = stack2;
		started = true;
		goingFirst = true;
		opponentNames[0] = null;
		opponentNames[1] = null;
	}

	/**
	 * After dealTimer seconds of dealing, the local player gets the first turn unless the
	 * connection chose the other side, in which case startWait follows straight away.
	 */
	void processDeal(double timer) {
		statusTimer += timer;
		if (statusTimer > dealTimer) {
			logger.logMessage("joined " + game.getGameID());
			startDraw();
			if (!goingFirst)
				startWait();
		}
	}

	double pulseCard = 0;
	double pulseDeck = 0;
	double pulseFreq = 1.2f;
	double pulseSize = 0.06f;
	double placedTime = 1.2f;

	void processPlaced(double timer) {
		statusTimer += timer;
		if (statusTimer > placedTime)
			startWait();
	}

	int waitStatus_waitOff = 0;
	int waitStatus_off = waitStatus_waitOff + 1;
	int waitStatus_waitOn = waitStatus_off + 1;
	int waitStatus_on = waitStatus_waitOn + 1;
	int waitstat;
	double waitTimer = 0;

	boolean wonGame;
	int flipPlace = 0;
	double flipDelay = 1.7;
	double pushTimer = 0;
	double pushMax = 1;
	String opponentNames[] = new String[2];
	String opponentName;
	int opponents = 0;

	/**
	 * Keeps polling the connection after the game ends until the other side's name arrives, and
	 * advances flipPlace every flipDelay seconds, which mouseClicked and run use as the time since
	 * the end.
	 */
	void processEnded(double timer) {
		pushTimer += timer;
		statusTimer += timer;
		game.processConnection(timer);
		if (opponentNames[1] == null) {
			String name = game.getOpponent(nameEntry, timer);
			if (name != null) {
				opponentNames[1] = name;
			}
		}
		if (statusTimer > flipDelay) {
			statusTimer = 0;
			flipPlace++;
		}
	}

	void startEnded() {
		pushTimer = 0;
		statusTimer = 0;
		flipPlace = 0;
		status = statusType_ended;
	}

	/**
	 * An empty deck is reshuffled here, at the start of the other side's turn, as startDraw does
	 * for the local turn.
	 */
	void startWait() {
		if (game.deckLeft() < 1) {
			crossTimer = crossTime;
			game.reshuffle();
			playSound(1);
		} else if (cardPlaceNum > -1) {
			playSound(4);
		}
		statusTimer = 0;
		status = statusType_waiting;
		waitstat = waitStatus_waitOff;
		waitTimer = 0;
	}

	String serverName = "http://www.pairs-server.example/";

	double reflipTimer = 0;
	int stack1[], stack2[];

	void getServer() {
		serverName = Server.getName(this);
	}

	/**
	 * The other side's turn. Moves come from game.getMove one card at a time, a negative result
	 * means none is ready yet, and each accepted card starts its own flip.
	 */
	void processWait(double timer) {
		game.processConnection(timer);
		if (offTimer > 0) {
			// Card movement runs 1.5 times faster during the other side's turn.
			processOff(timer * 1.5);
			return;
		}
		statusTimer += timer;
		waitTimer += timer;
		if (reflipTimer > 0) {
			double oldTime = reflipTimer;
			reflipTimer -= timer;
			if (oldTime > flipTime && reflipTimer <= flipTime)
				playSound(3);
			if (reflipTimer <= 0) {
				numChosen = 0;
			}
		}
		flipTimer -= timer;
		if (flipTimer <= 0 && reflipTimer <= 0) {
			int move = 0;
			if (numChosen < 2) {
				move = game.getMove(chosen[0], numChosen, timer);
				if (move < 0) {
					return;
				}
				chosen[numChosen] = move;
				numChosen++;
				flipTimer = flipTime;
			}
			// A pair goes to stack 2 through the off animation. A miss hands the turn to the local
			// player, but startDraw clears numChosen, so it is set back to 2 to keep both cards
			// showing until reflipTimer turns them back.
			if (numChosen > 1 && flipTimer <= 0) {
				if (game.isPair(chosen[0], chosen[1], arityColumns)) {
					numChosen = 2;
					lastPlayer = 2;
					offTimer = offTime2;
					flipTimer = 0;
				} else {
					startDraw();
					game.remember(chosen[0], chosen[1]);
					reflipTimer = flipTime + showDelay;
					numChosen = 2;
				}
			} else
				playSound(2);
		}
	}

	void processPlace(double timer) {
		statusTimer += timer;
	}

	/**
	 * At construction stack1 and stack2 are still null, so every entry is null until startDeal
	 * replaces entries 1 and 2; entry 0 is never replaced.
	 */
	int playerstacks[][] = {
		stack1, stack1, stack2
	};
	int lastPlayer 			= 0;

	/**
	 * When the move animation ends, the pair is recorded with game, appended after the stack's
	 * current count, and the count rises by 2. The end check runs only here, once the cards have
	 * landed.
	 */
	void processOff(double timer) {
		offTimer -= timer;
		if (offTimer <= 0) {
			game.pairWon(chosen[0], chosen[1], lastPlayer);
			numChosen = 0;
			int stack[] = playerstacks[lastPlayer];
			int cardsWon = stack[0];
			stack[cardsWon + 1] = chosen[0];
			stack[cardsWon + 2] = chosen[1];
			stack[0] += 2;
			if (game.gameWon()) {
				doWon();
			}
		}
	}

	/**
	 * The local turn. After helloTimer seconds without a card flipping, sendMove(-1) is sent, and
	 * connection processing pauses while a local flip is animating.
	 */
	void processDraw(double timer) {
		statusTimer += timer;
		flipTimer -= timer;
		notChosenTimer += timer;
		if (notChosenTimer > helloTimer) {
			game.sendMove(-1);
			notChosenTimer = 0;
		}
		if (offTimer > 0) {
			game.processConnection(timer);
			processOff(timer);
			return;
		}
		if (flipTimer > 0)
			notChosenTimer = 0;
		else
			game.processConnection(timer);
		// While a missed pair is turning back, the turn cannot continue; numChosen resets only
		// when the animation ends.
		if (reflipTimer > 0) {
			double oldTime = reflipTimer;
			reflipTimer -= timer;
			if (oldTime > flipTime && reflipTimer <= flipTime)
				playSound(3);
			if (reflipTimer <= 0) {
				numChosen = 0;
			}
			return;
		}
		// A pair keeps the turn with the local player, who is scored as player 1; a miss passes
		// the turn over and shows both cards for showDelay before they turn back.
		if (numChosen == 2 && flipTimer <= 0) {
			if (game.isPair(chosen[0], chosen[1], arityColumns)) {
				startDraw();
				numChosen = 2;
				lastPlayer = 1;
				offTimer = offTime;
			} else {
				startWaiting();
				game.remember(chosen[0], chosen[1]);
			}
		}
	}

	void processDealt(double timer) {
		startDraw();
	}

	double showDelay = 1.2 * 2;

	void startWaiting() {
		reflipTimer = flipTime + showDelay;
		status = statusType_waiting;
		statusTimer = 0;
	}

	/**
	 * The score is pairs, that is cards / 2. A tie counts as won because only fewer cards than
	 * stack2 loses; without a connection the second name is "Computer" plus its pairs.
	 */
	void doWon() {
		String name = nameEntry + " " + (stack1[0] / 2);
		game.sendName(name);
		opponentNames[0] = name;
		if (game.gameConnection == null) {
			opponentNames[1] = "Computer " + (stack2[0] / 2);
		}

		if (stack1[0] < stack2[0]) {
			wonGame = false;
			startEnded();
			playSound(5);
			logger.logMessage("LOST! " + game.getGameID());
		} else {
			startEnded();
			logger.logMessage("WON! " + game.getGameID());
			playSound(6);
			wonGame = true;
		}
	}

	double notChosenTimer = 0;

	/**
	 * Clears the turn state before checking for the end, so a finished game moves to ended instead
	 * of starting another turn.
	 */
	void startDraw() {
		notChosenTimer = 0;
		numChosen = 0;
		flipTimer = 0;
		offTimer = 0;
		if (game.gameWon()) {
			doWon();
			return;
		}
		status = statusType_draw;
		statusTimer = 0;
		if (game.deckLeft() < 1) {
			crossTimer = crossTime;
			game.reshuffle();
			playSound(1);
		}
	}

	int sel_deck = sel_none + 1;
	int sel_card = sel_deck + 1;

	boolean playAlone = true;
	/**
	 * The click area runs from one image width left of centre across three widths and is split at
	 * its midpoint. A press left of the split, including the left half of the gap, chooses
	 * playAlone.
	 */
	void chooseClicked() {
		int s = (APPWIDTH - onePlayer.getWidth()) / 2;
		int t = (APPHEIGHT - onePlayer.getHeight()) / 2;
		if (mouseDLocation.y < t)
			return;
		if (mouseDLocation.y > t + onePlayer.getHeight())
			return;
		s = s - onePlayer.getWidth();
		if (mouseDLocation.x < s)
			return;
		if (mouseDLocation.x > s + onePlayer.getWidth() * 3)
			return;
		int gone = s + onePlayer.getWidth() * 1 + onePlayer.getWidth() / 2;
		playAlone = mouseDLocation.x <= gone;
		status = statusType_connecting;
		game = new Game(arityRows * arityColumns, this, fileNumber, playAlone);
	}

	/**
	 * Retries every 310 ms until loadImage returns an image, so a missing resource blocks forever.
	 */
	public Image loadImageSync(String filename) {
		Image image = loadImage(filename);
		while (image == null) {
			try {
				Thread.sleep(310);
			} catch (InterruptedException e) {}
			image = loadImage(filename);
		}
		return image;
	}

	/**
	 * Reads the classpath resource into a buffer sized by available() and decodes it with Toolkit.
	 * Wrapping the result in ImageIcon waits for loading, so width and height are known; any
	 * failure returns null.
	 */
	public Image loadImage(String filename) {
		Image image = null;
		try {
			InputStream is = getClass().getResourceAsStream(filename);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte buffer[] = new byte[is.available()];
			int bytes = bis.read(buffer, 0, is.available());
			bis.close();
			image = Toolkit.getDefaultToolkit().createImage(buffer, 0, bytes);
		} catch (Exception e) {}
		if (image != null)
			return new ImageIcon(image).getImage();
		return null;
	}

	boolean initApp() {
		getServer();
		return true;
	}

	float max(float a, float b) {
		if (a > b)
			return a;
		return b;
	}

	void drawCursor() {}

	void aimClicked(int dim, int add) {}

	void setupClicked(int t1, int t2) {}
}
