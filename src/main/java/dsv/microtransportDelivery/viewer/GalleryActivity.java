/*
 * Lets the user look at signature images in a grid and mark which ones are selected, then hands
 * that choice back to the caller. The image URIs and a parallel list of selection flags arrive as
 * intent extras. The adapter edits the flag list in place, and the OK button returns it under the
 * same key.
 */
package dsv.microtransportDelivery.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import dsv.microtransportDelivery.R;

import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity {

    private GridView imageGrid;
    private ImageAdapter mAdpt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mt_gallery);

        ArrayList<Uri> signUris = getIntent().getParcelableArrayListExtra("SIGNURIS");
        ArrayList<String> selectedImages = getIntent().getStringArrayListExtra("SELECTEDSIGNIMAGES");

        imageGrid = (GridView) findViewById(R.id.gridview);

        mAdpt = new ImageAdapter(this, signUris , selectedImages);
        imageGrid.setAdapter(mAdpt);

        Button btnOK = (Button) findViewById(R.id.btnFinish);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The adapter hands back the same list it was given, with its edits. Pressing Back
                // instead skips setResult, so the caller gets RESULT_CANCELED and no list.
                intent.putStringArrayListExtra("SELECTEDSIGNIMAGES", mAdpt.getSelectedList());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
