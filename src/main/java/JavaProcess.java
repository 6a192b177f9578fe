import java.io.IOException;

/**
 * Runs the client in the current process with the given argument.
 **/
public final class JavaProcess {
    private JavaProcess() {
    }


    /**
     * The client runs in this process and thread; 1 is returned whenever main returns normally.
     */
    public static int exec(Class klass, String args)
            throws IOException, InterruptedException {
        String[] args2 = new String[1];
        args2[0] = args;
        PairsClient.main(args2);
        return 1;
    }
}
