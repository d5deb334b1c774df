/*
 * Working replacement of the ColorDialog library's PromptDialog (not served by any registry),
 * written from the app's calls: a dialog with a band in the colour of its type, a title, a text
 * and one button.
 */
package cn.refactor.lib.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog extends Dialog {
    private final View mBand;
    private final TextView mTitle;
    private final TextView mContent;
    private final Button mPositive;
    private boolean mAnimationEnable;

    public PromptDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        mBand = new View(context);
        root.addView(mBand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 4));
        mTitle = new TextView(context);
        mTitle.setTextSize(20);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setPadding(pad, pad, pad, 0);
        root.addView(mTitle);
        mContent = new TextView(context);
        mContent.setTextColor(Color.DKGRAY);
        mContent.setPadding(pad, pad / 2, pad, pad);
        root.addView(mContent);
        mPositive = new Button(context);
        root.addView(mPositive);
        setContentView(root);
        setDialogType(0);
    }

    // 0 info, 1 help, 2 wrong, 3 success, 4 warning
    public PromptDialog setDialogType(int type) {
        int[] colors = {0xFF4A90E2, 0xFF9B59B6, 0xFFD0021B, 0xFF2E9E4F, 0xFFF5A623};
        mBand.setBackgroundColor(colors[Math.max(0, Math.min(type, colors.length - 1))]);
        return this;
    }

    public PromptDialog setAnimationEnable(boolean enable) {
        mAnimationEnable = enable;
        return this;
    }

    public PromptDialog setTitleText(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    public PromptDialog setContentText(CharSequence content) {
        mContent.setText(content);
        return this;
    }

    public PromptDialog setPositiveListener(CharSequence text, final OnPositiveListener listener) {
        mPositive.setText(text);
        mPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(PromptDialog.this);
            }
        });
        return this;
    }

    @Override
    public void show() {
        super.show();
        if (mAnimationEnable && getWindow() != null) {
            View decor = getWindow().getDecorView();
            decor.setAlpha(0f);
            decor.animate().alpha(1f).setDuration(200).start();
        }
    }

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }
}
