package smsr.com.sc.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * KeyboardHelper is a utility class with the methods
 * for manipulating a virtual keyboard in the app
 */
public class KeyboardHelper {

    /**
     * Show the virtual keyboard
     * @param ctx -- context used to obtain the input method service
     */
    public static void showKeyboard(final Context ctx, final View textField) {
         InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // SHOW_IMPLICIT asks for the keyboard without forcing it; a failure is only printed.
            mgr.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Hide the virtual keyboard
     * @param ctx -- context used to obtain the input method service
     */
    public static void hideKeyboard(final Context ctx, final View textField) {
        InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // Hides only when this field has focus, so a keyboard opened for another view stays
            // up.
            if (textField.hasFocus()) {
                // The field's window token picks the window; flags 0 put no condition on hiding.
                mgr.hideSoftInputFromWindow(textField.getWindowToken(), 0);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
