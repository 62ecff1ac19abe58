/*
 * Lets the user edit the RSVP settings document events/event<number>/guests/settings. It covers
 * how many extra guests each guest may add, from 0 to 9, and whether RSVP notifications are on.
 * onCreate binds the views and attaches a live listener that copies the stored values into
 * guestCount and notificationsOn and redraws them. The minus, plus and notification buttons change
 * only these local fields and set dirty. Save merges both values into the document, and on success
 * updates this device's messaging topic subscription and clears dirty. The back button asks before
 * leaving while dirty is 1.
 */
package com.mivedor.quinceanera.Rsvp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.HashMap;
import java.util.Map;

public class RsvpEdit extends AppCompatActivity {
	String logTag = "RsvpEdit";
	UiHelper utils = new UiHelper();
	String eventNumber;
	SharedPreferences prefs;
	FirebaseFirestore db;
	LinearLayout navigation;
	TextView navigationTitle;
	ImageButton backButton;
	TextView guestsNumberTitle;
	ImageButton minusButton;
	TextView guestsNumber;
	ImageButton plusButton;
	Button notificationsButton;
	TextView notificationsTitle;
	Button saveButton;
	ProgressBar saveProgress;
	Button openListButton;
	TextView openListTitle;
	/**
	 * Kept within 0..9 by the minus and plus handlers; stays 0 when the settings document does not
	 * exist.
	 */
	int guestCount = 0;
	boolean notificationsOn;
	/**
	 * 1 after any local change, 0 after a successful save or any settings snapshot; the back
	 * button reads it to decide whether to show the exit dialog.
	 */
	int dirty = 0;
	ListenerRegistration settingsListener;

	/**
	 * Subscribes or unsubscribes this device to the topic "rsvp" + eventNumber to match
	 * notificationsOn, so event number 12 gives topic "rsvp12". A failed task is only logged and
	 * not retried.
	 */
	public void updateSubscription() {
		if (notificationsOn) {
			FirebaseMessaging.getInstance().subscribeToTopic("rsvp" + eventNumber).addOnCompleteListener(
							new OnCompleteListener<Void>() {
								@Override
								public void onComplete(Task<Void> task) {
									if (!task.isSuccessful()) {
										AppLog.info(logTag, "not subscribed");
									}
								}
							});
		}
		else {
			FirebaseMessaging.getInstance().unsubscribeFromTopic("rsvp" + eventNumber).addOnCompleteListener(
							new OnCompleteListener<Void>() {
								@Override
								public void onComplete(Task<Void> task) {
									if (!task.isSuccessful()) {
										AppLog.info(logTag, "still subscribed");
									}
								}
							});
		}
	}

	/**
	 * Uses the same texts and colours as the notifications toggle, green (76, 218, 100) for on and
	 * grey (170, 170, 170) for off, and shows guestCount as a plain number.
	 */
	public void showSettings() {
		if (notificationsOn) {
			notificationsButton.setText(utils.localize("Notificaciones activadas", "Notifications enabled", "Notificações ativadas", getBaseContext()));
			notificationsButton.setTextColor(Color.argb(255, 76, 218, 100));
		}
		else {
			notificationsButton.setText(utils.localize("Notificaciones desactivadas", "Notifications disabled", "Notificações desativadas", getBaseContext()));
			notificationsButton.setTextColor(Color.argb(255, 170, 170, 170));
		}
		guestsNumber.setText(String.valueOf(guestCount));
	}

