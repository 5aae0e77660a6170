package media;

import java.io.IOException;

/** Thrown when media data cannot be parsed. */
public class ParseError extends IOException {

    public ParseError(String message, Throwable cause) {
        super(message, cause);
    }

    /** The data itself is malformed. */
    public static ParseError malformed(Throwable cause, String message) {
        // The arguments are cause first, then message, the reverse of the constructor.
        return new ParseError(message, cause);
    }
}
