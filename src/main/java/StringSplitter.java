/*
 * Splits a string on one delimiter character and keeps empty pieces between delimiters.
 */
import java.util.Vector;

public class StringSplitter
{

    public static String[] split(String s, char ch)
    {
        Vector vec = new Vector();
        int i = 0;
        StringBuffer temp = new StringBuffer();
        String tokens[] = null;

        while (i < s.length())
        {
            if (s.charAt(i) == ch)
            {
				vec.addElement(temp.toString());
				temp.setLength(0);
            }
            else
            {
				temp.append(s.charAt(i));
            }
            i++;
        }

        // The last piece is always added, so "" gives one empty token, "a  b" gives "a", "", "b",
        // and "cd " gives "cd", "".
        vec.addElement(temp.toString());
        vec.trimToSize();

        tokens = new String[vec.size()];

        for (int index = 0; index < tokens.length; index++)
        {
            tokens[index] = (String) vec.elementAt(index);
        }

        return tokens;
    }
}
