/*
 * Splits a string on one separator character, a space by default, into a Vector and hands the
 * pieces out in order through an Enumeration. Adjacent separators give empty tokens, but a
 * trailing empty piece is dropped: "a,,b," split on ',' gives "a", "", "b".
 */
import java.util.Enumeration;
import java.util.Vector;

public class Tokenizer
{
    public Vector tokens;
    public Enumeration tokenEnum;
    public int remaining = 0;

    public Tokenizer( String text )
    {
        tokenize( text, ' ' );
    }

    public Tokenizer( String text, char tok )
    {
        tokenize( text, tok );
    }

    private void tokenize( String text, char tok )
    {
        tokens = new Vector();

        int tokenIndex = 0;
        int tokenEnd = text.indexOf( tok );
        while ( tokenEnd >= 0 )
        {
            tokens.addElement( text.substring( tokenIndex, tokenEnd ) );
            tokenIndex = tokenEnd + 1;
            tokenEnd = text.indexOf( tok, tokenIndex );
        }

        // Empty text yields no tokens at all.
        if ( !text.substring( tokenIndex ).equals( "" ) )
        {
            tokens.addElement( text.substring( tokenIndex ) );
        }

        remaining = tokens.size();
        tokenEnum = tokens.elements();
    }

    public String nextToken()
    {
        // remaining counts down once per call, while countTokens keeps returning the total.
        remaining--;

        // After the last token, nextElement throws NoSuchElementException.
        return ( String )tokenEnum.nextElement();
    }

    public boolean hasMoreTokens()
    {
        return tokenEnum.hasMoreElements();
    }

    public int countTokens()
    {
        return tokens.size();
    }
}
