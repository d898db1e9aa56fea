/*
 * Shows a sign-up form, checks each field, and once the user accepts a terms dialog hands the
 * filled Usuario to CadUsuario, which runs against the base URL plus a relative registration path.
 * Focus listeners run minimum-length checks as the user leaves a field and store the results in
 * boolean fields. The toolbar done action calls clickDone, which repeats every check; only when
 * all results are true does it copy the field text into user and open showDialog. Intent extras
 * may carry a preferences name used to build the session and a prefilled user with a login type,
 * and that type changes what back and up do.
 */
package com.galmenix.autenticadorcadastro.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.galmenix.autenticadorcadastro.R;
import com.galmenix.autenticadorcadastro.async.CadUsuario;
import com.galmenix.autenticadorcadastro.entity.Usuario;
import com.galmenix.autenticadorcadastro.util.Mask;
import com.galmenix.autenticadorcadastro.util.MaskType;
import com.galmenix.autenticadorcadastro.util.MaskUtil;
import com.galmenix.autenticadorcadastro.util.UserSessionManager;
import com.galmenix.autenticadorcadastro.util.Validador;

import es.dmoral.toasty.Toasty;

public class CadastroActivity extends AppCompatActivity {

    /**
     * Built only when the launching intent carries a "namePref" extra; onOptionsItemSelected uses
     * it for the connectivity check before submitting.
     */
    private UserSessionManager session;
    /**
     * Starts as an empty Usuario, or is replaced by the one passed in the "user" extra; clickDone
     * sets its fields just before the terms dialog sends it.
     */
    private Usuario user;
    private Validador validador;
    private Bundle extras;

    private EditText edtNome;
    private EditText edtCpfCnpj;
    private EditText edtUsuario;
    private EditText edtSenha;
    private EditText edtSenhaConf;
    private EditText edtEmail;
    private EditText edtProfissao;
    private EditText edtTelefone;
    private EditText edtCelular;

    private TextInputLayout inputLayoutNome;
    private TextInputLayout inputLayoutCpf;
    private TextInputLayout inputLayoutUser;
    private TextInputLayout inputLayoutSenha;
    private TextInputLayout inputLayoutConfS;
    private TextInputLayout inputLayoutEmail;
    private TextInputLayout inputLayoutProf;
    private TextInputLayout inputLayoutTel;

    private String namePref;

    private CheckBox checkBoxNoti;

    /**
     * Each flag is written both by a focus listener and by clickDone, and the final check in
     * clickDone needs all of them true; cpfCnpjB is written only by clickDone.
     */
    private boolean cpfCnpjB;
    private boolean nome6Caracter;
    private boolean senha6Caracter;
    private boolean senha6CaracterConf;
    private boolean user6Caracter;
    private boolean profissao;

    /**
     * Stays 0 unless a prefilled user arrives, in which case the "type" extra replaces it; 1 makes
     * back ask for confirmation, any value other than 0 changes focus handling in clickDone, and
     * showDialog starts the task only for 0, 1 or 2.
     */
    private int typeLogin = 0;

