import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File-chooser filter that shows folders and the files with one ending, by default the pairs
 * files (.pr1).
 */
public class BSFileFilter extends FileFilter
{
	String ending;
	String description;

	public BSFileFilter()
	{	this(Main.PairsExtension, "Pairs files (*"+Main.PairsExtension+")");
	}

	BSFileFilter(String ending, String description)
	{
		this.ending = ending;
		this.description = description;
	}

	public boolean accept(File f)
	{
		return f.isDirectory() || f.getName().toLowerCase().endsWith(ending);
	}

	public String getDescription()
	{	return description;
	}
}
