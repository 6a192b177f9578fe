import java.io.IOException;

/**
 * What a NewLogReader calls back on the window that shows the log.
 */
public interface HasLog
{
	/** A player met for the first time in the log, numbered from 1. */
	void nameAdded(int number, String name);

	/** Reads the log of that game and shows it. */
	String getLog(String gameID) throws IOException;
}
