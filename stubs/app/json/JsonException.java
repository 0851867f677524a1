// Stand-in for the outside JSON library's checked exception for malformed JSON or a bad value.
package app.json;

public class JsonException extends Exception {
    public JsonException(String message) {
        super(message);
    }
}
