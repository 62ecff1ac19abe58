// Stand-in for RedMadRobot's input-mask library (not served here): formats an EditText by a mask
// such as "[0000]-[0000]" ('0' is a digit; other characters outside brackets are literals) and
// reports whether the mask is filled and the digits typed.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskedTextChangedListener implements TextWatcher {

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue);
    }

    private final String slots;
    private final ValueListener listener;
    private boolean editing;

    /**
     * The field argument is ignored, and only '0' is a slot. The library's other slots, such as
     * 'A' for a letter or '9' for an optional digit, would be written out here as literal
     * characters.
     */
    public MaskedTextChangedListener(String format, EditText field, ValueListener listener) {
        this.slots = format.replace("[", "").replace("]", "");
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editing) return;
        String digits = editable.toString().replaceAll("\\D", "");
        StringBuilder formatted = new StringBuilder();
        StringBuilder extracted = new StringBuilder();
        int next = 0;
        for (int i = 0; i < slots.length() && next < digits.length(); i++) {
            char slot = slots.charAt(i);
            if (slot == '0') {
                formatted.append(digits.charAt(next));
                extracted.append(digits.charAt(next++));
            } else {
                formatted.append(slot);
            }
        }
        if (!formatted.toString().equals(editable.toString())) {
            editing = true;
            editable.replace(0, editable.length(), formatted);
            editing = false;
        }
        if (listener != null) {
            listener.onTextChanged(formatted.length() == slots.length(), extracted.toString());
        }
    }
}
