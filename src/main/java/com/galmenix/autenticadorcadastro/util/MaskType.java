/*
 * Names the two mask kinds, CPF and CNPJ, as enum constants.
 */
package com.galmenix.autenticadorcadastro.util;

public enum MaskType {
    CPF,
    CNPJ
}
