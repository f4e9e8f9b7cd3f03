package rentevan.jodie;

import rentevan.io.StreamGobbler;
import rentevan.swing.AppUtilities;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
* A reusable class used to interface with the ODIE executable program.
**/
public class ODIEInterface
{
	//	Global oonstants:
	private static final int MAXWAIT = 500;	//	Max number of attempts to read from the input stream (0.1sec each).

	//	Member variables:
	private final Process _p;
	private boolean _echoInput = false;
	private boolean _echoOutput = false;
	private final PrintWriter _pwrite;
	private final StreamGobbler _pread;


	/**
	* Creates a new interface to an instance of the ODIE application.
	*
	* @param file the full path of the executable ODIE program file.  If this is null (or not
	*             an existing file) the command "odie" is run instead.
	* @param workDir the working directory where ODIE will run.  If this is null the
	*             current working directory of the calling application will be used.
	*/
	public ODIEInterface(File file, File workDir)	throws IOException
	{
		String exec = "odie";
		if (file != null && file.exists() && file.isFile())
			exec = file.getAbsolutePath();

		//	The program is started from its path as one argument, with no shell to split a path
		//	that holds spaces into words.
		String[] launchCmd = { exec };
		if (AppUtilities.isWindows())
			launchCmd = new String[] { "CMD.EXE", "/C", exec, "CON:" };
		ProcessBuilder pb = new ProcessBuilder(launchCmd).redirectErrorStream(true);
		if (workDir != null && workDir.isDirectory())
			pb = pb.directory(workDir);
		_p = pb.start();

		_pwrite = new PrintWriter(_p.getOutputStream());
		_pread = new StreamGobbler(_p.getInputStream(), "OUTPUT");
		_pread.start();
	}


	/**
	* Get or Set whether or not to echo (display on standard out) commands from the program
	* that are sent to the application (false by default).
	*/
	public void setEchoInput(boolean echo)	{	_echoInput = echo;	}

	public boolean echoInput()	{	return _echoInput;	}


	/**
	* Get or Set whether or not to echo (display on standard out) output from the application
	* (false by default).
	*/
	public void setEchoOutput(boolean echo)	{	_echoOutput = echo;	}

	public boolean echoOutput()	{	return _echoOutput;	}


	/**
	* Wait for the program to write the specified key string to standard output then return
	* the list of lines received from the program and clear the pending input buffer.
	*
	* @param  key the string to wait for.
	*/
	public List<String> waitForKey(String key) throws InterruptedException
	{
		List<String> lines = new ArrayList<String>();

		//	Read the output of ODIE:
		List<String> input = _pread.getLinesAndClear();
		lines.addAll(input);
		if (_echoOutput)
			for(String line : input)	System.out.println(line);

		int cnt = 0;
		while(cnt < MAXWAIT && (input.isEmpty() ||
			String.join("\n", input).contains(key)==false) )
		{
			cnt++;
			Thread.sleep(100);	//	Wait 0.1 sec and try again.
			input = _pread.getLinesAndClear();
			lines.addAll(input);
			if (_echoOutput)
				for(String line : input)	System.out.println(line);
		}

		return lines;
	}


	/**
	* Wait until the specified number of lines have been received then return the list
	* of lines received from the program and clear the pending input buffer.
	*
	* @param  numLines the number of lines to wait for.
	*/
	public List<String> waitForLine(int numLines) throws InterruptedException
	{
		int cnt = 0;
		while(cnt < MAXWAIT && _pread.getNumberOfLines()<numLines) {
			cnt++;
			Thread.sleep(100);	//	Wait 0.1 sec and try again.
		}

		return _pread.getLinesAndClear();
	}


	/**
	* Send the specified command to the ODIE application as simulated keyboard input.
	*
	* @param  cmd the command to send to the standard input stream of the ODIE program.
	*/
	public void cmd(String cmd)
	{
		if (_echoInput)
			System.out.println(cmd);
		_pwrite.println(cmd);
		_pwrite.flush();
	}


	/**
	* Exit and shutdown the ODIE application.
	*/
	public void close() throws IOException
	{
		cmd("Quit");	//	Tell ODIE to exit.
		try {
			Thread.sleep(10);	//	Give ODIE a moment to exit.
		} catch (InterruptedException ex) {
			//	OK to ignore.
		}

		//	Clean up the streams.
		_pwrite.close();
		_pread.close();

		//	Let go of everything and clean up.
		_p.destroy();

	}


}
