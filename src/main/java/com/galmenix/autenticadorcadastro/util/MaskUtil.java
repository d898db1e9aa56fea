package com.galmenix.autenticadorcadastro.util;

import android.text.TextWatcher;
import android.widget.EditText;

/**
 * CPF and CNPJ masks. With cpfOuCnpj the CPF mask gives way to the CNPJ mask once more than 11
 * digits are typed, so one field takes both.
 */
public class MaskUtil {

    private static final String CPF_MASK = "###.###.###-##";
    private static final String CNPJ_MASK = "##.###.###/####-##";

    public static TextWatcher insert(EditText editText, MaskType maskType, boolean cpfOuCnpj) {
        if (maskType == MaskType.CNPJ) {
            return Mask.insert(CNPJ_MASK, editText);
        }
        return Mask.insert(CPF_MASK, cpfOuCnpj ? CNPJ_MASK : CPF_MASK, editText);
    }
}
