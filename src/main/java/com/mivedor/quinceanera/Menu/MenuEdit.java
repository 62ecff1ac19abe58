/*
 * Lets the user edit the event's main menu, which is stored in Firestore at
 * events/event<n>/design/menu. A snapshot listener splits the document's "sections" list by each
 * entry's number into first-column, second-column and hidden entries. It interleaves the first two
 * into menuSections for a two-column grid and hands that list to MenuEditAdapter. Drag-and-drop,
 * hideSection, renameSection and the Add dialog change menuSections and hiddenSections in memory
 * and set hasUnsavedChanges. The Save button renumbers every entry and writes the whole list back,
 * while the Position dialog writes only the position field, and onDestroy removes the listener.
 */
package com.mivedor.quinceanera.Menu;

import lib.ui.dialog.action.sheet.list.AlertDialogBuilder;
import lib.ui.dialog.action.sheet.list.listener.OnDialogClickListener;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.mivedor.quinceanera.AppLog;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuEdit extends AppCompatActivity {
	String eventNumber;
	UiHelper helper = new UiHelper();
	SharedPreferences preferences;
	FirebaseFirestore db;
	ListenerRegistration menuListener;
	/**
	 * Two columns; the span lookup set in onCreate lets items of view type 2 fill a whole row.
	 */
	GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
	RecyclerView recyclerView;
	MenuEditAdapter adapter;
	/**
	 * Visible sections in screen order, alternating first column then second column; the adapter
	 * shows this same order and Save numbers entries by their index here.
	 */
	List<Map<String, Object>> menuSections;
	/**
	 * Sections removed from the menu; Save gives them number 200 so the next load keeps them out
	 * of the grid.
	 */
	List<Map<String, Object>> hiddenSections;
	/**
	 * Set to 1 after any move, add or hide, and cleared to 0 by a successful Save and by every
	 * snapshot.
	 */
	int hasUnsavedChanges = 0;
	String logTag = "MenuEdit";
	LinearLayout navigationLayout;
	TextView navigationTitle;
	ImageButton backButton;
	LinearLayout headerLayout;
	TextView headerTitle;
	Button positionButton;
	ProgressBar positionProgress;
	Button saveButton;
	ProgressBar saveProgress;
	TextView footerText;
	Button addButton;
	Button purchaseButton;

	public void initViews() {
		navigationLayout = findViewById(R.id.navigation);
		navigationTitle = findViewById(R.id.navigationTitle);
		backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With edits pending, asks through the helper's exit dialog instead of closing
				// straight away.
				if (hasUnsavedChanges == 1) {
					helper.showExitDialog(MenuEdit.this);
				} else {
					finish();
				}
			}
		});
		headerLayout = findViewById(R.id.header);
		headerTitle = findViewById(R.id.headerTitle);
		positionButton= findViewById(R.id.positionButton);
		positionProgress= findViewById(R.id.positionPB);
		saveButton= findViewById(R.id.saveButton);
		saveProgress= findViewById(R.id.savePB);
		footerText= findViewById(R.id.footerTextView);
		addButton= findViewById(R.id.addButton);
		purchaseButton= findViewById(R.id.purchaseButton);
		helper.applyFont(headerTitle,"regular",getBaseContext());
		helper.applyFont(positionButton,"bold",getBaseContext());
		helper.applyFont(saveButton,"bold",getBaseContext());
		helper.applyFont(footerText,"regular",getBaseContext());
		helper.applyFont(addButton,"bold",getBaseContext());
		helper.applyFont(purchaseButton,"bold",getBaseContext());
		helper.styleButtonWithColor(positionButton, 76, 218, 100);
		helper.styleButtonWithColor(saveButton, 76, 218, 100);
		helper.styleButtonWithColor(addButton, 76, 218, 100);
		helper.styleButtonWithColor(purchaseButton, 76, 218, 100);
		helper.applyHeaderStyle(navigationLayout, navigationTitle, backButton, null, null,"Edit",getBaseContext());
		navigationTitle.setText(helper.localize("Ajustes de menú", "Menu settings","Configurações do menu",getBaseContext()).toUpperCase());
		headerTitle.setText(helper.localize("Puedes cambiar la posición de secciones en el menú: mantén pulsado el ícono y desliza la sección a otro sitio. Además puedes cambiar el título de las secciones. Todas las secciones ocultas estarán disponibles en el botón Añadir.", "You can rearrange sections in the menu by long-clicking on the icon and moving the section to a new position. Furthermore, you can rename sections. All removed sections will be available to you by the Add button.", "Você pode alterar a localização das seções no menu clicando no ícone e movendo a seção para uma nova posição. Você também pode renomear as seções. Todas as seções excluidas estarão disponíveis para você no botão Adicionar.",getBaseContext()));
		positionButton.setText(helper.localize("UBICACIÓN", "POSITION","POSIÇÃO",getBaseContext()));
		saveButton.setText(helper.localize("GUARDAR", "SAVE","SALVAR",getBaseContext()));
		footerText.setText(helper.localize("Puedes reutilizar las secciones ocultas o comprar otras nuevas", "You can return removed sections or purchase new ones","Você pode colocar as seções excluidas de volta ou comprar as novas",getBaseContext()));
		addButton.setText(helper.localize("AÑADIR", "ADD","ADICIONAR",getBaseContext()));
		purchaseButton.setText(helper.localize("COMPRAR", "PURCHASE","COMPRAR",getBaseContext()));
		positionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The item order must match the index checks in the dialog listener: 0 is
				// standard, 1 is low, 2 is very low.
				ArrayList<String> positions = new ArrayList<>();
				positions.add(helper.localize("Normal", "Standard", "Normal", getBaseContext()));
				positions.add(helper.localize("Bajo", "Low", "Baixo", getBaseContext()));
				positions.add(helper.localize("Muy bajo", "Very low", "Muito baixo", getBaseContext()));
				new AlertDialogBuilder(MenuEdit.this, positions)
						.setTitle(helper.localize("Ubicación del menú\n\nPuedes cambiar la posición del menú principal en la pantalla de inicio", "Menu position\n\nYou can change the initial position of the main menu relative to the main image", "Posição do menu\n\nVocê pode alterar a posição inicial do menu principal em relação à imagem principal", getBaseContext()))
						.setCancelText(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()))
						.setTitleColor(Color.argb(255, 170, 170, 170))
						.setItemColor(Color.argb(255, 21, 125, 249))
						.setCancelColor(Color.argb(255, 21, 125, 249))
						.show(new OnDialogClickListener() {
							@Override
							public void onClick(String item, int position) {
								if (position == 0) {
									saveMenuPosition("standard");
								} else if (position == 1) {
									saveMenuPosition("low");
								} else if (position == 2) {
									saveMenuPosition("verylow");
								}
							}
						});
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helper.startLoading(saveButton, saveProgress, 76, 218, 100);
				// The number encodes the column: an even index i gets i + 1 (first column), an odd
				// index gets i + 101 (second column) and hidden entries get 200. Example: visible
				// A, B, C, D with hidden H become A=1, B=102, C=3, D=104, H=200, which the
				// listener splits and interleaves back into A, B, C, D. With n visible sections
				// the first column gets ceil(n/2) and the second floor(n/2), so every
				// second-column entry has a first-column partner when reloaded.
				List<Map<String, Object>> sections = new ArrayList<>();
				for (int i = 0; i < menuSections.size(); i++) {
					// The section maps are changed in place, so the new numbers also appear in
					// menuSections and hiddenSections.
					Map<String, Object> programSection = menuSections.get(i);
					if (i % 2 != 0) {
						programSection.put("number", i + 100 + 1);
						sections.add(programSection);
					} else {
						programSection.put("number", i + 1);
						sections.add(programSection);
					}
				}
				for (int i = 0; i < hiddenSections.size(); i++) {
					Map<String, Object> programSection = hiddenSections.get(i);
					programSection.put("number", 200);
					sections.add(programSection);
				}
				// Increments the locally stored appAction counter on every save attempt, before
				// the write's result is known.
				int appAction = helper.getIntSetting("appAction", getBaseContext()) + 1;
				helper.saveInt("appAction", appAction, getBaseContext());
				// Replaces the whole sections array; a Firestore update fails if the menu document
				// does not exist, which ends in the failure listener.
				db.collection("events")
						.document("event" + eventNumber)
						.collection("design")
						.document("menu")
						.update("sections", sections)
						.addOnSuccessListener(new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void aVoid) {
								helper.finishLoading(saveButton, saveProgress, 76, 218, 100);
								helper.showSuccessToast("Has actualizado el menú principal", "You have updated the main menu", "Você atualizou o menu principal", getBaseContext());
								// Only a successful write clears the pending-edit flag; after a
								// failure the edits stay marked as unsaved.
								hasUnsavedChanges = 0;
							}
						})
						.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								helper.finishLoading(saveButton, saveProgress, 76, 218, 100);
								helper.showErrorToast("Error al actualizar el menú principal", "Main menu updating error", "Erro ao atualizar o menu principal", getBaseContext());
								AppLog.error(logTag, "Error updating document", e);
							}
						});
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is built only when something is hidden; otherwise a warning toast
				// points the user to purchasing.
				if(hiddenSections.size()  > 0){
					ArrayList<String> hiddenSectionsList = new ArrayList<>();
					for (int i = 0; i < hiddenSections.size(); i++) {
						// Each hidden section needs titleEs, titleEn and titlePt, and this list
						// keeps hiddenSections order so a dialog index maps straight back to it.
						hiddenSectionsList.add(helper.localize(hiddenSections.get(i).get("titleEs").toString(), hiddenSections.get(i).get("titleEn").toString(), hiddenSections.get(i).get("titlePt").toString(), getBaseContext()));
					}
					new AlertDialogBuilder(MenuEdit.this, hiddenSectionsList)
							.setTitle(helper.localize("Añadir\n\nElige la sección que deseas añadir al menú principal", "Add\n\nSelect the section you want to add to the main menu", "Adicionar\n\nSelecione a seção que você deseja adicionar ao menu principal",getBaseContext()))
							.setCancelText(helper.localize("Cancelar", "Cancel", "Cancelar", getBaseContext()))
							.setTitleColor(Color.argb(255, 170, 170, 170))
							.setItemColor(Color.argb(255, 21, 125, 249))
							.setCancelColor(Color.argb(255, 21, 125, 249))
							.show(new OnDialogClickListener() {
								@Override
								public void onClick(String item, int position) {
									// Moves the chosen section from hidden to the end of the
									// visible list, then gives the adapter the whole updated list.
									menuSections.add(hiddenSections.get(position));
									hiddenSections.remove(position);
									adapter.addItems(menuSections);
									hasUnsavedChanges = 1;
								}
							});
				}else {
					helper.showWarningToast("Has añadido todas tus secciones. Puedes comprar nuevas.", "You have already added all your sections. You can purchase new sections.","Você já adicionou todas as suas seções. Você pode comprar as novas.",getBaseContext());
				}

			}
		});
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helper.openActivity("Purchase", "PurchaseSection",MenuEdit.this);
			}
		});
	}

	/**
	 * Writes only the position field of the menu document and uses its own button and progress
	 * bar, so it needs no Save and does not change hasUnsavedChanges.
	 */
	public void saveMenuPosition(String position) {
		helper.startLoading(positionButton, positionProgress, 76, 218, 100);
		db.collection("events")
				.document("event" + eventNumber)
				.collection("design")
				.document("menu")
				.update("position", position)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						helper.finishLoading(positionButton, positionProgress, 76, 218, 100);
						helper.showSuccessToast("Has actualizado el menú principal", "You have updated the main menu", "Você atualizou o menu principal", getBaseContext());
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						helper.finishLoading(positionButton, positionProgress, 76, 218, 100);
						helper.showErrorToast("Error al actualizar el menú principal", "Main menu updating error", "Erro ao atualizar o menu principal", getBaseContext());
						AppLog.error(logTag, "Error updating document", e);
					}
				});
	}

	/**
	 * Stores a custom title only when it differs from all three default titles, so typing back a
	 * default title leaves any earlier custom title in place. A negative position is ignored. The
	 * change lives in menuSections until Save writes it.
	 */
	public void renameSection(String newTitle, int position) {
			if (position >= 0){
				if (!newTitle.equals(menuSections.get(position).get("titleEs").toString()) && !newTitle.equals(menuSections.get(position).get("titleEn").toString()) && !newTitle.equals(menuSections.get(position).get("titlePt").toString())) {
					menuSections.get(position).put("title", newTitle);
				}
			}
	}

	/**
	 * Moves the section at position into hiddenSections, refreshes the adapter with the shorter
	 * list and marks edits as pending; Add can bring the section back.
	 */
	public void hideSection(int position) {
		hiddenSections.add(menuSections.get(position));
		menuSections.remove(position);
		adapter.replaceItems(menuSections);
		hasUnsavedChanges = 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_edit);
		initViews();
		db = FirebaseFirestore.getInstance();
		preferences = getSharedPreferences("profile", MODE_PRIVATE);
		eventNumber = preferences.getString("eventNumber", "");
		recyclerView = findViewById(R.id.listView);
		recyclerView.setHasFixedSize(false);
		recyclerView.setVerticalScrollBarEnabled(false);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// View type 2 spans both columns, and every other type takes one cell.
				switch (adapter.getItemViewType(position)) {
					case 2:
						return 2;
					default:
						return 1;
				}
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		ItemTouchHelper itemTouchCallback = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.DOWN | ItemTouchHelper.UP) {
			@Override
			public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
				// menuSections moves in step with the adapter, so a save numbers sections in the
				// order on screen.
				menuSections.add(target.getAdapterPosition(), menuSections.remove(source.getAdapterPosition()));
				adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
				// After the move, when the source position is the last index and the list length
				// is odd, the whole list is rebound instead of just the moved pair.
				if (source.getAdapterPosition() == menuSections.size() - 1 && menuSections.size() % 2 != 0) {
					adapter.notifyDataSetChanged();
				}
				hasUnsavedChanges = 1;
				return true;
			}

			@Override
			public boolean isLongPressDragEnabled() {
				return true;
			}

			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
			}

			// Overrides the constructor's flags to allow dragging in all four directions and no
			// swiping, so onSwiped above stays empty.
			@Override
			public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
				final int dragFlags = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
				return dragFlags;
			}
		});
		itemTouchCallback.attachToRecyclerView(recyclerView);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Empty lists exist before the first snapshot arrives, so Add and Save work on empty data
		// instead of null.
		menuSections = new ArrayList<>();
		hiddenSections = new ArrayList<>();
		menuListener = db.collection("events")
				.document("event" + eventNumber)
				.collection("design")
				.document("menu")
				.addSnapshotListener(new EventListener<DocumentSnapshot>() {
					@Override
					public void onEvent(@Nullable DocumentSnapshot value,
								  @Nullable FirebaseFirestoreException e) {
						// On an error or a null snapshot, the current lists and adapter are left
						// as they are.
						if (e != null || value == null) {
							AppLog.error(logTag, "Listen failed.", e);
							return;
						}
						if (value.exists()) {
							// Each snapshot, including the echo of this screen's own Save,
							// rebuilds all lists from scratch and then clears hasUnsavedChanges,
							// so in-memory edits not yet saved are replaced.
							menuSections = new ArrayList<>();
							List<Map<String, Object>> menu1Sections = new ArrayList<>();
							List<Map<String, Object>> menu2Sections = new ArrayList<>();
							hiddenSections = new ArrayList<>();
							List<Map<String, Object>> sections = (List<Map<String, Object>>) value.get("sections");
							for (int i = 0; i < sections.size(); i++) {
								// Numbers up to 100 are first column, 101 to 199 second column,
								// and 200 and above hidden. Example: numbers 1, 102, 3, 200 give
								// first [1, 3], second [102] and hidden [200]. The number is
								// parsed from its string form, so stored longs and ints both work.
								if (Integer.parseInt(sections.get(i).get("number").toString()) > 100) {
									if(Integer.parseInt(sections.get(i).get("number").toString())< 200){
										menu2Sections.add(sections.get(i));
									}else{
										hiddenSections.add(sections.get(i));
									}
								} else {
									menu1Sections.add(sections.get(i));
								}
							}
							// Interleave first- and second-column sections
							for (int index = 0; index < menu1Sections.size(); index++) {
								menuSections.add(menu1Sections.get(index));
								if (menu2Sections.size() >= index + 1) {
									menuSections.add(menu2Sections.get(index));
								}
							}
							AppLog.debug(logTag, "menu: " + menuSections.size() + " :" + menuSections);
							// The adapter is created on the first existing snapshot and reused
							// afterwards; until then the grid has no adapter.
							if (adapter == null) {
								adapter = new MenuEditAdapter(MenuEdit.this, menuSections);
								try {
									recyclerView.setAdapter(adapter);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							} else {
								adapter.replaceItems(menuSections);
							}
							hasUnsavedChanges = 0;
						}
					}
				});
		helper.hideSystemUi(getWindow());
	}

	@Override
	protected void onDestroy() {
		// Stops snapshots from rebuilding the lists after the activity is destroyed.
		if (menuListener != null) {
			menuListener.remove();
		}
		super.onDestroy();
	}
}
