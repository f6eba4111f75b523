/*
 * Compound view that inflates the share layout into itself and sends clicks from its four child
 * buttons to one listener set from outside. Both constructors run init, which must bind all four
 * buttons before any click can arrive.
 */
package com.evvotec.android.customviews.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvotec.android.R;

public class ShareView extends LinearLayout implements View.OnClickListener {
    private View albumButton;
    private TextView twitterButton;
    private TextView facebookButton;
    private TextView emailButton;

    /**
     * Null until a caller sets it; while it is null, button clicks are ignored.
     */
    private OnClickListener onClickListener;

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShareView(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.share_layout, this);
        albumButton = findViewById(R.id.albumButton);
        twitterButton = (TextView) findViewById(R.id.twitterButton);
        facebookButton = (TextView) findViewById(R.id.facebookButton);
        emailButton = (TextView) findViewById(R.id.emailButton);

        // This view receives each child's clicks, so onClick can pass the clicked child on and the
        // listener can tell the buttons apart by id.
        albumButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    /**
     * The listener is only stored and is not attached to the container, so clicks on the container
     * outside the buttons never reach it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public void showAlbumButton() {
        albumButton.setVisibility(View.VISIBLE);
    }
}
