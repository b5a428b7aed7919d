/*
 * Builds the app's two ad-related AlertDialogs. The first is the consent dialog, which cannot be
 * cancelled. Its message carries tappable agreement and policy titles that call PrivacyCallback,
 * and its two buttons report agree or disagree. The second is a two-button tip dialog that
 * forwards to AdCallback.
 */
package lib.common.base.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import lib.common.base.callback.PrivacyCallback;

/**
 * Dialogs shown around the app's ads: the first-start consent and the tip before a rewarded video.
 */
public class AdHelper {

    private static final String PROTOCOL = "《用户协议》";
    private static final String PRIVACY = "《隐私政策》";

    public static AlertDialog showPrivacyDialog(Activity activity, PrivacyCallback callback) {
        String text = "欢迎使用！请阅读" + PROTOCOL + "和" + PRIVACY
                + "。笔记和账号只保存在本机，应用通过广告 SDK 展示广告。点击“同意”即表示你已阅读并同意上述内容。";
        SpannableString message = new SpannableString(text);
        // Each title occurs once in text, so it gets exactly one span. The agreement is linked
        // first, then the policy.
        link(message, text, PROTOCOL, callback::protocolClick);
        link(message, text, PRIVACY, callback::privacyClick);

        // The message view exists only after show(), so the lookup below must follow it.
        // LinkMovementMethod is what lets taps reach the ClickableSpans.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("同意", (d, which) -> callback.onAgree())
                .setNegativeButton("不同意", (d, which) -> callback.onDisagree())
                .show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        return dialog;
    }

    private static void link(SpannableString message, String text, String word, Runnable action) {
        // Example: the agreement title follows 8 characters of greeting, so start is 8 and the
        // span covers 8 to 14 for its 6 characters. A word missing from text gives -1, which
        // setSpan refuses.
        int start = text.indexOf(word);
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                action.run();
            }
        }, start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Cancelable is left at its default, so a back press closes this dialog without calling either
     * callback.
     */
    public static void showAdTipDialog(Activity activity, String message, AdCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton("取消", (d, which) -> callback.onCancel())
                .setPositiveButton("确定", (d, which) -> callback.onConfirm())
                .show();
    }
}
