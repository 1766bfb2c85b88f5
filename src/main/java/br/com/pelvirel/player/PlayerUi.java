/*
 * Static helpers that build the player's setup screens and dialogs in code: sizes are converted
 * from dp, and text views, panels, detail boxes and action buttons share one palette. panel stacks
 * a drawn figure-eight mark and the wordmark above a title and message in a vertical LinearLayout
 * to which further views can be appended, and scroll wraps such a panel. finish restyles an
 * AlertDialog: it sizes the window, then calls encaixar so a fitted player area overrides that
 * size, then styles whichever buttons exist.
 */
package br.com.pelvirel.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PlayerUi {
    static int dp(Context context, int value) {
        // Rounds value times display density, e.g. 24 dp at density 2.75 gives 66 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable background(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }

    static TextView text(Context context, String value, int size, int color) {
        TextView text = new TextView(context);
        text.setText(value);
        // setTextSize with a bare number takes the size as sp, so text also follows the user's
        // font scale.
        text.setTextSize(size);
        text.setTextColor(color);
        text.setPadding(0, dp(context, 5), 0, dp(context, 5));
        return text;
    }

    static LinearLayout panel(Activity activity, String title, String message) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 20));
        // Three-stop gradient running diagonally from top-left to bottom-right.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF0B1F45, 0xFF164EA9, 0xFF0A2450});
        background.setCornerRadius(dp(activity, 20));
        box.setBackground(background);
        LinearLayout brand = new LinearLayout(activity);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        // The drawn mark gets a fixed 74x42 dp box; Infinity scales its drawing to whatever box it
        // receives.
        brand.addView(new Infinity(activity), new LinearLayout.LayoutParams(
                dp(activity, 74), dp(activity, 42)));
        TextView logo = text(activity, "PELVIREL", 21, 0xFFFFFFFF);
        logo.setTypeface(null, android.graphics.Typeface.BOLD);
        brand.addView(logo);
        box.addView(brand);
        TextView heading = text(activity, title, 25, 0xFFFFFFFF);
        heading.setTypeface(null, android.graphics.Typeface.BOLD);
        box.addView(heading);
        box.addView(text(activity, message, 14, 0xFFD7E7FF));
        return box;
    }

    static ScrollView scroll(Activity activity, LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(content);
        return scroll;
    }

    static TextView detail(Activity activity) {
        TextView text = text(activity, "", 16, 0xFF183455);
        // Adds 4 dp of extra spacing between lines while keeping the line-height multiplier at 1.
        text.setLineSpacing(dp(activity, 4), 1);
        text.setPadding(dp(activity, 18), dp(activity, 14),
                dp(activity, 18), dp(activity, 14));
        text.setBackground(background(0xFFF1F6FF, dp(activity, 14)));
        // Full parent width and wrapped height, with spacing above and below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(activity, 12), 0, dp(activity, 8));
        text.setLayoutParams(params);
        return text;
    }

    static Button action(Activity activity, String label) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFF084DBD);
        button.setTextSize(16);
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.setMinHeight(dp(activity, 48));
        button.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8));
        // StateListDrawable uses the first entry whose states match, so focused and pressed must
        // come before the empty state set, which is the catch-all and has to stay last.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_focused},
                background(0xFFCDE2FF, dp(activity, 12)));
        selector.addState(new int[]{android.R.attr.state_pressed},
                background(0xFFCDE2FF, dp(activity, 12)));
        selector.addState(new int[]{}, background(0xFFF3F7FF, dp(activity, 12)));
        button.setBackground(selector);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(activity, 7), 0, 0);
        button.setLayoutParams(params);
        return button;
    }

    // Encaixa o diálogo na área em uso do player, salvo quando ela está esticada;
    // nos demais casos o diálogo fica na posição padrão.
    static AlertDialog encaixar(AlertDialog dialog, Activity activity) {
        // Any RuntimeException while changing window attributes is swallowed, leaving the dialog
        // at its default position.
        try {
            // Other activities, or a dialog without a window yet, get the dialog back unchanged.
            if (!(activity instanceof PlayerActivity) || dialog == null
                    || dialog.getWindow() == null) return dialog;
            // area is read as {width, height, left, top}; the window is anchored at its top-left
            // corner and moved to that offset.
            int[] area = ((PlayerActivity) activity).areaAtual();
            if (area == null || ((PlayerActivity) activity).areaEsticada()) return dialog;
            Window w = dialog.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = area[2];
            lp.y = area[3];
            lp.width = area[0];
            lp.height = area[1];
            w.setAttributes(lp);
            w.setLayout(area[0], area[1]);
        } catch (RuntimeException ignored) {
        }
        return dialog;
    }

    static void finish(AlertDialog dialog, Activity activity) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    background(0xFFF7FAFF, dp(activity, 20)));
            // Width is the smaller of 660 dp and 94% of the screen width, e.g. a 1080 px screen at
            // density 2 gives min(1320, 1015) = 1015 px; height wraps content.
            dialog.getWindow().setLayout(Math.min(
                    dp(activity, 660),
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.94)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Runs after the default sizing so a fitted area replaces that width and height.
        encaixar(dialog, activity);
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            // getButton returns null for buttons the dialog does not have, so only existing ones
            // are styled.
            if (dialog.getButton(which) != null) {
                dialog.getButton(which).setAllCaps(false);
                dialog.getButton(which).setTextColor(0xFF0759DF);
                dialog.getButton(which).setMinHeight(dp(activity, 48));
            }
        }
    }

    /**
     * Draws the figure-eight mark on a 100x60 virtual grid scaled to the view's size, so it
     * stretches to any box; it is excluded from accessibility services.
     */
    private static final class Infinity extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Infinity(Context context) {
            super(context);
            setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Scaling maps the 100x60 grid onto the view, e.g. a 148x84 px view scales by 1.48 on
            // both axes.
            canvas.scale(getWidth() / 100f, getHeight() / 60f);
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            Path path = new Path();
            // Four cubic curves all start and end at the center point (50,30), tracing the left
            // loop and then the right loop.
            path.moveTo(50, 30);
            path.cubicTo(15, -8, 0, 8, 8, 30);
            path.cubicTo(15, 52, 32, 48, 50, 30);
            path.cubicTo(85, -8, 100, 8, 92, 30);
            path.cubicTo(85, 52, 68, 48, 50, 30);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            // A small filled oval sits inside each loop, with fill style switched after the
            // outline is drawn.
            canvas.drawOval(22, 22, 26, 29, paint);
            canvas.drawOval(74, 22, 78, 29, paint);
            canvas.restore();
        }
    }
}
