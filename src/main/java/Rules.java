import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The rules editor: shows a rules file in the editor's text area, saves it back, and returns to
 * the editor.
 */
public class Rules extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;
	Main parent;
	String path;
	JButton saveButton = new JButton("Save Rules");
	JButton returnButton = new JButton("Return to Editor");

	public Rules(Main parent)
	{
		this.parent = parent;
		setLayout(new BorderLayout());
		add(new JScrollPane(parent.enterText), "Center");
		JPanel buttons = new JPanel();
		buttons.add(saveButton);
		buttons.add(returnButton);
		add(buttons, "South");
		saveButton.addActionListener(this);
		returnButton.addActionListener(this);
	}

	/**
	 * Read and written in the same encoding as Main.applyRules reads the file.
	 */
	public void loadRules(String path) throws IOException
	{
		this.path = path;
		FileReader fr = new FileReader(path);
		parent.enterText.read(fr, path);
		fr.close();
	}

	public void actionPerformed(ActionEvent e)
	{
		if( e.getSource() == returnButton )
		{	parent.stopRules(); return; }
		try
		{
			FileWriter fw = new FileWriter(path);
			parent.enterText.write(fw);
			fw.close();
		}
		catch (IOException ignored)
		{
			ignored.printStackTrace();
		}
	}
}
