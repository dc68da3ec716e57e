package unnamed;

import midlettocoreletlib.lcdui.Alert;
import midlettocoreletlib.lcdui.AlertType;

import mip.MIP;

/**
 * The error of a task or of the connection. A fatal one stops what the caller was doing.
 */
public final class AppException extends RuntimeException {
    private boolean fatal;

    public AppException(String message, boolean fatal) {
        super(message);
        this.fatal = fatal;
    }

    public boolean isFatal() {
        return fatal;
    }

    /** Shows the error to the user. */
    public static void report(AppException e) {
        log(e);
        MIP.display.setCurrent(new Alert("", e.getMessage(), null, AlertType.INFO));
    }

    public static void log(AppException e) {
        System.out.println("error: " + e.getMessage());
    }
}
