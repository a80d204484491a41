/*
 * Shows one picture full size: reads the images list and the idx position from the starting
 * intent's extras, then has Picasso load images[idx] into the full-size view with an animated
 * placeholder meanwhile.
 */
package com.seltero.facebookat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows one image full size: images[idx], from the extras that MainActivity.showFullImage puts.
 */
public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        Bundle b = getIntent().getExtras();
        // Both extras are required: without the list, images is null and the get below throws.
        ArrayList<String> images = b.getStringArrayList("images");
        int idx = b.getInt("idx");
        ImageView imageView = (ImageView) findViewById(R.id.fullImageView);
        Picasso.with(this).load(images.get(idx)).placeholder(R.drawable.animated_loading).into(imageView);
    }
}
