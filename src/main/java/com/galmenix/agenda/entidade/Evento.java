/*
 * Holds one agenda event: its id, title and notes, start and end times, notification and alarm
 * settings, and folder, behind getters and setters that do no validation. The two full
 * constructors differ only in their sixth parameter, a preformatted date string in one and a
 * colour int in the other. No constructor sets twoEvent.
 */
package com.galmenix.agenda.entidade;

import java.util.Calendar;

public class Evento 
{
	private String id;
	private String nomeEvento;
	private String obs;
	/**
	 * The receivers take the start time in milliseconds, cast to int, as the reminder's
	 * notification id. The end time is used the same way as the alarm's id.
	 */
	private Calendar dataInicial;
	private Calendar dataFinal;
	private String dataFormatada;
	private int color;
	/**
	 * Stays false unless setTwoEvent is called.
	 */
	private boolean twoEvent;
	
	private int timeNotification;
	private Calendar dataAlert;
	private String dataInclusao;
	private String dataAlteracao;
	private String pasta;
	
	
	/**
	 * Leaves every reference null, every int 0 and twoEvent false.
	 */
	public Evento() {
	}
	
	
	/**
	 * Leaves color at 0. The Calendars are stored by reference, so later changes the caller makes
	 * to them also show through here.
	 */
	public Evento(String id, String nomeEvento, String obs,
			Calendar dataInicial, Calendar dataFinal, 
			String dataFormatada, int timeNoti, Calendar dataAlert, String dataInclusao, String dataAlteracao,String pasta) {
		this.id = id;
		this.nomeEvento = nomeEvento;
		this.obs = obs;
		this.dataInicial = dataInicial;
		this.dataFinal = dataFinal;
		this.dataFormatada = dataFormatada;
		this.timeNotification = timeNoti;
		this.dataAlert = dataAlert;
		this.dataInclusao = dataInclusao;
		this.dataAlteracao = dataAlteracao;
		this.pasta = pasta;
	}
	
	/**
	 * Leaves dataFormatada null. The other fields are filled the same way as in the constructor
	 * that takes a date string.
	 */
	public Evento(String id, String nomeEvento, String obs,
			Calendar dataInicial, Calendar dataFinal, 
			int color, int timeNoti, Calendar dataAlert, String dataInclusao, String dataAlteracao, String pasta) {
		this.id = id;
		this.nomeEvento = nomeEvento;
		this.obs = obs;
		this.dataInicial = dataInicial;
		this.dataFinal = dataFinal;
		this.color = color;
		this.timeNotification = timeNoti;
		this.dataAlert = dataAlert;
		this.dataInclusao = dataInclusao;
		this.dataAlteracao = dataAlteracao;
		this.pasta = pasta;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	
	public String getNomeEvento() {
		return nomeEvento;
	}

	public void setNomeEvento(String nomeEvento) {
		this.nomeEvento = nomeEvento;
	}

	public String getObs() {
		return obs;
	}

	public void setObs(String obs) {
		this.obs = obs;
	}

	public Calendar getDataInicial() {
		return dataInicial;
	}

	public void setDataInicial(Calendar dataInicial) {
		this.dataInicial = dataInicial;
	}

	public Calendar getDataFinal() {
		return dataFinal;
	}

	public void setDataFinal(Calendar dataFinal) {
		this.dataFinal = dataFinal;
	}

	public String getDataFormatada() {
		return dataFormatada;
	}

	public void setDataFormatada(String dataFormatada) {
		this.dataFormatada = dataFormatada;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isTwoEvent() {
		return twoEvent;
	}

	public void setTwoEvent(boolean twoEvent) {
		this.twoEvent = twoEvent;
	}

	public int getTimeNotification() {
		return timeNotification;
	}

	public void setTimeNotification(int timeNotification) {
		this.timeNotification = timeNotification;
	}

	public Calendar getDataAlert() {
		return dataAlert;
	}

	public void setDataAlert(Calendar dataAlert) {
		this.dataAlert = dataAlert;
	}

	public String getDataInclusao() {
		return dataInclusao;
	}

	public void setDataInclusao(String dataInclusao) {
		this.dataInclusao = dataInclusao;
	}

	public String getDataAlteracao() {
		return dataAlteracao;
	}

	public void setDataAlteracao(String dataAlteracao) {
		this.dataAlteracao = dataAlteracao;
	}

	public String getPasta() {
		return pasta;
	}


	public void setPasta(String pasta) {
		this.pasta = pasta;
	}
	
	
}
