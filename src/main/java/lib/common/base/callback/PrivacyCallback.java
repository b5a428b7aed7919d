package lib.common.base.callback;

/**
 * The links and buttons of AdHelper.showPrivacyDialog.
 */
public interface PrivacyCallback {

    void protocolClick();

    void privacyClick();

    void onAgree();

    void onDisagree();
}
