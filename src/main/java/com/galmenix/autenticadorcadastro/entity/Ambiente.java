package com.galmenix.autenticadorcadastro.entity;

/**
 * Access environment of a user, picked from the list that LoginAsync shows when there are several.
 */
public class Ambiente {

    private String id;
    private String descricao;
    private String nomeUser;

    public Ambiente(String id, String descricao, String nomeUser) {
        this.id = id;
        this.descricao = descricao;
        this.nomeUser = nomeUser;
    }

    public String getId() {
        return id;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getNomeUser() {
        return nomeUser;
    }
}