    /**
     * Relative path; showDialog appends it to the url_autenticador string resource to form the
     * request address.
     */
    private static final String URL_CADASTRO = "v1/usuarios/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before innitialize runs, because innitialize looks up every view
        // with findViewById.
        setContentView(R.layout.activity_cadastro);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_in);
        innitialize();
    }

    private void innitialize() {
        // getExtras() can be null when the activity is started without extras, so each use below
        // checks for null before reading a key.
        extras = getIntent().getExtras();

        if(extras != null && extras.containsKey("namePref")){
            namePref = extras.getString("namePref");
            session = new UserSessionManager(this, namePref);
        }

        user = new Usuario();
        validador  = new Validador();
        checkBoxNoti = (CheckBox) findViewById(R.id.checkBoxNoti);
        inputLayoutNome = (TextInputLayout) findViewById(R.id.inputLayoutNome);
        inputLayoutCpf = (TextInputLayout) findViewById(R.id.inputLayoutCpfCnpj);
        inputLayoutUser = (TextInputLayout) findViewById(R.id.inputLayoutUsuario);
        inputLayoutSenha = (TextInputLayout) findViewById(R.id.inputLayoutSenha);
        inputLayoutConfS = (TextInputLayout) findViewById(R.id.inputLayoutConfSenha);
        inputLayoutEmail = (TextInputLayout) findViewById(R.id.inputLayoutEmail);
        inputLayoutProf = (TextInputLayout) findViewById(R.id.inputLayoutProfissao);
        inputLayoutTel = (TextInputLayout) findViewById(R.id.inputLayoutTelefone);
        edtNome = (EditText) findViewById(R.id.editTextNome);
        // The check runs only when focus leaves a non-empty field, so an empty name is not flagged
        // here and is left to the required-field check in clickDone; for example, "Ana" (3
        // characters) is below the minimum of 6, so the flag becomes false.
        edtNome.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && edtNome.getText().length() > 0) {
                    nome6Caracter = validador.validaMinCaracterInput(edtNome, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutNome);
                }
            }
        });
        edtCpfCnpj = (EditText) findViewById(R.id.editTextCpfCnpj);
        //Inserindo mascara do Cpf
        edtCpfCnpj.addTextChangedListener(MaskUtil.insert(edtCpfCnpj, MaskType.CPF, true));

        edtUsuario = (EditText) findViewById(R.id.editTextUsuario);
        edtUsuario.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && edtUsuario.getText().length() > 0) {
                    user6Caracter =validador.validaMinCaracterInput(edtUsuario, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutUser);
                }
            }
        });

        edtSenha = (EditText) findViewById(R.id.editTextSenha);
        edtSenha.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && edtSenha.getText().length() > 0) {
                    senha6Caracter = validador.validaMinCaracterInput(edtSenha, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutSenha);
                }
            }
        });
        edtSenhaConf = (EditText) findViewById(R.id.editTextConfSenha);
        edtSenhaConf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && edtSenhaConf.getText().length() > 0) {
                    senha6CaracterConf = validador.validaMinCaracterInput(edtSenhaConf, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutConfS);
                }
            }
        });

        edtEmail = (EditText) findViewById(R.id.editTextEmail);

        edtProfissao = (EditText) findViewById(R.id.editTextProfissao);
        // Profession uses a minimum of 3 characters and its own message, unlike the 6-character
        // fields above.
        edtProfissao.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && edtProfissao.getText().length() > 0) {
                    profissao = validador.validaMinCaracterInput(edtProfissao, getString(R.string.str_message_senha_tres_carac), 3, inputLayoutProf);
                }
            }
        });

        edtTelefone = (EditText) findViewById(R.id.editTextTelefone);
        // Both phone fields use the same pattern; clickDone later stores getText() unchanged, so
        // whatever the mask writes into the field is stored with the number.
        edtTelefone.addTextChangedListener(Mask.insert("(##)####-#####", edtTelefone));
        edtCelular = (EditText) findViewById(R.id.editTextCelular);
        edtCelular.addTextChangedListener(Mask.insert("(##)####-#####", edtCelular));

        // A passed user prefills only email and name; the other form fields stay empty, and
        // clickDone later writes into this same object, so its other properties are kept.
        if (extras != null && extras.containsKey("user")){
            typeLogin = extras.getInt("type");
            user = (Usuario) getIntent().getSerializableExtra("user");
            edtEmail.setText(user.getEmail());
            edtNome.setText(user.getUsername());
            // Hiding the up arrow leaves the back key as the only way out, and for type 1 that
            // leads to the confirmation in onBackPressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edt_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The up arrow goes through onBackPressed so it gets the same type-dependent confirmation
        // as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else if (item.getItemId() == R.id.action_done) {
            // Connectivity is checked before any validation, so offline taps only show a warning
            // and never reach clickDone.
            if (!session.isOnline(getApplicationContext())) {
                Toasty.warning(getApplicationContext(), getString(R.string.str_no_conect_internet), Toast.LENGTH_LONG, true).show();
            } else {
                clickDone();
            }
            handled = true;
        } else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Builds the terms dialog with a custom layout, an underlined link that opens the terms URL in
     * a browser, and two buttons; only the positive button sends the registration.
     */
    public void showDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.str_message_termos_condicoes))
                .setMessage(context.getString(R.string.str_message_termo_acesso));

        LayoutInflater inflater = getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.alert_dialog_termo, null);
        TextView aviso = (TextView) dialogLayout.findViewById(R.id.textViewTermo);
        // Adds the underline bit to the existing paint flags without clearing the others, so the
        // link looks clickable.
        aviso.setPaintFlags(aviso.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        aviso.setText(context.getString(R.string.str_message_link));
        aviso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIn = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.str_link_acesso)));
                startActivity(browserIn);
            }
        });
        builder.setView(dialogLayout);
        // Accepting closes the dialog first and then starts CadUsuario with the login type, the
        // filled user and the preferences name; for a typeLogin other than 0, 1 or 2 no branch
        // matches and nothing is sent.
        builder.setPositiveButton(context.getString(R.string.str_cad_user_concordo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if(typeLogin == 0){
                    CadUsuario cadUser =  new CadUsuario(context, typeLogin, user, namePref);
                    cadUser.execute(getString(R.string.url_autenticador)+URL_CADASTRO);
                }else if(typeLogin == 1){
                    CadUsuario cadUser =  new CadUsuario(context, typeLogin, user, namePref);
                    cadUser.execute(getString(R.string.url_autenticador)+URL_CADASTRO);
                }else if(typeLogin == 2){
                    CadUsuario cadUser =  new CadUsuario(context, typeLogin, user, namePref);
                    cadUser.execute(getString(R.string.url_autenticador)+URL_CADASTRO);
                }

            }
        });

        builder.setNegativeButton(context.getString(R.string.str_cad_user_nao_concordo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialogs = builder.create();
        dialogs.show();
        // Set after show(), so a tap outside the dialog does not close it and the user must pick
        // one of the two buttons.
        dialogs.setCanceledOnTouchOutside(false);
    }

    /**
     * Validates in two passes: first whether each required field has text, then length and format
     * checks only on the fields that passed. Each failing field shakes, and because each failure
     * requests focus, the last failing field in order ends up focused.
     */
    private void clickDone(){
        // Shared prefix with a trailing space; each required-field error appends that field's
        // label.
        String campoObg = getString(R.string.str_preencha_campo) +" ";
        boolean nome = false;
        boolean cpfCnpj = false;
        // These locals shadow the fields of the same name, so the code below uses this. to reach
        // the fields user and profissao.
        boolean user = false;
        boolean senha = false;
        boolean senhaConf = false;
        boolean senhasIguais = false;
        boolean email = false;
        boolean emailValido = false;
        boolean profissao = false;
        boolean telefone = false;

        nome = validador.validaCampoNotNullInput(edtNome, campoObg+getString(R.string.str_cad_user_nome), true, inputLayoutNome);
        if(!nome){
            YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutNome);
            edtNome.requestFocus();
        }

        cpfCnpj = validador.validaCampoNotNullInput(edtCpfCnpj, campoObg+getString(R.string.str_cad_user_cpf_cnpf), true, inputLayoutCpf);
        if(!cpfCnpj){
            YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutCpf);
            edtCpfCnpj.requestFocus();
        }

        user = validador.validaCampoNotNullInput(edtUsuario, campoObg+getString(R.string.str_cad_user_usuario), true, inputLayoutUser);
        if(!user){
            YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutUser);
            edtUsuario.requestFocus();
        }

        senha = validador.validaCampoNotNullInput(edtSenha, campoObg+getString(R.string.str_cad_user_senha), true, inputLayoutSenha);
        if(!senha){
            YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutSenha);
            edtSenha.requestFocus();
        }

        senhaConf = validador.validaCampoNotNullInput(edtSenhaConf, campoObg+getString(R.string.str_cad_user_conf_senha), true, inputLayoutConfS);
        if(!senhaConf){
            YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutConfS);
            edtSenhaConf.requestFocus();
        }

        email = validador.validaCampoNotNullInput(edtEmail, campoObg+getString(R.string.str_cad_user_email), true, inputLayoutEmail);
        if(!email){
            YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutEmail);
            edtEmail.requestFocus();
        }

        profissao = validador.validaCampoNotNullInput(edtProfissao, campoObg+getString(R.string.str_cad_user_profissao), true, inputLayoutProf);
        if(!profissao){
            YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutProf);
            edtProfissao.requestFocus();
        }

        // One phone number is enough: if Telefone is empty but Celular has text, telefone is true;
        // the shared error shows only when both are empty after trimming.
        if(edtTelefone.getText().toString().trim().length() < 1){
            if(edtCelular.getText().toString().trim().length() < 1){
                inputLayoutTel.setError(campoObg+getString(R.string.str_cad_user_tel_cel));
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutTel);
            }else{
                telefone = true;
                inputLayoutTel.setErrorEnabled(false);
            }
        }else{
            telefone = true;
            inputLayoutTel.setErrorEnabled(false);
        }

        // For a prefilled user, focus moves to the name field and then to email; moving off the
        // name field fires its focus listener, which reruns the length check if the name has text.
        if(typeLogin != 0) {
            edtNome.requestFocus();
            edtEmail.requestFocus();
        }

        if(cpfCnpj) {
            // Strips the mask characters so only digits reach validaCpfCnpj; for example
            // "123.456.789-09" becomes "12345678909" (11 digits), which goes to the CPF check.
            String doc = edtCpfCnpj.getText().toString().replace(".", "").replace("-", "").replace("/", "");
            cpfCnpjB = validaCpfCnpj(doc);
            if(cpfCnpjB){
                // The error is cleared here only on success; on failure validaCpfCnpj has already
                // set the invalid message.
                inputLayoutCpf.setErrorEnabled(false);
            }
        }

        if(nome){
            nome6Caracter = validador.validaMinCaracterInput(edtNome, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutNome);
            if(!nome6Caracter){
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutNome);
            }
        }

        if(user){
            user6Caracter = validador.validaMinCaracterInput(edtUsuario, getString(R.string.str_message_senha_seis_carac), 6,inputLayoutUser);
            if(!user6Caracter){
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutUser);
            }
        }

        if(senha){
            senha6Caracter = validador.validaMinCaracterInput(edtSenha, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutSenha);
            if(!senha6Caracter){
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutSenha);
            }
        }

        if(senhaConf){
            senha6CaracterConf = validador.validaMinCaracterInput(edtSenhaConf, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutConfS);
            if(!senha6CaracterConf){
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutConfS);
            }
        }

        if(profissao){
            // The result goes into the field, not the local profissao, which still holds the
            // required-field result for the final check.
            this.profissao = validador.validaMinCaracterInput(edtProfissao, getString(R.string.str_message_senha_tres_carac), 3, inputLayoutProf);
            if(!this.profissao){
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutProf);
            }
        }

        if(email){
            emailValido = validador.validaEmailCorreto(edtEmail.getText().toString());
            if(!emailValido){
                inputLayoutEmail.setError(getString(R.string.str_cad_user_email_invalido));
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutEmail);
                inputLayoutEmail.setFocusable(true);
                edtEmail.requestFocus();
            }else{
                inputLayoutEmail.setErrorEnabled(false);
            }
        }

        // Equality is compared only when both password fields have text, so an empty field shows
        // its required error instead of a mismatch.
        if(senha && senhaConf){
            senhasIguais = validador.validaCamposIguais(edtSenha, edtSenhaConf);
            if(!senhasIguais){
                inputLayoutConfS.setError(getString(R.string.str_cad_user_senha_diferente));
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutConfS);
                inputLayoutConfS.setFocusable(true);
                edtSenhaConf.requestFocus();
            }else{
                inputLayoutConfS.setErrorEnabled(false);
            }
        }

        // Combines the field flags from the length and document checks with the local presence and
        // format results; any false leaves the form showing its errors and sends nothing.
        if (this.nome6Caracter && this.cpfCnpjB && this.profissao && this.senha6Caracter && this.senha6CaracterConf
                && this.user6Caracter && this.profissao && nome && cpfCnpj && user && email && emailValido
                && senha && senhaConf && senhasIguais && telefone && profissao)
        {
            // Text is copied exactly as typed or masked, so the CPF/CNPJ and phone numbers keep
            // their mask characters in the object that is sent.
            this.user.setUsername(edtNome.getText().toString()) ;
            this.user.setCpfCnpj(edtCpfCnpj.getText().toString());
            this.user.setLogin(edtUsuario.getText().toString());
            this.user.setPassword(edtSenha.getText().toString());
            this.user.setEmail(edtEmail.getText().toString());
            this.user.setProfissao(edtProfissao.getText().toString());
            this.user.setTelefone(edtTelefone.getText().toString());
            this.user.setCelular(edtCelular.getText().toString());
            this.user.setNotificacoes(checkBoxNoti.isChecked());
            // The activity is passed as the context, and that context is handed on to CadUsuario
            // when the terms are accepted.
            showDialog(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Type 1 asks before leaving; confirming calls callFacebookLogout on a new LoginActivity
        // instance and finishes, while declining only closes the dialog.
        if(typeLogin == 1){
            AlertDialog.Builder confirm = new AlertDialog.Builder(this);
            confirm.setIcon(android.R.drawable.ic_dialog_alert);
            confirm.setTitle(R.string.str_title_sair);
            confirm.setMessage(R.string.str_logout_sair_complet_cad);
            confirm.setPositiveButton(R.string.str_sim, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginActivity login = new LoginActivity();
                    login.callFacebookLogout();
                    finish();
                }
            });
            confirm.setNegativeButton(R.string.str_nao, null);
            confirm.show();
        }else{
            // Other types go back normally and play the right-side transition.
            super.onBackPressed();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    /**
     * Expects the document with mask characters already removed. Exactly 11 digits goes to the CPF
     * check and more than 11 to the CNPJ check. Fewer than 11 is an incomplete CPF and gets its
     * error.
     */
    private boolean validaCpfCnpj(String doc){
        // Stays false in the short-length branch, so only a successful CPF or CNPJ check returns
        // true.
        boolean is = false;
        // Branching on digit count alone: exactly 11 goes to the CPF check, and 12 or more goes to
        // the CNPJ check.
        if(doc.length() == 11){
            is = validador.validaCPF(doc);
            if(!is){
                inputLayoutCpf.setError(getResources().getString(R.string.str_cad_user_cpf_invalido));
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutCpf);
            }else{
                is = true;
            }
        }else if(doc.length() > 11){
            is = validador.validaCNPJ(doc);
            if(!is){
                inputLayoutCpf.setError(getResources().getString(R.string.str_cad_user_cnpj_invalido));
                YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutCpf);
            } else{
                is = true;
            }
        }else{
            // For example "123456789" (9 digits) is neither length and gets the CPF-invalid error.
            inputLayoutCpf.setError(getResources().getString(R.string.str_cad_user_cpf_invalido));
            YoYo.with(Techniques.Shake).duration(700).playOn(inputLayoutCpf);
        }

        // The result is stored in cpfCnpjB by clickDone and is one of the conditions required
        // before the terms dialog opens.
        return is;
    }

}
