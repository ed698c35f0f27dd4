package replacement;

/**
 * reg.php, the registration (licence) server: this stand-in refuses every code it is sent.
 */
final class Registration implements Server.Handler {
    public byte[] handle(Server.Request request) {
        return "VTREG|1|".getBytes();
    }
}
