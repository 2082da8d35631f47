/*
 * A text box for editing a file opened through a JSR-75 FileConnection, with a Run command only in
 * basic mode. Load, save and close requests are posted as typed messages to a queue that a worker
 * thread, started in init, drains in order, so file I/O runs off the command callback. Type 3
 * loads, 4 saves and 2 ends the thread. The constructor does not read the file; reload posts the
 * load request. Run hands the current text to a BasicProgram and shows it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FileEditorBox extends TextBox implements CommandListener, Runnable
{
	String filePath;
	Command backCommand;
	Command saveCommand;
	Command runCommand;
	MessageQueue eventQueue;
	boolean basicMode;
	
	public FileEditorBox(String filePath, boolean basic)
	{
		// The capacity is 50000 characters; setString with a longer file throws inside loadFile
		// and is reported through showError.
		super(basic?"DROS-BAS EDITOR":"DROS EDITOR","",50000,TextField.ANY);
		this.saveCommand = new Command("Save",Command.ITEM,5);
		this.backCommand = new Command("Back",Command.BACK,1);
		this.runCommand = new Command("Run",Command.ITEM,1);
		this.eventQueue = new MessageQueue();
		this.basicMode = basic;
		
		this.setInitialInputMode("MIDP_UPPERCASE_LATIN");

		this.filePath = filePath;
		
		try
		{
			this.init();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		if ( c == this.backCommand )
		{
			// The stop message is queued, so a load or save posted earlier still finishes before
			// the worker thread ends.
			this.postEvent(new Message(2,null));
			DROS.instance.showCanvas();
		}
		else if ( c == this.saveCommand )
		{
			this.postEvent(new Message(4,null));
		}
		else if ( c == this.runCommand )
		{
			this.runProgram();
		}
	}

	public void reload()
	{
		this.postEvent(new Message(3,null));
	}
	
	private void init() throws Exception
	{
		this.setCommandListener(this);
		
		if ( this.basicMode )
		{
			this.addCommand(this.runCommand);
		}
		
		this.addCommand(this.saveCommand);
		this.addCommand(this.backCommand);
		
		(new Thread(this)).start();
	}
	
	private void loadFile()
	{
		try
		{
			FileConnection conn = (FileConnection) Connector.open(this.filePath,Connector.READ_WRITE);
			DataInputStream is = conn.openDataInputStream();
			int b = 0;
			StringBuffer sb = new StringBuffer();
			
			// Bytes are read one at a time, and each byte becomes one char with a code from 0 to
			// 255.
			while ( (b = is.read()) != -1 )
			{
				// drop carriage returns from CRLF line endings
				if ( (char) b != '\r' )
				{
					sb.append((char) b);
				}
			}
			
			is.close();
			conn.close();
			this.setString(sb.toString());
		}
		catch ( Exception e )
		{
			DROS.showError(e);
		}
	}

	public void postEvent(Message msg)
	{
		this.eventQueue.push(msg);
	}
	
	public void run()
	{
		boolean running = true;
		Message msg = null;
		
        while ( running == true )
        {
        	// The type is copied out before release, and the message is not touched afterwards.
        	msg = (Message) this.eventQueue.pop();
        	int cmd = msg.getType();
        	msg.release();

        	switch ( cmd )
        	{
        		case 2:
        			running = false;
        			break;
				case 3:
					this.loadFile();
        			break;
        		case 4:
					this.saveFile();
        			break;
			}
        }
	}

	private void runProgram()
	{
		// Run uses the text as it stands in the box, not the saved file, and executes on the
		// thread that delivered the command.
		BasicProgram prog = new BasicProgram(this,this.getString());
		DROS.instance.showScreen(prog);
		
		try
		{
			prog.execute();
		}
		catch ( Exception e )
		{
			DROS.showError(e);
		}
	}
	
	private void saveFile()
	{
		try
		{
			FileConnection conn = (FileConnection) Connector.open(this.filePath,Connector.READ_WRITE);

			// Truncating to zero first keeps a shorter text from leaving old bytes at the end of
			// the file.
			conn.truncate(0);

			DataOutputStream os = conn.openDataOutputStream();
			String t = this.getString();

			for ( int i = 0; i < t.length(); i++ )
			{
				// write keeps only the low 8 bits of each char, the reverse of loadFile's
				// byte-to-char mapping.
				os.write(t.charAt(i));
			}

			os.flush();
			os.close();
			conn.close();
			DROS.showMessage("Saved");
		}
		catch ( IOException e )
		{
			DROS.showError(e);
		}
	}
}
