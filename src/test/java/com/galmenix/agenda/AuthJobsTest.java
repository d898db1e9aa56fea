/*
 * Tests for the login and account screens, run against the seeded users. Each test drives the real
 * activities through the AppTest helpers. It then checks four things: which screen is on top, the
 * saved session in the "agendaPref" preferences, the user fields stored on the server, and the
 * toasts, field errors or dialog texts shown. Where one test checks several cases in a row, it
 * clears the preferences between them, because reopen and signIn go through MainActivity, and
 * MainActivity skips the login screen whenever a session is saved.
 */
package com.galmenix.agenda;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.galmenix.agenda.activity.MainActivity;
import com.galmenix.autenticadorcadastro.activity.AlertLiberarEmail;
import com.galmenix.autenticadorcadastro.activity.CadastroActivity;
import com.galmenix.autenticadorcadastro.activity.EditarUserActivity;
import com.galmenix.autenticadorcadastro.activity.LoginActivity;
import com.galmenix.autenticadorcadastro.activity.RedefinirSenhaActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 7: opening the app, signing in and up, and the account screens. */
public class AuthJobsTest extends AppTest {

    /**
     * With no session saved, MainActivity forwards to the login screen; after a sign-in, reopening
     * the app lands on the home screen.
     */
    @Test
    public void openAppShowsLoginUntilSignedInThenHome() {
        host.start(MainActivity.class, new Intent());
        Activity screen = host.follow();
        assertTrue(screen instanceof LoginActivity);
        // The login screen is told by extras which preference file to use and which app it serves;
        // the test checks the exact values MainActivity passes.
        assertEquals("agendaPref", screen.getIntent().getStringExtra("namePref"));
        assertEquals("4", screen.getIntent().getStringExtra("appId"));

        signIn("ana.souza", "senha123");
        // Reopening reaches MainActivity only because the sign-in above saved a session in the
        // preferences.
        assertTrue(reopen() instanceof MainActivity);
    }