	public void bindViews() {
		navigation = findViewById(R.id.navigation);
		navigationTitle = findViewById(R.id.navigationTitle);
		backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// With unsaved changes the exit dialog decides whether to leave;
								// otherwise the screen closes at once.
								if (dirty == 1) {
									utils.showExitDialog(RsvpEdit.this);
								}
								else {
									finish();
								}
							}
						});
		guestsNumberTitle = findViewById(R.id.guestsNumberTitle);
		guestsNumber = findViewById(R.id.guestsNumber);
		minusButton = findViewById(R.id.minusButton);
		plusButton = findViewById(R.id.plusButton);
		notificationsButton = findViewById(R.id.notificationsButton);
		notificationsTitle = findViewById(R.id.notificationsTitle);
		saveButton = findViewById(R.id.saveButton);
		saveProgress = findViewById(R.id.savePB);
		openListButton = findViewById(R.id.openListButton);
		openListTitle = findViewById(R.id.openListTitle);

		utils.styleButtonWithColor(saveButton, 76, 218, 100);
		utils.styleButtonWithColor(openListButton, 0, 122, 255);
		utils.applyFont(navigationTitle, "demi", getBaseContext());
		utils.applyFont(saveButton, "bold", getBaseContext());
		utils.applyFont(openListButton, "bold", getBaseContext());
		utils.applyFont(notificationsButton, "bold", getBaseContext());
		utils.applyFont(guestsNumberTitle, "regular", getBaseContext());
		utils.applyFont(guestsNumber, "demi", getBaseContext());
		utils.applyFont(notificationsTitle, "regular", getBaseContext());
		utils.applyFont(openListTitle, "regular", getBaseContext());
		guestsNumberTitle.setText(
						utils.localize("Puedes permitir que tus invitados vayan acompañados al evento y deberán confirmar la asistencia de sus acompañantes. Señala el máximo número de personas que puede agregar un invitado tuyo.",
										"You can allow your guests to invite their guests and RSVP for them. Specify the maximum number of guests one guest can invite.",
										"Você pode permitir que seus convidados chamem seus amigos e se responsabilizem por eles. Especifique o número máximo de pessoas que podem ser chamados por um de seus convidados.", getBaseContext()));
		notificationsTitle.setText(
						utils.localize("Señala si deseas recibir las notificaciones sobre las confirmaciones de tus invitados",
										"Specify if you would like to be notified of your guests' RSVP",
										"Indique se você gostaria de receber notificações de RSVP de seus convidados", getBaseContext()));
		saveButton.setText(utils.localize("GUARDAR", "SAVE", "SALVAR", getBaseContext()));
		openListTitle.setText(
						utils.localize("Aquí puedes ver la lista de los invitados que han instalado la app y que han confirmado o han rechazado la asistencia",
										"Here you can view the list of guests who installed the app, confirmed or declined particiption",
										"Aqui você pode ver a lista de convidados que instalaram o aplicativo, confirmaram ou recusaram a participação do evento", getBaseContext()));
		openListButton.setText(utils.localize("LISTA", "GUEST LIST", "LISTA", getBaseContext()));
		openListButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent myIntent = new Intent(RsvpEdit.this, Guestlist.class);
								startActivity(myIntent);
							}
						});
		saveButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								utils.startLoading(saveButton, saveProgress, 76, 218, 100);
								// Only these two fields are written, and SetOptions.merge keeps
								// any other fields of the settings document. The flag is stored as
								// a boolean, so later reads take the getBoolean path.
								Map<String, Object> settings = new HashMap<>();
								settings.put("rsvp-notifications", notificationsOn);
								settings.put("rsvp-guests", guestCount);
								db.collection("events").document("event" + eventNumber).
												collection("guests").document("settings").
												set(settings, SetOptions.merge()).
												addOnSuccessListener(
																new OnSuccessListener<Void>() {
																	@Override
																	public void onSuccess(Void aVoid) {
																		// The loading state ends on both success and failure
																		// so the save button never stays in its busy state.
																		utils.finishLoading(saveButton, saveProgress, 76, 218, 100);
																		utils.showSuccessToast("Has actualizado los ajustes", "You have updated the settings", "Você atualizou as configurações", getBaseContext());
																		// The subscription changes only after the write
																		// succeeds, so a failed save leaves the topic as it
																		// was and keeps dirty set.
																		updateSubscription();
																		dirty = 0;
																	}
																}).addOnFailureListener(
												new OnFailureListener() {
													@Override
													public void onFailure(Exception e) {
														utils.finishLoading(saveButton, saveProgress, 76, 218, 100);
														utils.showErrorToast("Error al actualizar los ajustes", "Settings updating error", "Erro ao atualizar as configurações", getBaseContext());
														AppLog.error(logTag, "Error updating document", e);
													}
												});
								// The "appAction" counter is raised on every tap of save, before
								// the write completes and whether or not it succeeds.
								int appActions = utils.getIntSetting("appAction", getBaseContext());
								++appActions;
								utils.saveInt("appAction", appActions, getBaseContext());
							}
						});
		notificationsButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!notificationsOn) {
									notificationsButton.setText(utils.localize("Notificaciones activadas", "Notifications enabled", "Notificações ativadas", getBaseContext()));
									notificationsButton.setTextColor(Color.argb(255, 76, 218, 100));
									notificationsOn = true;
								}
								else {
									notificationsButton.setText(utils.localize("Notificaciones desactivadas", "Notifications disabled", "Notificações desativadas", getBaseContext()));
									notificationsButton.setTextColor(Color.argb(255, 170, 170, 170));
									notificationsOn = false;
								}
								// A toggle marks the screen dirty even when two taps return the
								// flag to its stored value.
								dirty = 1;
							}
						});
		minusButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The lower bound keeps the count from going below 0; taps at 0
								// change nothing and leave dirty as it was.
								if (guestCount > 0) {
									guestCount -= 1;
									guestsNumber.setText(String.valueOf(guestCount));
									dirty = 1;
								}
							}
						});
		plusButton.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The upper bound is 9, so taps at 9 are ignored.
								if (guestCount < 9) {
									guestCount += 1;
									guestsNumber.setText(String.valueOf(guestCount));
									dirty = 1;
								}
							}
						});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rsvp_edit);

		this.bindViews();

		prefs = getSharedPreferences("profile", MODE_PRIVATE);
		eventNumber = prefs.getString("eventNumber", "");

		db = FirebaseFirestore.getInstance();

		utils.applyHeaderStyle(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());

		// Each snapshot overwrites the local values, so a remote change arriving mid-edit replaces
		// unsaved edits and clears dirty.
		settingsListener = db.collection("events").document("event" + eventNumber).collection("guests").document("settings").
						addSnapshotListener(new EventListener<DocumentSnapshot>() {
							@Override
							public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
								if (e != null) {
									AppLog.error(logTag, "Listen failed.", e);
								}
								else {
									if (snapshot != null && snapshot.exists()) {
										AppLog.debug(logTag, "snapshot " + snapshot.getData());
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
										// Read after the flag so both come from the same snapshot
										// before showSettings redraws them.
										guestCount = snapshot.getLong("rsvp-guests").intValue();
									}
									// Runs even when the document does not exist, showing the
									// current field values, which are 0 and off on first load.
									showSettings();
									dirty = 0;
								}
							}
						});

		utils.hideSystemUi(getWindow());
	}

	@Override
	protected void onDestroy() {
		if (settingsListener != null) {
			// The registration is removed and the field cleared so the listener stops updating
			// views of the destroyed activity.
			settingsListener.remove();
			settingsListener = null;
		}
		super.onDestroy();
	}
}
