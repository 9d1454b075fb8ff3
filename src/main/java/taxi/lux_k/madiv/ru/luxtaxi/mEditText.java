/*
 * An EditText that shows a clear icon at its right edge while it holds text, and empties itself
 * when that icon is pressed. The constructor sets plain-text input without suggestions and adds a
 * watcher that sets or removes the right compound drawable after each edit. The touch handler
 * reads that same drawable to decide whether a press landed on it.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class mEditText extends EditText {

    /**
     * Points to this same view so the anonymous watcher can reach it.
     */
    mEditText editText =null;

    public mEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = this;
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_TEXT);
        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Show the clear icon on the right only while there is text
                if(s.length() > 0){
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel), null);
                }else{
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int eventaction = e.getAction();
        try {
            if (eventaction == MotionEvent.ACTION_DOWN) {
                // Index 2 is the right drawable; it is null while the field is empty, so presses
                // then go straight to normal handling.
                Drawable x = editText.getCompoundDrawables()[2];
                if (x != null) {
                    int x1 = (int) e.getX();
                    int y = (int) e.getY();
                    // Example: width 400, icon width 48, right padding 16 gives a hit range for x
                    // of 342 to 394.
                    Rect bounds = x.getBounds();
                    // Touch on the clear icon (with a 10px margin) clears the text
                    if (x1 >= this.getWidth() - bounds.width() - 10 &&
                            x1 <= this.getWidth() - this.getPaddingRight() + 10 &&
                            y >= this.getPaddingTop() - 10 && y <= this.getHeight() - this.getPaddingBottom() + 10) {

                        // This also fires afterTextChanged, which removes the icon, so the next
                        // line repeats that step.
                        this.setText("");

                        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                        editText.requestFocus();

                        // Returning false skips super and does not consume the press, so this view
                        // gets no further events of that gesture.
                        return false;

                    }
                }
            }
            this.invalidate();
        }catch (Exception ex){}
        return super.onTouchEvent(e);
    }
}
