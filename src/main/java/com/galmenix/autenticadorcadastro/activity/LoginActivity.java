/*
 * Runs a login screen that reaches the authenticator server by username and password, Facebook, or
 * Google. Each route ends in a LoginAsync built with a route number (0 for password, 1 for
 * Facebook, 2 for Google), the server URL plus a route path, and the namePref and appId read from
 * the launching intent. The namePref value also selects the UserSessionManager storage. Facebook
 * results arrive through the CallbackManager, which onActivityResult feeds, while Google results
 * arrive under RC_SIGN_IN and go through a background token fetch. On every resume, a Facebook
 * login is retried from an intent or stored token until one starts, and the Google and Facebook
 * sessions are then signed out.
 */
package com.galmenix.autenticadorcadastro.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.galmenix.autenticadorcadastro.R;
import com.galmenix.autenticadorcadastro.async.LoginAsync;
import com.galmenix.autenticadorcadastro.entity.Usuario;
import com.galmenix.autenticadorcadastro.util.UserSessionManager;
import com.galmenix.autenticadorcadastro.util.Validador;

import es.dmoral.toasty.Toasty;

import java.io.IOException;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LoginActivity";
    /**
     * Request code that onActivityResult uses to tell the Google sign-in result apart from the
     * results passed to the Facebook CallbackManager.
     */
    private static final int RC_SIGN_IN = 7;
    private TextInputLayout inputLayoutUsername;
    private TextInputLayout inputLayoutSenha;
    private EditText edtUsername;
    private EditText edtPassword;
    private TextView cadastroUser;
    private String personName;
    private String personToken;
    private String personId;
    private String token;
    private Button btnLogin;
    private CheckBox checkBoxSalvar;
    private TextView esqueceuSenha;
    private String campoObg;
    private LoginAsync loginNormal;
    private Validador validador;
    private String personEmail;
    private GoogleApiClient mGoogleApiClient;
    private UserSessionManager session;
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    /**
     * Stays empty when the intent carries no "namePref" extra; it is still passed to the session
     * and to every LoginAsync.
     */
    private String namePref = "";
    private String appId = "";
    private Bundle extras;
    /**
     * Set by requestLoginFacebook once a Facebook request starts, so later onResume calls do not
     * start another one.
     */
    private boolean isLoad;
    /**
     * True only during the one-second wait for a Facebook profile, which stops onResume from
     * logging Facebook out in the meantime.
     */
    private boolean isLoadingProfile;
    private static final String URL_LOGIN = "v1/token";
    private static final String URL_LOGIN_FACEBOOK = "v1/token/facebook";
    private static final String URL_LOGIN_GOOGLE = "v1/token/google";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the Facebook LoginButton in the layout can be inflated
        // with the SDK ready.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        innitialize();
    }

    private void innitialize() {
        callbackManager = CallbackManager.Factory.create();
        validador = new Validador();

        extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("namePref")) {
                namePref = extras.getString("namePref");
            }
            if (extras.containsKey("appId")) {
                appId = extras.getString("appId");
            }
        }

        // Built after the extras are read, so the session uses the caller's preference name, or ""
        // when none was given.
        session = new UserSessionManager(this, namePref);
        // Prefix with a trailing space that verificaLogin joins to each field's label for its
        // "required" message.
        campoObg = getResources().getString(R.string.str_preencha_campo) + " ";
        edtUsername = findViewById(R.id.edtUsername);
        edtPassword = findViewById(R.id.edtPassword);
        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the IME Done action submits the form. Returning false leaves the event
                // unconsumed, so the keyboard still handles it.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    verificaLogin();
                }
                return false;
            }
        });
        inputLayoutUsername = findViewById(R.id.inputLayoutUsername);
        inputLayoutSenha = findViewById(R.id.inputLayoutSenhaLogin);
        btnLogin = findViewById(R.id.buttonLogin);
        btnLogin.setOnClickListener(this);

        cadastroUser = findViewById(R.id.txtCadastro);
        cadastroUser.setOnClickListener(this);

        esqueceuSenha = findViewById(R.id.txtEsqueceuSenha);
        esqueceuSenha.setOnClickListener(this);

        loginButton = findViewById(R.id.login_button);
        // The visible Facebook button only forwards to loginButton through performClick in
        // onClick, so the registered callback does the actual work.
        findViewById(R.id.btnFacebook).setOnClickListener(this);
        findViewById(R.id.btnGoogle).setOnClickListener(this);

        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // The profile can still be null right after login. In that case the code checks
                // again after 1000 ms. If it is still null, the activity relaunches itself with
                // the token as an extra, and onResume then retries with that token.
                final Profile profile = Profile.getCurrentProfile();
                token = loginResult.getAccessToken().getToken();

                if (profile == null) {
                    isLoadingProfile = true;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isLoadingProfile = false;
                            //Checa denovo o Profile
                            Profile currentProfile = Profile.getCurrentProfile();
                            if (currentProfile == null) {
                                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                                intent.putExtra("token", loginResult.getAccessToken().getToken());
                                intent.putExtra("namePref", namePref);
                                intent.putExtra("appId", appId);
                                // CLEAR_TOP with finish() replaces this instance rather than
                                // stacking a second login screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                requestLoginFacebook(currentProfile, loginResult.getAccessToken().getToken());
                                token = loginResult.getAccessToken().getToken();
                            }
                        }
                    }, 1000);
                } else {
                    requestLoginFacebook(profile, loginResult.getAccessToken().getToken());
                }

                // Stored so onResume can fall back to returnTokenFace when no token arrives in the
                // intent.
                if (token != null) {
                    session.salvaTokenFacebook(token);
                }
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "Cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Error: " + error);
                Toasty.error(getApplicationContext(), getString(R.string.str_login_face_erro), Toast.LENGTH_LONG, true).show();
            }
        };

        loginButton.setReadPermissions("email");
        loginButton.registerCallback(callbackManager, callback);
        checkBoxSalvar = findViewById(R.id.checkBoxSave);
        // Called only after checkBoxSalvar is found, because a restored login ticks that box.
        initilizeFields();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and reports
        // failures to onConnectionFailed here.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        Animation animationSlow = AnimationUtils.loadAnimation(this, R.anim.bounce_slow);
        Animation animationLeft = AnimationUtils.loadAnimation(this, R.anim.left_in_slow);
        Animation animationRight = AnimationUtils.loadAnimation(this, R.anim.right_in_slow);

        findViewById(R.id.imageViewUser).startAnimation(animation);
        inputLayoutUsername.startAnimation(animationLeft);
        inputLayoutSenha.startAnimation(animationRight);
        findViewById(R.id.buttonLogin).startAnimation(animationSlow);
        findViewById(R.id.btnFacebook).startAnimation(animationSlow);
        findViewById(R.id.btnGoogle).startAnimation(animationSlow);
    }

    /**
     * Skips the call when the client is not connected. The result callback does nothing, so the
     * outcome of the sign-out is ignored.
     */
    private void signOut() {
        if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                        }
                    });
        }
    }

    /**
     * A failed Google result does nothing. The id token and id are overwritten only when present,
     * so a null keeps the earlier value, and the account goes on to RequestToken.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            personName = acct.getDisplayName();
            if (acct.getIdToken() != null) {
                personToken = acct.getIdToken();
            }
            if (acct.getId() != null) {
                personId = acct.getId();
            }
            personEmail = acct.getEmail();
            new RequestToken(acct).execute();
        }
    }

    /**
     * Fetches a Google OAuth2 access token off the main thread, because GoogleAuthUtil.getToken
     * blocks, and then hands it to a Google-route LoginAsync.
     */
    private class RequestToken extends AsyncTask<String, Void, String> {

        private GoogleSignInAccount account;
        private String accessToken;


        RequestToken(GoogleSignInAccount account) {
            accessToken = "";
            this.account = account;
        }

        @Override
        protected String doInBackground(String... params) {

            // Builds the scope string "oauth2:email profile", which asks for the email and profile
            // scopes.
            String scope = "oauth2:email" + " " + "profile";

            try {
                accessToken = GoogleAuthUtil.getToken(LoginActivity.this, account.getAccount(), scope, new Bundle());

            } catch (IOException e) {
                e.printStackTrace();

            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }

            // On an I/O or auth failure the exceptions are only printed, and the value set in the
            // constructor, "", is returned.
            return accessToken;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Argument order for the Google route: URL, account id, access token, display name,
            // email.
            String[] array = new String[]{getString(R.string.url_autenticador) + URL_LOGIN_GOOGLE, personId, accessToken, personName, personEmail};

            LoginAsync async = new LoginAsync(LoginActivity.this, 2, null, namePref, appId);
            async.execute(array);
        }
    }

    private void verificaLogin() {
        // When offline, only a warning is shown, and no validation or request happens.
        if (!session.isOnline(getApplicationContext())) {

            Toasty.warning(getApplicationContext(), getString(R.string.str_no_conect_internet), Toast.LENGTH_LONG, true).show();

        } else {
            // Both fields are validated before checking either result, so both errors can show at
            // once. If both fail, focus ends on the password field because it asks for focus last.
            boolean username = Validador.validaCampoNotNullInput(edtUsername, campoObg + getResources().getString(R.string.str_login_usuario), true, inputLayoutUsername);

            if (!username) {
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutUsername);
                edtUsername.requestFocus();
            }

            boolean password = Validador.validaCampoNotNullInput(edtPassword, campoObg + getResources().getString(R.string.str_login_senha), true, inputLayoutSenha);

            if (!password) {
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutSenha);
                edtPassword.requestFocus();
            }

            if (username && password) {
                // Route 0 also gets the typed password in its constructor, besides the array,
                // which holds the URL, username and password.
                loginNormal = new LoginAsync(LoginActivity.this, 0, edtPassword.getText().toString(), namePref, appId);
                loginNormal.execute(new String[]{getString(R.string.url_autenticador) + URL_LOGIN, edtUsername.getText().toString(), edtPassword.getText().toString()});

                // The "save credentials" choice is stored when the request starts, whatever the
                // request's outcome.
                if (checkBoxSalvar.isChecked()) {
                    session.salvarUserPassw(true);
                } else {
                    session.salvarUserPassw(false);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonLogin) {
            verificaLogin();
        } else if (v.getId() == R.id.txtCadastro) {
            // Only namePref is forwarded to registration. appId is not passed.
            Intent in = new Intent(LoginActivity.this, CadastroActivity.class);
            in.putExtra("namePref", namePref);
            startActivity(in);
        } else if (v.getId() == R.id.btnFacebook) {
            loginButton.performClick();
        } else if (v.getId() == R.id.btnGoogle) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    private void initilizeFields() {
        // Refills the fields from the stored user only when the save flag is on and a stored user
        // exists.
        boolean fields = session.returnUserPassw();
        if (fields) {
            Usuario user = session.returnUserSalvo();
            if (user != null) {
                edtUsername.setText(user.getLogin());
                edtPassword.setText(user.getPassword());
                checkBoxSalvar.setChecked(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until a Facebook request has started, each resume tries again. The token comes from the
        // intent extra or, failing that, the session, and requestLoginFacebook ignores a null
        // profile.
        if (!isLoad) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                token = bundle.getString("token");
            }

            if (token == null) {
                token = session.returnTokenFace();
            }

            Profile profile = Profile.getCurrentProfile();
            requestLoginFacebook(profile, token);
        }

        // Runs on every resume: Google is signed out each time, and Facebook is logged out unless
        // a profile is still awaited.
        signOut();
        // A Facebook sign-in that still waits for its profile keeps its session.
        if (!isLoadingProfile) {
            callFacebookLogout();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Every result goes to the Facebook CallbackManager first, so its callback fires. Only
        // RC_SIGN_IN is then handled as Google.
        callbackManager.onActivityResult(requestCode, responseCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Needs a non-null profile. It saves the Facebook id, sends URL, id, token, name and an empty
     * email slot, and marks isLoad so onResume stops retrying.
     */
    private void requestLoginFacebook(Profile profile, String token) {
        if (profile != null) {
            String name = profile.getName();
            String codFace = profile.getId();
            session.salvaIdUsuarioFacebook(codFace);
            loginNormal = new LoginAsync(LoginActivity.this, 1, null, namePref, appId);
            String[] valoresFace = new String[]{getString(R.string.url_autenticador) + URL_LOGIN_FACEBOOK, codFace, token, name, ""};
            loginNormal.execute(valoresFace);
            isLoad = true;
        }
    }

    public void callFacebookLogout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, a user who is not logged in gets salvaStatus(true) in
        // the session.
        if (!session.isUserLoggedIn()) {
            session.salvaStatus(true);
        }
    }
}
