/*
 * Draws the time, the date and the battery percentage on the left edge of an ImageView, one under
 * another. Each line's text size is shrunk until the line fits the view's width. The constructor
 * registers a battery receiver at once, and detaching from the window unregisters it and cancels
 * the timer. Attaching starts a timer that refreshes the time and date strings every 500 ms.
 * Redraws come from the battery receiver and from the timer when the time string changes, and the
 * theme name picks the colours.
 */
package com.bririvio.walletlockscreennew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.widget.ImageView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LockScreenClockView extends ImageView {
	private Typeface typeface;
	private String dateText = "";
	private String timeText = "";
	private String lastTimeText = "";
	private String batteryText = "";

	private Rect textBounds;
	private String theme;
	
	private Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG);

	private EmbossMaskFilter embossFilter;

	private Timer timer;
	private BroadcastReceiver batteryReceiver;

	public LockScreenClockView(Context context, Typeface typeface, String theme) {
		super(context);
		this.typeface = typeface;
		this.textBounds = new Rect();
		this.theme = theme;
		// Light direction (1,1,1), ambient 0.1, specular 5, blur radius 10. The same filter is set
		// on the paint for every line.
		this.embossFilter = new EmbossMaskFilter(new float[] { 1f, 1f, 1f },
				0.1f, 5, 10);

		// batteryText stays empty, and so draws nothing, until a battery broadcast arrives. The
		// level extra is shown as it arrives, with "%" added.
		context.registerReceiver(batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra("level", 0);
				batteryText = String.valueOf(level) + "%";
				postInvalidate();
			}
		}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onAttachedToWindow() {
		timer = new Timer();
		// The first run is after 1 ms, then one every 500 ms. It runs on the timer's thread, which
		// is why it calls postInvalidate rather than invalidate.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				dateText = DateFormat.format("E, dd MMM", new Date()).toString();

				timeText = DateFormat
						.format("hh:mm aa", new Date()).toString();

				// redraw only when the displayed minute changes
				try{
					// "10:41 AM" then "10:41 AM" makes no redraw, and "10:42 AM" makes one, so the
					// view repaints about once a minute, within half a second of the change. The
					// date string changes only at midnight, when the time string also changes, so
					// it needs no check of its own.
					if(!lastTimeText.equals(timeText)){
						postInvalidate();
					}
					lastTimeText = timeText;
				}
				catch(Exception e){
					timeText = "";
				}
			}
		}, 1, 500);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		timer.cancel();
		getContext().unregisterReceiver(batteryReceiver);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		System.out.println("Painting content");
		paint.setMaskFilter(embossFilter);

		int canvasWidth = getWidth();
		// For any theme not named here, the paint keeps whatever colour it last had.
		if(theme.equals("Prison")){
			paint.setColor(Color.WHITE);
		} else if (theme.equals("Creepy_Door")){
			paint.setColor(Color.WHITE);
		} else if (theme.equals("GlassWindow")){
			paint.setColor(Color.WHITE);
		}
		int yPos = 0;
		int xPos = 0;
		paint.setTypeface(typeface);
		// Starts at 300 px and steps down 1 px until the text fits. For a 400 px view and a time
		// that measures 560 px at 300, it goes down to about 214. An empty string measures 0, so
		// it stays at 300.
		paint.setTextSize(300);
		while (paint.measureText(timeText) > (canvasWidth)) {
			paint.setTextSize(paint.getTextSize() - 1);
		}

		// The height comes only from the first 5 characters ("hh:mm"), and the baseline is set 5
		// px below that height.
		paint.getTextBounds(timeText, 0, Math.min(5, timeText.length()), textBounds);
		canvas.drawText(timeText, xPos, yPos + textBounds.height() + 5, paint);

		// yPos adds up each line's height and gap, so each line's baseline sits below the one
		// before it.
		yPos = yPos + textBounds.height() + 5;
		if (theme.equals("GlassWindow")) {
			paint.setColor(Color.WHITE);
		} else if (theme.equals("Creepy_Door")) {
			paint.setColor(Color.BLACK);
		} else if (theme.equals("Prison")) {
			paint.setColor(Color.WHITE);
		}
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(300);
		while (paint.measureText(dateText) > (canvasWidth)) {
			paint.setTextSize(paint.getTextSize() - 1);
		}

		paint.getTextBounds(dateText, 0, Math.min(5, dateText.length()), textBounds);
		canvas.drawText(dateText, xPos, yPos + textBounds.height() + 10, paint);

		yPos = yPos + textBounds.height() + 10;
		if(theme.equals("GlassWindow")){
			paint.setColor(Color.WHITE);
		} else if (theme.equals("Creepy_Door")){
			paint.setColor(0xff330000);
		} else if (theme.equals("Prison")){
			paint.setColor(Color.RED);
		}
		
		//narrower text area for the prison theme
		if (theme.equals("Prison")) {
			// For Prison, the battery line is fitted to 20 px less width. The change is local to
			// this draw.
			canvasWidth -= 20;
		}
		
		paint.setTypeface(typeface);
		paint.setTextSize(300);
		while (paint.measureText(batteryText) > (canvasWidth)) {
			paint.setTextSize(paint.getTextSize() - 1);
		}
		// The height comes from the first 2 characters, which are the battery digits.
		paint.getTextBounds(batteryText, 0, Math.min(2, batteryText.length()), textBounds);
		canvas.drawText(batteryText, xPos, yPos + textBounds.height() + 10, paint);
	}
}
