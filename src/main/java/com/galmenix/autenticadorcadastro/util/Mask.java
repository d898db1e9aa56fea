/*
 * Builds TextWatchers that rewrite an EditText after every edit. Each edit strips everything but
 * digits and lays those digits back into a pattern. The one-pattern form passes its mask twice to
 * the two-pattern form, which picks the longer pattern by digit count. The watcher writes into the
 * same field it watches, so a flag keeps it from handling its own change.
 */
package com.galmenix.autenticadorcadastro.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Lays the typed digits into a mask where '#' stands for a digit, e.g. "(##)####-#####" turns
 * 1234567890 into (12)3456-7890. Digits past the mask are dropped.
 */
public class Mask {

    public static TextWatcher insert(final String mask, final EditText ediTxt) {
        return insert(mask, mask, ediTxt);
    }

    /**
     * Uses maskLonga once there are more digits than mask holds.
     */
    static TextWatcher insert(final String mask, final String maskLonga, final EditText ediTxt) {
        return new TextWatcher() {
            private boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }
                String digitos = s.toString().replaceAll("[^0-9]", "");
                // Only mask's '#' count is checked. With the 11-slot CPF mask, typing a 12th digit
                // switches to maskLonga.
                String maskUsada = digitos.length() > mask.replaceAll("[^#]", "").length() ? maskLonga : mask;
                StringBuilder texto = new StringBuilder();
                int i = 0;
                for (char m : maskUsada.toCharArray()) {
                    // Stops right after the last digit, so no literal follows it. Typing 12 into
                    // "(##)####-#####" gives "(12", not "(12)".
                    if (i == digitos.length()) {
                        break;
                    }
                    texto.append(m == '#' ? digitos.charAt(i++) : m);
                }
                // setText fires afterTextChanged again. The flag makes that nested call return at
                // once.
                isUpdating = true;
                ediTxt.setText(texto);
                // Puts the cursor at the end, since the rewritten text can be longer or shorter
                // than what was typed.
                ediTxt.setSelection(texto.length());
                isUpdating = false;
            }
        };
    }
}
