/**
 * File-chooser filter for PNG images.
 */
public class PNGFileFilter extends BSFileFilter
{
	public PNGFileFilter()
	{	super(".png", "PNG images (*.png)");
	}
}
