/*
 * A vertical panel with a caption, a text box capped at 32 characters and an OK button, used as an
 * on-screen text prompt. call shows it and records a TextContainer target plus password and
 * upper-case modes. Pressing OK hides the panel and hands the text to the target, while the back
 * key hides it without sending anything.
 */
package com.belvaren.funtag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KeyboardView extends LinearLayout implements View.OnClickListener {
    private static final int MAX_LENGTH = 32;

    private TextView caption=null;
    private EditText edit=null;
    private Button btn=null;
    private TextContainer target=null;
    /**
     * Set by call; makes getText return the entered text in upper case.
     */
    private boolean set_upcase=false;

	public KeyboardView(Context context) {
		super(context);
        caption=new TextView(context);
        caption.setTextColor(Color.BLACK);
        caption.setTextSize(30.0f);
        caption.setText("Enter text");
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0xFFA0A0A0);
        addView(caption);
        edit=new EditText(context);
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGTH) });
        btn=new Button(context);
        btn.setText("OK");
        btn.setOnClickListener(this);
        addView(edit);
        addView(btn);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setCaption(String txt) {
        caption.setText(txt);
    }

    public void setText(String txt) {
        edit.setText(txt);
    }

    public String getText() {
        // Uses the upcase mode from the most recent call, so "abc" comes back as "ABC" only if
        // that call passed upcase true.
        return set_upcase ? edit.getText().toString().toUpperCase() : edit.getText().toString();
    }

    @Override
    public void onClick(View view) {
        // Hides first, then delivers; target is kept after hiding, so it is reused until the next
        // call replaces it.
        leave();
        if (target!=null)
            target.setText(getText());
    }

    public void leave() {
        setVisibility(GONE);
    }

    public void call(TextContainer object, boolean password, boolean upcase) {
        setVisibility(VISIBLE);
        target=object;
        set_upcase=upcase;
        // Password mode masks the typed characters; otherwise the single-line method keeps input
        // on one line.
        if (password) {
            edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            edit.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            leave();
            return true;
        }

        return super.onKeyDown(keyCode,event);
    }

}
