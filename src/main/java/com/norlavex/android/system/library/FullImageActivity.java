/*
 * Shows one image full screen, either from a local file path in the "image_path" extra or from a
 * URL in the "image_url" extra loaded by Universal Image Loader. The return button closes the
 * activity.
 */
package com.norlavex.android.system.library;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.system.library.view.FullImageView;

import java.io.File;

public class FullImageActivity extends Activity {
	private ImageButton btnReturn;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_imagefull);

		FullImageView imageDetail = (FullImageView) findViewById(R.id.system_imagefull_image);
		// The file path wins when both extras are present. With neither extra, the view stays
		// empty.
		if (getIntent().hasExtra("image_path")) {
			String imagePath = getIntent().getStringExtra("image_path");
			Uri uri = Uri.fromFile(new File(imagePath));
			imageDetail.setImageURI(uri);			
		} else if (getIntent().hasExtra("image_url")) {			
			String imageUrl = getIntent().getStringExtra("image_url");
			ImageLoader.getInstance().displayImage(imageUrl, imageDetail);
		}

		btnReturn = (ImageButton) findViewById(R.id.system_imagefull_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
