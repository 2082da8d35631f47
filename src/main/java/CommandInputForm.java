/*
 * A form for typing a command: a text field of up to 15 characters, prefilled with the given
 * prefix, and a multi-select list of five suffixes. On Enter the typed text gets the checked
 * suffixes appended, the return screen is shown, and the result goes to the callback's onMessage.
 * On Back the callback's onClose runs before the return screen is shown.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class CommandInputForm extends Form implements CommandListener
{
	Command backCommand;
	Command enterCommand = new Command("Enter",Command.ITEM,1);
	Callback listener;
	Displayable returnScreen;
	TextField input;
	ChoiceGroup options;
	
	public CommandInputForm(String prefix, String title, Callback listener, Displayable returnScreen)
	{
		super(title);
		this.backCommand = new Command("Back",Command.BACK,1);
		this.listener = listener;
		this.returnScreen = returnScreen;
		this.input = new TextField("",prefix,15,TextField.ANY);
		
		this.options = new ChoiceGroup("",ChoiceGroup.MULTIPLE);
		this.options.setLabel("Append");
		this.options.setPreferredSize(172, 99);
		// The order of these five entries must match the indices 0 to 4 checked in commandAction.
		this.options.append("Colon",null);
		this.options.append("Carriage Return",null);
		this.options.append("Comma",null);
		this.options.append("Exclamation",null);
		this.options.append("Ampersand",null);
		
		this.input.setPreferredSize(172, 29);
		this.setCommandListener(this);
		this.addCommand(this.enterCommand);
		this.addCommand(this.backCommand);
		this.append(this.input);
		this.append(this.options);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if ( c == this.enterCommand )
		{
			// Suffixes are appended in list order, not the order they were checked; for example
			// "ls" with Colon and Comma checked becomes "ls:,".
			String out = this.input.getString();
			
			if ( this.options.isSelected(0) )
			{
				out = out + ":";
			}
			
			if ( this.options.isSelected(1) )
			{
				out = out + "\n";
			}
			
			if ( this.options.isSelected(2) )
			{
				out = out + ",";
			}
			
			if ( this.options.isSelected(3) )
			{
				out = out + "!";
			}
			
			if ( this.options.isSelected(4) )
			{
				out = out + "&";
			}
			
			// The return screen is shown first, so that a screen the listener shows next (another
			// INPUT form, the editor) is not covered by it.
			DROS.instance.showScreen(this.returnScreen);
			this.listener.onMessage(out);
		}
		else if ( c == this.backCommand )
		{
			this.listener.onClose();
			DROS.instance.showScreen(this.returnScreen);
		}
	}
}
