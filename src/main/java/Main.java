/*
 * Builds a Swing applet, also runnable as a desktop application, for authoring a pairs game held
 * in a grid of maxRows by maxColumns text fields, with a verb field per row and a pronoun field
 * per column. The grid can be filled from a rules file of endings, saved and loaded as line-based
 * text, or posted to a web script that starts a game and returns its ID. With that ID a
 * NewLogReader polls the game's log, shown through getLog and narrowed by a filter box. Each cell
 * can also be drawn onto card images, with pages of fronts and backs written as PNG files and the
 * last page printable. initGui must run before any handler, because it builds every component
 * through setup and sets the signed flag that decides whether file features are enabled.
 */
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterResolution;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * One instance is both the ActionListener for most buttons, which it tells apart by their label
 * text, and the Printable that prints the page image last built by makePictures.
 */
public class Main  extends JApplet implements ActionListener, HasLog, Printable
{
	private static final long serialVersionUID = 1L;
	JCheckBox RAButton;
	// file extensions
	static String ruleExtension = ".bsr.txt";
	/**
	 * Appended on save only when the chosen name does not already contain it past its first
	 * character.
	 */
	static String PairsExtension = ".pr1";
	// directories
	String dataDir = "data/";		// initial search directory for PairsGame files
	String rulesDir = "data/rules/"; 		// initial search directory for rules files
	// border titles
    String pronounTitle = "pronouns";
    String accentsTitle = "Mouse-selectable characters";
	String wonTitle = "Winning message";
	String lostTitle ="Losing message";
	String rulesTitle="Rules filename";
	// for saving/loading
	String defaultBoats = "22334";
	/**
	 * Name of the defaults file that saveDefaults writes and initGui reads back; it uses the same
	 * layout as a saved game, followed by the two chooser directories.
	 */
	String defName = ".Pairs_default.txt";	// name of defaults
	/**
	 * Filled in by initGui only when signed, so for an unsigned applet the defaults path is never
	 * set and no defaults are read or written.
	 */
	String defPath = "";		// location of defaults
	// path of the rules file
	String rulesFile;
	String wonText;
	String lostText;
	JTextField wonTextEntry;
	JTextField lostTextEntry;
	String noboatText;
	String boatText;
	JButton loadButton;
	JButton saveButton;
	JButton allButton;
	
