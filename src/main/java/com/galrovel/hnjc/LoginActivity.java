/*
 * Local login screen that keeps a single account in SpUtils. Submitting requires the agreement
 * checkbox to be ticked. With no stored credentials, the entered pair is saved as the account;
 * otherwise it is compared against the stored pair. Success sets "login-state" true, shows a
 * loading dialog and, after 2000 ms, opens MainActivity and finishes. Passwords are stored as
 * "pbkdf2$" plus Base64 salt, "$" and Base64 hash; stored values without that prefix are still
 * accepted as plain text and rehashed on the next successful login.
 */
package com.galrovel.hnjc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import lib.common.base.storage.SpUtils;
import lib.common.base.utils.ToastUtils;
import lib.common.base.dialog.LoadingDialog;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class LoginActivity extends BaseActivity {

    private static final String PASSWORD_PREFIX = "pbkdf2$";

    private TextView loginButton;
    private EditText passwordEdit;
    private EditText accountEdit;
    private ImageView checkBox;
    private TextView privacyText;
    private TextView protocolText;
    /**
     * Toggled by the checkbox listener. attemptLogin refuses every submit while it is false.
     */
    private boolean agreed = false;
    /**
     * Starts at creation time, so a submit within 3000 ms of opening passes validation but then
     * returns without navigating.
     */
    private long lastLoginTime = System.currentTimeMillis();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_layout);

        loginButton = findViewById(R.id.tvLoginBtn);
        passwordEdit = findViewById(R.id.edtPassword);
        accountEdit = findViewById(R.id.edtAccount);
        checkBox = findViewById(R.id.ivCheckBtn);
        privacyText = findViewById(R.id.tvPrivate);
        protocolText = findViewById(R.id.tvProtocol);

        loginButton.setOnClickListener(v -> onLoginClick(v));
        privacyText.setOnClickListener(v -> onPrivacyClick(v));
        protocolText.setOnClickListener(v -> onProtocolClick(v));

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreed = !agreed;
                if (agreed) {
                    checkBox.setSelected(true);
                } else {
                    checkBox.setSelected(false);
                }
            }
        });
    }

    private void onLoginClick(View view) {
        attemptLogin();
    }

    private void onPrivacyClick(View view) {
        startActivity(new Intent(this, PrivacyActivity.class));
    }

    private void onProtocolClick(View view) {
        startActivity(new Intent(this, ProtocolActivity.class));
    }

    /**
     * 首次登录 保存账号密码 延迟后进入主页
     */
    private void navigateToMainNew() {
        ToastUtils.show("登录成功");
        SpUtils.getInstance().putBoolean("login-state", true);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * 再次登录 验证通过后进入主页
     */
    private void navigateToMainExisting() {
        ToastUtils.show("登录成功");
        SpUtils.getInstance().putBoolean("login-state", true);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void attemptLogin() {

        // 验证是否同意隐私政策
        if (!agreed) {
            ToastUtils.show("请先同意隐私政策！");
            return;
        }

        // 获取输入的账号密码
        String account = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        // 验证输入内容
        if (account.isEmpty() || password.isEmpty()) {
            ToastUtils.show("请输入账号密码");
            return;
        }

        long currentTime = System.currentTimeMillis();

        // 读取本地存储的账号密码
        String savedAccount = SpUtils.getInstance().getString("account-info");
        String savedPassword = SpUtils.getInstance().getString("password-info");

        // Either value missing or empty counts as no account, as after unregister writes empty
        // strings. Any entered pair then becomes the new account.
        if (savedAccount == null || savedAccount.isEmpty() || savedPassword == null || savedPassword.isEmpty()) {
            // 首次登录 保存账号密码
            SpUtils.getInstance().putString("account-info", account);
            SpUtils.getInstance().putString("password-info", hashPassword(password));

            // 防连续点击 间隔需大于3000ms
            if (currentTime - lastLoginTime < 3000) {
                return;
            }

            lastLoginTime = currentTime;
            LoadingDialog.showLoading(this);
            new Handler().postDelayed(() -> navigateToMainNew(), 2000);
            return;
        }

        // 非首次登录 验证账号密码是否匹配
        if (!savedAccount.equals(account) || !verifyPassword(password, savedPassword)) {
            ToastUtils.show("账号密码错误");
            return;
        }

        // A plain stored password that just matched is replaced by a hash, moving older values to
        // the prefixed format.
        if (!savedPassword.startsWith(PASSWORD_PREFIX)) {
            SpUtils.getInstance().putString("password-info", hashPassword(password));
        }

        // 防连续点击 间隔需大于3000ms
        if (currentTime - lastLoginTime < 3000) {
            return;
        }

        lastLoginTime = currentTime;
        LoadingDialog.showLoading(this);
        new Handler().postDelayed(() -> navigateToMainExisting(), 2000);
    }

    private static String hashPassword(String password) {
        // Each call uses a fresh 16-byte salt, so hashing the same password twice gives different
        // strings. Verification reads the salt back from the stored value.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return PASSWORD_PREFIX + Base64.encodeToString(salt, Base64.NO_WRAP) + "$"
                + Base64.encodeToString(derivePassword(password, salt), Base64.NO_WRAP);
    }

    private static boolean verifyPassword(String password, String stored) {
        if (!stored.startsWith(PASSWORD_PREFIX)) {
            return stored.equals(password);
        }
        // Strip the prefix and split on "$". Base64 output contains no "$", so a well-formed value
        // yields exactly the salt part and the hash part.
        String[] parts = stored.substring(PASSWORD_PREFIX.length()).split("\\$");
        if (parts.length != 2) {
            return false;
        }
        byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
        byte[] expected = Base64.decode(parts[1], Base64.NO_WRAP);
        // Re-derive the hash with the stored salt and compare the byte arrays with
        // MessageDigest.isEqual.
        return MessageDigest.isEqual(expected, derivePassword(password, salt));
    }

    private static byte[] derivePassword(String password, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key gives a 32-byte hash.
            // Changing any of these settings makes existing stored hashes stop matching.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // GeneralSecurityException is rethrown as an unchecked IllegalStateException, so
            // hashPassword and verifyPassword declare no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

}
