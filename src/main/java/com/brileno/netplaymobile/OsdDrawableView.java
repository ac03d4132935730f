/*
 * Draws a fixed on-screen-display preview: a black 245x140 dp background, a light grey frame inset
 * 5 dp, and a red highlight rectangle on top, drawn in that order so the highlight stays visible.
 * setHighlightBounds places the highlight as percentages of the frame.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class OsdDrawableView extends View {

    private ShapeDrawable frame;
    private ShapeDrawable background;
    private ShapeDrawable highlight;
    private float density;

    public OsdDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;

        frame = new ShapeDrawable( new RectShape());
        background = new ShapeDrawable( new RectShape());
        highlight = new ShapeDrawable( new RectShape());

        frame.getPaint().setColor(Color.LTGRAY);
        background.getPaint().setColor(Color.BLACK);
        highlight.getPaint().setColor(Color.RED);

        background.setBounds(0,0,(int)(245*density),(int)(140*density));
        frame.setBounds((int)(5*density),(int)(5*density),(int)(240*density),(int)(135*density));

    }

    /**
     * Takes left, right, top and bottom as 0 to 100 percent, mapped onto the 235x130 dp frame
     * starting at 5 dp; integer division runs before scaling by density. Example: l=50 gives
     * 235*50/100=117, plus 5 is 122, and at density 2 that is 244 px.
     */
    public void setHighlightBounds(int l, int r, int t, int b) {
        int left, right, top, bottom;

        left = (int)((((235*l)/100)+5)*density);
        top = (int)((((130*t)/100)+5)*density);
        right = (int)((((235*r)/100)+5)*density);
        bottom = (int)((((130*b)/100)+5)*density);

        highlight.setBounds(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas c) {
        background.draw(c);
        frame.draw(c);

        highlight.draw(c);
    }
}
