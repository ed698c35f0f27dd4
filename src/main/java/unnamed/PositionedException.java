package unnamed;

import org.xmlpull.v1.XmlPullParser;

/**
 * An exception that can carry information about a position within a
 * {@link XmlPullParser} and a nested cause.
 * 
 * @see XmlPullParser
 */
public final class PositionedException extends Exception {
    /**
     * Kept so printStackTrace can print the nested trace.
     */
    public Throwable cause;

    /**
     * Construct a newly allocated PositionedException object with the given
     * message and the <code>pos</code> and <code>cause</code> arguments.
     * 
     * @param msg
     *            String
     * @param pos
     *            XmlPullParser
     * @param cause
     *            Throwable
     */
    public PositionedException(final String msg, final XmlPullParser pos,
                               final Throwable cause) {
        // With msg "bad", a position of 5 and no cause, the message is "bad (position:5) ".
        super(((msg == null) ? "" : (msg + " ")) +
                ((pos == null) ? "" : ("(position:" + pos.getColumnNumber() + ") ")) +
                ((cause == null) ? "" : ("caused by: " + cause)));

        this.cause = cause;
    }

    /**
     * Prints this <code>PositionedException</code> to the standard error
     * stream. Without a nested <code>Throwable</code> the standard stack trace
     * is printed; otherwise the message followed by the nested stack trace.
     */
    public final void printStackTrace() {
        if (cause == null) {
            super.printStackTrace();
            return;
        }

        // Locking System.err keeps the message and nested trace together against other writers
        // that also lock it.
        synchronized (System.err) {
            // Print our message.
            System.err.println(super.getMessage() + "; nested exception is:");

            // Print the enclosed exception's stack trace.
            cause.printStackTrace();
        }
    }
}
