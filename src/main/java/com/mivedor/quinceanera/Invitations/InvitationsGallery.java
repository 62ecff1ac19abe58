/*
 * Shows a two-column gallery of digital invitations for the current event, built from two live
 * Firestore queries: the event's saved invitations, newest first by date, and the purchasable
 * templates, ordered by number. Each snapshot listener refreshes its own lists and sets its loaded
 * flag, and buildInvitationList merges only once both flags are set. The merge produces purchased,
 * saved and template sections, each led by a header entry, plus a parallel id list for
 * InvitationGalleryAdapter. The adapter is created on the first update and refreshed after that,
 * and both listeners stay attached until onDestroy removes them, so later database changes rebuild
 * the grid.
 */
package com.mivedor.quinceanera.Invitations;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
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

// activity for showing invitation templates
public class InvitationsGallery extends AppCompatActivity {
	// declaration
	String logTag = "InvitationsGallery";
	/**
	 * The "profile" preferences file supplies the event number that selects which event's
	 * invitations are queried.
	 */
	SharedPreferences preferences;
	UiHelper helper = new UiHelper();
	FirebaseFirestore firestore;
	/**
	 * Registrations are kept so onDestroy can detach both snapshot listeners.
	 */
	ListenerRegistration eventsListener, templatesListener;

	// layout
	LinearLayout navigationLayout;
	TextView navigationTitle;
	ImageButton backButton;
	TextView headerTextView;
	ImageView emptyImageView;
	TextView emptyTextView;
	NestedScrollView scrollView;
	RecyclerView recyclerView;
	/**
	 * Two spans per row. The span lookup that decides which entries fill both spans is set in
	 * onCreate.
	 */
	GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
	InvitationGalleryAdapter invitationsAdapter;

	// variables
	boolean eventsLoaded;
	/**
	 * Set by the templates listener. Together with eventsLoaded it keeps buildInvitationList from
	 * building the grid from only one of the two queries.
	 */
	boolean invitationsLoaded;
	/**
	 * Kept parallel to invitationIds: header entries get an empty-string id, so index i in one
	 * list always matches index i in the other.
	 */
	List<Map<String, Object>> invitationItems;
	List<String> invitationIds;
	/**
	 * The template, saved and purchased lists are rebuilt from scratch on each snapshot, so they
	 * mirror the latest query result rather than accumulating.
	 */
	ArrayList<Map<String, Object>> templateItems;
	ArrayList<String> templateIds;
	ArrayList<Map<String, Object>> savedItems;
	ArrayList<String> savedIds;
	ArrayList<Map<String, Object>> purchasedItems;
	ArrayList<String> purchasedIds;
	String eventNumber;
	final ArrayList<Target> pictureTargets = new ArrayList<Target>();

