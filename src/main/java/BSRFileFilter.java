/**
 * File-chooser filter for rules files (.bsr.txt).
 */
public class BSRFileFilter extends BSFileFilter
{
	public BSRFileFilter()
	{	super(Main.ruleExtension, "Rules files (*"+Main.ruleExtension+")");
	}
}
