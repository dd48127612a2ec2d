/*
 * Shows a splash fade and then either skips straight to MainActivity when a user name and ticket
 * are already stored, or reveals an email/password form. onClick is the single click handler: the
 * footer links open server pages in a browser, the logo opens SettingsActivity, and any other
 * view, including the password field on its Done action, starts a login. LoginTask runs the login,
 * the worker lookup and the task download off the UI thread and returns an integer code, which
 * onPostExecute turns into navigation or a toast. The progress dialog and login button are shared:
 * onClick disables the button and shows the dialog, and onPostExecute reverses both.
 */
package com.selvezo.enurse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.Response;
import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.ws.Protocol;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity implements View.OnClickListener,
        TextView.OnEditorActionListener, Animation.AnimationListener {

    /**
     * Splash and login are two views in the same layout, and only one is visible at a time;
     * showSplash and onAnimationEnd switch between them.
     */
    private View splashView;
    private View loginView;

    private EditText emailEdit;// 登录帐号
    private EditText passwordEdit;// 登录密码
    /**
     * Created on the first login attempt and reused for later ones; LoginTask dismisses it when it
     * finishes.
     */
    private ProgressDialog dialog;
    private InputMethodManager imm;

    /**
     * Disabled while a LoginTask runs and re-enabled in onPostExecute whatever the outcome.
     */
    Button loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.login);

        // Set up the login form.
        splashView = findViewById(R.id.splash);
        loginView = findViewById(R.id.login);
        emailEdit = (EditText) findViewById(R.id.edit_email);
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        loginBtn = (Button) findViewById(R.id.btn_login);
        
        passwordEdit.setOnEditorActionListener(this);
        
        loginBtn.setOnClickListener(this);
        View logo = findViewById(R.id.i_logo);
        logo.setOnClickListener(this);
        View forgetPasswdText = findViewById(R.id.t_forgot_passwd);
        View aboutText = findViewById(R.id.t_about_us);
        View privacyText = findViewById(R.id.t_privacy);
        View disclaimerText = findViewById(R.id.t_disclaimer);
        forgetPasswdText.setOnClickListener(this);
        aboutText.setOnClickListener(this);
        privacyText.setOnClickListener(this);
        disclaimerText.setOnClickListener(this);

        // The splash is shown unless show_splash is stored as false. Otherwise onAnimationEnd is
        // called directly with a null animation, which it never reads, so the stored-session check
        // still runs.
        boolean showSplash = Prefs.getInstance(this).getBoolean("show_splash", true);
        if (showSplash) {
            showSplash();
        } else {
            onAnimationEnd(null);
        }

        // Sends WorkerService its UPGRADE action each time this screen is created;
        // SettingsActivity sends the same action with force=true.
        Intent i = new Intent(this, WorkerService.class);
        i.setAction("com.selvezo.enurse.UPGRADE");
        startService(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refills the last user name on each return to the screen and moves focus to the password,
        // so only the password has to be typed.
        Prefs prefs = Prefs.getInstance(this);
        String userName = prefs.getUserName();
        if (userName != null) {
            emailEdit.setText(userName);
            passwordEdit.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        Prefs prefs = Prefs.getInstance(this);
        // Query appended to the about, privacy and disclaimer links; the reset-password link uses
        // a fragment instead and gets no query.
        String query = "?n=efamily&v=" + Prefs.getVersionCode(this);
        String server = prefs.getServerUrl();
        int errMsg;
        switch (v.getId()) {
        // The logo is the way into SettingsActivity from this screen.
        case R.id.i_logo:
            try {
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                errMsg = R.string.error_no_browser;
                showErrorMessage(errMsg);
            }
            break;
        case R.id.t_forgot_passwd:
            try {
                Uri uri = Uri.parse(server + "/consumer.html#open:reset_password");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                errMsg = R.string.error_no_browser;
                showErrorMessage(errMsg);
            }
            break;
        case R.id.t_about_us:
            try {
                Uri uri = Uri.parse(server + "/open/about_us" + query);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                errMsg = R.string.error_no_browser;
                showErrorMessage(errMsg);
            }
            break;
        case R.id.t_privacy:
            try {
                Uri uri = Uri.parse(server + "/open/privacy_policy" + query);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                errMsg = R.string.error_no_browser;
                showErrorMessage(errMsg);
            }
            break;
        case R.id.t_disclaimer:
            try {
                Uri uri = Uri.parse(server + "/open/disclaimer" + query);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                errMsg = R.string.error_no_browser;
                showErrorMessage(errMsg);
            }
            break;
        // Any id not matched above lands here. That covers the login button and also the password
        // field, which onEditorAction passes in.
        default:
            // Store values at the time of the login attempt.
            String email = emailEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid password.
            if (password.isEmpty()) {
                focusView = passwordEdit;
                cancel = true;
            }

            // Check for a valid email address.
            if (email.isEmpty()) {
                focusView = emailEdit;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                if (email.isEmpty()) {
                    errMsg = R.string.error_no_email;
                } else {
                    errMsg = R.string.error_no_password;
                }
                focusView.requestFocus();
                showErrorMessage(errMsg);
            } else {
                // A null active network means no connection at all, and the attempt stops before
                // any request is sent.
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo anyNet = connMgr
                        .getActiveNetworkInfo();
                if (anyNet == null) {
                    errMsg = R.string.error_no_network;
                    showErrorMessage(errMsg);
                } else {
                    loginBtn.setEnabled(false);
                    // The dialog is built once, and the keyboard is hidden only on that first
                    // build. The dialog is cancelable, but cancelling it only closes it: the task
                    // keeps running and the button stays disabled until onPostExecute.
                    if (dialog == null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(
                                emailEdit.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(
                                passwordEdit.getWindowToken(), 0);

                        dialog = new ProgressDialog(this);
                        dialog.setMessage(getString(R.string.loading));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(true);
                    }
                    dialog.show();
                    // Email and password reach doInBackground as params[0] and params[1], so this
                    // order must match.
                    new LoginTask().execute(new String[] { email, password });
                }
            }
            break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int id, KeyEvent event) {
        // Only the Done action starts a login; other actions return false so the system handles
        // them.
        if (id == EditorInfo.IME_ACTION_DONE) {
            onClick(v);
            return true;
        }
        return false;
    }

    /**
     * Result codes: 0 success, 1 wrong role, 2 upgrade required, -1 account disabled, -2 locked,
     * -3 bad credentials, -4 connection problem, -5 task download failed. onPostExecute maps each
     * code to a screen or a message.
     */
    private class LoginTask extends AsyncTask<String, Boolean, Integer> {

        public LoginTask() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            Prefs prefs = Prefs.getInstance(LoginActivity.this);

            String userName = params[0];
            String passwd = params[1];

            final int errConnection = -4;
            Response resp = Protocol.login(LoginActivity.this, userName, passwd);
            // A null response, a code other than 0 or 1, or a code 1 with an unrecognised error
            // string all fall through to errConnection.
            if (resp != null) {
                if (resp.getCode() == 0) {
                    // Login successful!
                    String ticket = resp.getTicket();
                    int userId = resp.getAccountId();
                    int onDuty = resp.getOnDuty();
                    prefs.setTicket(userName, ticket, userId);
                    prefs.putUserInt("on_duty", onDuty);

                    // get worker
                    resp = Protocol.getWorkerByUserId(LoginActivity.this, userId);
                    // No response fails the login as a connection error. A non-zero code does
                    // not; KEY_WORKER_ID and domain_id keep their earlier values.
                    if (resp == null)
                        return errConnection;
                    if (resp.getCode() == 0) {
                        // Only the first worker in the list is used.
                        int workerId = resp.getWorkers().get(0).getId();
                        int domainId = resp.getWorkers().get(0).getDomainId();
                        prefs.putInt("KEY_WORKER_ID", workerId);
                        prefs.putInt("domain_id", domainId);
                    }

                    // In NIGHT_WATCH mode the task download is skipped and the login succeeds at
                    // once. Otherwise a failed download turns the whole login into -5.
                    if (prefs.getAppMode() != Prefs.NIGHT_WATCH) {
                        resp = Protocol.getNurseTasks(LoginActivity.this);
                        if (resp != null && resp.getCode() == 0) {
                            // OK
                            DbUtils.saveServerData(LoginActivity.this, resp);
                        } else {
                            Logger.e("getNurseTasks failed right after login.");
                            return -5;
                        }
                    }

                    return 0;
                } else if (resp.getCode() == 1) {
                    String err = resp.getExtra("error");
                    if ("INVALID_MODE".equals(err)) {
                        // 登录角色错误
                        return 1;
                    } else if ("UPGRADE_REQUIRED".equals(err)) {
                        // 需要升级
                        return 2;
                    } else if ("-1".equals(err)) {
                        // 登录帐号被停用
                        return -1;
                    } else if ("-2".equals(err)) {
                        // 帐号被锁定
                        return -2;
                    } else if ("-3".equals(err)) {
                        // 登录帐号或密码错误
                        return -3;
                    } else if ("-4".equals(err)) {
                        return errConnection;
                    }
                }
            }

            // 网络不给力
            return errConnection;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, for example after the activity was torn down while the task ran. The
                // exception is logged and ignored so the button is still re-enabled and the result
                // is still handled.
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                Logger.d(e);
            }
            loginBtn.setEnabled(true);

            switch (code) {
            case 0:
                // The LOGIN broadcast is sent before MainActivity starts, the same sequence
                // onAnimationEnd uses; finish removes this screen from the back stack.
                Intent intent = new Intent();
                intent.setAction("com.selvezo.enurse.receiver.LOGIN");
                sendBroadcast(intent);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
                break;
            case 1:
                // 登录角色错误
                showErrorMessage(R.string.error_invalid_role);
                break;
            case 2:
                // 需要升级
                showErrorMessage(R.string.error_upgrade_required);
                break;
            case -1:
                // 登录帐号被停用
                showErrorMessage(R.string.error_account_disabled);
                break;
            case -2:
                // 登录帐号被锁定
                showErrorMessage(R.string.error_account_locked);
                break;
            case -3:
                // 登录帐号或密码错误
                showErrorMessage(R.string.error_login);
                break;
            case -4:
                // 网络不给力
                showErrorMessage(R.string.error_connection);
                break;
            case -5:
                // 获取服务器端数据失败
                showErrorMessage(R.string.error_username);
                break;
            // Any code not listed above.
            default:
                // 请求数据失败
                showErrorMessage(R.string.error_request_data);
                break;
            }
        }
    }

    /**
     * Used for every failure: clears the password so it must be typed again, hides the keyboard
     * from both fields and shows the message resource as a long toast.
     */
    void showErrorMessage(int error) {
        passwordEdit.setText("");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * A stored, non-empty user name and ticket count as a live session and skip the form. If
     * either is missing, the login form replaces the splash.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        Prefs prefs = Prefs.getInstance(this);
        String name = prefs.getUserName();
        String ticket = prefs.getTicket();

        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(ticket)) {

            Intent intent = new Intent();
            intent.setAction("com.selvezo.enurse.receiver.LOGIN");
            sendBroadcast(intent);

            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Passing 0 and 0 turns off the transition animation, so the jump from the splash to
            // MainActivity is not animated.
            overridePendingTransition(0, 0);
        } else {
            loginView.setVisibility(View.VISIBLE);
            splashView.setVisibility(View.GONE);
        }
    }

    private void showSplash() {
        loginView.setVisibility(View.GONE);
        splashView.setVisibility(View.VISIBLE);
        // Fades the splash from 10% to full opacity over 1000 ms; the end of this animation calls
        // onAnimationEnd.
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
        animation.setDuration(1000);
        splashView.startAnimation(animation);
        animation.setAnimationListener(this);
    }
}
