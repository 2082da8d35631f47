/*
 * A terminal-style canvas. The Vector of Item lines holds each prompt's command text and its
 * result note, and the last element is the line being typed. Digit and navigation keys feed a
 * MultiTapInput, while commands post type-1 messages carrying command text to a FileConsole;
 * newPrompt stores a result on the last line and appends a fresh prompt. paint joins all lines
 * into one wrapped string, anchors it to the bottom once it overflows, and draws an underscore
 * cursor that a timer created on first paint toggles. The star key switches Up and Down between
 * history browsing and scrolling.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TerminalCanvas extends Canvas implements CommandListener, EventSink, Callback
{
	private Timer blinkTimer;
	private BlinkTask blinkTask;
	FileConsole dispatcher;
	Vector lines;
	Font font;
	int charWidth;
	int charsPerLine;
	/**
	 * Used only to estimate an average character width for wrapping.
	 */
	final String sampleText;
	
	private int cursorX; // pixels
	private int cursorY; // pixels
	private int contentTop;
	private int screenWidth;
	private int screenHeight;
	private int lineHeight;
	/**
	 * Pixels the text is pushed down from its bottom-anchored position in select mode; 0 keeps the
	 * newest rows at the bottom.
	 */
	private int scrollOffset;
	/**
	 * Index into lines of the entry shown by history browsing; size minus 1 means the current
	 * prompt, shown as an empty line.
	 */
	private int historyIndex;
	private boolean selectMode;
	
	boolean needsRedraw;
	boolean cursorVisible;
	boolean fullScreen;
	/**
	 * Pseudo key codes passed to MultiTapInput as backspace and enter.
	 */
	final int keyBackspace = -99;
	final int keyEnter = -999;
	boolean unsupported;
	
	MultiTapInput inputHandler;
	
	Command exitCommand;
	Command backspaceCommand;
	Command enterCommand;
	Command inputCommand;
	Command fullScreenCommand;
	Command helpCommand;
	
	public TerminalCanvas()
	{
		super();
		
		// resources
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		// layout
		this.contentTop = 0;
		this.scrollOffset = 0;
		this.cursorX = 0;
		this.cursorY = 0;
		this.historyIndex = 0;
		// Adds one pixel of spacing between rows.
		this.lineHeight = this.font.getHeight() + 1;
		
		// flags
		this.selectMode = false;
		this.blinkTimer = null;
		this.blinkTask = null;
		this.needsRedraw = true;
		this.cursorVisible = false;
		this.fullScreen = false;
		this.unsupported = false;
	
		// commands
		this.enterCommand = new Command("Enter", Command.ITEM, 1);
		this.backspaceCommand = new Command("Bk Sp", Command.CANCEL, 1);
		this.inputCommand = new Command("Input", Command.ITEM, 2);
		this.fullScreenCommand = new Command("Full Screen On", Command.ITEM, 3);
		this.helpCommand = new Command("Help", Command.HELP,1);
		this.exitCommand = new Command("Exit", Command.EXIT, 1);
		
		this.inputHandler = new MultiTapInput(this);
		this.dispatcher = new FileConsole(this);

		this.charWidth = 0;
		this.charsPerLine = 0;
		this.sampleText = "ABCDefgH!123?*&";
		
		this.lines = new Vector();
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		
		this.setCommandListener(this);

		// Average width over a mixed sample; for example, a 60-pixel-wide sample of 15 characters
		// gives 4 pixels per character, so a 176-pixel screen gets 44 characters per line.
		this.charWidth = this.font.stringWidth(sampleText) / sampleText.length();
		this.charsPerLine = this.screenWidth / this.charWidth;

		// setup main
		this.lines.addElement(new Item(this,"DROS " + DROS.getVersion() + "\n(c)Sample Dev 2005,2006"));
		
		// Without the JSR-75 version property the file commands are never added and handleKey
		// ignores every key, leaving only Exit.
		if ( System.getProperty("microedition.io.file.FileConnection.version") == null )
		{
			this.lines.addElement(new Item(this,"Sorry but this phone is not supported.\nThis is due to no JSR-75 file support being reported."));
			this.unsupported = true;
		}
		else
		{
			this.lines.addElement(new Item(this,FileConsole.getCurrentDir()+">"));
			
			this.addCommand(this.backspaceCommand);
			this.addCommand(this.enterCommand);
			this.addCommand(this.inputCommand);
			this.addCommand(this.fullScreenCommand);
			this.addCommand(this.helpCommand);
		}
		
		this.addCommand(this.exitCommand);
	}

	public void commandAction(Command c, Displayable d)
	{
		if ( c == this.exitCommand )
		{
			this.dispatcher.post(new Message(2,null));
			DROS.exit();
		}
		else if ( c == this.inputCommand )
		{
			// The form is prefilled with the current line's text and reports back through
			// onMessage or onClose on this canvas, which is also the screen it returns to.
			DROS.instance.showScreen(new CommandInputForm(((Item)this.lines.lastElement()).getName(), "Enter Command", this, this));
		}
		else if ( c == this.enterCommand )
		{
			this.submitLine();
		}
		else if ( c == this.helpCommand )
		{
			this.dispatcher.post(new Message(1,"help"));
		}
		else if ( c == this.backspaceCommand )
		{
			this.inputHandler.keyPressed(this.keyBackspace);
			this.requestRepaint();
		}
		else if ( c == this.fullScreenCommand )
		{
			// The command is replaced rather than relabelled because a Command's label cannot be
			// changed; the new one keeps priority 3.
			this.fullScreen = !this.fullScreen;
			
			this.setFullScreenMode(this.fullScreen);
			
			if ( this.fullScreen )
			{
				this.removeCommand(this.fullScreenCommand);
				this.fullScreenCommand = new Command("Full Screen off", Command.ITEM,3);
				this.addCommand(this.fullScreenCommand);
			}
			else
			{
				this.removeCommand(this.fullScreenCommand);
				this.fullScreenCommand = new Command("Full Screen On", Command.ITEM,3);
				this.addCommand(this.fullScreenCommand);
			}
		}
	}
	
	void requestRepaint()
	{
		this.needsRedraw = true;
		this.repaint();
	}

	public void submitLine()
	{
		// Clears the multi-tap buffer, then posts the last line's name (the typed command) as a
		// type-1 message.
		this.inputHandler.setText("");
		this.dispatcher.post(new Message(1,((Item)this.lines.lastElement()).getName()));
	}
	
	public void handleKey(int keyCode, boolean repeated)
	{
		if ( this.unsupported == false )
		{
			switch ( keyCode )
			{
			case Canvas.KEY_STAR:
				// Leaving select mode resets scrolling so the newest rows are shown again.
				if ( this.selectMode )
				{
					this.scrollOffset = 0;
				}
				
				this.selectMode = !this.selectMode;
				
			break;
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				// Digit keys return here without calling requestRepaint.
				this.inputHandler.keyPressed(keyCode);
				
				return;
			default:
				break;
			}
			
			switch ( this.getGameAction(keyCode) )
			{
			case Canvas.LEFT:
				this.inputHandler.keyPressed(this.keyBackspace);
				break;
			case Canvas.FIRE:
				this.inputHandler.keyPressed(this.keyEnter);
				break;
			case Canvas.DOWN:
				if ( this.selectMode == false )
				{
					// Down moves forward and wraps to 0 after the last index; with 4 lines, 2 goes
					// to 3, the current prompt, which shows an empty line, and 3 goes to 0.
					this.historyIndex = this.historyIndex < this.lines.size() - 1 ? this.historyIndex + 1 : 0;
					
					String history = this.historyIndex == this.lines.size() - 1?"": ((Item)this.lines.elementAt(this.historyIndex)).getName();
					
					((Item)this.lines.lastElement()).setName(history);
					this.inputHandler.setText(history);
				}
				else
				{
					// Each Down removes one row of offset while the offset is positive.
					this.scrollOffset -= this.scrollOffset > 0 ? this.lineHeight : 0;
				}
			
				break;
			case Canvas.UP:
				if ( this.selectMode == false )
				{
					// Up moves backward and wraps from 0 to the current prompt's index, which
					// shows an empty line.
					this.historyIndex = this.historyIndex > 0 ? this.historyIndex - 1 : this.lines.size() - 1;
					
					String history = this.historyIndex == this.lines.size() - 1?"": ((Item)this.lines.elementAt(this.historyIndex)).getName();
					
					((Item)this.lines.lastElement()).setName(history);
					this.inputHandler.setText(history);
				}
				else
				{
					// Each Up adds one row of offset only while the height hidden above the screen
					// (a negative contentTop) is larger than the offset, so scrolling stops once
					// the first row has come into view.
					this.scrollOffset += this.contentTop < 0 && Math.abs(this.contentTop) - Math.abs(this.scrollOffset) > 0 ? this.lineHeight :0;
				}
			
				break;
			default:
				break;
			}
			
			this.requestRepaint();
		}
	}
		
	protected void keyPressed(int keyCode)
	{
		this.handleKey(keyCode,false);
	}
	
	protected void keyRepeated(int keyCode)
	{
		this.handleKey(keyCode,true);
	}
	
	protected void paint(Graphics g)
	{
		g.setFont(this.font);

		if ( this.needsRedraw )
		{
			g.setColor(0x000000);
			g.fillRect(0,0,this.screenWidth,this.screenHeight);
			g.setColor(0xffffff);
			
			String[] t = StringSplitter.split(this.buildText().toString(), '\n');
			
			// only start scrolling in if we need to
			if ( t.length * this.lineHeight >= this.screenHeight )
			{
				// Bottom-anchors the text; for example, with height 200, lineHeight 14 and 16
				// rows, contentTop is 200 - 15*14 = -10, so the first row starts above the screen.
				this.contentTop = this.getHeight() - ((t.length - 1) * this.lineHeight);
			}
			else
			{
				this.contentTop = 0;
			}
			
			if ( this.selectMode )
			{
				g.drawRect(0,0,this.screenWidth - 1,this.screenHeight - 1);
			}
			
			for ( int i = 0; i < t.length; i++ )
			{
				int y = i * this.lineHeight + (this.contentTop + this.scrollOffset);

				// Rows that start above the top edge are skipped, not partly drawn.
				if ( y >= 0 )
				{
					g.drawString(t[i], 2, y, Graphics.LEFT|Graphics.TOP);
				}
			}	

			// The cursor goes after the text of the second-to-last split row, plus the same
			// 2-pixel left margin used by drawString.
			this.cursorX = this.font.stringWidth(t[t.length - 2]) + 2;
			this.cursorY = (t.length - 2) * this.lineHeight + (this.contentTop + this.scrollOffset);
			
			this.needsRedraw = false;
		}
		
		// The blink timer is created once, on the first paint, and fires every 750 ms after an
		// initial 750 ms delay.
		if ( this.blinkTimer == null )
		{
			this.blinkTimer = new Timer();
			this.blinkTask = new BlinkTask(this);
			this.blinkTimer.schedule(this.blinkTask,750,750);
		}
		
		if ( this.cursorVisible )
		{
			g.setColor(0xffffff);
			g.drawChar('_',this.cursorX,this.cursorY,Graphics.LEFT|Graphics.TOP);
		}
		else
		{
			// A hidden cursor is drawn in the background colour to erase it, because the screen is
			// cleared only when needsRedraw is set.
			g.setColor(0x000000);
			g.drawChar('_',this.cursorX,this.cursorY,Graphics.LEFT|Graphics.TOP);
		}
	}
	
	private StringBuffer buildText()
	{
		StringBuffer sb = new StringBuffer();
		StringBuffer temp = new StringBuffer();
		int column = 0;
		
		for ( int i = 0; i < this.lines.size(); i++ )
		{
			sb.append(((Item)this.lines.elementAt(i)).getValue());
			sb.append(((Item)this.lines.elementAt(i)).getName());
			
			// A newline separates the command from its note only when the note is non-empty.
			if ( ((Item)this.lines.elementAt(i)).getNote().length() > 0 )
			{
				sb.append("\n");
			}
			
			String note = ((Item)this.lines.elementAt(i)).getNote();
			
			// wrap long strings
			if ( this.charWidth * note.length() > this.screenWidth )
			{
				temp.setLength(0);
				column = 0;
				
				for ( int j = 0; j < note.length(); j++ )
				{
					temp.append(note.charAt(j));
					column++;
					
					if ( note.charAt(j) == '\n' )
					{
						column = 0;
					}
					
					if ( column >= this.charsPerLine )			
					{
						column = 0;
						temp.append('\n');
					}
				}
				
				sb.append(temp.toString());
			}
			else
			{
				// fits without wrapping
				sb.append(note);
			}
			
			sb.append('\n');
		}

		return sb;
	}
		
	protected void sizeChanged(int w, int h)
	{		
		this.screenWidth = w;
		this.screenHeight = h;
		// charWidth keeps its value from the constructor; only the line capacity is recomputed.
		this.charsPerLine = w / this.charWidth;
		this.requestRepaint();
	}

	public void newPrompt(String result)
	{
		// A null result clears every line, so the new prompt becomes the only entry.
		if ( result == null )
		{
			this.lines = new Vector();
		}
		else
		{
			((Item)this.lines.lastElement()).setNote(result);
		}
		
		this.lines.addElement(new Item(this,FileConsole.getCurrentDir()+">"));
		// Pointing history at the new prompt means the next Up shows the previous entry.
		this.historyIndex = this.lines.size() - 1;
	
		this.requestRepaint();
	}

	public void onMessage(String text)
	{
		((Item)this.lines.lastElement()).setName(text);
		this.inputHandler.setText("");
		this.dispatcher.post(new Message(1,text));
	}

	/**
	 * Backing out of the input form needs no action here.
	 */
	public void onClose()
	{
	}

	public void setPendingText(String pending)
	{
		((Item)this.lines.lastElement()).setName(pending);
	}
}
