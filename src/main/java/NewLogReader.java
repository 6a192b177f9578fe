import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Follows a game's log on the server: reads it through the parent, off the Swing thread, again
 * every few seconds until stopped.
 */
public class NewLogReader implements Runnable
{
	final long PERIOD = 3000;		// ms between reads
	String gameID;
	HasLog parent;
	Thread follower;
	boolean running = true;
	boolean again = false;
	// number of each log ID, in the order met
	Map<String, Integer> numbers = new HashMap<>();

	public NewLogReader(String gameID, HasLog parent, String serverName)
	{
		this.gameID = gameID;
		this.parent = parent;
	}

	/**
	 * Reads the log now, and starts following it the first time.
	 */
	public synchronized void execute()
	{
		if( follower == null )
		{
			follower = new Thread(this);
			follower.setDaemon(true);
			follower.start();
		}
		again = true;
		notifyAll();
	}

	public synchronized void stop()
	{
		running = false;
		notifyAll();
	}

	public void run()
	{
		while( true )
		{
			synchronized( this )
			{
				if( !running ) return;
				again = false;
			}
			try { parent.getLog(gameID); }
			catch (Exception e) { e.printStackTrace(); }
			synchronized( this )
			{
				try { if( running && !again ) wait(PERIOD); }
				catch (InterruptedException e) { return; }
			}
		}
	}

	/**
	 * Lines "logID$name: message" are shown as "(n) name: message", n numbering each log ID from
	 * 1. Only lines holding the filter text, in any case, are kept. An unreadable log is empty.
	 */
	public String getLog(String path, String gameID, String filter)
	{
		StringBuilder out = new StringBuilder();
		filter = filter.toLowerCase();
		try
		{
			URLConnection conn = new URL(path).openConnection();
			conn.setUseCaches(false);
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			for( String line = in.readLine(); line != null; line = in.readLine() )
			{
				int dollar = line.indexOf('$');
				if( dollar < 0 ) continue;
				String id = line.substring(0, dollar);
				String text = line.substring(dollar+1);
				Integer n = numbers.get(id);
				if( n == null )
				{
					n = numbers.size()+1;
					numbers.put(id, n);
					int colon = text.indexOf(": ");
					parent.nameAdded(n, colon < 0 ? text : text.substring(0, colon));
				}
				line = "("+n+") "+text;
				if( line.toLowerCase().contains(filter) )
					out.append(line).append("\n");
			}
			in.close();
		}
		catch (Exception e) { return ""; }
		return out.toString();
	}
}
