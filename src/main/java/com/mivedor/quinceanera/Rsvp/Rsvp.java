/*
 * Shows the RSVP list for this device's guest in the event whose guests live in Firestore under
 * events/event<number>/guests. onCreate binds the views and reads the event number from the
 * "profile" preferences. It then attaches two live listeners. One watches the "settings" document
 * to show the add-guest footer and set guestLimit and notificationsOn. The other, started by
 * loadGuests, watches guest documents whose "agent" equals the stored guestId. Each guest snapshot
 * rebuilds the parallel guests and guestIds lists for a new RsvpAdapter, the add-guest button
 * appends blank rows to those same lists, and onDestroy removes both listener registrations.
 */
package com.mivedor.quinceanera.Rsvp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Rsvp extends AppCompatActivity {
	String logTag = "Rsvp";
	String eventNumber;
	SharedPreferences prefs;
	FirebaseFirestore db;
	/**
	 * Parallel lists: guests.get(i) is shown with guestIds.get(i), and an empty id marks a row
	 * that has no stored document yet.
	 */
	List<Map<String, Object>> guests;
	List<String> guestIds;
	ImageView backgroundImage;
	LinearLayout navigation;
	TextView navigationTitle;
	ImageButton backButton;
	ImageButton editButton;
	ImageButton guestlistButton;
	TextView guestsText;
	Button addGuestButton;
	LinearLayout header;
	TextView headerTitle;
	LinearLayout footer;
	/**
	 * Copied from the settings field "rsvp-guests"; stays 0 until a settings snapshot with a
	 * positive value arrives.
	 */
	int guestLimit;
	boolean notificationsOn;
	UiHelper utils = new UiHelper();
	/**
	 * Stored id of this device's guest; loadGuests and the add button treat any id of 5 characters
	 * or fewer as not yet registered.
	 */
	String guestId = "";
	Map<String, Object> myGuest = null;
	String myGuestId = "";
	RsvpAdapter adapter;
	RecyclerView guestList;
	LinearLayoutManager layoutManager = new LinearLayoutManager(this);
	ImageView emptyImage;
	TextView emptyText;
	/**
	 * Passed to loadBackground and kept in a field so the targets stay referenced for the
	 * activity's lifetime.
	 */
	final ArrayList<Target> picassoTargets = new ArrayList<Target>();
	ListenerRegistration guestsRegistration;
	ListenerRegistration settingsRegistration;

	/**
	 * Chooses between a live query of this guest's entries and a single blank row for a device
	 * with no registered id, and installs a new adapter in both cases.
	 */
	public void loadGuests() {
		guestId = utils.getStringSetting("guestId", this);
		utils.getStringSetting("guestName", this);
		// A registered id lists every document this guest is agent of; otherwise the blank row
		// lets the user answer for themself first.
		if (guestId.length() > 5) {
			guestsRegistration = db.collection("events").
							document("event" + eventNumber).collection("guests").whereEqualTo("agent", guestId).
							addSnapshotListener(
											new EventListener<QuerySnapshot>() {
												@Override
												public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
													// Each snapshot rebuilds the lists from scratch, so
													// blank rows appended by the add button are replaced
													// by the stored set on every change.
													guests = new ArrayList<>();
													guestIds = new ArrayList<>();
													myGuest = new HashMap<>();
													myGuestId = "";
													// On a listener error the lists stay empty, the
													// adapter is left as it was, and empty-state mode 1
													// is shown.
													if (e != null) {
														AppLog.error(logTag, "Listen failed.", e);
														utils.loadEmptyState(emptyImage, emptyText, null, "Rsvp", 1, "", getBaseContext());
													}
													else {
														for (QueryDocumentSnapshot doc : snapshot) {
															// A document whose id equals its own agent is the
															// device's guest; every other match was added by
															// that guest. Example: docs "abc123" and "x9", both
															// with agent "abc123", give myGuest from "abc123"
															// and guests ["x9"] before the reorder below.
															if (doc.getId().equals(doc.get("agent"))) {
																myGuest = doc.getData();
																myGuestId = doc.getId();
															}
															else {
																guests.add(doc.getData());
																guestIds.add(doc.getId());
															}
														}
														// The current guest's own entry is shown first
														if (myGuestId.length() > 0) {
															guests.add(0, myGuest);
															guestIds.add(0, myGuestId);
														}
														// A fresh adapter per snapshot; a failure in
														// setAdapter is only printed so the listener keeps
														// running.
														adapter = new RsvpAdapter(Rsvp.this, guests, guestIds);
														try {
															guestList.setAdapter(adapter);
														}
														catch (Exception error) {
															error.printStackTrace();
														}
														if (guests.size() > 0) {
															utils.hideEmptyState(emptyImage, emptyText, null);
														}
														else {
															// Empty-state mode 0 is used when no document
															// matched the agent query.
															utils.loadEmptyState(emptyImage, emptyText, null, "Rsvp", 0, "", getBaseContext());
														}
													}
												}
											});
		}
		else {
			// Resetting to "" makes the add button show the confirm-first warning instead of
			// adding rows.
			guestId = "";
			guests = new ArrayList<>();
			guestIds = new ArrayList<>();
			// Placeholder with an empty name and confirm 0, paired with an empty id.
			Map<String, Object> data = new HashMap<>();
			data.put("name", "");
			data.put("confirm", 0);
			guests.add(data);
			guestIds.add("");
			adapter = new RsvpAdapter(Rsvp.this, guests, guestIds);
			try {
				guestList.setAdapter(adapter);
			}
			catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * Builds "<agentName> has confirmed participation" and pushes it only when settings turned
	 * notifications on. Nothing is sent when agentName equals the localized word for "You". When
	 * agentId differs from myGuestId and myGuest has a non-empty name, the text becomes
	 * "<agentName> (from <myGuest name>) has confirmed participation".
	 */
	public void notifyConfirmation(String agentName, String agentId) {
		if (!agentName.equals(utils.localize("Tu", "You", "Você", getBaseContext()))) {
			String message = agentName + " " +
							utils.localize("ha confirmado su participación", "has confirmed participation", "confirmou sua participação", getBaseContext());
			if (agentId != null) {
				AppLog.debug(logTag, "MGid: " + myGuestId + ". MG: " + myGuest);
				if (myGuestId.length() > 0 && !myGuestId.equals(agentId) && myGuest != null && myGuest.get("name").toString().length() > 0) {
					message = agentName + " (" +
									utils.localize("de ", "from ", "de ", getBaseContext()) + myGuest.get("name").toString() + ") " +
									utils.localize("ha confirmado su participación", "has confirmed participation", "confirmou sua participação", getBaseContext());
				}
			}
			if (notificationsOn) {
				utils.sendPushNotification(message, "rsvp", getBaseContext());
			}
		}
	}

	public void updateGuestsText() {
		// Only a limit of exactly 1 uses the singular sentence; any other value, including 0, uses
		// the "up to N" form.
		if (guestLimit == 1) {
			guestsText.setText(utils.localize("Puedes invitar a 1 persona", "You can invite 1 guest", "Você pode convidar 1 pessoa", this));
		}
		else {
			guestsText.setText(
							utils.localize("Puedes invitar hasta ", "You can invite up to ", "Você pode convidar até ", this) +
											String.valueOf(guestLimit) +
											utils.localize(" personas", " guests", " pessoas", this));
		}
	}

	/**
	 * Must run after setContentView because every view is looked up here; the footer starts hidden
	 * until the settings listener sees a positive limit.
	 */
	public void bindViews() {
		backgroundImage = findViewById(R.id.backgroundImage);
		navigation = findViewById(R.id.navigation);
		navigationTitle = findViewById(R.id.navigationTitle);
		backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
		editButton = findViewById(R.id.editButton);
		editButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent myIntent = new Intent(Rsvp.this, RsvpEdit.class);
								startActivity(myIntent);
							}
						});
		guestlistButton = findViewById(R.id.guestlistButton);
		guestlistButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent myIntent = new Intent(Rsvp.this, Guestlist.class);
								startActivity(myIntent);
							}
						});
		utils.applyFont(navigationTitle, "demi", getBaseContext());
		guestsText = findViewById(R.id.guestsTextView);
		header = findViewById(R.id.header);
		headerTitle = findViewById(R.id.headerTitle);
		addGuestButton = findViewById(R.id.addGuestButton);
		footer = findViewById(R.id.footer);
		emptyImage = findViewById(R.id.emptyImageView);
		emptyText = findViewById(R.id.emptyTextView);

		utils.styleWhiteButton(addGuestButton);
		utils.applyFont(headerTitle, "regular", getBaseContext());
		utils.applyFont(guestsText, "regular", getBaseContext());
		utils.applyFont(addGuestButton, "bold", getBaseContext());
		utils.applyThemeTextColor(headerTitle, getBaseContext());
		utils.applyThemeTextColor(guestsText, getBaseContext());

		footer.setVisibility(View.GONE);
		headerTitle.setText(
						utils.localize("Por favor, confirma o rechaza tu asistencia", "Please, confirm your presence or decline participation in the event", "Por favor, confirme sua presença ou recuse a participação do evento", getBaseContext()));
		addGuestButton.setText(utils.localize("+INVITADO", "+GUEST", "+CONVIDADO", getBaseContext()));
		addGuestButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The limit is compared with the current row count, which includes
								// the user's own row when present. Example: limit 2 with rows
								// [own, one invitee] gives 2 >= 2, so a third row is added; with 3
								// rows the warning toast is shown. The existing adapter is
								// refreshed with the same lists rather than replaced.
								if (guestId.length() > 5) {
									if (guestLimit >= guests.size()) {
										Map<String, Object> data = new HashMap<>();
										data.put("name", "");
										data.put("confirm", 0);
										guests.add(data);
										guestIds.add("");
										adapter.refreshGuests(guests, guestIds);
									}
									else {
										utils.showWarningToast(
														"No puedes invitar a más personas",
														"You can not invite more guests",
														"Você não pode mais convidar pessoas",
														Rsvp.this);
									}
								}
								else {
									utils.showWarningToast(
													"Confirma o rechaza tu asistencia antes de añadir a otros invitados",
													"Confirm or decline your attendance before adding other guests",
													"Confirme ou recuse sua participação antes de convidar pessoas",
													Rsvp.this);
								}
							}
						});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rsvp);

		this.bindViews();

		db = FirebaseFirestore.getInstance();

		// Read before any listener is attached because every document path is built from it; the
		// default "" gives the document id "event".
		prefs = getSharedPreferences("profile", MODE_PRIVATE);
		eventNumber = prefs.getString("eventNumber", "");

		utils.loadBackground(backgroundImage, picassoTargets, this);
		utils.applyHeaderStyle(navigation, navigationTitle, backButton, editButton, guestlistButton, "Rsvp", getBaseContext());
		utils.setButtonEnabledForUser(editButton, this);
		utils.setButtonEnabledForUser(guestlistButton, this);

		guestList = findViewById(R.id.listView);
		guestList.setHasFixedSize(false);
		guestList.setVerticalScrollBarEnabled(false);
		guestList.setLayoutManager(layoutManager);

		// Keep the keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		settingsRegistration = db.collection("events").document("event" + eventNumber).collection("guests").document("settings").
						addSnapshotListener(new EventListener<DocumentSnapshot>() {
							@Override
							public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
								if (e != null) {
									AppLog.error(logTag, "Listen failed.", e);
									footer.setVisibility(View.GONE);
								}
								else {
									if (snapshot != null && snapshot.exists()) {
										// Only a positive "rsvp-guests" shows the footer and
										// updates guestLimit and the flag; zero, a missing
										// document or an error hides the footer while guestLimit
										// keeps its last value.
										if (snapshot.getLong("rsvp-guests").intValue() > 0) {
											footer.setVisibility(View.VISIBLE);
											guestLimit = snapshot.getLong("rsvp-guests").intValue();
											try {
												notificationsOn = snapshot.getBoolean("rsvp-notifications");
											}
											catch (Exception conversionError) {
												// The flag may also be stored as a number
												if (snapshot.getLong("rsvp-notifications").intValue() == 0) {
													notificationsOn = false;
												}
												else {
													notificationsOn = true;
												}
											}
											updateGuestsText();
										}
										else {
											footer.setVisibility(View.GONE);
										}
									}
									else {
										footer.setVisibility(View.GONE);
									}
								}
							}
						});

		// Starts with empty lists so code reading them before the first guest snapshot finds
		// non-null lists.
		guests = new ArrayList<>();
		guestIds = new ArrayList<>();
		loadGuests();

		utils.hideSystemUi(getWindow());
	}

	/**
	 * Removing both registrations stops snapshots from calling into this activity's views after it
	 * is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (settingsRegistration != null) {
			settingsRegistration.remove();
		}
		if (guestsRegistration != null) {
			guestsRegistration.remove();
		}
		super.onDestroy();
	}
}
