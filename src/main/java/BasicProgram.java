import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BasicProgram extends Canvas implements CommandListener, Runnable, Callback {

	final int MAX_LABELS = 100; // maximum number of labels
	final int MAX_SPRITES = 10; // maximum number of sprites
	final int MAX_FOR_LOOPS = 25; // maximum number of nested FOR loops
	final int MAX_RETURNS = 25; // maximum number of nested GOSUB calls
	final int MAX_SPRITE_ID = 10; // number of sprite ids
	final int MAX_VECTORS = 20; // maximum number of vectors
	final int MAX_ITERATIONS = 10000; // iteration limit

	// token kinds
	final int TOK_DELIMITER = 1; // delimiter, end of line or end of file
	final int TOK_VARIABLE = 2; // numeric variable
	final int TOK_STRING_VARIABLE = 3; // string variable (name contains '$')
	final int TOK_NUMBER = 4; // numeric constant
	final int TOK_COMMAND = 5; // keyword
	final int TOK_KEYWORD = 6; // word that is still to be looked up
	final int TOK_STRING = 7; // quoted string constant

	boolean stopped; // true = running is stopped

	Image[] sprites = new Image[MAX_SPRITES]; // MAX_SPRITES graphics images

	Label[] labels = new Label[MAX_LABELS]; // array of labels: label text and
											// the position after the label

	// Arrays for the FOR loops
	int forDepth; // current depth of nested FOR loops
	Cursor[] forLoops = new Cursor[MAX_FOR_LOOPS]; // stack of FOR loops
	Vector drawList = new Vector();
	Font font;

	int colour;

	// Stack of line numbers for GOSUB/RETURN
	int returnDepth; // current depth of GOSUB/RETURN calls
	int[] returnStack = new int[MAX_RETURNS]; // subroutine return stack

	int tokenType; // type of token
	int tokenKind;
	String token = new String(); // current token

	int lastKey;
	// These are used by the tokenizer and interpreter
	String source; // source code
	int sourcePos; // position in source code

	private StringBuffer outputBuffer; // output text

	private String fileDir; // directory of the program file
	private String fileName;

	FileConnection fileConnection; // connection of the open file
	DataInputStream inputStream; // for reading
	DataOutputStream outputStream; // for writing
	private boolean textMode;
	private int lineHeight;
	Command backCommand; // back command
	Displayable parentDisplay; // screen to return to

	String pendingInput; // Holds user input

	/**
	 * These codes go in tokenType and share numbers with the token kinds above (TOK_PRINT and
	 * TOK_DELIMITER are both 1), so each must be compared against the field it belongs to.
	 */
	final int TOK_PRINT = 1;
	final int TOK_INPUT = 2;
	final int TOK_IF = 3;
	final int TOK_THEN = 4;
	final int TOK_FOR = 5;
	final int TOK_NEXT = 6;
	final int TOK_TO = 7;
	final int TOK_GOTO = 8;
	final int TOK_EOL = 9; // end of line
	final int TOK_EOF = 10; // end of file
	final int TOK_GOSUB = 11;
	final int TOK_RETURN = 12;
	final int TOK_CLS = 13;
	final int TOK_SETCOLOUR = 14;
	final int TOK_DRAWCIRCLE = 15;
	final int TOK_DRAWLINE = 16;
	final int TOK_DRAWBOX = 17;
	final int TOK_DRAWPIXEL = 18;
	final int TOK_FILLCIRCLE = 19;
	final int TOK_FILLBOX = 20;
	final int TOK_DRAWSTRING = 21;
	final int TOK_GRAPHICSMODE = 22;
	final int TOK_TEXTMODE = 23;
	final int TOK_GETKEY = 24;
	final int TOK_TIME = 25;
	final int TOK_FINPUT = 26;
	final int TOK_FPRINT = 27;
	final int TOK_FOPEN = 28;
	final int TOK_FCLOSE = 29;
	final int TOK_CONCAT = 30;
	final int TOK_SUBSTR = 31;
	final int TOK_INDEXOF = 32;
	final int TOK_LENGTH = 33;
	final int TOK_WAIT = 34;
	final int TOK_LOADSPRITE = 35;
	final int TOK_DRAWSPRITE = 36;
	final int TOK_VADDELEMENT = 37;
	final int TOK_VDELELEMENT = 38;
	final int TOK_VGETELEMENT = 39;
	final int TOK_VSIZE = 40;
	final int TOK_VCLEAR = 41;
	final int TOK_EXIT = 42;
	String[] stringVars = new String[26]; // 26 user defined string variables.
											// String variables are always
											// named '<letter>$' e.g. R$.
	long[] numVars = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Each vector is created by the first VADDELEMENT on its index.
	 */
	Vector[] lists = new Vector[MAX_VECTORS]; // Vectors

	// Ascii keywords.
	Record[] keywords = {
			// Generic keywords
			new Record(this, "print", TOK_PRINT), // print to output area
			new Record(this, "input", TOK_INPUT), // get input from user via
													// pop-up
			new Record(this, "if", TOK_IF), // used in if then constructs
			new Record(this, "then", TOK_THEN), // used in if then constructs
			new Record(this, "goto", TOK_GOTO), // goes to the label specified
			new Record(this, "for", TOK_FOR), // start of for loop
			new Record(this, "next", TOK_NEXT), // end of for loop
			new Record(this, "to", TOK_TO), // used in a for loop
			new Record(this, "gosub", TOK_GOSUB), // calls a subroutine by
													// jumping to the label
													// specified
			new Record(this, "return", TOK_RETURN), // returns from a subroutine
			new Record(this, "cls", TOK_CLS), // clears the output screen
			new Record(this, "setcolour", TOK_SETCOLOUR), // for setting colours
															// on screen
			// Graphics commands
			new Record(this, "drawcircle", TOK_DRAWCIRCLE), // used for drawing
															// circle outline
			new Record(this, "drawline", TOK_DRAWLINE), // draws a line from one
														// point to another.
			new Record(this, "drawbox", TOK_DRAWBOX), // draws a rectangle
			new Record(this, "drawpixel", TOK_DRAWPIXEL), // draws a pixel to
															// the screen
			new Record(this, "fillcircle", TOK_FILLCIRCLE), // used to fill a
															// circle

			new Record(this, "fillbox", TOK_FILLBOX), // used to fill a box
			new Record(this, "drawstring", TOK_DRAWSTRING), // draws a graphics
															// string
			new Record(this, "graphicsmode", TOK_GRAPHICSMODE), // set graphics
																// mode on
			new Record(this, "textmode", TOK_TEXTMODE), // set text mode on
			new Record(this, "getkey", TOK_GETKEY), // get the key pressed
			new Record(this, "time", TOK_TIME), // stores the current time in
												// milliseconds

			// File handling
			new Record(this, "finput", TOK_FINPUT),
			new Record(this, "fprint", TOK_FPRINT),
			new Record(this, "fopen", TOK_FOPEN),
			new Record(this, "fclose", TOK_FCLOSE),

			new Record(this, "concat", TOK_CONCAT),
			new Record(this, "substr", TOK_SUBSTR),
			new Record(this, "indexof", TOK_INDEXOF),
			new Record(this, "length", TOK_LENGTH),

			new Record(this, "wait", TOK_WAIT),

			new Record(this, "loadsprite", TOK_LOADSPRITE),
			new Record(this, "drawsprite", TOK_DRAWSPRITE),

			// Vector handling
			new Record(this, "vaddelement", TOK_VADDELEMENT),
			new Record(this, "vdelelement", TOK_VDELELEMENT),
			new Record(this, "vgetelement", TOK_VGETELEMENT),
			new Record(this, "vsize", TOK_VSIZE),
			new Record(this, "vclear", TOK_VCLEAR),
			// exit interpreter
			new Record(this, "exit", TOK_EXIT),

			// marks the end of the predefined commands
			new Record(this, "", TOK_EXIT) };

	/**
	 * Basic program constructor for source code held in memory.
	 * 
	 * @param parent
	 *            a parent form
	 * @param source
	 *            the source code for the program
	 */
	public BasicProgram(Displayable parent, String source) {
		// The source is held in memory, so execute runs it without reading a file.
		lastKey = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Two extra pixels separate text lines.
		lineHeight = font.getHeight() + 2;
		outputBuffer = new StringBuffer();
		textMode = true;
		backCommand = new Command("Back", Command.BACK, 1);
		stopped = false;
		pendingInput = null;
		parentDisplay = parent;
		this.source = source;
		setFullScreenMode(true);
		setCommandListener(this);
		addCommand(backCommand);
		initStringVars();
	}

	/**
	 * Basic program constructor for a program stored in a file.
	 * 
	 * @param parent
	 *            a parent form
	 * @param filePart
	 *            the directory of the program file
	 * @param filename
	 *            the name of the program file
	 */
	public BasicProgram(Displayable parent, String filePart, String filename) {
		// source stays null until execute reads it from filePart and filename.
		lastKey = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight() + 2;
		outputBuffer = new StringBuffer();
		textMode = true;
		backCommand = new Command("Back", Command.BACK, 1);
		stopped = false;
		pendingInput = null;
		parentDisplay = parent;
		fileDir = filePart;
		fileName = filename;
		setFullScreenMode(true);
		setCommandListener(this);
		addCommand(backCommand);
		initStringVars();
	}

	// Implements the basic numeric operators
	long applyOperator(String op, long a, long b) {
		switch (op.charAt(0)) {
		case '+':
			a = a + b;
			break;
		case '-':
			a = a - b;
			break;
		case '*':
			a = a * b;
			break;
		// A b of zero throws ArithmeticException, which run() catches and reports; the same holds
		// for %.
		case '/':
			a = a / b;
			break;
		case '%':
			// The remainder comes from truncating division, so it takes the sign of a: -7 % 3
			// gives -7 - (-2 * 3) = -1.
			a = a - ((a / b) * b);
			break;
		// Raises a to the power b by repeated multiplication: 2^3 gives 2*2*2 = 8. A b of 0 gives
		// 1, and a negative b leaves a unchanged.
		case '^':
			long ans = a;
			if (b == 0)
				a = 1;
			else {
				for (long i = b - 1; i > 0; --i)
					a = a * ans;
			}
			break;
		}
		return a;
	}

	// Assign the value of an expression to a variable.
	void letStmt() {
		nextToken();
		if (!isLetter(token.charAt(0))) {
			fatalError(4);
			return;
		}
		int variableIndex = varIndex(); // get index of variable
		nextToken();
		if (!token.equalsIgnoreCase("=")) {
			fatalError(3);
			return;
		}
		long result = evalExpression(); // get value to assign to
		// variable
		numVars[variableIndex] = result;
		return;
	}

	// Clear the output
	void clearOutput() {
		if (textMode != true) {
			// In graphics mode CLS is queued like any shape, so it is painted in order with the
			// others.
			drawList.addElement(new Shape(this, colour, TOK_CLS));
			repaint();
		} else {
			outputBuffer.setLength(0);
			repaint();
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			stop();
			// Stop is only requested here. The interpreter thread ends on its own at its next
			// check.
			DROS.instance.showScreen(parentDisplay);
		}
	}

	// CONCAT stringvarY,<string constant or string variable>
	private void concatStmt() {
		String sv2;
		nextToken();
		if (tokenKind != TOK_STRING_VARIABLE) {
			fatalError(0);
		}
		int stringVar = varIndex();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}
		nextToken();
		if (tokenKind != TOK_STRING_VARIABLE && tokenKind != TOK_STRING) {
			fatalError(0);
		}
		if (tokenKind == TOK_STRING_VARIABLE) {
			sv2 = stringVars[varIndex()];
		} else {
			sv2 = token;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(stringVars[stringVar]).append(sv2);
		stringVars[stringVar] = buffer.toString();
	}

	int digitCount(long num) {
		long x = 0;
		// Counts the digits of the magnitude only: 0 counts as 1 digit and -123 as 3.
		x = Math.abs(num);

		int count = 1;
		while (true) {
			x = x / 10;
			if (x > 0)
				// add another digit
				count = count + 1;
			else
				// that was the last digit
				break;
		}
		return count; // count contains how many digits num contains
	}

	// WAIT time
	// This allows the program to sleep for time milliseconds
	void sleepStmt() {
		long ms = evalExpression();
		try {
			// An interrupt ends the wait early without an error.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}

	}

	void drawBoxStmt() {
		drawShapeStmt(TOK_DRAWBOX);
	}

	void drawCircleStmt() {
		drawShapeStmt(TOK_DRAWCIRCLE);
	}

	private void renderDisplayList(Graphics g) {
		Shape val = null;
		while (drawList.size() > 0) {
			val = (Shape) drawList.firstElement();
			// width and height are the second point for a line; for sprites, width holds the
			// sprite index.
			g.setColor(val.colour);
			switch (val.primitive) {
			case TOK_CLS:
				// CLS always fills black, whatever colour is set.
				g.setColor(0);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				break;
			case TOK_DRAWBOX:
				g.drawRect(val.x, val.y, val.width, val.height);
				break;
			case TOK_DRAWCIRCLE:
				g.drawArc(val.x, val.y, val.width, val.height, 0, 360);
				break;
			case TOK_DRAWLINE:
				g.drawLine(val.x, val.y, val.width, val.height);
				break;
			case TOK_DRAWPIXEL:
				g.drawRect(val.x, val.y, 1, 1);
				break;
			case TOK_FILLBOX:
				g.fillRect(val.x, val.y, val.width, val.height);
				break;
			case TOK_FILLCIRCLE:
				g.fillArc(val.x, val.y, val.width, val.height, 0, 360);
				break;
			case TOK_DRAWSTRING:
				g.drawString(val.text, val.x, val.y, Graphics.TOP | Graphics.LEFT);
				break;
			case TOK_DRAWSPRITE:
				Image img = sprites[val.width];
				g.drawImage(img, val.x, val.y, Graphics.TOP | Graphics.LEFT);
				break;
			}
			// Each queued shape is drawn once and then removed, so the list holds only what has
			// not been painted yet.
			drawList.removeElementAt(0);
		}
	}

	// Insert drawSprite statement into a program, syntax is drawSprite X,Y,ID
	// This allow the program to draw sprite ID at location X,Y.
	void drawSpriteStmt() {
		Shape shape = new Shape(this, colour, TOK_DRAWSPRITE);
		shape.x = (int) evalExpression();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		shape.y = (int) evalExpression();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		// sprite must exist
		int id = (int) evalExpression();
		// 0-9 matches the MAX_SPRITES slots.
		if (id < 0 || id >= MAX_SPRITES) {
			fatalError(17);
		}
		// sprite must be loaded
		if (sprites[id] == null) {
			fatalError(18);
		}
		shape.width = id;

		drawList.addElement(shape);
		repaint();
	}

	void drawLineStmt() {
		drawShapeStmt(TOK_DRAWLINE);
	}

	void drawShapeStmt(int shapePrimitive) {
		Shape shape = new Shape(this, colour, shapePrimitive);

		shape.x = (int) evalExpression();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		shape.y = (int) evalExpression();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		shape.width = (int) evalExpression();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		shape.height = (int) evalExpression();
		drawList.addElement(shape);
		repaint();
	}

	// drawPixel x,y
	void drawPixelStmt() {
		Shape shape = new Shape(this, colour, TOK_DRAWPIXEL);
		shape.x = (int) evalExpression();

		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		shape.y = (int) evalExpression();
		drawList.addElement(shape);
		repaint();
	}

	// drawString x,y,string constant, string variable or expression
	void drawStringStmt() {
		Shape shape = new Shape(this, colour, TOK_DRAWSTRING);

		shape.x = (int) evalExpression();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		shape.y = (int) evalExpression();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		nextToken();
		if (tokenKind == TOK_STRING) {
			shape.text = token;
		} else if (tokenKind == TOK_STRING_VARIABLE) {
			shape.text = stringVars[varIndex()];
		} else if (tokenKind == TOK_VARIABLE) {
			unreadToken();
			long x = evalExpression();
			shape.text = Long.toString(x);
		} else {
			fatalError(0);
		}
		drawList.addElement(shape);
		repaint();
	}

	private void renderText(Graphics g) {
		String[] lines = StringSplitter.split(outputBuffer.toString(), '\n');
		int offset = 0;
		// in the case that lines can't fit entirely on the canvas we scroll
		// so that the last lines are shown

		if (((lines.length) * (lineHeight)) > this.getHeight()) {
			// A negative offset shifts the text up so the last line ends at the bottom. 20 lines
			// of 14 pixels on a 240-pixel canvas give -40.
			offset = (this.getHeight() - ((lines.length) * (lineHeight)));
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setFont(font);
		g.setColor(0xffffff);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 2, (i) * lineHeight + offset, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Runs a for loop construct
	// Syntax is for variable=initial to limit
	// Terminates when variable>limit
	void forStmt() {
		Cursor loop = new Cursor(this);

		nextToken();
		if (!isLetter(token.charAt(0))) {
			fatalError(4);
			return;
		}
		loop.variable = varIndex(); // index of for control variable
		nextToken();
		if (!token.startsWith("=")) {
			fatalError(3);
			return;
		}
		long initialValue = evalExpression();
		numVars[loop.variable] = initialValue;
		nextToken();
		if (tokenType != TOK_TO) {
			fatalError(9);
		}
		// The limit is narrowed to int, while the control variable stays long.
		loop.limit = (int) evalExpression();
		// if condition is satisfied, push loop onto loop
		// stack, else skip to end of loop
		if (initialValue > loop.limit) {
			while (tokenType != TOK_NEXT) {
				nextToken();
			}
			return;
		}
		// evalExpression left the limit's trailing delimiter unread, so each pass restarts from
		// the end of the FOR line.
		loop.resumePosition = sourcePos;
		pushForLoop(loop);
	}

	void gotoStmt() {
		nextToken();
		int label = findLabel(token);
		if (label == -1)
			fatalError(7);
		else
			sourcePos = label;
	}

	void ifStmt() {
		long op1 = 0;
		long op2 = 0;
		String s1 = null;
		String s2 = null;
		boolean isTrue = false;
		int stringFunc = 0;

		nextToken();

		// returns the value of the expression on the left of the condition
		if (tokenKind == TOK_STRING_VARIABLE) {
			stringFunc = 1;
			s1 = stringVars[varIndex()];
		} else if (tokenKind == TOK_STRING) {
			stringFunc = 1;
			s1 = token;
		} else {
			unreadToken();
			op1 = evalExpression();
		}

		// get the comparison operator
		nextToken();
		String op = token;
		// Delimiters are single characters, so only <, = or > can match; forms like <= never
		// arrive as one token.
		if ("=<>".indexOf(op) <= -1) {
			fatalError(0);
			return;
		}

		nextToken();

		// returns the value of the expression on the right of the condition
		if (tokenKind == TOK_STRING_VARIABLE) {
			s2 = stringVars[varIndex()];
		} else if (tokenKind == TOK_STRING) {
			s2 = token;
		} else if (stringFunc != 0 && tokenKind == TOK_VARIABLE) {
			fatalError(0);
		} else {
			unreadToken();
			op2 = evalExpression();
		}

		if (stringFunc == 0) {
			switch (op.charAt(0)) {
			case '<':
				if (op1 < op2)
					isTrue = true;
				break;
			case '=':
				if (op1 == op2)
					isTrue = true;
				break;
			case '>':
				if (op1 > op2)
					isTrue = true;
				break;
			}
		} else {
			// for string variables we can only use =
			if (op.charAt(0) == '=')
				isTrue = s1.equals(s2);
			else
				fatalError(0);
		}

		// When the condition holds, only THEN is consumed here, and run() executes the rest of the
		// line as the next statement.
		if (isTrue) { // is true so process
			nextToken();
			if (tokenType != TOK_THEN) {
				fatalError(8);
				return;
			}
		} else {
			// else condition does not hold so skip ahead to next line.
			skipLine();
		}
	}

	void closeFileStmt() {
		if (outputStream != null) {
			try {
				outputStream.close();
				// Streams are set to null so a later FPRINT or FINPUT opens new ones.
				outputStream = null;
			} catch (IOException e) {
				fatalError(15);
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
			} catch (IOException e) {
				fatalError(15);
			}
		}
		if (fileConnection != null) {
			try {
				fileConnection.close();
			} catch (Exception e) {
				fatalError(14);
			}
		}
	}

	void finputStmt() {
		// The input stream is opened on the first FINPUT after FOPEN and reused until FCLOSE.
		if (inputStream == null) {
			try {
				inputStream = fileConnection.openDataInputStream();
			} catch (IOException e) {
				fatalError(15);
			}
		}
		long value;
		while (true) {
			nextToken();
			if (!isLetter(token.charAt(0))) {
				fatalError(4);
				return;
			}

			if (tokenKind == TOK_STRING_VARIABLE) {
				try {
					stringVars[varIndex()] = inputStream.readUTF();
				} catch (IOException e) {
					fatalError(15);
				}
			} else {
				try {
					// Reads the 8-byte value that FPRINT writes with writeLong.
					value = inputStream.readLong();
				} catch (IOException e) {
					fatalError(15);
					return;
				}
				numVars[varIndex()] = value;
			}
			nextToken();
			if (token.equalsIgnoreCase(",") || tokenType == TOK_EOL || tokenType == TOK_EOF) {
				if (!token.equalsIgnoreCase(","))
					break;
			} else {
				fatalError(0);
			}
		}
	}

	// FPRINT item1,item2,item3,.....,itemn
	// where item can be any of expression, string, or string variable
	// For most common use this would look like
	// FPRINT "string constant",number
	void fprintStmt() {
		if (outputStream == null) {
			try {
				// The first FPRINT after FOPEN empties the file, so output always starts at the
				// beginning.
				fileConnection.truncate(0);
				outputStream = fileConnection.openDataOutputStream();
			} catch (IOException e) {
				fatalError(15);
			}
		}
		while (true) {
			nextToken();
			if (tokenType == TOK_EOL || tokenType == TOK_EOF) {
				return;
			} else {
				if (tokenKind == TOK_STRING) {
					try {
						// Items are written with writeUTF or writeLong. FINPUT reads them back
						// with readUTF or readLong, so reads must follow the same order and types.
						outputStream.writeUTF(token);
					} catch (IOException e) {
						fatalError(15);
					}
				} else if (tokenKind == TOK_STRING_VARIABLE) {
					try {
						outputStream.writeUTF(stringVars[varIndex()]);
					} catch (IOException e) {
						fatalError(15);
					}
				} else {
					unreadToken();
					try {
						outputStream.writeLong(evalExpression());
					} catch (IOException e) {
						fatalError(15);
					}
				}
				nextToken();
				if (token.equalsIgnoreCase(",") || tokenType == TOK_EOL || tokenType == TOK_EOF) {
					if (!token.equalsIgnoreCase(","))
						break;
				} else
					fatalError(0);
			}
		}
	}

	void pushForLoop(Cursor loop) {
		if (forDepth >= MAX_FOR_LOOPS) {
			fatalError(10);
		}
		forLoops[forDepth] = loop;
		forDepth++;
	}

	// FOPEN filename
	// this function attempts to create a FileConnection using the given
	// filename
	void fopenStmt() {
		nextToken();
		if (tokenKind == TOK_STRING) {
			try {
				// A file left open by an earlier FOPEN is closed first, so its streams are not reused.
				closeFileStmt();
				fileConnection = (FileConnection) Connector.open("file:///" + token, Connector.READ_WRITE);
				if (!fileConnection.exists())
					fileConnection.create();
			} catch (Exception e) {
				fatalError(14);
			}
		} else {
			fatalError(0);
		}
	}

	void fillBoxStmt() {
		drawShapeStmt(TOK_FILLBOX);
	}

	void fillCircleStmt() {
		drawShapeStmt(TOK_FILLCIRCLE);
	}

	// find the beginning of the next line
	void skipLine() {
		while (sourcePos < source.length()) {
			if (source.charAt(sourcePos) == '\n') {
				break;
			}
			sourcePos++;
		}
		if (sourcePos < source.length()) {
			sourcePos++;
		}
	}

	// returns the program position of a label, or -1 if there is none
	int findLabel(String s) {
		for (int i = 0; i < MAX_LABELS; i++) {
			if (labels[i].name.equalsIgnoreCase(s)) {
				return labels[i].position;
			}
		}
		// -1 means the label is undefined; the callers report error 7.
		return -1;
	}

	long variableValue(String variableName) {
		if (!isLetter(variableName.charAt(0))) {
			fatalError(4);
			return 0;
		}
		// The index is taken from the first letter of the current token; parseFactor calls this
		// while that token is still current.
		return numVars[Character.toUpperCase(token.charAt(0)) - 'A'];
	}

	Cursor popForLoop() {
		// Depth drops before the check, so NEXT with no open FOR fails with error 11.
		forDepth--;
		if (forDepth < 0)
			fatalError(11);
		return forLoops[forDepth];
	}

	// return a location in the program from the return stack
	int popReturnAddress() {
		if (returnDepth == 0) {
			fatalError(13);
			return 0;
		}
		// Reads the slot written by the matching push, then drops one level.
		return returnStack[returnDepth--];
	}

	// store a location in the program on the return stack
	void pushReturnAddress(int address) {
		// Pre-increment here and post-decrement in popReturnAddress keep slot 0 unused, so at most
		// MAX_RETURNS - 1 calls can be nested.
		returnDepth++;
		if (returnDepth == MAX_RETURNS)
			fatalError(12);
		else
			returnStack[returnDepth] = address;
	}

	/**
	 * Evaluate an expression.
	 * 
	 * @return the value of the expression
	 */
	long evalExpression() {
		long result = 0;
		nextToken();
		if (token.length() == 0) {
			// no expression present
			fatalError(2);
			return 0;
		} else {
			result = parseAdditive(result);
		}
		// The parsers always read one token past the expression. Unreading it lets the caller
		// fetch that delimiter with its own nextToken call.
		unreadToken();
		return result;
	}

	// This is where the expression evaluator evaluates numeric expressions:
	// evalExpression -> parseAdditive -> parseMultiplicative -> parsePower
	// -> parseUnary -> parsePrimary -> parseFactor

	/**
	 * Wait for a new line of text to arrive. This blocks until input is
	 * delivered.
	 * 
	 * @return the received text
	 */

	synchronized String awaitInputLine() throws InterruptedException {
		// Looping guards against waking before deliverInput has set pendingInput.
		while (pendingInput == null) {
			this.wait();
		}

		return pendingInput;
	}

	void keyStmt() {
		nextToken();
		if (!isLetter(token.charAt(0))) {
			fatalError(4);
			return;
		}
		int variableIndex = varIndex();
		numVars[variableIndex] = lastKey;
	}

	int currentLineNumber() {
		int count = 0, index = 0;

		while (index < sourcePos) {
			// Counts the newlines before sourcePos, so the first line is line 0.
			if (source.charAt(index) == '\n')
				count++;
			index++;
		}
		return count;
	}

	int findLabelSlot(String s) {
		// Returns the first free slot, -2 for a label already present, or -1 when all MAX_LABELS
		// slots are used.
		int i = 0;
		while (true) {
			if (labels[i].name.length() == 0)
				return i;
			if (labels[i].name.equals(s))
				return -2;
			i++;
			if (i == MAX_LABELS)
				break;
		}
		return -1;
	}

	void timeStmt() {
		nextToken();
		if (!isLetter(token.charAt(0))) {
			fatalError(4);
			return;
		}
		numVars[varIndex()] = System.currentTimeMillis();
	}

	// find the next valid token using the following rules:
	// 1: spaces and tabs are skipped
	// 2: a newline or the end of the source is returned as a delimiter
	// 3: the characters +-*^/%=;(),>< are returned as delimiters
	// 4: a string is any sequence of characters inside double quotes
	// 5: a number is any sequence of characters starting with a digit
	// 6: a word starting with a letter is a command, a numeric variable or,
	// if it contains '$', a string variable
	int nextToken() {
		char strChar;
		tokenKind = 0;
		tokenType = 0;
		token = new String();
		if (sourcePos >= source.length()) {
			// scanned to end of file
			token = null;
			tokenType = TOK_EOF;
			tokenKind = TOK_DELIMITER;
			return TOK_DELIMITER;
		}

		// skip whitespace
		while (isSpace(source.charAt(sourcePos))) {
			sourcePos++;
		}

		strChar = source.charAt(sourcePos);

		// end of line code
		if (source.charAt(sourcePos) == '\n') {
			sourcePos++;
			tokenType = TOK_EOL;
			token = "\n";
			tokenKind = TOK_DELIMITER;
			return TOK_DELIMITER;
		}

		// delimiter
		if (("+-*^/%=;(),><").indexOf(strChar) > -1) {
			// Each of these characters is a token on its own.
			token = token + source.charAt(sourcePos++);
			tokenKind = TOK_DELIMITER;
			return TOK_DELIMITER;
		}
		// process strings
		if (strChar == '"') { // begin read string
			sourcePos++;
			// The token holds the text without its quotes; a string may not span a newline.
			while (source.charAt(sourcePos) != '"' && source.charAt(sourcePos) != '\n') {
				token = token + source.charAt(sourcePos++);
			}
			if (source.charAt(sourcePos) == '\n')
				fatalError(1);
			sourcePos++;
			tokenKind = TOK_STRING;
			return TOK_STRING;
		}
		// process numbers
		if (isDigit(strChar)) {
			// process a number
			while (!isDelimiter(source.charAt(sourcePos))) {
				token = token + source.charAt(sourcePos++);
			}
			tokenKind = TOK_NUMBER;
			return TOK_NUMBER;
		}

		// process commands and variables
		if (isLetter(strChar)) {
			while (!isDelimiter(source.charAt(sourcePos))) {
				token = token + source.charAt(sourcePos++);
			}
			tokenKind = TOK_KEYWORD;
		}

		if (tokenKind == TOK_KEYWORD) {
			tokenType = keywordCode(token); // look up the keyword table
			if (tokenType == 0) {
				// not a keyword: numeric variable
				tokenKind = TOK_VARIABLE;
			} else if (tokenType == -10) {
				// name contains '$': string variable
				tokenKind = TOK_STRING_VARIABLE;
			} else {
				tokenKind = TOK_COMMAND; // is a command
			}
		}
		return tokenKind;
	}

	// return index of variable
	int varIndex() {
		char chr = token.toUpperCase().charAt(0);
		// Only the first letter counts, so ALPHA and A name the same slot. The result is 0-25 when
		// the token starts with a letter, e.g. R$ gives 17.
		return chr - 'A';
	}

	private void gosubStmt() {
		nextToken();
		int label = findLabel(token);
		if (label == -1)
			fatalError(7);
		else {
			// sourcePos now points just after the label token, so RETURN resumes with the rest of
			// the GOSUB line.
			pushReturnAddress(sourcePos);
			sourcePos = label;
		}
	}

	void returnStmt() {
		sourcePos = popReturnAddress();
	}

	// INDEXOF <string constant or string variable>,<string constant or string
	// variable>,I
	// Finds the position of the second string within the first and sets the
	// indexed variable to its position.
	private void indexofStmt() {
		String sv, sv2;
		nextToken();
		if (tokenKind != TOK_STRING_VARIABLE && tokenKind != TOK_STRING) {
			fatalError(0);
		}
		if (tokenKind == TOK_STRING_VARIABLE) {
			sv = stringVars[varIndex()];
		} else {
			sv = token;
		}
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}
		nextToken();
		if (tokenKind != TOK_STRING_VARIABLE && tokenKind != TOK_STRING) {
			fatalError(0);
		}
		if (tokenKind == TOK_STRING_VARIABLE) {
			sv2 = stringVars[varIndex()];
		} else {
			sv2 = token;
		}
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}
		nextToken();
		if (tokenKind != TOK_VARIABLE) {
			fatalError(0);
		}

		// A 0-based position, or -1 when the second string is not found.
		numVars[varIndex()] = sv.indexOf(sv2);
	}

	/**
	 * Reset string variables.
	 */
	void initStringVars() {
		for (int i = 0; i < stringVars.length; i++) {
			// Every string variable starts empty rather than null, so CONCAT, LENGTH and
			// comparisons work before any assignment.
			stringVars[i] = new String();
		}
	}

	// Takes input from the user
	// Syntax is input "question", variable
	void inputStmt() {
		String prompt = "";
		nextToken();
		if (tokenKind == TOK_STRING) {
			prompt = token;
			nextToken();
			if (!token.startsWith(",")) {
				fatalError(1);
			}
			nextToken();
		} else {
			// With no prompt string, "?" is shown, and the current token is already the variable.
			prompt = "?";
		}

		if (tokenKind == TOK_STRING_VARIABLE) {
			Displayable screen = new CommandInputForm("", prompt, this, this);
			DROS.instance.showScreen(screen);
			try {
				stringVars[varIndex()] = awaitInputLine();
				// Clearing the consumed input makes the next INPUT block until fresh text arrives.
				pendingInput = null;
			} catch (Exception e) {
				fatalError(16);
			}
		} else {
			Displayable screen = new CommandInputForm("", prompt, this, this);
			DROS.instance.showScreen(screen);
			try {
				// Text that is not a whole number throws NumberFormatException and ends in error
				// 16.
				numVars[varIndex()] = Long.parseLong(awaitInputLine());
				pendingInput = null;
			} catch (Exception e) {
				fatalError(16);
			}
		}
	}

	// determine if a character is a delimiter
	boolean isDelimiter(char testChar) {
		if ((sourcePos >= (source.length() - 1)))
			return true;
		if ((" ;,+-<>/*%^=()\n\t").indexOf(testChar) > -1)
			return true;
		return false;
	}

	// return true of a character is a digit
	boolean isDigit(char testChar) {
		if (Character.isDigit(testChar)) {
			return true;
		}
		return false;
	}

	// return true if a character is a space or tab
	boolean isSpace(char testChar) {
		if (testChar == ' ' || testChar == '\t')
			return true;
		return false;
	}

	// returns true if a character is a letter
	boolean isLetter(char testChar) {
		if (Character.toUpperCase(testChar) >= 'A' && Character.toUpperCase(testChar) <= 'Z')
			return true;
		return false;
	}

	// remember the last key pressed
	protected void keyPressed(int keyCode) {
		// The code stays until another key is pressed, so repeated GETKEY reads return it again.
		lastKey = keyCode;
	}

	// initializes the labels array
	void initLabels() {
		for (int i = 0; i < labels.length; i++) {
			labels[i] = new Label(this);
		}
	}

	// LENGTH <string constant or string variable>,variableI
	// The length command takes an input string which can be either a string
	// constant or string variable
	// and sets the indexed variable to its length.
	private void lengthStmt() {
		String sv;
		nextToken();
		if (tokenKind != TOK_STRING_VARIABLE && tokenKind != TOK_STRING) {
			fatalError(0);
		}

		if (tokenKind == TOK_STRING_VARIABLE) {
			sv = stringVars[varIndex()];
		} else {
			sv = token;
		}

		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}
		nextToken();
		if (tokenKind != TOK_VARIABLE) {
			fatalError(0);
		}
		// set indexed variable to length
		numVars[varIndex()] = sv.length();
	}

	// Add or subtract two terms
	long parseAdditive(long result) {
		long partialResult = 0;
		result = parseMultiplicative(result);
		String op;
		// The loop makes + and - left-associative: 10-3-2 gives 5.
		while (((op = token).startsWith("+")) || op.startsWith("-")) {
			nextToken();
			partialResult = parseMultiplicative(partialResult);
			result = applyOperator(op, result, partialResult);
		}
		return result;
	}

	// Multiply or divide two factors
	long parseMultiplicative(long result) {
		long partialResult = 0;
		result = parsePower(result);
		String op;
		while ((((op = token).startsWith("*")) || op.startsWith("/")) || op.startsWith("%")) {
			nextToken();
			partialResult = parsePower(partialResult);
			result = applyOperator(op, result, partialResult);
		}
		return result;
	}

	// determine whether there is a power component in the expression
	long parsePower(long result) {
		long partialResult = 0;
		// Signs are applied in parseUnary, below ^, so -2^2 evaluates as (-2)^2 = 4.
		result = parseUnary(result);
		if (token.startsWith("^")) {
			nextToken();
			// Recursing on the right operand makes ^ right-associative: 2^3^2 is 2^9 = 512.
			partialResult = parsePower(partialResult);
			result = applyOperator("^", result, partialResult);
		}
		return result;
	}

	// determine whether there is a unary (sign) component in the expression
	long parseUnary(long result) {
		String unaryOperator = "";
		if (((tokenKind == TOK_DELIMITER) && (token.startsWith("+")) || token.startsWith("-"))) {
			unaryOperator = token;
			nextToken();
		}
		result = parsePrimary(result);
		if (unaryOperator.length() > 0) {
			return negateIfMinus(unaryOperator, result);
		} else {
			return result;
		}
	}

	// negates result if operator is a minus sign
	long negateIfMinus(String unaryOperator, long result) {
		if (unaryOperator.startsWith("-"))
			result = -result;
		return result;
	}

	// process an expression in parenthesis
	long parsePrimary(long result) {
		// A parenthesis restarts at parseAdditive, so any expression can be nested.
		if ((token.startsWith("(")) && (tokenKind == TOK_DELIMITER)) {
			nextToken();
			result = parseAdditive(result);
			if (!token.startsWith(")"))
				fatalError(1);
			nextToken();
		} else
			result = parseFactor(result);
		return result;
	}

	// LoadSprite spriteID,filename
	// this API call assigns sprite[spriteID] to the sprite image located at
	// filename
	// spriteID must be inside 0-9
	// e.g. LoadSprite 4,"/title.png"
	void loadSpriteStmt() {
		int id = (int) evalExpression();
		if (id < 0 || id >= MAX_SPRITES)
			fatalError(17);

		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		nextToken();
		if (tokenKind == TOK_STRING) {
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open("file:///" + token, Connector.READ_WRITE);
				if (!fc.exists()) {
					fc.close();
					fatalError(14);
				}
				InputStream is = fc.openInputStream();
				sprites[id] = Image.createImage(is);
				is.close();
				fc.close();
			} catch (Exception e) {
				fatalError(14);
			}
		} else {
			fatalError(0);
		}
	}

	String readFileText(String path, String fileName) throws Exception {
		StringBuffer buffer = new StringBuffer();
		FileConnection fileConnection = null;
		fileConnection = (FileConnection) Connector.open("file:///" + path + fileName, Connector.READ);
		InputStream inputStream = fileConnection.openInputStream();
		for (int c; (c = inputStream.read()) != -1;) {
			// Carriage returns are dropped so CRLF files tokenize like LF ones. Each byte becomes
			// one char.
			if ((char) c != '\r')
				buffer.append((char) c);
		}
		inputStream.close();
		fileConnection.close();
		return buffer.toString();
	}

	// does a lookup on the keywords Array
	// returns the keyword code, -10 for a string variable or 0 otherwise
	int keywordCode(String keyword) {
		keyword = keyword.toLowerCase();
		int i = 0;
		while (true) {
			// The keyword table ends with an entry whose text is empty, and this scan stops there,
			// so that entry must stay last.
			if (keywords[i].text.length() > 0) {
				if (keywords[i].text.equalsIgnoreCase(keyword)) {
					return keywords[i].code;
				} else {
					i++;
				}
			} else {
				break;
			}
		}
		// A word that is not a keyword and contains '$' anywhere is a string variable.
		if (keyword.indexOf("$") > -1) {
			return -10;
		}
		return 0;
	}

	void nextStmt() {
		Cursor loop = popForLoop();
		numVars[loop.variable] = numVars[loop.variable] + 1;
		// check if loop is ended, if so then drop through
		if (numVars[loop.variable] > loop.limit)
			return;
		// The frame goes back on the stack only while the loop continues, so an ended loop frees
		// its level.
		pushForLoop(loop);
		sourcePos = loop.resumePosition;
	}

	protected void paint(Graphics g) {
		if (textMode) {
			renderText(g);
		} else {
			renderDisplayList(g);
		}
	}

	// Handles basic numeric constants and variables
	long parseFactor(long result) {
		switch (tokenKind) {
		case TOK_VARIABLE:
			result = variableValue(token);
			nextToken();
			return result;
		case TOK_NUMBER:
			// Literals are parsed as int, so a constant beyond the int range throws
			// NumberFormatException even though values are long.
			result = Integer.parseInt(token);
			nextToken();
			return result;
		default:
			System.out.println(tokenKind);
			// Any other token where a value is expected is a syntax error.
			fatalError(0);
			return -1;
		}
	}

	// PRINT function (expression,;)*

	// The statements
	// PRINT 34
	// PRINT "HELLO"
	// PRINT nnn$
	void printStmt() {
		int spaces;
		String lastToken = null;
		int charactersPrinted = 0;
		long result;
		while (true) {
			nextToken();
			if (tokenType == TOK_EOL || tokenType == TOK_EOF) {
				break;
			}
			if (tokenKind == TOK_STRING) {
				appendOutput(token);
				charactersPrinted += token.length();
				nextToken();
			} else {
				if (tokenKind == TOK_STRING_VARIABLE) {
					appendOutput(stringVars[varIndex()]);
					charactersPrinted += stringVars[varIndex()].length();
					nextToken();
				} else {
					unreadToken();
					result = evalExpression();
					nextToken();
					// add the number of digits in the result to
					// charactersPrinted
					charactersPrinted += digitCount(result);
					appendOutput(Long.toString(result));
				}
			}

			lastToken = token;
			if (token.equalsIgnoreCase(";")) { // TAB
				// Pads to the next multiple of 8 characters: after 5 characters 3 spaces are
				// added, and after 8 a full 8.
				spaces = 8 - (charactersPrinted % 8); // number of spaces
														// needed for a tab
				charactersPrinted += spaces;
				while (spaces > 0) {
					appendOutput(" ");
					spaces--;
				}
			} else if (token.equalsIgnoreCase(",") || tokenType == TOK_EOL || tokenType == TOK_EOF) {
				if (!token.equalsIgnoreCase(",")) {
					break;
				}
			} else {
				fatalError(0);
			}
			// Any token other than ; or , after an item ends the statement.
			if (!(token.equalsIgnoreCase(";") || token.equalsIgnoreCase(","))) {
				break;
			}
		}
		if (tokenType == TOK_EOL || tokenType == TOK_EOF) {
			// A newline is added only when the statement ends with ';' or ','. A line ending in a
			// value leaves the output on the same line.
			if (lastToken != null && (lastToken.equalsIgnoreCase(";") || lastToken.equalsIgnoreCase(","))) {
				appendOutput("\n");
			}
		} else {
			fatalError(0);
		}
	}

	// Append a string to the output
	void appendOutput(String output) {
		if (textMode) {
			// In graphics mode text output is discarded.
			outputBuffer.append(output);
			repaint();
		}

	}

	/**
	 * Replaces the last token read.
	 */
	void unreadToken() {
		// Steps back by the length of the token text. That matches the source only for numbers,
		// names and one-character delimiters, since the quotes around a string are not part of the
		// token.
		sourcePos -= token.length();
	}

	public void run() {
		try {

			do {
				tokenKind = nextToken();

				// we have a variable
				if (tokenKind == TOK_VARIABLE) {
					unreadToken();
					letStmt();

				} else if (tokenKind == TOK_STRING_VARIABLE) {
					unreadToken();
					assignStringStmt();
				} else {
					// we have a basic command
					switch (tokenType) {
					case TOK_CLS:
						clearOutput();
						break;
					case TOK_SETCOLOUR:
						setColourStmt();
						break;
					case TOK_PRINT:
						printStmt();
						break;

					case TOK_DRAWCIRCLE:
						drawCircleStmt();
						break;

					case TOK_DRAWLINE:
						drawLineStmt();
						break;

					case TOK_DRAWBOX:
						drawBoxStmt();
						break;

					case TOK_DRAWPIXEL:
						drawPixelStmt();
						break;

					case TOK_FILLBOX:
						fillBoxStmt();
						break;

					case TOK_FILLCIRCLE:
						fillCircleStmt();
						break;

					case TOK_DRAWSTRING:
						drawStringStmt();
						break;

					case TOK_GRAPHICSMODE:
						graphicsModeStmt();
						break;

					case TOK_TEXTMODE:
						textModeStmt();
						break;

					case TOK_GETKEY:
						keyStmt();
						break;

					case TOK_TIME:
						timeStmt();
						break;

					case TOK_IF:
						ifStmt();
						break;

					case TOK_INPUT:
						inputStmt();
						break;

					case TOK_FOR:
						forStmt();
						break;

					case TOK_NEXT:
						nextStmt();
						break;

					case TOK_GOTO:
						gotoStmt();
						break;

					case TOK_GOSUB:
						gosubStmt();
						break;

					case TOK_RETURN:
						returnStmt();
						break;

					case TOK_FINPUT:
						finputStmt();
						break;

					case TOK_FPRINT:
						fprintStmt();
						break;

					case TOK_FOPEN:
						fopenStmt();
						break;

					case TOK_FCLOSE:
						closeFileStmt();
						break;

					case TOK_CONCAT:
						concatStmt();
						break;

					case TOK_SUBSTR:
						substrStmt();
						break;

					case TOK_INDEXOF:
						indexofStmt();
						break;

					case TOK_LENGTH:
						lengthStmt();
						break;

					case TOK_WAIT:
						sleepStmt();
						break;

					case TOK_LOADSPRITE:
						loadSpriteStmt();
						break;

					case TOK_DRAWSPRITE:
						drawSpriteStmt();
						break;

					case TOK_VADDELEMENT:
						vaddStmt();
						break;

					case TOK_VDELELEMENT:
						vdelStmt();
						break;

					case TOK_VGETELEMENT:
						vgetStmt();
						break;

					case TOK_VSIZE:
						vsizeStmt();
						break;

					case TOK_VCLEAR:
						vclearStmt();
						break;

					case TOK_EXIT:
						// EXIT returns from run directly, ending the thread before the end of the
						// source.
						return;

					}
				}
			} while (tokenType != TOK_EOF && !stopped);
		} catch (Exception e) {

			// Runtime errors and the exception from fatalError both end the program here.
			DROS.showError(e);
		}
	}

	// Start a BASIC program
	public void execute() throws Exception {
		if (source == null)
			source = readFileText(fileDir, fileName);
		if (source.length() == 0) {
			appendOutput("No File");
			return;
		}
		// The tokenizer treats the last character of the source as a delimiter, so the source must
		// end with a newline for its last word or number to be read whole.
		if (!source.endsWith("\n"))
			source = source + "\n";
		// Labels must be known before the thread runs, since GOTO and GOSUB look them up.
		scanLabels(); // Find the labels in the program
		forDepth = 0;
		returnDepth = 0;
		Thread myThread = new Thread(this);
		myThread.start();
	}

	void assignStringStmt() {
		nextToken();
		if (!isLetter(token.charAt(0))) {
			fatalError(4);
			return;
		}
		int variableIndex = varIndex(); // get index of variable
		nextToken();
		if (!token.equalsIgnoreCase("=")) {
			fatalError(3);
			return;
		}
		nextToken();
		// Only a string constant can be assigned; a string variable on the right is rejected.
		if (tokenKind == TOK_STRING) {
			stringVars[variableIndex] = token;
		} else {
			fatalError(0);
		}
	}

	void scanLabels() {
		int l = 0;
		initLabels();
		int start = sourcePos;
		// The first line is handled apart and fills slot 0. Later labels go into the first empty
		// slot found by findLabelSlot.
		nextToken();
		if (tokenKind == TOK_NUMBER) {
			labels[l].name = token;
			// Labels are numbers at the start of a line. The stored position is just after the
			// number, so GOTO and GOSUB continue with the rest of that line.
			labels[l].position = sourcePos; // index of start of statement after
											// the label
		}
		if (tokenType != TOK_EOL) // an empty first line was already consumed
			skipLine();
		while (true) {
			nextToken();
			if (tokenKind == TOK_NUMBER) {
				// find next open slot in the label table or matching slot
				int idx = findLabelSlot(token);
				if ((idx == -1) || (idx == -2)) { // table full or duplicate
													// label
					if (idx == -1) { // table full
						fatalError(5);
					} else {
						fatalError(6);
					}
				}
				labels[idx].name = token;
				labels[idx].position = sourcePos; // index of start of the
												// statement after the label
			}
			// An empty line's newline was already consumed as the token, so skipping again would
			// pass over the next line and miss its label.
			if (tokenType != TOK_EOL) { // an empty line was already consumed
				skipLine();
			}

			if (tokenType != TOK_EOF)
				continue;
			else
				break;
		}
		// Scanning moves sourcePos; restoring it lets execution start where it stood before the
		// scan.
		sourcePos = start;
	}

	// output error message
	void fatalError(int code) {
		String[] errorText = { "Syntax error", // 0
				"Unbalanced parentheses", // 1
				"Expression expected", // 2
				"Equals expected", // 3
				"Invalid variable", // 4
				"Label table full", // 5
				"Duplicate label", // 6
				"Undefined label", // 7
				"THEN expected", // 8
				"TO expected", // 9
				"Too many nested FOR loops", // 10
				"NEXT without FOR", // 11
				"Too many nested GOSUBs", // 12
				"RETURN without GOSUB", // 13
				"Couldn't open file", // 14
				"File I/O Error", // 15
				"Input I/O Error", // 16
				"Index out of bounds", // 17
				"Null pointer" // 18
		};

		StringBuffer outputText = new StringBuffer();
		outputText.append("At line:");
		outputText.append(currentLineNumber());
		outputText.append(" Exception:");
		// code indexes errorText directly, so it must stay within 0-18, the numbers noted beside
		// each message.
		outputText.append(errorText[code]);

		// The message reaches the screen only in text mode, because appendOutput drops text in
		// graphics mode. The thrown exception carries it either way.
		appendOutput(outputText.toString());

		// Every error ends here by throwing. The return statements written after fatalError calls
		// never run, and no caller goes on past a failed check. run() catches the exception and
		// ends the program.
		throw new RuntimeException(outputText.toString());

	}

	// set the colour
	// SetColour red,green,blue
	// red, green and blue should be integers between 0 and 255
	void setColourStmt() {
		int red = (int) evalExpression();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}
		int green = (int) evalExpression();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}
		int blue = (int) evalExpression();
		// Packs the components as 0xRRGGBB: 255,128,0 gives 0xFF8000.
		colour = blue + (green << 8) + (red << 16);
	}

	void graphicsModeStmt() {
		textMode = false;
	}

	// Callback to actually deliver new user input to running Basic application.
	synchronized void deliverInput(String input) {
		pendingInput = input;
		// Wakes the interpreter thread blocked in awaitInputLine. pendingInput is set first, under
		// the same lock.
		this.notify();
	}

	void textModeStmt() {
		textMode = true;
	}

	// stops the running program
	public synchronized void stop() {
		// run() checks this flag only between statements, so a statement still waiting in INPUT or
		// WAIT is not interrupted.
		stopped = true;
	}

	// SUBSTR start,stop,stringVarX,<string constant or string variable>
	// The substring command takes two integers for its start and stop points
	// and
	// an input string which can be either a string constant or string variable
	// and assigns the new substring to the indexed string variable.
	private void substrStmt() {
		String sv;
		long start = evalExpression();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}
		long stop = evalExpression();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}
		nextToken();
		if (tokenKind != TOK_STRING_VARIABLE) {
			fatalError(0);
		}
		int indexVar = varIndex();
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}
		nextToken();
		if (tokenKind != TOK_STRING_VARIABLE && tokenKind != TOK_STRING) {
			fatalError(0);
		}

		if (tokenKind == TOK_STRING_VARIABLE) {
			sv = stringVars[varIndex()];
		} else {
			sv = token;
		}

		// bounds outside the string give an index error
		try {
			// start is inclusive and stop exclusive, so 1,3 on "HELLO" gives "EL". Bounds outside
			// the string throw and give error 17.
			stringVars[indexVar] = sv.substring((int) start, (int) stop);
		} catch (Exception e) {
			fatalError(17);
		}

		return;
	}

	// delivers input typed into the input form to the running program
	public void onMessage(String message) {
		deliverInput(message);
	}

	public void onClose() {
	}

	/* Vector handling commands */

	// vaddelement index, value
	// appends a string or a number to the vector, creating it if needed
	void vaddStmt() {
		int id = (int) evalExpression();
		// 0-19 matches the MAX_VECTORS slots in lists.
		if (id < 0 || id >= MAX_VECTORS) {
			fatalError(17);
		}

		if (lists[id] == null)
			lists[id] = new Vector();

		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		nextToken();
		if (tokenKind == TOK_STRING_VARIABLE) {
			lists[id].addElement(stringVars[varIndex()]);
		} else if (tokenKind == TOK_STRING) {
			lists[id].addElement(token);
		} else {
			unreadToken();
			// Numbers are stored as Long objects and strings as String, which the casts in
			// vgetelement depend on.
			lists[id].addElement(new Long(evalExpression()));
		}
	}

	// vclear index
	// removes the vector
	void vclearStmt() {
		int id = (int) evalExpression();
		if (id < 0 || id >= MAX_VECTORS) {
			fatalError(17);
		}

		if (lists[id] == null)
			fatalError(18);

		// The vector is dropped, not emptied. VSIZE, VGETELEMENT or VDELELEMENT on it then fail
		// with error 18 until VADDELEMENT creates it again.
		lists[id] = null;
	}

	// vdelelement index,element
	// removes an element from the vector
	void vdelStmt() {
		int id = (int) evalExpression();
		if (id < 0 || id >= MAX_VECTORS) {
			fatalError(17);
		}

		if (lists[id] == null)
			fatalError(18);

		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}
		int element = (int) evalExpression();
		try {
			lists[id].removeElementAt(element);
		} catch (Exception e) {
			fatalError(17);
		}
	}

	// vgetelement index, element, variable
	// stores an element of the vector in a string or numeric variable
	void vgetStmt() {

		int id = (int) evalExpression();
		if (id < 0 || id >= MAX_VECTORS) {
			fatalError(17);
		}

		if (lists[id] == null)
			fatalError(18);

		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}
		int element = (int) evalExpression();

		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		nextToken();
		if (tokenKind == TOK_STRING_VARIABLE) {
			try {
				// A Long element read into a string variable, or a String read into a numeric one,
				// fails the cast and gives error 0.
				stringVars[varIndex()] = (String) lists[id].elementAt(element);
			} catch (ArrayIndexOutOfBoundsException e) {
				fatalError(17);
			} catch (Exception e) {
				fatalError(0);
			}
		} else if (tokenKind == TOK_VARIABLE) {
			try {
				numVars[varIndex()] = ((Long) lists[id].elementAt(element)).longValue();
			} catch (ArrayIndexOutOfBoundsException e) {
				fatalError(17);
			} catch (Exception e) {
				fatalError(0);
			}
		} else {
			fatalError(0);
		}
	}

	// vsize index, I
	// stores the number of elements of the vector in a numeric variable
	void vsizeStmt() {

		int id = (int) evalExpression();
		if (id < 0 || id >= MAX_VECTORS) {
			fatalError(17);
		}
		if (lists[id] == null)
			fatalError(18);
		nextToken();
		if (!token.equalsIgnoreCase(",")) {
			fatalError(0);
		}

		nextToken();
		if (tokenKind != TOK_VARIABLE) {
			fatalError(0);
		}
		int indexVar = varIndex();
		numVars[indexVar] = lists[id].size();
	}
}
