package com.galmenix.autenticadorcadastro.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.galmenix.autenticadorcadastro.R;
import com.galmenix.autenticadorcadastro.async.EditarUserAsync;
import com.galmenix.autenticadorcadastro.entity.Usuario;
import com.galmenix.autenticadorcadastro.util.UserSessionManager;
import com.galmenix.autenticadorcadastro.util.Validador;

import es.dmoral.toasty.Toasty;

/**
 * Classe que permite ao usuario, com seu acesso ja feito, alterar algumas informações, menos login, tbm altera ao mesmo tempo as informaçãos
 * no servidor
 */
public class EditarUserActivity extends AppCompatActivity {

	private UserSessionManager  session;
	private Bundle              extras;
	private Gson                gson;
	private Validador           validador;// classe que possui metodos de validaçõs dos campos de edição
	private String              urlServ;// url do servidor que irá cadastrar no banco os dados do usuario
	private Usuario             user;   // informa;cões sobre o usuário à ser editado
	private String              namePref = "", appId = "";

	private TextInputLayout inputLayoutNovaS, inputLayoutConfNovaS, inputLayoutEmail, inputLayoutEmailSecund;
	private EditText        edtUsuario, edtNovaSenha, edtSenhaConfNovaSenha, edtEmail, edtEmailSec;
	/**
	 * Shared between the focus listeners in onCreate and clickDone.
	 */
	private boolean         novaSenha6Caracter, novaSenha6CaracterConf, senhaLem;

