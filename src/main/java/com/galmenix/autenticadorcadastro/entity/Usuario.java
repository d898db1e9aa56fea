/*
 * Holds a user's account data, sign-in and password-change fields, and account flags, all as plain
 * String or boolean fields reached through accessors. The class does no checking or formatting of
 * its own, so every value is stored exactly as it was set. Some fields have only a setter. They
 * are still carried wherever the object goes, because Java serialization and Gson both work on
 * fields rather than accessors.
 */
package com.galmenix.autenticadorcadastro.entity;

import java.io.Serializable;

/**
 * User of the sign-in module. It travels between screens as a Serializable extra and is stored by
 * Gson as JSON under "usuario".
 */
public class Usuario implements Serializable
{
	/**
	 * Number-like and date-like values such as cpfCnpj, telefone and dataNascimento are Strings
	 * too, so whatever text was set is kept.
	 */
	private String id;
	private String login;
	private String password;
	/**
	 * novaSenhaConf has a setter but no getter here. It is still written out when the object is
	 * serialized or turned into JSON, since both read non-transient fields directly.
	 */
	private String novaSenha;
	private String novaSenhaConf;
	private String email;
	private String emailSecundario;
	private String username;
	private String cpfCnpj;
	private String profissao;
	private String telefone;
	private String celular;
	/**
	 * dataNascimento, dicaSenha, ie, razaoSocial and sexo also have setters only, so nothing in
	 * this class reads them back.
	 */
	private String dataNascimento;
	private String dicaSenha;
	private String ie;
	private String razaoSocial;
	private String sexo;
	private String foto;
	private String codigoFb;
	/**
	 * The token travels with the user, so any copy that is stored or passed as an extra carries it
	 * too.
	 */
	private String token;
	/**
	 * The booleans start false. With the implicit no-argument constructor, a JSON object that
	 * lacks one of them leaves it false.
	 */
	private boolean emailConfirmado;
	/**
	 * cadastroCompletado and filhos have setters only. Like the write-only Strings, they are kept
	 * through serialization.
	 */
	private boolean cadastroCompletado;
	private boolean senhaRedefinida;
	private boolean notificacoes;
	private boolean filhos;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNovaSenha() {
		return novaSenha;
	}

	public void setNovaSenha(String novaSenha) {
		this.novaSenha = novaSenha;
	}

	public void setNovaSenhaConf(String novaSenhaConf) {
		this.novaSenhaConf = novaSenhaConf;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmailSecundario() {
		return emailSecundario;
	}

	public void setEmailSecundario(String emailSecundario) {
		this.emailSecundario = emailSecundario;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getProfissao() {
		return profissao;
	}

	public void setProfissao(String profissao) {
		this.profissao = profissao;
	}

	public String getTelefone() {
		return telefone;
	}

	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}

	public String getCelular() {
		return celular;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}

	public void setDataNascimento(String dataNascimento) {
		this.dataNascimento = dataNascimento;
	}

	public void setDicaSenha(String dicaSenha) {
		this.dicaSenha = dicaSenha;
	}

	public void setIe(String ie) {
		this.ie = ie;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

	public void setSexo(String sexo) {
		this.sexo = sexo;
	}

	public String getFoto() {
		return foto;
	}

	public void setFoto(String foto) {
		this.foto = foto;
	}

	public String getCodigoFb() {
		return codigoFb;
	}

	public void setCodigoFb(String codigoFb) {
		this.codigoFb = codigoFb;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isEmailConfirmado() {
		return emailConfirmado;
	}

	public void setEmailConfirmado(boolean emailConfirmado) {
		this.emailConfirmado = emailConfirmado;
	}

	public void setCadastroCompletado(boolean cadastroCompletado) {
		this.cadastroCompletado = cadastroCompletado;
	}

	public boolean isSenhaRedefinida() {
		return senhaRedefinida;
	}

	public void setSenhaRedefinida(boolean senhaRedefinida) {
		this.senhaRedefinida = senhaRedefinida;
	}

	public boolean isNotificacoes() {
		return notificacoes;
	}

	public void setNotificacoes(boolean notificacoes) {
		this.notificacoes = notificacoes;
	}

	public void setFilhos(boolean filhos) {
		this.filhos = filhos;
	}
}
