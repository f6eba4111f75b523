/*
 * Collects email, name and password to sign the user in, register them or ask for a password
 * reset. Each button runs a check method that validates the fields, confirms the network is
 * available and then starts an AsyncTask. The task shows a progress bar and posts to a path under
 * the login_url resource through WebServiceManager on a background thread. Its onPostExecute then
 * either records IS_SERIAL_KEY_ADDED and finishes with RESULT_OK, or shows an alert. The EditText
 * fields are the state shared by the checks and by the alerts that return focus to them.
 */
package com.evvotec.android.screens.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.WebServiceManager;

public class LoginActivity extends FragmentActivity {

    /**
     * Bound in onCreate after setContentView; every check and alert reads these views, so they are
     * only usable after onCreate.
     */
    EditText emailEditText, passwordEditText, nameEditText;
    Button createAccountButton, loginButton, forgotPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        emailEditText = (EditText) findViewById(R.id.login_email_input_et);
        nameEditText = (EditText) findViewById(R.id.login_name_input_et);
        passwordEditText = (EditText) findViewById(R.id.login_password_input_et);
        createAccountButton = (Button) findViewById(R.id.create_account_button);
        loginButton = (Button) findViewById(R.id.login_button);
        forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);
        createAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkRegister();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkLogin();
            }
        });
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkReset();
            }
        });

        // The keyboard is forced open on the email field after a 500 ms delay posted to the main
        // thread, not directly in onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showSoftKeyboardForced(LoginActivity.this, emailEditText);
            }
        }, 500);
        TextView create_account_button = (TextView)findViewById(R.id.login_create_account_textView);
        create_account_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Login needs both email and password. A filled pair with a valid email and a connection sends
     * [email, password] to LoginCheckTask. An invalid email, a missing connection or an empty
     * field each ends in a dialog instead of a request.
     */
    private void checkLogin() {
        if (emailEditText.getText().length() > 0 && passwordEditText.getText().length() > 0) {
            if (!checkEmail()) {
                alertOnInvalidEmail();
            }
            else {
                if(CommonUtils.isNetworkAvailable(this)){
                    String[] params = new String[2];
                    // LoginCheckTask reads index 0 as the email and index 1 as the password.
                    params[0] = emailEditText.getText().toString();
                    params[1] = passwordEditText.getText().toString();
                    new LoginCheckTask().execute(params);
                }
                else
                {
                    CommonUtils.createAlertDialog(this, null, getString(R.string.alert_on_network_not_available), getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                }
            }
        } else {
            // Only the first empty field is reported: with both fields empty, pressing OK focuses
            // the email field.
            if (emailEditText.getText().length() == 0)
                alertOnInvalidField(emailEditText);
            else if (passwordEditText.getText().length() == 0)
                alertOnInvalidField(passwordEditText);
        }
    }

    /**
     * Follows the same flow as checkLogin with the name field added. Fields are checked in the
     * order email, name, password, and only the first empty one gets the alert.
     */
    private void checkRegister() {
        if (emailEditText.getText().length() > 0 && nameEditText.getText().length() > 0 && passwordEditText.getText().length() > 0) {
            if (!checkEmail()) {
                alertOnInvalidEmail();
            }
            else {
                if(CommonUtils.isNetworkAvailable(this)){
                    // RegisterCheckTask reads these by position as email, name, password, so this
                    // order must stay in step with its doInBackground.
                    String[] params = new String[3];
                    params[0] = emailEditText.getText().toString();
                    params[1] = nameEditText.getText().toString();
                    params[2] = passwordEditText.getText().toString();

                    new RegisterCheckTask().execute(params);
                }
                else
                {
                    CommonUtils.createAlertDialog(this, null, getString(R.string.alert_on_network_not_available), getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                }
            }
        } else {
            if (emailEditText.getText().length() == 0)
                alertOnInvalidField(emailEditText);
            else if(nameEditText.getText().length() == 0)
                alertOnInvalidField(nameEditText);
            else if (passwordEditText.getText().length() == 0)
                alertOnInvalidField(passwordEditText);
        }
    }

    /**
     * A reset needs only a valid email, which goes to ResetCheckTask as a one-element array.
     */
    private void checkReset() {
        if (emailEditText.getText().length() > 0) {
            if (!checkEmail()) {
                alertOnInvalidEmail();
            }
            else {
                if(CommonUtils.isNetworkAvailable(this)){
                    String[] params = new String[1];
                    params[0] = emailEditText.getText().toString();
                    new ResetCheckTask().execute(params);
                }
                else
                {
                    CommonUtils.createAlertDialog(this, null, getString(R.string.alert_on_network_not_available), getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                }
            }
        } else {
            if (emailEditText.getText().length() == 0)
                alertOnInvalidField(emailEditText);
        }
    }

    /**
     * Matches the email text against UserSharedPreferences.EMAIL_VALIDATOR; String.matches
     * requires the whole string to fit the pattern, not just part of it.
     */
    private boolean checkEmail() {
        if (!emailEditText.getText().toString().matches(UserSharedPreferences.EMAIL_VALIDATOR))
            return false;
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Success path shared by login and register: hides the keyboard, stores IS_SERIAL_KEY_ADDED as
     * true and returns RESULT_OK to the caller before finishing.
     */
    private void allowToUseApplication() {
        CommonUtils.hideSoftKeyboard(this);
        UserSharedPreferences.getInstance(this).putBoolean(UserSharedPreferences.IS_SERIAL_KEY_ADDED, Boolean.TRUE);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * On OK, focus goes back to the email field and the keyboard reopens so the address can be
     * corrected.
     */
    public void alertOnInvalidEmail() {
        CommonUtils.hideSoftKeyboard(this);

        CommonUtils.createAlertDialog(this, null, getString(R.string.alert_email_invalid), getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    emailEditText.requestFocus();
                    CommonUtils.showSoftKeyboard(LoginActivity.this, emailEditText);
                }
            }
        }).show();
    }


    /**
     * Takes the empty field so that pressing OK refocuses that exact field; the parameter is final
     * because the anonymous listener captures it.
     */
    public void alertOnInvalidField(final EditText editText) {
        CommonUtils.hideSoftKeyboard(this);

        CommonUtils.createAlertDialog(this, null, getString(R.string.alert_field_empty), getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    editText.requestFocus();
                    CommonUtils.showSoftKeyboard(LoginActivity.this, editText);
                }
            }
        }).show();
    }

    /**
     * The failure and reset-result alerts below follow one pattern with different messages. The
     * keyboard is hidden while the dialog shows, then reopened on the email field after OK without
     * moving focus.
     */
    public void alertOnUnsuccessfulLogin() {
        CommonUtils.hideSoftKeyboard(this);

        CommonUtils.createAlertDialog(this, null, getString(R.string.alert_login_failed), getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    CommonUtils.showSoftKeyboard(LoginActivity.this, emailEditText);
                }
            }
        }).show();
    }

    public void alertOnUnsuccessfulRegister() {
        CommonUtils.hideSoftKeyboard(this);

        CommonUtils.createAlertDialog(this, null, getString(R.string.alert_register_failed), getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    CommonUtils.showSoftKeyboard(LoginActivity.this, emailEditText);
                }
            }
        }).show();
    }

    public void alertOnUnsuccessfulReset() {
        CommonUtils.hideSoftKeyboard(this);

        CommonUtils.createAlertDialog(this, null, getString(R.string.alert_reset_failed), getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    CommonUtils.showSoftKeyboard(LoginActivity.this, emailEditText);
                }
            }
        }).show();
    }

    public void alertOnSuccessfulReset() {
        CommonUtils.hideSoftKeyboard(this);

        CommonUtils.createAlertDialog(this, null, getString(R.string.alert_reset_successful), getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    CommonUtils.showSoftKeyboard(LoginActivity.this, emailEditText);
                }
            }
        }).show();
    }

    /**
     * Posts the reset request; only doInBackground runs off the main thread, so the progress bar
     * and dialogs are touched only in the other callbacks.
     */
    private class ResetCheckTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Shown before doInBackground starts; each task pairs it with hideProgressBar at the
            // top of onPostExecute.
            CustomProgressbar.showProgressBar(LoginActivity.this, false);
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts as an empty string, so when the request throws, onPostExecute still gets a
            // non-null result and takes the non-null branch rather than the Toast.
            String responseStr = "";
            try {
                Log.i("SpaApp", "ResetCheckTask params " + params[0]);
                Log.i("SpaApp", "ResetCheckTask version " + Build.VERSION.SDK_INT + " " + (Build.VERSION.SDK_INT < 28));
                // For this path the app id comes from the app_id string resource, while register
                // and login take it from WhiteLabelApplication.getAppId().
                String responseURL = "/registeredUsers/resetFromApp?appId=" + getResources().getString(R.string.app_id);
                responseStr = WebServiceManager
                        .getInstance(LoginActivity.this).getResetCheckResponse(getResources().getString(R.string.login_url) + responseURL, params[0]);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            // Hidden first, before any result dialog is shown.
            CustomProgressbar.hideProgressBar();

            if (result != null) {
                // Success here is a response containing "200" or matching the server_error
                // resource text. On success IS_SERIAL_KEY_ADDED is set back to false, the reverse
                // of what allowToUseApplication stores.
                if (result.contains("200") || result.equals(getResources().getString(R.string.server_error))){
                    UserSharedPreferences.getInstance(LoginActivity.this).putBoolean(UserSharedPreferences.IS_SERIAL_KEY_ADDED, Boolean.FALSE);
                    alertOnSuccessfulReset();
                } else
                    alertOnUnsuccessfulReset();
            } else {
                // A null result can only come from the web service call itself, since responseStr
                // is otherwise the empty default; it shows a generic application-error Toast.
                Toast.makeText(LoginActivity.this, R.string.alert_on_application_error, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Posts the registration with email, name and password in the order built by checkRegister.
     */
    private class RegisterCheckTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            CustomProgressbar.showProgressBar(LoginActivity.this, false);
        }

        @Override
        protected String doInBackground(String... params) {
            String responseStr = "";
            try {
                Log.i("SpaApp", "RegisterCheckTask params " + params[0] + " " + params[1]);
                Log.i("SpaApp", "RegisterCheckTask version " + Build.VERSION.SDK_INT + " " + (Build.VERSION.SDK_INT < 28));
                String responseURL = "/registeredUsers/registerFromApp?appId=" + WhiteLabelApplication.getInstance().getAppId();
                responseStr = WebServiceManager
                        .getInstance(LoginActivity.this).getRegisterCheckResponse(getResources().getString(R.string.login_url) + responseURL, params[0], params[1], params[2]);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            CustomProgressbar.hideProgressBar();

            if (result != null) {
                // Registration counts as successful when the response contains "Code" or equals
                // the server_error text; the user is then let into the app through
                // allowToUseApplication.
                if (result.contains("Code") || result.equals(getResources().getString(R.string.server_error)))
                    allowToUseApplication();
                else
                    alertOnUnsuccessfulRegister();
            } else {
                Toast.makeText(LoginActivity.this, R.string.alert_on_application_error, Toast.LENGTH_LONG).show();
            }

        }
    }
    
    /**
     * Posts the login with the two-element email and password array built by checkLogin.
     */
    private class LoginCheckTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            CustomProgressbar.showProgressBar(LoginActivity.this, false);
        }

        /**
         * WebServiceManager gets the full URL: the login_url resource followed by the login path
         * with the app id as a query parameter.
         */
        @Override
        protected String doInBackground(String... params) {
            String responseStr = "";
            try {
                String responseURL = "/registeredUsers/loginFromApp?appId=" + WhiteLabelApplication.getInstance().getAppId();
                Log.i("SpaApp", "LoginCheckTask params " + params[0]);
                Log.i("SpaApp", "LoginCheckTask version " + Build.VERSION.SDK_INT + " " + (Build.VERSION.SDK_INT < 28));
                responseStr = WebServiceManager
                        .getInstance(LoginActivity.this).getLoginCheckResponse(getResources().getString(R.string.login_url) + responseURL, params[0], params[1]);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            CustomProgressbar.hideProgressBar();

            if (result != null) {
                // This uses the same success rule as registration. "Code" in the response, or the
                // server_error text, leads to allowToUseApplication; anything else leads to the
                // login failure alert.
                if (result.contains("Code") || result.equals(getResources().getString(R.string.server_error)))
                    allowToUseApplication();
                else
                    alertOnUnsuccessfulLogin();
            } else {
                Toast.makeText(LoginActivity.this, R.string.alert_on_application_error, Toast.LENGTH_LONG).show();
            }

        }
    }
}
