/*
 * Displays a swipeable gallery of images whose URI strings come in the launching intent's "imgs"
 * string list extra. The strings are parsed into Uris and given to a pager adapter, and a circle
 * indicator tracks the pager's page. A back image closes the screen with a slide animation.
 */
package com.calnedor.services.utils.OpenImage;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.calnedor.services.R;
import com.calnedor.services.adapter.ImagePagerAdapter2;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class OpenImagesActivity extends Activity {
    private ViewPager imagePager;
    private CircleIndicator imageIndicator;
    private ImagePagerAdapter2 adapter;
    private List<Uri> imageUris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_images);
        List<String> imgs = getIntent().getStringArrayListExtra("imgs");
        imageUris = new ArrayList<>();
        // Each string is parsed with Uri.parse and kept in the same order as the extra.
        for (int i=0;i<imgs.size();i++){
            imageUris.add(Uri.parse(imgs.get(i)));
        }
        imagePager = (ViewPager) findViewById(R.id.image_open_pager);
        imageIndicator = (CircleIndicator) findViewById(R.id.image_open_indicator);
        adapter = new ImagePagerAdapter2(this,imageUris);
        imagePager.setAdapter(adapter);
        // The indicator is bound after setAdapter because it reads the pager's adapter to draw its
        // dots.
        imageIndicator.setViewPager(imagePager);
        ImageView btn = (ImageView) findViewById(R.id.open_img_back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish, this swaps the default exit animation for the
                // right-slide pair.
                overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
            }
        });
    }
}
