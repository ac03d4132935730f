/*
 * Draws up to sixteen rectangular tiles, each over a darker border, inside a fixed area measured
 * in density-independent units. setTileRect places or hides one tile from percentage coordinates,
 * selectTile colours one red, and onDraw paints each border and then its tile. Changes show on the
 * view's next draw.
 */
package com.brileno.netplaymobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class TileDrawableView extends View {

	private float density;
	private ArrayList<ShapeDrawable> tiles = new ArrayList<>(16);
	private ArrayList<ShapeDrawable> borders = new ArrayList<>(16);
	/**
	 * Drawing area and spacing in dp, multiplied by the display density when bounds are set.
	 */
	private static int tileHeight = 140;
	private static int tileWidth = 245;
	private static int margin = 5;
	private static int gap = 3;

	public TileDrawableView(Context context, AttributeSet attrs) {
		super(context, attrs);

		density = context.getResources().getDisplayMetrics().density;

		for (int i = 0; i < 16; i++) {
			tiles.add(i, new ShapeDrawable(new RectShape()));
			tiles.get(i).getPaint().setColor(Color.LTGRAY);

			borders.add(i, new ShapeDrawable(new RectShape()));
			borders.get(i).getPaint().setColor(Color.DKGRAY);
		}
	}

	/**
	 * Out-of-range numbers, such as -1, clear every highlight and select nothing.
	 */
	public void selectTile(int tileNumber) {						
		for (int i = 0; i < 16; i++) {
			tiles.get(i).getPaint().setColor(Color.LTGRAY);
		}
		if (tileNumber >= 0 && tileNumber < 16) {
			tiles.get(tileNumber).getPaint().setColor(Color.RED);
        }
	}

	/**
	 * Coordinates are percentages of the area, with x0 and x1 given before y0 and y1; an empty or
	 * inverted rectangle hides the tile.
	 */
	public void setTileRect(int tileNumber, int x0, int x1, int y0, int y1) {			


		if (tileNumber >= 0 && tileNumber < 16) {
			if (x0 < x1 && y0 < y1) {

				borders.get(tileNumber).setVisible(true, false);
				tiles.get(tileNumber).setVisible(true, false);
				borders.get(tileNumber).setAlpha(255);
				tiles.get(tileNumber).setAlpha(255);

				// At density 1, x0 = 0 and x1 = 50 give a border from 5 to 5 + 50 * 235 / 100 =
				// 122.
				int left = x0 * (tileWidth - 2 * margin) / 100;
				int top = y0 * (tileHeight - 2 * margin) / 100;
				int right = x1 * (tileWidth - 2 * margin) / 100;
				int bottom = y1 * (tileHeight - 2 * margin) / 100;
				borders.get(tileNumber).setBounds((int) ((margin + left) * density), 
						(int) ((margin + top) * density),
						(int) ((margin + right) * density),
						(int) ((margin + bottom) * density));

				// The tile is inset inside its border: with the same numbers it spans 8 to 5 + 50
				// * 229 / 100 = 119, leaving a 3 dp border strip on each side.
				left = x0 * (tileWidth - 2 * (margin + gap)) / 100;
				top = y0 * (tileHeight - 2 * (margin + gap)) / 100;
				right = x1 * (tileWidth - 2 * (margin + gap)) / 100;
				bottom = y1 * (tileHeight - 2 * (margin + gap)) / 100;
				tiles.get(tileNumber).setBounds((int) ((margin + gap + left) * density), 
						(int) ((margin + gap + top) * density),
						(int) ((margin + right) * density),
						(int) ((margin + bottom) * density));
			} else {
				borders.get(tileNumber).setVisible(false, false);
				tiles.get(tileNumber).setVisible(false, false);
				borders.get(tileNumber).setAlpha(0);
				tiles.get(tileNumber).setAlpha(0);
			}
		}
		
		// Any change of layout clears the highlight, so call selectTile again afterwards.
		for (int i = 0; i < 16; i++) {
			tiles.get(i).getPaint().setColor(Color.LTGRAY);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each border is painted before its tile so the tile covers all but the border's edge.
		for (int i = 0; i < 16; i++) {
			borders.get(i).draw(canvas);
			tiles.get(i).draw(canvas);
		}
	}
}
