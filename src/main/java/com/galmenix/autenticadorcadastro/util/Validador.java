package com.galmenix.autenticadorcadastro.util;

import android.support.design.widget.TextInputLayout;
import android.util.Patterns;
import android.widget.EditText;

/**
 * Field checks of the sign-in screens. A failed check shows its message on the field, or on its
 * layout, when mostraErro is true; a passed one clears it.
 */
public class Validador {

    public static boolean validaCampoNotNullInput(EditText editText, String mensagem, boolean mostraErro, TextInputLayout inputLayout) {
        if (editText.getText().toString().trim().length() == 0) {
            if (mostraErro) {
                inputLayout.setError(mensagem);
            }
            return false;
        }
        inputLayout.setErrorEnabled(false);
        return true;
    }

    public static boolean validaCampoNotNull(EditText editText, String mensagem, boolean mostraErro) {
        if (editText.getText().toString().trim().length() == 0) {
            if (mostraErro) {
                editText.setError(mensagem);
            }
            return false;
        }
        editText.setError(null);
        return true;
    }

    public static boolean validaMinCaracterInput(EditText editText, String mensagem, int minimo, TextInputLayout inputLayout) {
        if (editText.getText().toString().length() < minimo) {
            inputLayout.setError(mensagem);
            return false;
        }
        inputLayout.setErrorEnabled(false);
        return true;
    }

    public static boolean validaCamposIguais(EditText campo, EditText outroCampo) {
        return campo.getText().toString().equals(outroCampo.getText().toString());
    }

    public static boolean validaEmailCorreto(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * 11 digits, the last two being the check digits; a number of one repeated digit is refused.
     */
    public static boolean validaCPF(String cpf) {
        if (!cpf.matches("\\d{11}") || cpf.matches("(\\d)\\1{10}")) {
            return false;
        }
        return digito(cpf, 9, 11) == cpf.charAt(9) - '0' && digito(cpf, 10, 11) == cpf.charAt(10) - '0';
    }

    /**
     * 14 digits, the last two being the check digits; a number of one repeated digit is refused.
     */
    public static boolean validaCNPJ(String cnpj) {
        if (!cnpj.matches("\\d{14}") || cnpj.matches("(\\d)\\1{13}")) {
            return false;
        }
        return digito(cnpj, 12, 9) == cnpj.charAt(12) - '0' && digito(cnpj, 13, 9) == cnpj.charAt(13) - '0';
    }

    /**
     * Check digit of the first n digits: the weights run from 2 at the rightmost digit up to
     * pesoMaximo, then start again at 2; the digit is 11 minus the sum mod 11, or 0 when that is 10
     * or more.
     */
    private static int digito(String numero, int n, int pesoMaximo) {
        int soma = 0;
        for (int i = 0; i < n; i++) {
            soma += (numero.charAt(i) - '0') * (2 + (n - 1 - i) % (pesoMaximo - 1));
        }
        int resto = 11 - soma % 11;
        return resto >= 10 ? 0 : resto;
    }
}
