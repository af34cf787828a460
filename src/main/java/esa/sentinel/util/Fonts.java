/*
 * Loads the regular and bold typefaces from the HTML folder of the app assets once, at
 * construction, and exposes them as final fields.
 */
package esa.sentinel.util;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts {

    public final Typeface regularFont;
    public final Typeface boldFont;

    public Fonts(Context context) {
        regularFont = Typeface.createFromAsset(context.getAssets(), "HTML/NotesEsaReg.otf");
        boldFont = Typeface.createFromAsset(context.getAssets(), "HTML/NotesEsaBol.otf");
    }
}
