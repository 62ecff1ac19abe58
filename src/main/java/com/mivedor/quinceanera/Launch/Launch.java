/*
 * Shows the current event's launch image and lets the user replace it. onCreate reads the event
 * number from the "profile" preferences and listens to that event's Firestore images collection.
 * Each snapshot looks for a document with id "launch". If it finds one, it remembers that
 * document's image URL in photoUrl and hands it to the helper loader; if no launch document has
 * been seen yet, it shows an empty state instead. The edit button and the empty-state button both
 * open FullScreenCrop with that URL, and onDestroy removes the listener.
 */
package com.mivedor.quinceanera.Launch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.Other.FullScreenCrop;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class Launch extends AppCompatActivity {
	String eventNumber;
	/**
	 * Stays empty until a snapshot contains the launch document, and later snapshots do not reset
	 * it; the empty-state check below reads only its length.
	 */
	String selectedSection = "";
	/**
	 * Stays empty until the launch document is read, so tapping either button before then sends an
	 * empty photo extra to the crop screen.
	 */
	String photoUrl = "";
	SharedPreferences preferences;
	UiHelper helper = new UiHelper();
	ImageButton backButton;
	ImageButton editButton;
	ImageView emptyImageView;
	TextView emptyTextView;
	Button emptyButton;
	ImageView launchImageView;
	FirebaseFirestore db;
	ListenerRegistration imagesRegistration;
	/**
	 * Passed to the image loader to hold its Target objects, because Picasso keeps only weak
	 * references to targets.
	 */
	final ArrayList<Target> picassoTargets = new ArrayList<>();
	String logTag = "Launch";

	public void initViews() {
		backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		editButton = findViewById(R.id.editButton);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Launch.this, FullScreenCrop.class);
				intent.putExtra("cropImage", "launch");
				intent.putExtra("photo", photoUrl);
				startActivity(intent);
			}
		});
		emptyImageView= findViewById(R.id.emptyImageView);
		emptyTextView=findViewById(R.id.emptyTextView);
		emptyButton=findViewById(R.id.emptyButton);
		emptyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Launch.this, FullScreenCrop.class);
				intent.putExtra("cropImage", "launch");
				intent.putExtra("photo", photoUrl);
				startActivity(intent);
			}
		});

		launchImageView = findViewById(R.id.launchImageView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch);
		initViews();
		db = FirebaseFirestore.getInstance();
		preferences = getSharedPreferences("profile", MODE_PRIVATE);
		eventNumber = preferences.getString("eventNumber", "");
		helper.setButtonEnabledForUser(editButton, Launch.this);
		// The path is events/event<eventNumber>/images; with no stored number the document id is
		// just "event".
		imagesRegistration = db.collection("events")
				.document("event" + eventNumber)
				.collection("images")
				.addSnapshotListener(new EventListener<QuerySnapshot>() {
					@Override
					public void onEvent(QuerySnapshot value,
								  FirebaseFirestoreException e) {
						// On a listen error, shows the empty state in mode 1 with no button label
						// and returns before the snapshot is read.
						if (e != null) {
							AppLog.error(logTag, "Listen failed.", e);
							helper.loadEmptyState( emptyImageView,  emptyTextView,  emptyButton, "Launch", 1,"",getBaseContext());
							return;
						}
						for (QueryDocumentSnapshot document : value) {
							if (document.getId().equals("launch")) {
								selectedSection = document.getId();
								// The image field must be present, because toString is called on
								// it here and again in the loader call below.
								photoUrl = document.get("image").toString();
								helper.loadImageWithFallback(document.get("image").toString(), "null-notfit",
										launchImageView, picassoTargets, false,
										Launch.this);
							}
						}
						if (selectedSection.length() == 0) {
							helper.loadEmptyState( emptyImageView,  emptyTextView,  emptyButton, "Launch", 0,helper.localize("SUBIR","UPLOAD","CARREGAR",getBaseContext()),getBaseContext());
						}else {
							helper.hideEmptyState( emptyImageView,  emptyTextView,  emptyButton);
						}
					}
				});
		helper.hideSystemUi(getWindow());
	}

	@Override
	protected void onDestroy() {
		// Stops snapshot callbacks from updating this activity's views after it is destroyed, and
		// clears the field so removal happens once.
		if (imagesRegistration != null) {
			imagesRegistration.remove();
			imagesRegistration = null;
		}
		super.onDestroy();
	}
}