	private static final String URL_DADOS_PESSOAIS = "v1/usuarios/";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editar_user);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Non-null only because setSupportActionBar ran just above.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_in);

		gson = new Gson();
		validador = new Validador();
		extras = getIntent().getExtras();

		if (extras != null) {

			if (extras.containsKey("namePref"))
				this.namePref = extras.getString("namePref");
			if (extras.containsKey("appId"))
				this.appId = extras.getString("appId");
		}

		session = new UserSessionManager(getApplicationContext(), namePref);

		inputLayoutNovaS = findViewById(R.id.inputLayoutEdtNovaSenha);
		inputLayoutConfNovaS = findViewById(R.id.inputLayoutEdtConfNovaSenha);
		inputLayoutEmail = findViewById(R.id.inputLayoutEdtEmail);
		inputLayoutEmailSecund = findViewById(R.id.inputLayoutEdtEmailSecund);

		edtUsuario = findViewById(R.id.editTextEdtUsuario);

		edtNovaSenha = findViewById(R.id.editTextEdtNovaSenha);
		edtNovaSenha.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Checks only on focus loss with text present, so leaving the field empty shows no
				// error.
				if (!hasFocus && edtNovaSenha.getText().length() > 0) {
					novaSenha6Caracter = validador.validaMinCaracterInput(edtNovaSenha, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutNovaS);
				}
			}
		});
		edtSenhaConfNovaSenha = findViewById(R.id.editTextEdtConfNovaSenha);
		edtSenhaConfNovaSenha.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && edtSenhaConfNovaSenha.getText().length() > 0) {
					novaSenha6CaracterConf = validador.validaMinCaracterInput(edtSenhaConfNovaSenha, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutConfNovaS);
				}
			}
		});

		edtEmail = findViewById(R.id.editTextEdtEmail);
		edtEmailSec = findViewById(R.id.editTextEdtEmailSecund);

		// When nothing is stored, Gson returns null for the empty string, and the fields stay
		// blank.
		String json = session.pref.getString("usuario", "");
		user = gson.fromJson(json, Usuario.class);

		if (user != null) {
			// The password is read from the session separately from the stored JSON. confirmaSenha
			// compares against it later.
			user.setPassword(session.returnPassw());
			edtUsuario.setText(user.getLogin());
			edtEmail.setText(user.getEmail());
			edtEmailSec.setText(user.getEmailSecundario());
		}

		/**
		 * PEGA A URL DE CADASTRO DO USUÁRIO
		 */
		urlServ = session.pref.getString("urlServ", "");
	}

	/**
	 * Infla o menu toolbar do topo da activity
	 *
	 * @param menu
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflat menu to toolbar
		getMenuInflater().inflate(R.menu.menu_edt_user, menu);

		return true;
	}

	/**
	 * <p>
	 * Evento de clique do botão de salvar, na toolbar, quando acionado o evento o sistema
	 * executa o metodo para solicitar os dados no servidor
	 * </p>
	 *
	 * @param item
	 * @return boolean
	 * @see #clickDone() method
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.action_done) {
			// Connectivity is checked before any validation. When offline, only a warning is shown
			// and nothing is validated.
			if (!session.isOnline(getApplicationContext())) {

				Toasty.warning(getApplicationContext(), getString(R.string.str_no_conect_internet), Toast.LENGTH_LONG, true).show();
			} else {
				clickDone();
			}
		} else {
			return super.onOptionsItemSelected(item);
		}

		// Home and save both report the item as handled.
		return true;
	}

	/**
	 * <h1>Verifica Campos</h1>
	 * <p>
	 * Metodo executado quando o usuario clica em salvar no menu superior
	 * Faz primeiro a validação dos campos
	 * </p>
	 */
	private void clickDone() {

		/**
		 * Mensagem generica usada em EditText
		 */
		String campoObg = getString(R.string.str_preencha_campo) + " ";
		boolean novaSenha, email, emailValido = false, emailSecundValido = true, senhaIguais = false,
				dicaIgualSenha = true;

		// True when the new password field has text. It decides whether the confirmation checks
		// run, and it is passed to the dialog as isDigsNewSenha.
		novaSenha = validador.validaCampoNotNull(edtNovaSenha, "", false);

		if (novaSenha) {
			novaSenha6Caracter = validador.validaMinCaracterInput(edtNovaSenha, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutNovaS);
			if (!novaSenha6Caracter) {
				YoYo.with(Techniques.Shake)
						.duration(700)
						.playOn(inputLayoutNovaS);
			}

			boolean senhaConf = validador.validaCampoNotNullInput(edtSenhaConfNovaSenha, campoObg + getString(R.string.str_cad_user_conf_senha), true, inputLayoutConfNovaS);
			if (!senhaConf) {
				YoYo.with(Techniques.Shake)
						.duration(700)
						.playOn(inputLayoutConfNovaS);

				edtSenhaConfNovaSenha.requestFocus();
			}

			if (senhaConf) {
				novaSenha6CaracterConf = validador.validaMinCaracterInput(edtSenhaConfNovaSenha, getString(R.string.str_message_senha_seis_carac), 6, inputLayoutConfNovaS);
				if (!novaSenha6CaracterConf) {
					YoYo.with(Techniques.Shake)
							.duration(700)
							.playOn(inputLayoutConfNovaS);
				}
			}

			// These flags are fields that the focus listeners also set, so their values can come
			// from an earlier focus change.
			if (novaSenha6Caracter && novaSenha6CaracterConf) {
				senhaIguais = validador.validaCamposIguais(edtNovaSenha, edtSenhaConfNovaSenha);
				if (!senhaIguais) {
					inputLayoutConfNovaS.setError(getString(R.string.str_cad_user_senha_diferente));
					YoYo.with(Techniques.Shake)
							.duration(700)
							.playOn(inputLayoutConfNovaS);
					inputLayoutConfNovaS.setFocusable(true);

					edtSenhaConfNovaSenha.requestFocus();
				} else {
					inputLayoutConfNovaS.setErrorEnabled(false);
				}
			}

		} else {/*
			se a senha estver vazia os campos de confirmação também sea estar vazio
			*/
			novaSenha6Caracter = true;
			// An empty new password counts as valid for every password check, so only the email
			// checks decide.
			novaSenha6CaracterConf = true;
			senhaIguais = true;
		}

		email = validador.validaCampoNotNullInput(edtEmail, campoObg + getString(R.string.str_cad_user_email), true, inputLayoutEmail);
		if (!email) {
			YoYo.with(Techniques.Shake)
					.duration(700)
					.playOn(inputLayoutEmail);

			edtEmail.requestFocus();
		}

		if (email) {
			emailValido = validador.validaEmailCorreto(edtEmail.getText().toString());

			if (!emailValido) {
				inputLayoutEmail.setError(getString(R.string.str_cad_user_email_invalido));
				YoYo.with(Techniques.Shake)
						.duration(700)
						.playOn(inputLayoutEmail);

				inputLayoutEmail.setFocusable(true);

				edtEmail.requestFocus();
			} else {
				inputLayoutEmail.setErrorEnabled(false);
			}
		}

		// senhaLem is forced true here, and emailSecundValido and dicaIgualSenha start true and
		// never change. The final check therefore rests on the password flags, email and
		// emailValido.
		senhaLem = true;

		/*
		 * validação de todos os campos
		 */
		if (novaSenha6Caracter
				&& novaSenha6CaracterConf
				&& senhaLem
				&& email
				&& emailValido
				&& emailSecundValido
				&& senhaIguais
				&& dicaIgualSenha) {

			/*
			* Coloca as informaçãos recentemente digitadas no objeto Usuario
			*/
			user.setNovaSenha(edtNovaSenha.getText().toString());
			// These values are written to the shared user object before confirmation, so they
			// remain on it even if the dialog is cancelled.
			user.setNovaSenhaConf(edtSenhaConfNovaSenha.getText().toString());
			user.setEmail(edtEmail.getText().toString());
			user.setEmailSecundario(edtEmailSec.getText().toString());

			/*
			* chama o dialog para confirmar a identidade do usuario
			*/
			showDialogEdit(user, novaSenha);
		}
	}

	private void showDialogEdit(final Usuario usuario, final boolean isDigsNewSenha) {

		LayoutInflater inflater = getLayoutInflater();
		// A null parent is passed because the dialog supplies the container through setView.
		final View view = inflater.inflate(R.layout.view_edit_user, null);

		/*
		* DIALOG
		*/
		AlertDialog.Builder builder = new AlertDialog.Builder(EditarUserActivity.this)
				.setTitle(getString(R.string.str_message_confirmacao))
				.setIcon(R.drawable.ic_key_variant_black_24dp)
				.setView(view);

		final TextInputLayout textInputLayoutSenha = (TextInputLayout) view.findViewById(R.id.inputLayoutPasswordConf);
		final EditText editTextSenha = (EditText) view.findViewById(R.id.editTextPasswordAtual);

		builder.setPositiveButton(getString(R.string.str_login_btn_salvar), new DialogInterface.OnClickListener() {

			// Left empty on purpose. It exists only so the dialog creates a positive button, whose
			// listener is replaced after show().
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//não faz nada aqui, somente depois do show
			}
		});

		builder.setNegativeButton(getString(R.string.str_login_btn_cancel), null);

		final AlertDialog dialogs = builder.create();
		// The listener on the positive button is replaced only after show(), because getButton
		// returns a button only once the dialog is shown. The replacement handler does not dismiss
		// on its own, so the dialog stays open after a wrong password.
		dialogs.show();

		/*
		* Usado para deixar o dialog aberto caso a senha seja errada
		*/
		dialogs.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				confirmaSenha(editTextSenha, usuario, isDigsNewSenha, dialogs, textInputLayoutSenha);

			}
		});

		editTextSenha.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// keyEvent can be null for IME actions, so it is checked before getKeyCode.
				if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

					confirmaSenha(editTextSenha, usuario, isDigsNewSenha, dialogs, textInputLayoutSenha);
				}
				// Returning false leaves the editor's default handling of the key in place.
				return false;
			}
		});
	}

	/**
	 * <h1>Confirma Senha</h1>
	 * <p>
	 * Metodo que faz ainda uma validação da senha digitda pelo usuario
	 * </p>
	 *
	 * @param edtSenha        edit view com senha digitada pelo usuario
	 * @param usuario         objeto usuario com informações para edição
	 * @param isDigsNewSenha  se o usuario digitou uma nova senha
	 * @param dialog          dialog em que foi chamado
	 * @param inputLayoutSenha texto de erro para colocar na editView para validação
	 */
	private void confirmaSenha(EditText edtSenha, Usuario usuario, boolean isDigsNewSenha, AlertDialog dialog, TextInputLayout inputLayoutSenha) {

		String campoObg = getString(R.string.str_preencha_campo) + " ";
		boolean senha = validador.validaCampoNotNullInput(edtSenha, campoObg + getString(R.string.str_edt_user_senha_atual), true, inputLayoutSenha);
		if (senha) {
			// The typed password is checked against the one loaded from the session in onCreate.
			// Here user and usuario are the same object, because clickDone passes the field.
			String senhaAntida = user.getPassword();
			if (!edtSenha.getText().toString().equals(senhaAntida)) {
				Toasty.warning(getBaseContext(), getString(R.string.str_dados_user_senha_incorreta), Toast.LENGTH_LONG, true).show();
			} else {
				// With no new password typed, the current password is kept on the object sent to
				// the server.
				if (!isDigsNewSenha) {
					/*
					 * Para preservar a senha
					 */
					usuario.setPassword(senhaAntida);
				}

				/*
				* Solicitação de edição de dados do usuário, ao servidor, via web service
				*/
				EditarUserAsync edit = new EditarUserAsync(EditarUserActivity.this, usuario, namePref);
				// The URL is the base string plus the fixed path plus the user id. For example, id
				// 42 gives base + "v1/usuarios/42".
				edit.execute(new String[]{getString(R.string.url_autenticador) + URL_DADOS_PESSOAIS + usuario.getId()});

				// The dialog closes only after the request starts. An empty or wrong password
				// keeps it open.
				dialog.dismiss();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so the exit animation applies to the finishing
		// activity.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
}