    /**
     * Signs in with the keyboard's Done action on the password field instead of the button, with
     * the save box checked.
     */
    @Test
    public void signInWithOneEnvironmentSavesSessionAndRefillsSavedLogin() {
        host.start(MainActivity.class, new Intent());
        Activity login = host.follow();
        type(login, R.id.edtUsername, "ana.souza");
        type(login, R.id.edtPassword, "senha123");
        ((CheckBox) login.findViewById(R.id.checkBoxSave)).setChecked(true);
        ((EditText) login.findViewById(R.id.edtPassword)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        Activity home = host.follow();

        assertTrue(home instanceof MainActivity);
        // The session is stored in three places: a logged-in flag, the user data (which holds the
        // login) and a non-empty CSRF token taken from the server's answer.
        assertTrue(prefs().getBoolean("IsUserLoggedIn", false));
        assertTrue(prefs().getString("usuario", "").contains("ana.souza"));
        assertFalse(prefs().getString("tokenCsrf", "").isEmpty());

        // Starting the login screen directly skips MainActivity's forwarding, so the test sees the
        // login form refilled from the saved credentials.
        Activity again = host.start(LoginActivity.class, new Intent().putExtra("namePref", "agendaPref"));
        assertEquals("ana.souza", ((EditText) again.findViewById(R.id.edtUsername)).getText().toString());
        assertEquals("senha123", ((EditText) again.findViewById(R.id.edtPassword)).getText().toString());
    }

    /**
     * Checks every sign-in result other than the single-environment case: a user with several
     * environments, a wrong password, empty fields, and no connection.
     */
    @Test
    public void signInAnswers() {
        // several environments: the user picks one and gets its token
        Activity login = signIn("bruno.lima", "senha123");
        // A user with two environments gets a list dialog with one row per environment, each shown
        // as its description followed by the user's name in parentheses.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, list.getListView().getCount());
        assertEquals("Escritório (Bruno Lima)", list.getListView().getItemAtPosition(1));
        // Picking row 1 chooses the second environment; the session is saved only after this
        // choice.
        list.getListView().performItemClick(null, 1, 1);
        assertTrue(host.follow() instanceof MainActivity);
        assertTrue(prefs().getBoolean("IsUserLoggedIn", false));

        // wrong password, empty fields, no connection
        prefs().edit().clear().commit();
        // Clearing the preferences first makes signIn show the login form again instead of the
        // home screen.
        login = signIn("bruno.lima", "errada12");
        assertEquals("Usuário ou senha incorretos", ShadowToast.getTextOfLatestToast());
        assertTrue(login instanceof LoginActivity);
        type(login, R.id.edtUsername, "");
        type(login, R.id.edtPassword, "");
        click(login, R.id.buttonLogin);
        // Empty fields are caught on the device: each field's layout shows its own error, and no
        // request is sent.
        assertEquals("Preencha o campo Usuário", ((TextInputLayout) login.findViewById(R.id.inputLayoutUsername)).getError());
        assertEquals("Preencha o campo Senha", ((TextInputLayout) login.findViewById(R.id.inputLayoutSenhaLogin)).getError());
        // Taken offline while still on the login screen, so the click meets the app's connection
        // check and no session is saved.
        offline();
        type(login, R.id.edtUsername, "bruno.lima");
        type(login, R.id.edtPassword, "senha123");
        click(login, R.id.buttonLogin);
        assertEquals("Verifique sua conexão com a internet", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("IsUserLoggedIn", false));
    }

    /**
     * The Facebook profile id matches a seeded user's facebookId, so this sign-in leads straight
     * home as that user.
     */
    @Test
    public void signInWithFacebookOrGoogle() {
        host.start(MainActivity.class, new Intent());
        Activity login = host.follow();
        Profile.setCurrentProfile(new Profile("fb-ana", "Ana Souza"));
        AccessToken.setCurrentAccessToken(new AccessToken("token-fb"));
        assertTrue(click(login, R.id.btnFacebook) instanceof MainActivity);
        assertTrue(prefs().getString("usuario", "").contains("ana.souza"));

        prefs().edit().clear().commit();
        login = host.start(LoginActivity.class, new Intent().putExtra("namePref", "agendaPref"));
        click(login, R.id.btnGoogle);
        // The Google button opens its sign-in screen for a result; the test feeds back an account
        // the server does not know.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Auth.GoogleSignInApi.EXTRA_ACCOUNT, new GoogleSignInAccount("g-novo", "Gil Novo", "gil@example.com")));
        Activity cadastro = host.follow();
        assertTrue(cadastro instanceof CadastroActivity);
        // An unknown Google account opens sign-up with type 2, and the account's name and e-mail
        // already filled in.
        assertEquals(2, cadastro.getIntent().getIntExtra("type", 0));
        assertEquals("Gil Novo", ((EditText) cadastro.findViewById(R.id.editTextNome)).getText().toString());
        assertEquals("gil@example.com", ((EditText) cadastro.findViewById(R.id.editTextEmail)).getText().toString());
    }

    /**
     * Checks that the login screen still completes a Facebook sign-in when the profile arrives
     * only after Facebook's screen has closed.
     */
    @Test
    public void facebookSignInWaitsForAProfileThatComesLate() {
        host.start(MainActivity.class, new Intent());
        Activity login = host.follow();
        // an unknown account first: the sign-up screen, left again
        Profile.setCurrentProfile(new Profile("fb-novo", "Novo Nome"));
        AccessToken.setCurrentAccessToken(new AccessToken("token-novo"));
        // An unknown Facebook id opens sign-up; pressing back asks for confirmation, and the
        // positive button returns to the login screen.
        Activity cadastro = click(login, R.id.btnFacebook);
        assertTrue(cadastro instanceof CadastroActivity);
        cadastro.onBackPressed();
        assertTrue(clickDialog(android.R.id.button1) instanceof LoginActivity);

        // then a known one, whose profile comes while the login screen comes back from Facebook's
        Activity facebook = host.start(Activity.class, new Intent());
        AccessToken.setCurrentAccessToken(new AccessToken("token-fb"));
        login.findViewById(R.id.btnFacebook).performClick();
        // The profile arrives only after the click, while the covering screen is still open.
        Profile.setCurrentProfile(new Profile("fb-ana", "Ana Souza"));
        facebook.finish();
        host.follow();
        // The home screen appears only after the main looper has run for a second of delayed work,
        // so the login screen keeps waiting for the profile instead of failing at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.follow() instanceof MainActivity);
    }

    /**
     * Opens the login screen, follows the sign-up link, fills every field with valid values and
     * taps done. It returns the sign-up screen with the terms dialog showing; reopen reaches the
     * login screen only if no session is saved.
     */
    private Activity fillSignUp(String usuario, String email) {
        Activity login = reopen();
        Activity cadastro = click(login, R.id.txtCadastro);
        type(cadastro, R.id.editTextNome, "Fabio Costa");
        type(cadastro, R.id.editTextCpfCnpj, "52998224725");
        type(cadastro, R.id.editTextUsuario, usuario);
        type(cadastro, R.id.editTextSenha, "segredo9");
        type(cadastro, R.id.editTextConfSenha, "segredo9");
        type(cadastro, R.id.editTextEmail, email);
        type(cadastro, R.id.editTextProfissao, "Advogado");
        type(cadastro, R.id.editTextCelular, "11987654321");
        shadowOf(cadastro).clickMenuItem(R.id.action_done);
        host.follow();
        return cadastro;
    }

    @Test
    public void signUpSendsTheUserAfterTheTerms() {
        Activity cadastro = fillSignUp("fabio.costa", "fabio@example.com");
        // Closing the terms without accepting leaves the form as it is, so the test can try
        // invalid values next.
        ShadowDialog.getLatestDialog().dismiss();
        // A CPF with too few digits fails the check on the device.
        type(cadastro, R.id.editTextCpfCnpj, "5299822");
        shadowOf(cadastro).clickMenuItem(R.id.action_done);
        assertEquals("CPF inválido", ((TextInputLayout) cadastro.findViewById(R.id.inputLayoutCpfCnpj)).getError());
        // The same eleven digits with a different last digit still fail, and the mismatched
        // confirmation fails too. The terms dialog does not appear again, so the terms are shown
        // only once every check passes.
        type(cadastro, R.id.editTextCpfCnpj, "52998224724");
        type(cadastro, R.id.editTextConfSenha, "segredo8");
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(cadastro).clickMenuItem(R.id.action_done);
        assertEquals("CPF inválido", ((TextInputLayout) cadastro.findViewById(R.id.inputLayoutCpfCnpj)).getError());
        assertEquals("As senhas não são iguais", ((TextInputLayout) cadastro.findViewById(R.id.inputLayoutConfSenha)).getError());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        type(cadastro, R.id.editTextCpfCnpj, "52998224725");
        type(cadastro, R.id.editTextConfSenha, "segredo9");
        shadowOf(cadastro).clickMenuItem(R.id.action_done);
        // Valid input is reformatted in place when done is tapped: the eleven CPF digits become
        // 529.982.247-25, and the phone digits become (11)9876-54321.
        assertEquals("529.982.247-25", ((EditText) cadastro.findViewById(R.id.editTextCpfCnpj)).getText().toString());
        assertEquals("(11)9876-54321", ((EditText) cadastro.findViewById(R.id.editTextCelular)).getText().toString());
        // Accepting the terms sends the user to the server; the reply asks for e-mail activation,
        // and its OK button leads back to the login screen.
        clickDialog(android.R.id.button1);
        assertTrue(Host.visibleTexts(cadastro).contains("Ative seu cadastro pelo link enviado ao seu e-mail"));
        assertTrue(clickDialog(android.R.id.button1) instanceof LoginActivity);
        // The server stores the new user unconfirmed and keeps the CPF in its formatted form.
        assertFalse(server.porLogin("fabio.costa").emailConfirmado);
        assertEquals("529.982.247-25", server.porLogin("fabio.costa").cpfCnpj);

        // Signing up with a login and an e-mail that already exist gets both messages back
        // together, each followed by a newline, in one text.
        cadastro = fillSignUp("ana.souza", "ana@example.com");
        clickDialog(android.R.id.button1);
        assertTrue(Host.visibleTexts(cadastro).contains("Usuário já cadastrado\nE-mail já cadastrado\n"));
    }

    /**
     * A user whose e-mail is unconfirmed gets the confirmation screen instead of home.
     */
    @Test
    public void confirmEmailScreenResendsTheLink() throws Exception {
        Activity alert = signIn("carla.dias", "senha123");
        assertTrue(alert instanceof AlertLiberarEmail);
        assertEquals("Ative seu cadastro pelo link enviado ao seu e-mail", ((TextView) alert.findViewById(R.id.textViewMessageConfir)).getText().toString());

        click(alert, R.id.buttonReenviarEmail);
        // A resend records exactly one link on the server.
        assertEquals(1, server.emailsEnviados.size());
        assertTrue(Host.visibleTexts(alert).contains("E-mail de confirmação reenviado para carla@example.com"));
        clickDialog(android.R.id.button1);
        assertTrue(alert.isFinishing());

        // Opening the recorded link confirms the e-mail on the server, so the same sign-in then
        // reaches home.
        new java.net.URL(server.emailsEnviados.get(0)).openStream().close();
        alert = signIn("carla.dias", "senha123");
        assertTrue(alert instanceof MainActivity);
    }

    /**
     * Password checks on the reset screen happen in order: first the two fields must match, then
     * the new password needs at least six characters.
     */
    @Test
    public void provisionalPasswordIsReplaced() {
        Activity redefinir = signIn("davi.rocha", "provisoria");
        assertTrue(redefinir instanceof RedefinirSenhaActivity);
        type(redefinir, R.id.edtNovaSenha, "nova12");
        type(redefinir, R.id.edtRepeteNovaSenha, "nova13");
        click(redefinir, R.id.buttonRedefinir);
        assertEquals("As senhas não são iguais", ((TextInputLayout) redefinir.findViewById(R.id.inputLayoutConfNovaSenha)).getError());
        type(redefinir, R.id.edtNovaSenha, "nova1");
        type(redefinir, R.id.edtRepeteNovaSenha, "nova1");
        click(redefinir, R.id.buttonRedefinir);
        assertEquals("Mínimo de 6 caracteres", ((TextInputLayout) redefinir.findViewById(R.id.inputLayoutNovaSenha)).getError());
        // Neither failed attempt reached the server, since the stored password is still the
        // provisional one.
        assertEquals("provisoria", server.porLogin("davi.rocha").senha);

        type(redefinir, R.id.edtNovaSenha, "nova123");
        type(redefinir, R.id.edtRepeteNovaSenha, "nova123");
        // A valid new password is saved on the server, clears the provisional flag, closes the
        // screen and saves a session holding the new password.
        click(redefinir, R.id.buttonRedefinir);
        assertTrue(redefinir.isFinishing());
        assertEquals("nova123", server.porLogin("davi.rocha").senha);
        assertFalse(server.porLogin("davi.rocha").senhaProvisoria);
        assertTrue(prefs().getBoolean("IsUserLoggedIn", false));
        assertTrue(prefs().getString("loginPassw", "").contains("nova123"));
        assertFalse(prefs().getString("tokenCsrf", "").isEmpty());
    }

    /**
     * The home screen's menu opens the account editor with the current data filled in.
     */
    @Test
    public void editAccountAsksTheCurrentPassword() {
        Activity home = signIn("ana.souza", "senha123");
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_edit, 0);
        Activity editar = host.follow();
        assertTrue(editar instanceof EditarUserActivity);
        assertEquals("ana.souza", ((EditText) editar.findViewById(R.id.editTextEdtUsuario)).getText().toString());

        // An e-mail with no dot after the at sign is rejected on the device, before any password
        // is asked.
        type(editar, R.id.editTextEdtEmail, "ana.nova@example");
        shadowOf(editar).clickMenuItem(R.id.action_done);
        assertEquals("E-mail inválido", ((TextInputLayout) editar.findViewById(R.id.inputLayoutEdtEmail)).getError());

        type(editar, R.id.editTextEdtEmail, "ana.nova@example.com");
        type(editar, R.id.editTextEdtEmailSecund, "ana.sec@example.com");
        type(editar, R.id.editTextEdtNovaSenha, "outra123");
        type(editar, R.id.editTextEdtConfNovaSenha, "outra123");
        shadowOf(editar).clickMenuItem(R.id.action_done);
        // Saving valid changes first asks for the current password in a dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPasswordAtual)).setText("errada99");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.follow();
        // A wrong current password leaves the dialog open with a toast, so the user can try again.
        assertEquals("Senha atual incorreta", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.editTextPasswordAtual)).setText("senha123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.follow();
        assertEquals("Dados alterados com sucesso", ShadowToast.getTextOfLatestToast());
        // With the right password, the server stores the new password and secondary e-mail, and
        // the saved session is updated with the new e-mail and password.
        assertEquals("outra123", server.porLogin("ana.souza").senha);
        assertEquals("ana.sec@example.com", server.porLogin("ana.souza").emailSecundario);
        assertTrue(prefs().getString("usuario", "").contains("ana.nova@example.com"));
        assertTrue(prefs().getString("loginPassw", "").contains("outra123"));
    }
}
