package lib.common.base.utils;

/**
 * The two buttons of AdHelper.showAdTipDialog.
 */
public interface AdCallback {

    void onCancel();

    void onConfirm();
}
