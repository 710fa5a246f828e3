/*
 * Plays a clip bundled as a raw resource as soon as the screen opens. A close button shares the
 * back key's exit animation, sliding out at the top.
 */
package com.taldavia.beston.activity;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.taldavia.beston.R;
import com.taldavia.beston.util.FontManager;

/**
 * Plays the product's clip. It slides in from the top, so it leaves the same way.
 */
public class VideoActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Typeface mFont = FontManager.getTypeface(this, "fonts/MaterialIcons.ttf");
        FontManager.markAsIconContainer(findViewById(R.id.close_btn), mFont);

        TextView closeBtn = (TextView) findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.product_clip));
        // VideoView begins playing once the video is prepared, so starting right after setting the
        // uri is enough.
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_top);
    }
}
