// Stand-in for the HR base platform's initial-import result of one row: success flag and message.
package kd.hr.hbp.common.init;

public class InitOutMessage {

    private final boolean success;

    private final String message;

    InitOutMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