	// loads data from Firestore
	public void loadInvitations () {
		// The flags are reset before the listeners are attached, so the merge waits for the first
		// callback of each.
		eventsLoaded = false;
		invitationsLoaded = false;
		// event invitations
		eventsListener = firestore.collection("events").document("event" + eventNumber).collection("digital invitations").orderBy("date", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
			@Override public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
				// This is set even on error, so a failed query does not stop the other listener's
				// result from being shown.
				eventsLoaded = true;
				if (error != null) {
					AppLog.error(logTag, "event downloaded failed.", error);
					// On failure the grid is replaced with empty lists and the empty state is
					// shown, with 1 passed where the no-items case in buildInvitationList passes
					// 0.
					helper.loadEmptyState(emptyImageView, emptyTextView, null,"Invitations", 1, null, getBaseContext());
					invitationItems = new ArrayList<>();
					invitationIds = new ArrayList<String>();
					updateAdapter();
				} else {
					savedItems = new ArrayList<>();
					savedIds = new ArrayList<String>();
					purchasedItems = new ArrayList<>();
					purchasedIds = new ArrayList<String>();
					// add invitations to the list
					for (QueryDocumentSnapshot doc : value) {
						// A document counts as purchased only when its purchased field parses as
						// true. A missing field or any other value files it under saved.
						if (doc.get("purchased") != null && Boolean.parseBoolean(doc.get("purchased").toString())) {
							purchasedItems.add(doc.getData());
							purchasedIds.add(doc.getId());
						} else {
							savedItems.add(doc.getData());
							savedIds.add(doc.getId());
						}
					}
					// Does nothing further until the templates listener has also reported.
					buildInvitationList();
				}
			}
		});
		// invitation templates
		templatesListener = firestore.collection("purchase").document("settings").collection("invitations").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
			@Override public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
				// Set even on error, for the same reason as eventsLoaded.
				invitationsLoaded = true;
				if (error != null) {
					AppLog.error(logTag, "event downloaded failed.", error);
					helper.loadEmptyState(emptyImageView, emptyTextView, null,"Invitations", 1, null, getBaseContext());
					invitationItems = new ArrayList<>();
					invitationIds = new ArrayList<String>();
					updateAdapter();
				} else {
					// Templates come from the shared purchase/settings/invitations collection, not
					// from the event, in ascending number order.
					templateItems = new ArrayList<>();
					templateIds = new ArrayList<>();
					// add templates to the list
					for (QueryDocumentSnapshot document : value) {
						templateItems.add(document.getData());
						templateIds.add(document.getId());
					}
					// Does nothing further until the event listener has also reported.
					buildInvitationList();
				}
			}
		});
	}

	// updates the adapter
	public void updateAdapter () {
		// The adapter is created lazily on the first update. Later calls hand the new lists to
		// setData instead of replacing the adapter.
		if (invitationsAdapter == null) {
			invitationsAdapter = new InvitationGalleryAdapter(this, invitationItems, invitationIds);
			try {
				recyclerView.setAdapter(invitationsAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else invitationsAdapter.setData(invitationItems, invitationIds);
	}

	// set up view elements
	public void setupViews () {
		navigationLayout = (LinearLayout)findViewById(R.id.navigation);
		navigationTitle = (TextView)findViewById(R.id.navigationTitle);
		backButton = (ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener () {
			// Closes the gallery, then requests finalization and garbage collection.
			@Override public void onClick (View v) {finish(); System.runFinalization(); Runtime.getRuntime().gc(); System.gc();}
		});
		headerTextView = (TextView)findViewById(R.id.headerTextView);
		helper.applyFont(navigationTitle, "demi", getBaseContext());
		helper.applyFont(headerTextView, "regular", getBaseContext());
		scrollView = (NestedScrollView)findViewById(R.id.scrollView);
		emptyImageView = (ImageView)findViewById(R.id.emptyImageView);
		emptyTextView = (TextView)findViewById(R.id.emptyTextView);
		headerTextView.setText(helper.localize(
			"Elige una plantilla de la invitación y personalízala, indicando tu nombre, fecha del evento y cambiando el tipo de letra y el color. Puedes ver y ampliar cualquier invitación en una pestaña nueva.",
			"Choose an invitation template and customize it by specifying your name, event date, by changing fonts and colors. You can view and zoom any invitation.",
			"Escolha um modelo de convite e personalize-o especificando seu nome, data do evento, alterando fontes e cores. Você pode visualizar e aumentar qualquer convite.",
			getBaseContext()
		));
	}

	// display items into recycler view
	public void buildInvitationList () {
		// The merge runs only after both listeners have delivered at least once, whether they
		// succeeded or failed.
		if (eventsLoaded && invitationsLoaded) {
			invitationItems = new ArrayList<>();
			invitationIds = new ArrayList<>();
			// purchased items
			if (purchasedItems != null && purchasedItems.size() > 0) {
				// Each non-empty section is led by a map holding only a localized "header" title,
				// with an empty id to keep both lists aligned. For example, 2 purchased, 0 saved
				// and 5 templates give 9 entries: header, 2 purchased, header, 5 templates.
				Map<String, Object> headerItem = new HashMap<>();
				headerItem.put("header", helper.localize("Comprados", "Purchased", "Comprados", getBaseContext()));
				invitationItems.add(headerItem);
				invitationIds.add("");
				invitationItems.addAll(purchasedItems);
				invitationIds.addAll(purchasedIds);
			}
			// saved (event) items
			if (savedItems != null && savedItems.size() > 0) {
				Map<String, Object> headerItem = new HashMap<>();
				headerItem.put("header", helper.localize("Guardados", "Saved", "Salvos", getBaseContext()));
				invitationItems.add(headerItem);
				invitationIds.add("");
				invitationItems.addAll(savedItems);
				invitationIds.addAll(savedIds);
			}
			// template items
			if (templateItems != null && templateItems.size() > 0) {
				Map<String, Object> headerItem = new HashMap<>();
				headerItem.put("header", helper.localize("Plantillas", "Templates", "Modelos", getBaseContext()));
				invitationItems.add(headerItem);
				invitationIds.add("");
				invitationItems.addAll(templateItems);
				invitationIds.addAll(templateIds);
			}
			// show 'no items' message if there are no items
			if (invitationItems.size() > 0) {
				// A header only exists when its section has items, so the empty state appears only
				// when all three sections are empty.
				helper.hideEmptyState(emptyImageView, emptyTextView, null);
			} else {
				helper.loadEmptyState(emptyImageView, emptyTextView, null,"Invitations", 0, null, getBaseContext());
			}
			updateAdapter();
		}
	}

	/**
	 * Order matters: views are bound first, then the event number is read and the grid attached,
	 * and only then are the listeners started, because their callbacks use recyclerView, the
	 * empty-state views and eventNumber.
	 */
	@Override protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitations_gallery);
		setupViews();
		firestore = FirebaseFirestore.getInstance();
		// event number
		preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
		// Defaults to an empty string when no event number has been stored.
		eventNumber = preferences.getString("eventNumber","");
		preferences.getInt("userId", 1);
		// set up header
		helper.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null, "Edit", getBaseContext());
		navigationTitle.setText(helper.localize("INVITACIONES", "INVITATIONS", "CONVITES", getBaseContext()));
		scrollView = (NestedScrollView)findViewById(R.id.scrollView);
		// set up list view
		recyclerView = (RecyclerView)findViewById(R.id.listView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setVerticalScrollBarEnabled(false);
		// display 2 grid columns
		gridLayoutManager.setSpanSizeLookup((new GridLayoutManager.SpanSizeLookup() {
			// Entries whose adapter view type is 1 fill both columns, and any other view type
			// takes one of the two columns.
			@Override
			public int getSpanSize (int p) {
				// make section header span 2 columns
				return invitationsAdapter.getItemViewType(p) != 1 ? 1 : 2;
			}
		}));
		// The span lookup must be in place before the first layout pass.
		recyclerView.setLayoutManager(gridLayoutManager);
		// load event data
		loadInvitations();
		helper.hideSystemUi(getWindow());
	}

	@Override protected void onDestroy () {
		// Removing the registrations stops snapshot callbacks from updating the views of a
		// destroyed activity.
		if (eventsListener != null) eventsListener.remove();
		if (templatesListener != null) templatesListener.remove();
		super.onDestroy();
	}

	/**
	 * Only request code 101 is handled. Other codes fall through with no action.
	 */
	@Override public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode)  {
			case 101: {
				// if request is cancelled, result arrays are empty
				if (! (grantResults.length > 0 && grantResults[0] == 0)) {
					// Reached when the result arrays are empty because the request was cancelled,
					// or when the first result is not 0 (PackageManager.PERMISSION_GRANTED).
					AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(this, R.style.AlertDialogCustom));
					builder.setTitle(helper.localize("No hay acceso a Fotos", "No access to Photos", "Sem acesso a Fotos", getBaseContext()));
					builder.setMessage(helper.localize("Para permitir el acceso haz clic al botón Ajustes", "To permit access press Settings button", "Para permitir o acesso, clique no botão Ajustes", getBaseContext()));
					// The dialog cannot be dismissed by tapping outside it, so the user must
					// choose Settings or Cancel.
					builder.setCancelable(false);
					builder.setPositiveButton(helper.localize("Ajustes", "Settings", "Ajustes", getBaseContext()), new DialogInterface.OnClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int id2) {
							// application settings dialog
							Intent intent = new Intent();
							// Opens this app's details page in system settings, where the
							// permission can be granted by hand.
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getPackageName(), null));
							startActivity(intent);
						}
					});
					builder.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()), new DialogInterface.OnClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int id2) {
							// user cancelled the dialog
						}
					});
					builder.create().show();
				}
				return;
			}
		}
	}
}
