import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;

/**
 * Runs console commands on its own thread. Every result string for a command goes back through
 * handler.newPrompt.
 */
public class FileConsole implements java.lang.Runnable {

	/**
	 * Directory connection on currentDir, opened by loadRoots and reopened on a drive change; cd
	 * and dir work through it.
	 */
	private FileConnection connection = null;
	EventSink handler = null;
	MessageQueue queue;
	Vector drives;
	/**
	 * Static, so the current directory is shared by every FileConsole and is readable through
	 * getCurrentDir.
	 */
	private static String currentDir = "C:/";


	public FileConsole(EventSink handler) {
        queue = new MessageQueue();
        drives = new Vector();
		this.handler = handler;
		new Thread(this).start();
		// Message type 3: load the available drives.
		post(new Message(3, null));
	}


	/**
	 * Moves the shared connection into the subdirectory tokens[n+1] and rereads currentDir from
	 * its URL; returns "" on success or the exception message.
	 */
	private String changeDir(String[] tokens, int n) {

		try {
			connection.setFileConnection(tokens[n+1] + "/");
			currentDir = connection.getURL().substring(8,connection.getURL().length());
			return "";
		}
		catch(Exception ex) {
			return ex.getMessage();
		}
	}



	/**
	 * Copies tokens[n+1] to tokens[n+2] within currentDir one byte at a time, creating the target
	 * or truncating it to zero length first; returns "" on success or the exception message, and
	 * the finally block closes every stream and connection that was opened.
	 */
	private String copyFile(String[] tokens, int n) {
		FileConnection connection = null;
		FileConnection connection2 = null;
		InputStream is = null;
		OutputStream os = null;

		try {
			connection = (FileConnection) javax.microedition.io.Connector.open("file:///" + currentDir + tokens[n +1], Connector.READ);
			connection2 = (FileConnection) javax.microedition.io.Connector.open("file:///" + currentDir + tokens[n + 2], Connector.READ_WRITE);

			if (!connection2.exists()) {
				 connection2.create();
			}
			else {
				connection2.truncate(0);
			}

			int ch;
			is = connection.openInputStream();
			os = connection2.openOutputStream();

			while ((ch = is.read()) != -1) {
				os.write(ch);
			}

			os.flush();

		}
		catch(Exception ex) {
				return ex.getMessage();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch(Exception ex) {}
			}
			if (os != null) {
				try {
					os.close();
				}
				catch(Exception ex) {}
			}
			if (connection != null) {
				try {
					connection.close();
				}
				catch(Exception ex) {}
			}
			if (connection2 != null) {
				try {
					connection2.close();
				}
				catch(Exception ex) {}
			}
		}
		return "";
	}

	/**
	 * Deletes tokens[n+1] within currentDir; returns "" or the exception message.
	 */
	private String deleteFile(String[] tokens, int n) {

		try {
			FileConnection connection = (FileConnection) javax.microedition.io.Connector.open("file:///" + currentDir + tokens[n + 1], Connector.READ_WRITE);
			connection.delete();
			connection.close();
			return "";
		}
		catch(Exception ex) {
			return ex.getMessage();
		}
	}

	/**
	 * Asks the platform to place a call to tokens[n+1] through a tel: request.
	 */
	private String dial(String[] tokens, int n) {
		try {
			DROS.instance.platformRequest("tel:" + tokens[n+1]);
		}
		catch(Exception ex) {
			return ex.getMessage();
		}
		return "";
	}

	/**
	 * Returns the entries of the shared connection's directory one per line, with no trailing
	 * newline.
	 */
	private String listDir() {

		try {
			Enumeration en = connection.list();
			int counter = 0;
			StringBuffer buffer = new StringBuffer();
			while (en.hasMoreElements()) {
				if (counter > 0)
					buffer.append("\n");

				buffer.append(en.nextElement());
				counter++;
			}
			return buffer.toString();
		}
		catch(Exception ex) {
			return ex.getMessage();
		}
	}

	/**
	 * Opens tokens[n+1], creating it if absent, then shows a FileEditorBox for its URL and reloads
	 * it; the box is told to save as BASIC when the name ends in ".bas".
	 */
	private String editFile(String[] tokens, int n) {
		FileConnection connection = null;

		try {
			String data = "";
			connection = (FileConnection) javax.microedition.io.Connector.open("file:///" + currentDir + tokens[n+1], Connector.READ_WRITE);

			if (!connection.exists()) {
				connection.create();
			}
			String fileUrl = connection.getURL();
			boolean saveBasic = fileUrl.endsWith(".bas");
			FileEditorBox f = new FileEditorBox(fileUrl, saveBasic);
			Display.getDisplay(DROS.instance).setCurrent(f);
			f.reload();
			return "Successfully ran editor";
		}
		catch(Exception ex) {
			return ex.getMessage();
		}
		finally {
			if (connection != null) {
				try {
					connection.close();
				}
				catch(IOException ex) {}
			}
		}
	}


	public static String getCurrentDir() {
		return currentDir;
	}

	private String help() {

		StringBuffer buff = new StringBuffer();
		buff.append("DROS " + DROS.getVersion());
		buff.append("\n(c)Examplesoft 2005,2006\n");
		buff.append("Commands:\n");
		buff.append("cd:   Change directory\n");
		buff.append("copy: Copy file\n");
		buff.append("move: Move file\n");
		buff.append("dir:  List directory\n");
		buff.append("del:  Delete file/dir\n");
		buff.append("mkdir: Make directory\n");
		buff.append("dial:  Dial number\n");
		buff.append("cls: Clear screen\n");
		buff.append("pf:  Print file\n");
		buff.append("run: Run basic file\n");
		buff.append("<drive>: Change drive\n");
		buff.append("edit: Edit file\n");
		buff.append("< file>.bat: Run batch file\n");
		buff.append("?: Help");

		return buff.toString();
	}

	/**
	 * Opens the shared connection on currentDir and records each root whose name is shorter than 4
	 * characters as a drive, such as "C:/"; failures are only printed.
	 */
	private void loadRoots() {

		try {

			connection = (FileConnection) javax.microedition.io.Connector.open("file:///" + currentDir, Connector.READ);

			Enumeration en = javax.microedition.io.file.FileSystemRegistry.listRoots();
			while (en.hasMoreElements()) {
				String drive = (String) en.nextElement();
				if (drive.length() < 4)
					drives.addElement(drive);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a BasicProgram for tokens[n+1] on the terminal canvas and shows it before executing
	 * it.
	 */
	private String runBasic(String[] tokens, int n) {
		BasicProgram program = new BasicProgram(DROS.instance.canvas, currentDir, tokens[n + 1]);
		DROS.instance.showScreen(program);
		try {
			// Reads the file and starts the program on its own thread; a missing file throws and
			// its message is the result.
			program.execute();
			return "Ran " + tokens[n + 1] + " successfully";
		}
		catch(Exception ex) {
			return ex.getMessage();
		}
	}

	private String makeDir(String[] tokens, int n) {
		FileConnection connection = null;
		try {
			// The trailing slash names a directory, which mkdir requires.
			connection = (FileConnection) javax.microedition.io.Connector.open("file:///" + currentDir + tokens[n +1] + "/", Connector.READ_WRITE);
			connection.mkdir();
			return "";
		}
		catch(Exception ex) {
			return ex.getMessage();
		}
		finally {
			if (connection != null) {
				try {
					connection.close();
				}
				catch(IOException ex) {}
			}
		}
	}

	// Print the contents of a file.
	private String printFile(String[] tokens, int n) {
		FileConnection connection = null;
 		InputStream is = null;

		try {

			connection = (FileConnection) javax.microedition.io.Connector.open("file:///" + currentDir + tokens[n + 1], Connector.READ);
			is = connection.openDataInputStream();
			StringBuffer buff = new StringBuffer();
			int c;
			int counter = 0;

			// Reads at most 1000 bytes, casting each to a char; a read error ends the output early
			// rather than failing the command.
			while (counter < 1000) {
				try {
					c = is.read();
					if (c == -1)
						break;
					buff.append((char) c);
					counter++;
				}
				catch(Exception ex) {
					break;
				}
			}

			return buff.toString();
		}
		catch(Exception ex) {
			return ex.getMessage();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch(Exception ex) {}
			}
			if (connection != null) {
				try {
					connection.close();
				}
				catch(Exception ex) {}
			}
		}
	}

	/**
	 * Callable from any thread; the push wakes the console thread blocked in pop.
	 */
	public void post(Message o) {
		queue.push(o);
	}

	public void run() {
		Message message;
		int type;
		Object object;

		while(true) {

			// Blocks until a message is available.
			message = (Message) queue.pop();
			type = message.getType();
			object = message.getPayload();
			String result = "";

			// Handle event here.
			switch(type) {

				case 1: // run a command
					// cls yields null, and that null is passed to the handler as the result.
					result = execute((String) object);
					this.handler.newPrompt(result);
					break;
				case 3: // load the available drives
					loadRoots();
					break;
				case 2: // stop the console thread
					return;
			}
		}

	}

	private String execute(String args) {

		String tokens[] = StringSplitter.split(args, ' ');
		if (tokens.length == 0)
			return currentDir;

		int n = 0;

		// A very very ugly way to check for devices.
		for (int index = 0; index < drives.size(); index++) {
			// A drive matches when its name contains the upper-cased first token, so "c:" matches
			// "C:/"; the shared connection is then reopened on that drive, and the line still
			// continues on to dispatch.
			if (((String) drives.elementAt(index)).indexOf(tokens[n].toUpperCase()) > -1) {
				currentDir = (String) drives.elementAt(index);

				try {
					connection.close();
					connection = (FileConnection) Connector.open("file:///" + currentDir, Connector.READ);
				}
				catch(Exception ex) {
					return ex.getMessage();
				}

			}
		}

		return dispatch(tokens);

	}

	/**
	 * Runs the batch file named by tokens[n] itself, refusing files over 5000 bytes; each line is
	 * split on spaces and passed straight to dispatchCommand, so a batch line cannot start edit,
	 * another batch or a drive switch. Results are joined with a newline after each.
	 */
	private String runBatch(String[] tokens, int n) {
		FileConnection connection = null;
		DataInputStream is = null;

		try {
			connection = (FileConnection) javax.microedition.io.Connector.open("file:///" + currentDir + tokens[n], Connector.READ);

			// Don't process a file more than 5K in size.
			if (connection.fileSize() > 5000) {
				throw new Exception("Batch file size exception");
			}

			is = connection.openDataInputStream();
			StringBuffer buff = new StringBuffer();
			StringBuffer commands = new StringBuffer();
			int c;

			while((c = is.read()) != -1) {
				buff.append((char) c);
			}

			String lines[] = StringSplitter.split(buff.toString(), '\n');

			int index;
			for (index = 0; index < lines.length; index ++) {
				commands.append(this.dispatchCommand(StringSplitter.split(lines[index], ' ')));
				commands.append('\n');
			}

			return commands.toString();
		}
		catch(Exception ex) {
			return ex.getMessage();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch(IOException ex) {}
			}
			if (connection != null) {
				try {
					connection.close();
				}
				catch(IOException ex) {

				}
			}

		}
	}

	/**
	 * Sends a first token ending in ".bat" to runBatch and "edit" to editFile; everything else
	 * goes to dispatchCommand.
	 */
	private String dispatch(String[] tokens) {

		int n = 0;

		// Check for batch files.
		if (tokens[n].endsWith(".bat") && StringSplitter.split(tokens[n], ' ').length == 1) {

			return runBatch(tokens, n);
		}
		else if (tokens[n].equalsIgnoreCase("edit")) {
			return editFile(tokens, n);
		}
		else {
			return dispatchCommand(tokens);
		}
	}

	/**
	 * Matches the first token case-insensitively; an unknown command gives "" and cls gives null.
	 */
	private String dispatchCommand(String[] tokens) {

		int n = 0;

		if (tokens[n].equalsIgnoreCase("dir")) {
			return listDir();
		}
		else if (tokens[n].equalsIgnoreCase("cd")) {
			return changeDir(tokens, n);
		}
		else if (tokens[n].equalsIgnoreCase("move")) {
			// move is a copy followed by a delete of the source, with both result strings joined,
			// so full success returns "".
			String str = copyFile(tokens, n);
			return str + deleteFile(tokens, n);
		}
		else if (tokens[n].equalsIgnoreCase("dial")) {
			return dial(tokens, n);
		}
		else if (tokens[n].equalsIgnoreCase("?")
				|| tokens[n].equalsIgnoreCase("help")
				|| tokens[n].equalsIgnoreCase("about")) {
			return help();
		}
		else if (tokens[n].equalsIgnoreCase("mkdir")) {
			return makeDir(tokens, n);
		}
		else if (tokens[n].equalsIgnoreCase("del")
				|| tokens[n].equalsIgnoreCase("delete")) {
			return deleteFile(tokens, n);
		}
		else if (tokens[n].equalsIgnoreCase("copy")) {
			return copyFile(tokens, n);
		}
		else if (tokens[n].equalsIgnoreCase("pf")) {
			return printFile(tokens, n);
		}
		else if (tokens[n].equalsIgnoreCase("cls")) {
			return null;
		}
		else if (tokens[n].equalsIgnoreCase("run")) {
			return runBasic(tokens, n);
		}
		return "";
	}
}
