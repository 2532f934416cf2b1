// Stand-in for the share SDK's error description (lib.xyj.qsb.social.share).
package lib.xyj.qsb.social.share.core;

public class ErrorInfo {

    private final String errorMessage;

    public ErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