	/**
	 * Creates the components that the grid and rule code depend on, so it must run before
	 * initGui's layout loops; getServer runs first so serverName is settled before anything posts
	 * or polls.
	 */
	void setup()
	{
		getServer();
		// Arrays are sized from the static maxRows and maxColumns at this moment, so changing
		// those statics later leaves every array and loop bound out of step.
		gridText = new JTextField [maxRows][maxColumns];
		gridPanel = new JPanel();
		rightPanel = new JPanel();
		enterText = new JTextArea(20,36);
		rulesName = new JLabel ( "");
		pronounText = new JTextField[maxColumns];
		pronounPanel = new JPanel();
		noboatText="No boat";
		boatText="size ";
		wonText="Well done, you won!";
		lostText="Sorry, you lost.";
		wonTextEntry = new JTextField(wonText);
		lostTextEntry = new JTextField(lostText);
		clearText = "clear all";
		verbText = new JTextField[maxRows];
		verbPanel = new JPanel();
		allButton = new JButton( clearText);
		accentsText = new JTextField();
		ruleType = new JLabel ( "");
		ruleChange = new JButton("Load Rules File");
		ruleButton = new JButton("Apply Rules");
		ruleEditButton = new JButton("Edit Rules");
		stopServerButton = new JButton("Return to Editor");
		clientButton = new JButton("Open a client");
		serverPanel = new JPanel();
		editPanel = new JPanel();
		info  = new JLabel("");
		// pictureText is a field initialiser, so it already holds its label when setup runs after
		// construction.
		pictureButton = new JButton(pictureText);
	}
	int maxBoats=6;
	JTextField [] [] gridText;
	JPanel gridPanel;
	JPanel rightPanel;
	JTextArea enterText;
	JLabel rulesName;
	JTextField [] pronounText;
	JPanel pronounPanel;
	JTextField [] verbText;
	JPanel verbPanel;
	JCheckBox landscapeButton;
	JButton resumeButton;
	JButton pictureButton;
	String resumeText="View results";
	String pictureText="Make Image Files for Printing";
	JCheckBox disablePronouns = new JCheckBox("Disable pronouns");
	/**
	 * Each item starts with a single digit that makePictures reads as the number of cards per row.
	 */
	JComboBox<Object> acrossSelector; 		// # to place across in printer mode
	final int PINDIGITS = 4;		// # digits of game ID
	JTextField accentsText;
    JLabel ruleType;
	JButton ruleChange;
	JButton ruleButton;
	JButton ruleEditButton;
	JButton stopServerButton;
	JButton clientButton;
	JPanel serverPanel;
	JPanel editPanel;
	JTextField launchEntry;
	JTextPane logData;
	/**
	 * True when running as an application or when write permission on dataDir is granted; when
	 * false, initGui disables every button that touches files.
	 */
	boolean signed=false;		// signed applet gets permissions
	JLabel info;
	JPanel boatPanel = new JPanel();
	JComboBox<Object> [] boatSelector = new JComboBox [5];
 	/**
 	 * Read once while the object is being built, so later resizing of the applet does not change
 	 * these values.
 	 */
 	int APPWIDTH=getSize().width;
	int APPHEIGHT=getSize().height;
	float FAPPWIDTH=APPWIDTH;
	float FAPPHEIGHT=APPHEIGHT;	
	JPanel mainPanel=new JPanel();
	JPanel allPanel= new JPanel();
	//************************************************************
	public void nameAdded(int number, String name) { filterBox.addItem( "("+number+") "+name ); };
	/**
	 * resetFilter reloads these; because the first item added to an empty combo box becomes
	 * selected, the empty string is what the filter starts from.
	 */
	String[] presetFilters = {"", "Start!", "Wrong!", "Right!", "End!" };
	/**
	 * Builds the whole interface, decides whether file access is possible, restores saved defaults
	 * when it can, and wires every button to its handler.
	 */
	void initGui()
	{
		try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); }
		catch(Exception e){ e.printStackTrace(); }
		// applet or application ?
		signed=false;
		// With no applet stub, as when main runs the class directly, getAppletContext throws a
		// NullPointerException, which is taken as running as an application.
		try { getAppletContext(); }
		catch (NullPointerException e) { signed=true; }
		// An applet that has been granted write access to dataDir is also treated as able to save
		// files.
		FilePermission acFilePerm = new FilePermission(dataDir, "write");
		try { AccessController.checkPermission(acFilePerm); signed=true; }
		catch (AccessControlException e)
		{ }
		
		if( signed ) //check if we have permission to save stuff.
		{
		  try
		  {
			// defPath is first the home directory but is then replaced by the file chooser's
			// canonical starting directory, so the defaults file is kept beside the data files.
			defPath= System.getProperty("user.home")+System.getProperty("file.separator");
			fc = new JFileChooser(dataDir);
			defPath=fc.getCurrentDirectory().getCanonicalPath()+"/";
			fcr = new JFileChooser(rulesDir);
		  }
		  catch (Throwable e)
		  { 
		   }
		}
		
		filterText = new JTextField();
		filterBox = new JComboBox<>();
		// Copies the chosen preset or player entry into the filter field and re-runs the log
		// reader at once, so the log view follows the choice without pressing Enter.
		ActionListener listener = new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
				{
					filterText.setText( (String)filterBox.getSelectedItem() );
					if( logReader != null )
						logReader.execute();
				}
		};
		filterBox.addActionListener (listener);
		// Enter in the filter field re-runs the log reader with whatever text was typed.
		listener = new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
				{   if( logReader != null )
						logReader.execute();
				}
		};
		filterText.addActionListener (listener);
		// Must follow the creation of filterBox just above.
		resetFilter();
		
		logData = new JTextPane();
		
		// Must come before the loops below, which fill arrays that setup allocates.
		setup();		// set up components
		resumeButton = new JButton( resumeText );
 		launchEntry = new JTextField(4);
		JPanel resumePanel = new JPanel();
		resumePanel.add(resumeButton);
		resumePanel.add(launchEntry);
		
		// initialise panels etc.
		allPanel.setLayout(new BorderLayout());
		allPanel.add(new JLabel(" "), "Center");
		
		resize(APPWIDTH, APPHEIGHT);
		gridPanel.setLayout(new GridLayout(maxRows, maxColumns));
		JPanel boatPanel = new JPanel ();
		boatPanel.setLayout(new BorderLayout());
		// Walks the grid in row-major order; with 2 columns, i=5 gives row 2, column 1.
		for (int i=0;i<maxRows*(maxColumns);i++)
		{
			gridText[i/(maxColumns)][i%(maxColumns)]=new JTextField("");
			gridText[i/(maxColumns)][i%(maxColumns)].setFont(
			new Font("Comic Sans MS", Font.PLAIN, 14));
			gridText[i/(maxColumns)][i%(maxColumns)].setPreferredSize( new Dimension(boxw, boxh));
			gridPanel.add(gridText[i/(maxColumns)][i%(maxColumns)]);
		}
		// a verb for each row and a pronoun for each column, for the rules
		verbPanel.setLayout(new GridLayout(maxRows, 1));
		verbPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		for (int r=0;r<maxRows;r++)
		{
			verbText[r]=new JTextField("");
			verbText[r].setPreferredSize( new Dimension(boxw, boxh));
			verbPanel.add(verbText[r]);
		}
		pronounPanel.setLayout(new GridLayout(1, maxColumns));
		pronounPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		for (int c=0;c<maxColumns;c++)
		{
			pronounText[c]=new JTextField("");
			pronounPanel.add(pronounText[c]);
		}
		// read the default file if can read them
		if( signed ) try
		{
			// Reads the defaults file: loadFile consumes the saved grid and messages, then the
			// next two lines are the data and rules directories that saveDefaults appended.
			FileReader fr = new FileReader(defPath+defName);
			BufferedReader br = new BufferedReader ( fr );
		    loadFile (br);
		    String filename = br.readLine();
		    String rulesFilename = br.readLine();
		    br.close();
			fc = new JFileChooser(filename);
			fcr = new JFileChooser(rulesFilename);
		}
		catch (Exception e) { 	// may get IO and null pointer exceptions
			if( signed ) try
			{
				fc = new JFileChooser(dataDir);
				fcr = new JFileChooser(rulesDir);
			}
			catch (Exception all) {	// do nothing
			}
		}   		      
		gridPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 4));
		JPanel bottomRightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		mainPanel.setLayout(new BorderLayout());
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout());
		// candidate buttons etc
		JButton startButton = new JButton("Start a game" );
		loadButton = new JButton("Load File");
		saveButton = new JButton("Save File");
		// enhance appearance
		startButton.setBorder(BorderFactory.createLineBorder(Color.BLACK,3));
		startButton.setFont( new Font("Comic Sans MS", Font.PLAIN, 20));
		//
		bottomRightPanel.setLayout(new GridLayout(2, 3));
		rulesName.setBorder( BorderFactory.createTitledBorder(rulesTitle) );
		Border b = BorderFactory.createLineBorder(Color.black);
		accentsText.setVisible(false);
		accentsText.setBorder( BorderFactory.createTitledBorder(b,accentsTitle) );
		wonTextEntry.setBorder( BorderFactory.createTitledBorder(b,wonTitle) );
		lostTextEntry.setBorder( BorderFactory.createTitledBorder(b,lostTitle) );
		// push into bottom right panel
		bottomRightPanel.add(startButton);
		bottomRightPanel.add(loadButton);
		bottomRightPanel.add(saveButton);
		// game ID field
		bottomRightPanel.add(resumePanel);
		// win/loose text
		bottomRightPanel.add(wonTextEntry);
		bottomRightPanel.add(lostTextEntry);
		// Without file access, loading, saving, rules and picture making are all switched off,
		// leaving only game start, resume and clear.
		if( !signed )
		{
			loadButton.setEnabled(false);
			saveButton.setEnabled(false);
			ruleChange.setEnabled(false);
			ruleEditButton.setEnabled(false);
			ruleButton.setEnabled(false);
			pictureButton.setEnabled(false);
		}
			
		JButton exitButton = new JButton("Exit");
		info.setFont( new Font("Comic Sans MS", Font.PLAIN, 26));
		serverPanel.setLayout( new BorderLayout () );
		serverPanel.add(info, "West");
		JScrollPane pane = new JScrollPane (logData);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		pane.setPreferredSize(new Dimension(500,420));		
		serverPanel.add( pane, "Center");	
		serverPanel.add( stopServerButton, "South");
		filterButton = new JLabel("Filter text by:");
		JPanel p = new JPanel();
		JPanel nPanel = new JPanel();
		nPanel.setLayout( new BorderLayout () );
		p.add(filterButton);
		p.add(filterBox);
		filterBox.setPreferredSize(new Dimension(130,25));
		nPanel.add( clientButton, "East");
		nPanel.add( p, "West");
		nPanel.add( filterText, "Center");
		serverPanel.add( nPanel, "North");
		serverPanel.setVisible(false);
		editPanel.setVisible(false);
		// set up select box to set number of columns across
	    acrossSelector = new JComboBox<>();
		acrossSelector.addItem("2 across");
		acrossSelector.addItem("3 across");
		acrossSelector.addItem("4 across");
		acrossSelector.addItem("5 across");
		acrossSelector.addItem("6 across");
		acrossSelector.addItem("7 across");
		acrossSelector.addItem("8 across");
		acrossSelector.addItem("9 across");
		// Selects the matching entry by string equality, so the default layout is four cards per
		// row.
		acrossSelector.setSelectedItem("4 across");
		landscapeButton = new JCheckBox("Landscape");
		landscapeButton.setSelected(true);
		// assemble the left panel
		JPanel rulesPanel = new JPanel();
		rulesPanel.setLayout(new GridLayout(0, 1));
		rulesPanel.add(rulesName);
		rulesPanel.add(ruleChange);
		rulesPanel.add(ruleButton);
		rulesPanel.add(ruleEditButton);
		rulesPanel.add(disablePronouns);
		leftPanel.add(rulesPanel, "North");
		mainPanel.add( rightPanel, "Center");
		// assemble the right panel
		JPanel q = new JPanel();
		// GridLayout ignores the position strings passed to add, so these components simply appear
		// in the order they are added.
		q.setLayout(new GridLayout());
		q.add(landscapeButton, "Center");
		q.add(pictureButton,"West");
		q.add(acrossSelector,"East");
		q.add(allButton, "East");
		rightPanel.add( q, "North");
		JScrollPane gridPane = new JScrollPane (gridPanel);
		gridPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		gridPane.setPreferredSize(new Dimension(480,420));
		// As row and column headers of the scroll pane, the verb and pronoun fields scroll in step
		// with the grid.
		gridPane.setRowHeaderView(verbPanel);
		gridPane.setColumnHeaderView(pronounPanel);
		// assemble the right panel
		rightPanel.add( gridPane, "Center" );
		rightPanel.add( bottomRightPanel, "South");
		allPanel.add( rightPanel, "Center");
		allPanel.add( leftPanel, "West");
		JPanel mainnPanel = new JPanel();
		mainnPanel.setLayout(new BorderLayout());
		mainnPanel.add( allPanel, "West");
		mainnPanel.add( serverPanel, "Center");
		JPanel reallyDoubleVeryAllTetc = new JPanel();
		reallyDoubleVeryAllTetc.setLayout(new BorderLayout());
		reallyDoubleVeryAllTetc.add(mainnPanel, "North");
		reallyDoubleVeryAllTetc.add(editPanel, "Center");
		reallyDoubleVeryAllTetc.setBorder(BorderFactory.createBevelBorder( BevelBorder.RAISED ));
		// Wrapping everything in a scroll pane lets the editor be scrolled sideways when the
		// screen is narrower than its layout.
		add( new JScrollPane( reallyDoubleVeryAllTetc )); //so that if screen is smaller than editor width you can scroll sideways
		setVisible(true);
		// register listener for all buttons that do not have their own
		allButton.addActionListener(this);
		pictureButton.addActionListener(this);
		resumeButton.addActionListener(this);
		loadButton.addActionListener(this);
		saveButton.addActionListener(this);
		ruleChange.addActionListener(this);
		ruleButton.addActionListener(this);
		ruleEditButton.addActionListener(this);
		startButton.addActionListener(new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
				{startServer( );
				}
		});
		// The exit listener leads to stopNow, which hides an applet or ends the application.
		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed (ActionEvent e){stopNow();} };
		// Returning to the editor also re-enables the resume button.
		ActionListener stopListener = new ActionListener() {
			public void actionPerformed (ActionEvent e){stopServer();resumeButton.setEnabled(true);} };
		listener = new ActionListener() {
			public void actionPerformed (ActionEvent e){ startClient(); } };
		clientButton.addActionListener(listener);
		stopServerButton.addActionListener(stopListener);
		exitButton.addActionListener(buttonListener);
		setVisible(true);
		JOptionPane.getFrameForComponent( this ).validate();
	}
	boolean dragMode = false;

	JLabel filterButton;
	JTextField filterText;
	JComboBox<Object> filterBox;

	// format: var=val & var=val .... 
	void writeOne( String item, int num, OutputStreamWriter oos, int form ) throws IOException
	{
		if( form >0 ) oos.write(item+"\n");
		else oos.write (""+num+"="+URLEncoder.encode(item, "ISO-8859-1")+"&");
	}
	/**
	 * Parses the next line as an int; a missing or non-numeric line throws NumberFormatException.
	 */
	int getInt ( BufferedReader ois ) throws IOException 
	{
		String line = ois.readLine();
		return Integer.parseInt (line);
	}
	/**
	 * Reads the layout written by sendData with form 1: row count, column count, that many rows of
	 * answers, then the won and lost messages; rows past the stored count are set to "".
	 */
	PassData getData( BufferedReader ois ) throws IOException
	{
		PassData t = new PassData();
		int r = getInt (ois);
		int m = Main.maxRows;
		int c = getInt (ois);
		for( int i=0; i< m; i++ )
		for( int j=0; j< c; j++ )
		{
			if( i < r ) t.answers[i][j] = ois.readLine();
			else t.answers[i][j] = "";
		}
		t.wonText = ois.readLine();
		t.lostText = ois.readLine();
		return t;
	}
	/**
	 * The last text written to the log pane, kept so unchanged polls do not reset the pane or its
	 * scrolling.
	 */
	String lastOutput = null;
	NewLogReader logReader;
	/**
	 * Builds the log path from the server name, "gamedata/" and the game ID, asks the log reader
	 * for the filtered text, and refreshes the pane only when the text changed; logReader must be
	 * set first.
	 */
	public String getLog( String gameID) throws IOException
	{
		String namePath = Server.getName(this);
		String path = namePath+"gamedata/"+gameID+"data.new.txt";
		String filter = "";
		if( filterText != null )
			filter = filterText.getText();
		if( filter == null ) filter="";
		String out = logReader.getLog( path, gameID, filter);
		if( lastOutput!= null && lastOutput.equals(out) ) 
			return out;
		lastOutput = out;
		logData.setText(out);
		// Asking to show a point far down the pane scrolls it to the newest log lines.
		Rectangle toView = new Rectangle(0, 50000, 1, 1);
		logData.scrollRectToVisible(toView);
		return out;
	}
	/**
	 * Streams the grid and messages, either as a plain file (form 1) or as numbered URL-encoded
	 * fields (form 0), numbering fields from 1 in write order.
	 */
	void sendData (OutputStreamWriter oos, int form) throws IOException
	{
		PassData t = getData();
		int i=1;
		int rows = Main.maxRows;
  		// work out the true number of clues
  		for (int r=0;r<Main.maxRows;r++)
  		{  if (t.answers[r][0].length()<1)
  			{   rows=r+1;break;
  			}
  		}
		writeOne (""+rows, i++,oos,form);
		writeOne (""+maxColumns, i++,oos,form);	
			for (int r=0;r<rows;r++)
			for (int c=0;c<maxColumns;c++)
			{	
				writeOne (t.answers[r][c], i++,oos,form);
			}
		writeOne( t.wonText, i++,oos,form);
		writeOne( t.lostText, i++,oos,form);
		oos.flush();
	}
	/**
	 * Posts the grid to the server's game script and takes the first line of the reply as the new
	 * game's ID, placing it in both the resume field and the info label for startServer to use.
	 */
	void postNewItem()
		{
		try
			{
			String andString = serverName+"/cgi-bin/gamesend.pl";
			URL url = new URL( andString );
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			// Specify the content type.
			con.setRequestProperty
				("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestMethod("POST");
			OutputStream os = con.getOutputStream();
			OutputStreamWriter oos = new OutputStreamWriter (os, "ISO-8859-1");
			// encoded string to send
			oos.write("type=PairsClient&");
			sendData(oos,0);
			oos.flush();
			// read the response from the server. It had better say
			// text/plain !

			DataInputStream input = new DataInputStream (
				con.getInputStream());
			// Only the first reply line is used; when the post fails the info label keeps its
			// previous text.
			String got = input.readLine();
			launchEntry.setText(""+got);
			info.setText(""+got);
			input.close();
			}
		catch (MalformedURLException ignored) { }
		catch (IOException e){System.out.println(e);}
		}
	// assemble data
	PassData getData()
	{
		PassData t = new PassData();
		t.rulesFile = rulesFile;
		t.rulesFileName = rulesName.getText();
		for (int r=0;r<maxRows;r++)
		{
			t.answers[r]= new String[maxColumns];   
			for (int c=0;c<maxColumns;c++)
			{	
				t.answers[r][c] = gridText[r][c].getText();  
			}
		}
		t.lostText = lostTextEntry.getText();
		t.wonText = wonTextEntry.getText();
		return t;
	}
	/**
	 * Pushes a PassData back into the editor; "Apply Rules" is enabled only when a rules label is
	 * present.
	 */
	void putData (PassData t)
	{
		// get the rules
		rulesFile = t.rulesFile;
		rulesName.setText (t.rulesFileName);
		ruleButton.setEnabled(false);
		if( rulesName.getText().length()>0 )
			ruleButton.setEnabled(true);
 		for (int r=0;r<maxRows;r++)
		for (int c=0;c<maxColumns;c++)
		{	gridText[r][c].setText( t.answers[r][c] );    }
		lostTextEntry.setText( t.lostText );
		wonTextEntry.setText( t.wonText ); 
	}
	Rules ruleStuff;
	/**
	 * Goes back to the editor view and stops and drops any running log reader, so a later start or
	 * resume creates a new one.
	 */
	void stopServer()
	{
		allPanel.setVisible(true);
		serverPanel.setVisible(false);
		if( logReader != null )
		{
			logReader.stop();
			logReader = null;
		}
	}
	/**
	 * Builds a new rules editor from the current rules file each time and swaps it into the edit
	 * panel; a read error is printed and the editor is still shown.
	 */
	void editRules()
	{
		ruleStuff = new Rules (this);
		editPanel.removeAll();
  		try
  		{
  			ruleStuff.loadRules(rulesFile);
  		} catch ( IOException ignored)
  		{
  			ignored.printStackTrace();
  		}
		editPanel.add (ruleStuff);
		allPanel.setVisible(false);
		serverPanel.setVisible(false);
		editPanel.setVisible(true);
	}
	void stopRules()
	{
		allPanel.setVisible(true);
		serverPanel.setVisible(false);
		editPanel.setVisible(false);
	}
	// get the server URL
	String serverName = "http://games.example/";
	/**
	 * Replaces the built-in server address with the one that Server.getName supplies for this
	 * applet.
	 */
	void getServer()
	{	serverName = Server.getName( this );
	}
	/**
	 * Resumes watching an existing game whose ID was typed into the resume field, without posting
	 * the grid again.
	 */
	void restartServer ()
	{
		allPanel.setVisible(false);
		serverPanel.setVisible(true);
		resetFilter();
		logReader = new NewLogReader (launchEntry.getText(), this, serverName);
		info.setText(launchEntry.getText());
		logReader.execute();
	}
	/**
	 * Clears any player entries added by nameAdded and restores only the presets.
	 */
	void resetFilter()
	{
		filterBox.removeAllItems();
			for( int i=0; i<presetFilters.length; i++ )
				filterBox.addItem( presetFilters[i] );
	}
	/**
	 * Posting must come first, because the log reader is created with the game ID that postNewItem
	 * writes into the info label; defaults are saved last so the grid just used is restored next
	 * time.
	 */
	void startServer( )
	{
		postNewItem();
		resetFilter();
		logReader = new NewLogReader (info.getText(), this, serverName);
		logReader.execute();
		logData.setText("");
		allPanel.setVisible(false);
		serverPanel.setVisible(true);
		saveDefaults();
	}
	/**
	 * As an applet it opens the client page for this game in a new browser window; as an
	 * application getAppletContext throws, so the client's main method runs in this process with
	 * the game ID.
	 */
	void startClient( )
	{
		String w= serverName+"start/PairsClient.html?name=Teacher&number="+info.getText();	
		URL clientURL;
		try	{
			clientURL = new URL( w );
			getAppletContext().showDocument( clientURL ,  "_blank" );
		}
		catch (MalformedURLException ignored)
		  { System.out.println(ignored.getMessage()); }
		catch (NullPointerException ignored)
		{
			String args[] = new String [1];
			args[0]= info.getText();
			PairsClient.main(args);   
		}
		
	}
	
	/**
	 * Writes the grid, messages and both chooser directories to the defaults file, running attrib
	 * to unhide the file first and hide it again afterwards; each failure is printed and does not
	 * stop the rest.
	 */
	void saveDefaults()
	{
		if( !signed ) return;
		// un-hide defaults and write to it
		try
		{
			Process p = Runtime.getRuntime().exec(new String[] {"attrib", "-h", defPath+defName});
			// wait until the command has been executed
			p.waitFor();
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}
		// save defaults to file
		try {
			FileOutputStream fos = new FileOutputStream(defPath+defName);
			OutputStreamWriter oos = new OutputStreamWriter(fos);
			// Uses the same file layout as a saved game, so loadFile can read the defaults back in
			// initGui before the two directory lines.
			sendData(oos,1);
			String d = fc.getCurrentDirectory().getCanonicalPath();
			String e = fcr.getCurrentDirectory().getCanonicalPath();
			oos.write(d+"\n");
			oos.write(e+"\n");
			oos.flush();
			fos.close();
			// re-hide
			Process p = Runtime.getRuntime().exec(new String[] {"attrib", "+h", defPath+defName});
			// wait until the command has been executed
			p.waitFor();
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}
		return;
	}
	/**
	 * As an applet it only hides itself; as an application the missing applet context makes it
	 * exit the process.
	 */
	void stopNow()
	{
		isRunning = false; 
		try { getAppletContext(); setVisible(false); }
		catch (NullPointerException e) {System.exit(0); }
	}
	boolean newFrog = false;

	//*************************************************************
	boolean isRunning=true;
	JFileChooser fc;		// for the files
	JFileChooser fcr;		// same for rules
	/**
	 * Reads the rules file: a "yes" line to enable pronouns, a "yes" line to enable elision before
	 * vowels, a line of selectable characters, one pronoun per column, then blocks of an ending
	 * line followed by one replacement per column, which are applied to every verb row.
	 */
	void applyRules () throws IOException
	{
		// read the rules file
		File file = new File ( rulesFile );
		FileReader fr = new FileReader(file);
	    BufferedReader br = new BufferedReader ( fr );
	    // read 2 parameters
	    String line = br.readLine();
	    int hasPronouns=0;
	    if( line.equals("yes") ) hasPronouns=1;
	    line = br.readLine();
	    int indJe=0;
	    if( line.equals("yes") ) indJe=1;
	    line = br.readLine();		// selectable characters
	    accentsText.setText(line);
	    for (int i=0; i<maxColumns; i++)
	    {
		    line = br.readLine();
		    pronounText[i].setText( line );
	    }
	    // main rules. Just cycle down them
	    String tense = "";
    	String [] endings = new String[maxColumns];
    	int [] used = new int[maxRows];
    	// used[r] holds the size of the rule already applied to row r, so later rules only replace
    	// it when they are more specific.
    	for( int r=0; r< maxRows; r++ )	used[r]=0;
    	for (line = br.readLine(); line != null;
    	       line=br.readLine() )
    	{
		    int maxVerbSize = line.length();
			// to enable real ending!
    		int endingsize = line.length();
    		// A leading underscore marks an ending that applies to verbs of any length; without it
    		// the line must be the whole verb, because only verbs no longer than the line pass.
    		if( line.charAt(0)== '_' )
    		{	
    			// true end is first character onwards
    			line = line.substring( 1, line.length() );
    			// For an underscore rule the size used to rank specificity is the line length less
    			// 2; "_er" ranks 1 and "_ger" ranks 2, while a whole-verb line ranks by its full
    			// length.
    			endingsize= endingsize-2;
    			maxVerbSize= 128;	// apply to all
    		}
    		// the ending to replace
    		tense = line;
    		for (int i=0; i<maxColumns; i++)
    		{
    		    line = br.readLine();
    		    endings[i]=line;
        	}
    		for (int r=0; r< maxRows; r++)
    		{  
	    		line = verbText[r].getText();
	    		// Lets a whole-verb rule match only a verb of at most its own length, so together
	    		// with endsWith it matches that verb exactly.
	    		if( line.length()> maxVerbSize ) continue;
	    		// With this ranking, rule order does not matter for "manger": "_er" applies and
	    		// "_ger" then overrides it, or "_ger" applies first and "_er" is skipped.
	    		if( endingsize<= used[r] ) continue;
	    		if( line.endsWith(tense) )
	    		{
	    			// Cuts the matched ending off and adds each column's replacement; with rule
	    			// "_er" and endings "e" and "ons", verb "parler" gives "parle" and "parlons".
	    			line = line.substring( 0,line.length()-tense.length() );
	    			for (int i=0; i<maxColumns; i++)
	    			{
	    				String name = ""+line+endings[i];
	    				// Pronouns are put before each form unless the rules file turns them off
	    				// or the user ticks the disable box; with "je" and "nous" this gives "je
	    				// parle" and "nous parlons".
	    				if( hasPronouns!=0 && !disablePronouns.isSelected() )
	    				{
	    					name = pronounText[i].getText()+" "+line+endings[i];
	    					String tryj = ""+line+endings[i] ;
		    				// With elision on, the pronoun "je" before a form starting with a, e,
		    				// i, o or u becomes "j'", so "aimer" gives "j'aime".
		    				if( tryj.length()>0 )
	    					if( indJe!=0 && pronounText[i].getText().toLowerCase().equals("je") &&
	    						(tryj.toLowerCase().charAt(0)=='a' || tryj.toLowerCase().charAt(0)=='e' ||
	    						 tryj.toLowerCase().charAt(0)=='i' || tryj.toLowerCase().charAt(0)=='o' ||
	    						 tryj.toLowerCase().charAt(0)=='u') )
	    					{		name = "j'"+line+endings[i]; }
	    				}
	    				gridText[r][i].setText( name ); 
              		}
	    			// how much it has been used
	    			used[r]= endingsize;
	    		}
	    	} 
	    }
	}

	/**
	 * Lets the user pick a rules file with the rules chooser, keeping its full path for applyRules
	 * and showing its name, less the extension, as the label.
	 */
	void loadRules()
	   {
		JFileChooser fc=fcr;
		BSRFileFilter bff = new BSRFileFilter();
		fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
		fc.addChoosableFileFilter(bff);
		if ( fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			File file = fc.getSelectedFile();
			try
			{
				rulesFile = file.getPath();
				String shortends = file.getName();
				// Assumes the name ends with ruleExtension, so the cut removes exactly those
				// characters.
				int cut = shortends.length()-ruleExtension.length();
				shortends = shortends.substring(0,cut);
				rulesName.setText( shortends );
				ruleButton.setEnabled(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	   }

	/**
	 * Writes the grid as a serialized PassData object through Java object serialization, a
	 * different layout from the line-based text that loadFile reads.
	 */
	void saveFile(FileOutputStream fos) throws IOException
	{
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		PassData t = getData();
		oos.writeObject(t);
		oos.close();
	}

	/**
	 * Reads the line-based layout and puts it straight into the editor; extra lines after the
	 * messages are left unread for the caller.
	 */
	void loadFile( BufferedReader br) throws IOException
	{
		PassData t = getData(br);
		putData(t);
	}
	/**
	 * Only the grid cells are emptied; verbs, pronouns, messages and the rules file are kept.
	 */
	private void clearAll()
	{
		// clears everything it knows about
		for (int r=0;r<maxRows;r++)
			for (int c=0;c<maxColumns;c++)
				gridText[r][c].setText( "" );

	}
	/**
	 * Every grid, header and PassData loop is bounded by these two statics.
	 */
	static int maxColumns = 2;
	static int maxRows = 21;
	int boxw = 120;
	int boxh = 25;
	int maxBoatSize = 4;
	int minBoatSize = 1;
	String clearText;
	/**
	 * Compares the command with each label by reference, which holds because a button with no
	 * explicit action command sends the very label String it holds.
	 */
	public void actionPerformed (ActionEvent e)
	{
		String command = e.getActionCommand();
		if( command == ruleEditButton.getText() )
		{	editRules();  saveDefaults(); return; }
		if( command == allButton.getText() )
		{	clearAll();   return; }
		if( command  == pictureButton.getText() )
		{	makePicture(); return; }
		if( command == resumeButton.getText() )
		{	restartServer(); return; }
		if( command  == ruleChange.getText() )
		{	loadRules();  saveDefaults();  return; }
		// apply rules
		if( command  == ruleButton.getText() )
		{
			try { applyRules();}
			catch ( IOException ignored)
			{ignored.printStackTrace(); }
			return;
		}
		// filechooser stuff
		if( command  == loadButton.getText() )
		{
			// Each click adds another copy of the filter to the shared chooser.
			BSFileFilter bff = new BSFileFilter();
			fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
			fc.addChoosableFileFilter(bff);
			if ( fc.showOpenDialog(this)
										 == JFileChooser.APPROVE_OPTION)
			{
				File file = fc.getSelectedFile();
				try
				{   FileReader fr = new FileReader(file);
				 	BufferedReader br = new BufferedReader ( fr );
					loadFile ( br );
					br.close();
  					saveDefaults();
				}
				catch (IOException ignored)
				{
					ignored.printStackTrace();
				}
			}
			return;
		}
		if( command  == saveButton.getText() )
		{
			BSFileFilter bff = new BSFileFilter();
			fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
			fc.addChoosableFileFilter(bff);
			if ( fc.showSaveDialog(this)
									== JFileChooser.APPROVE_OPTION)
			{
			   File file = fc.getSelectedFile();
				try
				{
					String shortfile = file.getName();
					String pathname = file.getAbsolutePath();
					// Adds the extension unless it appears after the first character; "game" is
					// saved as "game.pr1" and "game.pr1" is kept.
					if( shortfile.indexOf(PairsExtension)<1 )
						pathname=pathname+PairsExtension;
					FileOutputStream fos
					  = new FileOutputStream(pathname);
					OutputStreamWriter oos = new OutputStreamWriter (fos);
					sendData ( oos,1 );
					oos.close();
  					saveDefaults();
				}
				catch (Exception ignored)
				{
					ignored.printStackTrace();
				}
				}
				return;
			}
	}
	/**
	 * Shows a "starting" placeholder; start() then clears it and builds the full interface.
	 */
	public void init()
	{  	allPanel = new JPanel();allPanel.add(new JLabel(" starting "));add(allPanel);
		allPanel.revalidate();setVisible(true); }

	public void start()
	{  	allPanel.removeAll(); initGui(); }
	/**
	 * Calls init then start by hand, as a browser would, before putting the applet in a frame;
	 * with no applet stub, initGui treats this run as signed.
	 */
	public static void main(String[] args) {
			final Main pad = new Main();
			pad.init();
			pad.start();
			final JFrame frame = new JFrame();
			frame.add(pad);
			frame.pack();
			frame.setVisible(true);
	       frame.addWindowListener(new WindowAdapter()
	       {
	           public void windowClosing(WindowEvent e)
	            {
					pad.stopNow();
					frame.dispose();
					System.exit(0);
	            }
	        });
       }
	//**** image stuff
    Color transPink = new Color( 0xff, 0x00, 0xff );
	/**
	 * Card images are loaded as class resources from this folder, such as "files/card0.png" or,
	 * for landscape, "files/lcard0.png".
	 */
	String dirname = "files/";
	/**
	 * Copied from the statics when the object is built, so they fix how many cards makePictures
	 * lays out.
	 */
	int arityRows= maxRows;
	int arityColumns = maxColumns;
    Color textColour = new Color (5,1,5);
    Color shadowColour = new Color (125,120,125);
	FontMetrics fontMetrics;
	Font myFont;
	/**
	 * Loads a class resource into an Image sized by the stream's available count; wrapping it in
	 * an ImageIcon waits for the image to finish loading. Any failure, including a missing
	 * resource, is printed and gives null.
	 */
	public Image loadImage (String i)
	{
		Image im = null;
		try
		{
			InputStream is = getClass().getResourceAsStream(i);
			BufferedInputStream bis = new BufferedInputStream(is);
			int length = is.available();
			byte[] bytes = new byte [length];
			int rest = bis.read(bytes, 0, length);
			bis.close();
			im = Toolkit.getDefaultToolkit().createImage(bytes, 0, rest);
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}
		if( im != null )
		{	ImageIcon icon = new ImageIcon(im);
			return icon.getImage();
		}
		return null;
	}
    GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice device = gEnv.getDefaultScreenDevice();
    GraphicsConfiguration gConf = device.getDefaultConfiguration();
    /**
     * Page width in pixels; the height is this times 1.4142, the square root of 2, as for A-series
     * paper.
     */
    int paperWidth = 2000;
    boolean landscape=true;
    
 //  for printing
    BufferedImage onePage;
    JLabel progress;
    /**
     * Card height as a fraction of card width, switched in makePictures between landscape and
     * portrait.
     */
    double ratio=1.0/1.4142;
    JLabel progess;
    Dialog waitDialog;  
    /**
     * Runs on a worker thread: draws each grid cell's text onto its column's card image, tiles the
     * cards onto page images and writes them as PNG files, then does the same with the card back,
     * and finally hides the waiting dialog.
     */
    void makePictures (String filename)
    {
    	//******  work out how many across the page should go
    	progress.setText("starting....");
    	
// relative sizes of things.
// all are defined by the paper width
// cell spacing used as ratio-of-cell-size
    	// could also be limited by print height
    	double across = ((String)acrossSelector.getSelectedItem()).charAt(0)-'0';
    	landscape=landscapeButton.isSelected();
    	if( landscape ) ratio=1.0/1.4142;
    	else ratio= 1.4142;
    	// small cards have to be smwller than print card, and need space !
    	double sourceWidth = 420;
    	double sourceHeight = sourceWidth*ratio;
    	String filenameUnit = "card";
    	if( landscape ) filenameUnit="lcard";
    	// One card image per column, so every card in column 0 uses image 0 and column 1 uses
    	// image 1.
    	Image [] allImages = new Image [arityRows];
    	for( int i=0; i< arityColumns; i++ )	
    	{
    		allImages[i]=loadImage(dirname + filenameUnit+i+".png");
    	}
    	double pWidth = paperWidth;
    	double pHeight= paperWidth*1.4142;
    	double spacing = 0.1;	// internal calculations done later
    	// Splits the width into the cards, two margins of 0.3 of a card and gaps of 0.1 of a card;
    	// with 4 across, a card is 2000/4.9, about 408 pixels, and each gap about 41.
    	double destWidth = pWidth/(across+2*0.3+(across-1)*spacing );
    	double destHeight = destWidth*ratio;
    	double sSpacing = destWidth*spacing;
		onePage= gConf.createCompatibleImage((int)pWidth,(int)pHeight, Transparency.BITMASK );
		Graphics2D g = onePage.createGraphics(); 
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			double x = sSpacing;
			double y = sSpacing;
			int pageID = 1;
   		
    	for( int r=0; r<arityRows*arityColumns; r++ )
    	{
        	progress.setText("Processing front "+r+"....");
    		int row = r/arityColumns;
    		int col = r%arityColumns;
    		// Wraps to a new row when the next card would cross the right margin; with 4 across
    		// the fifth card starts a new row.
    		if( x+destWidth> (pWidth-sSpacing) )
    		{
    			x= sSpacing;
    			y= y+destHeight+sSpacing;
    		}
    		// print current page and reset
    		if( y+destHeight > (pHeight-sSpacing)  )
    		{
    			try
    			{
        			ImageIO.write(onePage, "png", new File(""+filename+"_"+pageID+".png"));
        			pageID++;
    			}
    			catch( Exception ignored) { ignored.printStackTrace(); }
        		y=sSpacing;
    			onePage= gConf.createCompatibleImage((int)pWidth,(int)pHeight, Transparency.BITMASK );
    			g = onePage.createGraphics(); 
    			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    		}
			String text = gridText[row][col].getText();
			BufferedImage i3 = makeTransparentText( transPink, allImages[col], text, (int) sourceWidth, (int) sourceHeight );
			// Src composite copies the card's transparent pixels as they are instead of blending
			// them with the page.
			g.setComposite(AlphaComposite.Src);
	     	g.drawImage(i3, (int) x,(int) y, (int) destWidth, (int) destHeight, null);
	     	x=x+sSpacing+destWidth;
    	}
    	// remainder of FRONT OF CARDS
		if( x>sSpacing || y> sSpacing )
		{ try { ImageIO.write(onePage, "png", new File(""+filename+"_"+pageID+".png"));}
			catch( Exception ignored) {ignored.printStackTrace();}
		}
    	// now the backs
    	double bx = sSpacing;
    	double by = sSpacing;
    	Image nextImage;
    	if( landscape ) nextImage = loadImage (dirname + "lcardback.png");
    	else nextImage = loadImage (dirname + "cardback.png");
		// The back is the same for every card, so it is rendered once with no text and then tiled.
		BufferedImage i3 = makeTransparentText( transPink, nextImage, "", (int) sourceWidth, (int) sourceHeight );
		// Back pages are numbered from 1 again and named with "_back_", so name_back_1.png matches
		// name_1.png.
		pageID=1;
    	for( int r=0; r<arityRows*arityColumns; r++ )
    	{
    		progress.setText("Processing back "+r+"....");
    		if( bx+destWidth> (pWidth-sSpacing) )
    		{
    			bx= sSpacing;
    			by= by+destHeight+sSpacing;
    		}
    		// print current page and reset
    		if( by+destHeight > (pHeight-sSpacing)  )
    		{
    			try
    			{
        			ImageIO.write(onePage, "png", new File(""+filename+"_back_"+pageID+".png"));
        			pageID++;
    			}
    			catch( Exception ignored) {ignored.printStackTrace();}
        		by=sSpacing;
    			onePage= gConf.createCompatibleImage((int)pWidth,(int)pHeight, Transparency.BITMASK );
    			g = onePage.createGraphics(); 
    			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    		}
    		g.setComposite(AlphaComposite.Src);
    		g.drawImage(i3,(int) bx,(int) by,(int) destWidth,(int) destHeight, null);
    		bx=bx+sSpacing+destWidth;
    	}
    	// remainder of BACK OF CARDS
		if( bx>sSpacing || by> sSpacing )
		{ try { ImageIO.write(onePage, "png", new File(""+filename+"_back_"+pageID+".png"));}
			catch( Exception ignored) {ignored.printStackTrace();}
		}
		// Hiding the modal dialog releases makePicture, which has been blocked in
		// setVisible(true).
		waitDialog.setVisible(false);
    }
    
    /**
     * Walks up the container chain to the nearest Frame, giving null when the applet is not yet
     * inside one.
     */
    private Frame findParentFrame()
    {
        Container parent = this;
        while (parent != null)
        {
            if (parent instanceof Frame)
                return (Frame) parent;
            parent = parent.getParent();
        }
        return null;
    }
 
    /**
     * Asks for a base file name, renders the card pages on a separate thread, and blocks behind a
     * modal progress dialog until that thread hides it.
     */
    void makePicture ()
   	{
 		progress = new JLabel("Starting to process graphics files");
		PNGFileFilter bff = new PNGFileFilter();
		fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
		fc.addChoosableFileFilter(bff);
		// Cancelling the dialog still renders, with "default" as the base name.
		String pathname="default";
		if ( fc.showSaveDialog(this)
									== JFileChooser.APPROVE_OPTION)
		{
		   File file = fc.getSelectedFile();
			try
			{
				pathname = file.getAbsolutePath();
				// Cuts the path at its first ".png", so "cards.png" becomes "cards" and the pages
				// become "cards_1.png" and so on.
				int dex = pathname.indexOf(".png");
				if( dex>=1 )
					pathname = pathname.substring(0,dex);
			}
			catch (Exception ignored)
			{
				ignored.printStackTrace();
			}
		}
		final String fname = pathname;
		Runnable r = new Runnable()
		{
		        public void run()
		        {	
		             makePictures (fname);}
		};
		// The worker starts once the modal dialog below is showing, so its hide comes after the show.
		SwingUtilities.invokeLater(() -> new Thread(r).start());
		progress.setPreferredSize( new Dimension(200,40) );
		// dialog box is what causes the main application to wait while the array pics are
		// made on the separate process-thread. Modality is important.
		Frame f = findParentFrame();
		waitDialog = new Dialog(f);
		waitDialog.setLocationRelativeTo(f);
		waitDialog.add(progress);
		// Modality makes setVisible(true) block here until makePictures hides the dialog.
		waitDialog.setModal(true);
		waitDialog.pack();
		waitDialog.setVisible(true);
    }
   	// print the most recent template on the page
    	void printpage()
    	{  
			PrinterJob job = PrinterJob.getPrinterJob();
			PageFormat pf = job.defaultPage();
			PrinterResolution res = new PrinterResolution(300,300,PrinterResolution.DPI);
			HashPrintRequestAttributeSet syn = new HashPrintRequestAttributeSet();
			syn.add(res);
			// Book can consist of several pages with different formats
			Book b = new Book();
			b.append(this, pf );
			job.setPageable(b);
			if( job.printDialog() )
			{
				try{job.print(syn);} catch (Exception ignored){}
			}
    	}	
    // Major part of printing interface.
	public int print(Graphics g, PageFormat pf, int page )
	{ // for printing
	try{
		BufferedImage b= onePage;
		Graphics2D g2d = (Graphics2D) g;
		// printable area of paper
		g2d.translate(pf.getImageableX(),pf.getImageableY());
		
		AffineTransform trans = new AffineTransform();
		// position in canvas to start
		trans.translate(0, 0);
		// how big to scale the image to fit on page
		double f = Math.min ( pf.getImageableWidth()/  b.getWidth(),pf.getImageableHeight()/b.getHeight());
		trans.scale( f,f);
		g2d.drawRenderedImage( b, trans);
		}catch ( Exception e){e.printStackTrace();}
	// ended print all
	return( Printable.PAGE_EXISTS );
	}

    /**
     * Draws a card image at the given size, turns its magenta pixels transparent, and writes the
     * text centred over it with a grey shadow, using the largest font size that fits.
     */
    public BufferedImage makeTransparentText( Color transPink, Image card, String s, int sourceWidth, int sourceHeight )
    {
     	int tx=0, ty=0;							// text x and y
    	BufferedImage screen0 = gConf.createCompatibleImage( sourceWidth, sourceHeight,Transparency.BITMASK);
    	Graphics2D gs = screen0.createGraphics();
    	gs.setComposite(AlphaComposite.Src);
    	gs.drawImage(card, 0, 0, sourceWidth, sourceHeight, null);
    	// allowable text sizes from printable size of card!
    	int widthallow=sourceWidth;
    	int heightallow=sourceHeight;
    	int x=1;
    	int y=0;
    	int verticalPosition =0;
        // start at big text size and reduce it until fits!
        for(int size = 84, wp=widthallow+1; (wp>widthallow*12/16 || y>heightallow*14/16) && size>=6; size-- )
        {
        	myFont= new Font ("Comic Sans MS",Font.PLAIN, size );
        	gs.setFont (myFont);
    		fontMetrics = gs.getFontMetrics();
    		x=fontMetrics.stringWidth(s);
    		y=fontMetrics.getHeight();
    		wp=x;
    		// Puts the baseline a quarter of the ascent below the middle, which roughly centres
    		// the glyphs vertically.
    		verticalPosition = heightallow/2 + fontMetrics.getAscent()/4;
        }
        // Centres the text across the card; text wider than the card gives a negative x, and the
        // ends are clipped.
        tx= (sourceWidth-x)/2;
        ty= verticalPosition+4;
        // looks for chosen colour and then replaces it with transparent.
    	for(int ix = 0; ix < screen0.getHeight(); ix++)
        {
    		for(int jx = 0; jx < screen0.getWidth(); jx++)
            {
                // The replacement value has a zero alpha byte, so in this BITMASK image each
                // matching pixel becomes fully transparent.
                if(screen0.getRGB(jx, ix) == transPink.getRGB())
                    screen0.setRGB(jx, ix, 0x8f1c1c);
            }
			gs.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	        // The grey shadow is drawn 2 pixels down and to the right first, so the dark text
	        // drawn next lies on top of it.
	        gs.setColor(shadowColour);
	        gs.drawString(s, tx+2, ty+2);
	        gs.setColor(textColour);
	        gs.drawString(s, tx,ty);  
	        gs.dispose();
        }
 		return screen0;
    }

}
