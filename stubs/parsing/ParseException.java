// Stand-in for the outside layout library's parse error, thrown by Parser for malformed text.
package parsing;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
