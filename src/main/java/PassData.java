/*
 * Serializable bundle of 60 two-string answers, rules file name and text, and won and lost texts.
 */
import java.io.Serializable;

public class PassData implements Serializable
{
    private static final long serialVersionUID = 1;
    public String[][] answers = new String[60][2];
    public String rulesFileName = "";
    public String rulesFile;
    public String wonText;
    public String lostText;
}
