/*
 * A text view drawn in the regular Roboto face from the app's assets with bold styling. Each
 * constructor defers to the AppCompat base and then calls init only outside layout editor preview.
 */
package com.vellavex.ahjenti.CustomTextView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class TextViewMedium extends AppCompatTextView {
    public TextViewMedium(@NonNull Context context) {
        super(context);
        if(!isInEditMode())
            init();
    }

    public TextViewMedium(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode())
            init();
    }

    public TextViewMedium(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(!isInEditMode())
            init();
    }

    public void init(){
        // The bold look is derived from this regular face rather than loaded from a separate bold
        // font file.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"Roboto-Regular.ttf");
        // The face is requested with bold styling.
        setTypeface(typeface, Typeface.BOLD);
    }
}
