// Stand-in for the PromptDialog of the colordialog library (cn.refactor.lib.colordialog): a prompt
// with a title, a message and one button, coloured by its type, built in code.
package cn.refactor.lib.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog extends Dialog {

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    // The callers use type 2 for their error prompts.
    private static final int TYPE_ERROR = 2;
    private static final int ERROR_COLOR = Color.rgb(0xE5, 0x4B, 0x4B);
    private static final int DEFAULT_COLOR = Color.rgb(0x3F, 0x7F, 0xD8);

    private final float density;
    private final LinearLayout root;
    private final TextView titleView;
    private final TextView contentView;
    private final Button positiveButton;
    private boolean animationEnable;

    public PromptDialog(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setMinimumWidth(dp(280));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        root.setBackground(background);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(dp(16), dp(20), dp(16), dp(20));
        root.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        contentView = new TextView(context);
        contentView.setTextColor(Color.DKGRAY);
        contentView.setTextSize(15);
        contentView.setGravity(Gravity.CENTER);
        contentView.setPadding(dp(16), dp(16), dp(16), dp(16));
        root.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        positiveButton = new Button(context);
        positiveButton.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(dp(16), 0, dp(16), dp(16));
        root.addView(positiveButton, buttonParams);

        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setDialogType(0);
    }

    /** Type 2 is an error prompt (red); any other type gets the plain colour. */
    public PromptDialog setDialogType(int type) {
        // Only type 2 gets its own colour in this stub, and no icon is shown; the library's
        // PromptDialog gives each of its types (info, help, wrong, success, warning) its own
        // colour and icon.
        int color = type == TYPE_ERROR ? ERROR_COLOR : DEFAULT_COLOR;
        float r = dp(8);
        GradientDrawable header = new GradientDrawable();
        header.setColor(color);
        header.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        titleView.setBackground(header);
        positiveButton.setBackgroundColor(color);
        return this;
    }

    public PromptDialog setAnimationEnable(boolean enable) {
        animationEnable = enable;
        return this;
    }

    public PromptDialog setTitleText(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public PromptDialog setContentText(CharSequence text) {
        contentView.setText(text);
        return this;
    }

    public PromptDialog setPositiveListener(CharSequence text, final OnPositiveListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(v -> listener.onClick(PromptDialog.this));
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (animationEnable) {
            AnimationSet enter = new AnimationSet(true);
            enter.addAnimation(new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
            enter.addAnimation(new AlphaAnimation(0f, 1f));
            enter.setDuration(200);
            root.startAnimation(enter);
        }
    }

    private int dp(int value) {
        return Math.round(value * density);
    }
}
