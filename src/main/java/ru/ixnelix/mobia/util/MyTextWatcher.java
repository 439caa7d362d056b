/*
 * Forwards every edit of one EditText to AbstractFragment.AddParam, using the field's tag as the
 * parameter name, so the field must have a tag set.
 */
package ru.ixnelix.mobia.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import ru.ixnelix.mobia.fragment.AbstractFragment;

public class MyTextWatcher implements TextWatcher {

    private EditText mEditText;

    public MyTextWatcher(EditText et) {
        mEditText = et;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        String fld = mEditText.getTag().toString();
        String value = s.toString();
        // indexOf > 0 matches "_DATE" only after the first character of the tag. For such fields
        // the typed date gains a midnight time part.
        if (fld.indexOf("_DATE") > 0) value = value+" 00:00:00";

        AbstractFragment.AddParam(fld, value, "'");
    }

    @Override
    public void afterTextChanged(Editable s) { }

}
